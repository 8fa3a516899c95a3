/*
 * Builds its overlay in code: a centred vertical column holding a title, a body text and a done
 * button, opened with a fade. Only the button sets RESULT_OK before finishing. Leaving any other
 * way, such as with the back key, ends with the platform's default result.
 */
package com.valvono.luzplus;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * One-time overlay over the price history that tells the user to swipe between days. Like
 * ClingActivity it ends with result -1 when its button is pressed; the caller marks it as shown
 * whatever the result.
 */
public class SwipeClingActivity extends Activity implements View.OnClickListener {
    private Button doneButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dp in pixels, cast to int and then multiplied by 16, e.g. density 2 gives 32 px of
        // padding on each side.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()) * 16;
        LinearLayout clingView = new LinearLayout(this);
        clingView.setOrientation(LinearLayout.VERTICAL);
        clingView.setGravity(Gravity.CENTER);
        clingView.setPadding(margin, margin, margin, margin);
        clingView.setBackgroundColor(ContextCompat.getColor(this, R.color.overlay_color_light));
        TextView titleView = new TextView(this);
        // Uses the light sans-serif family, bold for the title and normal for the body below.
        titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        titleView.setTextColor(ContextCompat.getColor(this, R.color.cling_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        titleView.setText(R.string.swipe_cling_title);
        clingView.addView(titleView);
        TextView bodyView = new TextView(this);
        bodyView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        bodyView.setTextColor(ContextCompat.getColor(this, R.color.white));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        bodyView.setText(R.string.swipe_cling_body);
        clingView.addView(bodyView);
        doneButton = new Button(this);
        doneButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        doneButton.setBackgroundResource(R.drawable.cling_button);
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(this);
        clingView.addView(doneButton);
        setContentView(clingView);
        // Replaces the default opening animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onClick(View view) {
        // The check keeps a click from any other view from finishing the overlay.
        if (view.equals(doneButton)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
