/*
 * Lets the user configure one home-screen widget, found by the app widget id in the launching
 * intent. onCreate reads that widget's stored choices from WidgetPrefs and marks the matching view
 * as selected in four option groups: tariff, graph type, graph base and forecast days. It also
 * sets the dim seek bar and tags each option view with its position. Taps and seek bar moves write
 * the new value to WidgetPrefs at once. Accept only closes the screen, and onDestroy then
 * broadcasts a package-local REFRESH_UI action so the widgets redraw with the saved values.
 */
package com.valvono.luzplus.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.valvono.luzplus.R;

public class CurrentPriceWidgetSettings extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * In each array the index of a view is also its tag and the int value stored in WidgetPrefs,
     * so the order of the findViewById calls below must match the stored meanings.
     */
    private View[] tariffViews, graphTypeViews, graphBaseViews, forecastViews;
    private int widgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // A launch without extras also ends here, because the field keeps its initial 0, which
        // equals INVALID_APPWIDGET_ID; the host gets RESULT_CANCELED and no views are set up.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.w("CurrentPriceWidgetSett", "Invalid widget id. Finishing activity");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.current_price_widget_settings_layout);
        View accept = findViewById(R.id.accept);
        SeekBar sb;

        tariffViews = new View[3];
        tariffViews[0] = findViewById(R.id.tariff_general);
        tariffViews[1] = findViewById(R.id.tariff_nightly);
        tariffViews[2] = findViewById(R.id.tariff_vehicle);

        // persist is false here, so the value just read is only shown and not written back.
        selectTariff(WidgetPrefs.getMarket(this, widgetId), false);

        graphTypeViews = new View[2];
        graphTypeViews[0] = findViewById(R.id.graph_type_bars);
        graphTypeViews[1] = findViewById(R.id.graph_type_lines);

        selectGraphType(WidgetPrefs.getType(this, widgetId), false);

        graphBaseViews = new View[2];
        graphBaseViews[0] = findViewById(R.id.graph_base_zero);
        graphBaseViews[1] = findViewById(R.id.graph_base_zoom);

        selectGraphBase(WidgetPrefs.getBase(this, widgetId), false);

        forecastViews = new View[3];
        forecastViews[0] = findViewById(R.id.graph_days_of_forecast_zero);
        forecastViews[1] = findViewById(R.id.graph_days_of_forecast_one);
        forecastViews[2] = findViewById(R.id.graph_days_of_forecast_two);

        selectForecastDays(WidgetPrefs.getDaysOfForecast(this, widgetId), false);

        sb = (SeekBar) findViewById(R.id.dim);
        // The range 0 to 255 matches the stored dim value, whose default in WidgetPrefs is 153.
        sb.setMax(255);
        // The listener is attached only later, so this initial setProgress does not trigger a
        // write through onProgressChanged.
        sb.setProgress(WidgetPrefs.getDim(this, widgetId));

        accept.setOnClickListener(this);

        // Each tag is the view's position, which onClick casts back to Integer and passes as the
        // value to select and store.
        int pos = 0;
        for (View view : tariffViews) {
            view.setTag(pos++);
            view.setOnClickListener(this);
        }

        pos = 0;
        for (View view : graphTypeViews) {
            view.setTag(pos++);
            view.setOnClickListener(this);
        }

        pos = 0;
        for (View view : graphBaseViews) {
            view.setTag(pos++);
            view.setOnClickListener(this);
        }

        pos = 0;
        for (View view : forecastViews) {
            view.setTag(pos++);
            view.setOnClickListener(this);
        }
        sb.setOnSeekBarChangeListener(this);
        // RESULT_OK is set once setup succeeds, so leaving by Back also reports success to the
        // widget host, and the values already saved stay in effect.
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sending the broadcast from onDestroy refreshes the widgets however the screen is left;
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.valvono.luzplus.action.REFRESH_UI");
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tariff_general:
            case R.id.tariff_nightly:
            case R.id.tariff_vehicle:
                selectTariff((Integer) view.getTag(), true);
                break;
            case R.id.graph_type_bars:
            case R.id.graph_type_lines:
                selectGraphType((Integer) view.getTag(), true);
                break;
            case R.id.graph_base_zero:
            case R.id.graph_base_zoom:
                selectGraphBase((Integer) view.getTag(), true);
                break;
            case R.id.graph_days_of_forecast_one:
            case R.id.graph_days_of_forecast_two:
            case R.id.graph_days_of_forecast_zero:
                selectForecastDays((Integer) view.getTag(), true);
                break;
            case R.id.accept:
                finish();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change is stored, whether or not fromUser is set, so dragging writes many values
        // and the last one wins.
        WidgetPrefs.setDim(this, widgetId, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only the view whose position equals tariff is selected and stored; a value outside 0 to 2
     * clears every selection and, even with persist, stores nothing.
     */
    private void selectTariff(int tariff, boolean persist) {
        int pos = 0;
        for (View view : tariffViews) {
            view.setSelected(tariff == pos);
            if (persist && tariff == pos) {
                WidgetPrefs.setMarket(this, widgetId, tariff);
            }
            pos++;
        }
    }

    private void selectGraphType(int graphType, boolean persist) {
        int pos = 0;
        for (View view : graphTypeViews) {
            view.setSelected(graphType == pos);
            if (persist && graphType == pos) {
                WidgetPrefs.setType(this, widgetId, graphType);
            }
            pos++;
        }
    }

    private void selectGraphBase(int graphBase, boolean persist) {
        int pos = 0;
        for (View view : graphBaseViews) {
            view.setSelected(graphBase == pos);
            if (persist && graphBase == pos) {
                WidgetPrefs.setBase(this, widgetId, graphBase);
            }
            pos++;
        }
    }

    private void selectForecastDays(int forecastDays, boolean persist) {
        int pos = 0;
        for (View view : forecastViews) {
            view.setSelected(forecastDays == pos);
            if (persist && forecastDays == pos) {
                WidgetPrefs.setDaysOfForecast(this, widgetId, forecastDays);
            }
            pos++;
        }
    }
}
