/*
 * Shows one market's prices for a single day as a scrolling list, one row per hour, and passes the
 * same numbers to a graph view. load records the market, day, header, no-data and graph views,
 * fills the header, then starts a PriceLoadTask. That task reads stored hourly prices on a
 * background thread, falls back to forecast data when the day has none, pads the list to every
 * hour of the day, and builds both row items and chart data; on the UI thread it then swaps the
 * rows into the adapter. Tapping a row's notification icon flips its selection, writes the
 * selected future hours to preferences and reschedules notifications. setProgressView must be
 * called before any load, and refresh works only after a load.
 */
package com.valvono.luzplus.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;
import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;
import com.valvono.luzplus.receivers.NotificationsReceiver;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PricesView extends RecyclerView implements View.OnClickListener {
	/**
	 * Used by refresh to run the reload on a later pass of the UI thread's message loop.
	 */
	private final Handler handler = new Handler();
	
	private final PriceAdapter adapter;
	private PriceLoadTask loadTask;
	private DataRequestListener dataListener;
	private NotificationCallback notificationCallback;
	/**
	 * -1 for market and day means no load has run yet; refresh checks for this.
	 */
	private int market = -1;
	private long day = -1;
    private View progressView;
	/**
	 * Written by each PriceLoadTask: reset to false when the task is built, then set from the
	 * count of hours with data.
	 */
	private boolean fullDay;
	private View headerView = null;
	private View noDataView;
	private MarketDataGraphView graphView = null;

	public PricesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PricesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHasFixedSize(true);
		
		adapter = new PriceAdapter(context, this);
		setAdapter(adapter);
		
		LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
        
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
	}
	
	public void setProgressView(View view) {
		progressView = view;
	}
	
	public int getMarket() {
		return market;
	}

	public long getDay() {
		return day;
	}

	public void setOnDataRequestFinished(DataRequestListener listener) {
		dataListener = listener;
	}
	
	/**
	 * Only a task in the RUNNING state is cancelled; one that is still pending or already finished
	 * is left alone.
	 */
	public void cancelLoading() {
		if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
			loadTask.cancel(true);
	}
	
	public void refresh() {
		// Every value saved by load must be present, so refresh can only repeat an earlier load.
		if (market == -1 || day == -1 || headerView == null || noDataView == null || graphView == null)
			throw new IllegalArgumentException("must call set(int, long, View, MarketDataGraphView) previously");
		
		// Rows are emptied at once so the old list is not shown while the posted load waits.
		adapter.clear();
		adapter.notifyDataSetChanged();
		// load is posted rather than called directly, so it runs after the current UI work
		// finishes.
		handler.post(new Runnable() {
			@Override
			public void run() {
				load(market, day, headerView, noDataView, graphView);
			}
		});		
	}
	
	public void load(
		int market, long day, View headerView, View noDataView, MarketDataGraphView graphView) {
		// A new task is built on every call because an AsyncTask can execute only once; the
		// previous one is cancelled if it is still running.
		if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
			loadTask.cancel(true);

		TextView dayText = (TextView)headerView.findViewById(R.id.header_day);
		AppUtils.setBoldFont(dayText);
		TextView averageText = (TextView)headerView.findViewById(R.id.header_avg);
		AppUtils.setBoldFont(averageText);
		TextView unitsText = (TextView)headerView.findViewById(R.id.header_units);
		AppUtils.setBoldFont(unitsText);
		
		// The preference value "ekwh" picks the per-kWh label; any other value shows the per-MWh
		// label.
		String unit = AppPreferences.getCurrentPriceUnit(getContext()).equals("ekwh") ? 
			getContext().getString(R.string.euros_kwh) : getContext().getString(R.string.euros_mwh);
		
		dayText.setText(formatHeader(day));
		unitsText.setText(getContext().getString(R.string.no_data_price));
		unitsText.setText(unit);
		
		// Kept so refresh can repeat this exact load, and so saveNotifications knows the market.
		this.market = market;
		this.day = day;
		this.headerView = headerView;
		this.noDataView = noDataView;
		this.graphView = graphView;
		
		loadTask = new PriceLoadTask(getContext(), market, day, adapter, graphView, averageText);
		loadTask.execute();
	}
	
	private void saveNotifications() {
		// The stored set holds keys for every day of this market; only keys for hours in this list
		// are changed below.
		Set<String> notifications = AppPreferences.getCustomNotifications(getContext(), market);
		int c = adapter.getItemCount();
		for (int i = 0; i < c; i++) {
			PriceItem item = adapter.getItem(i);
			// Only future hours the user has ticked are stored. Each is keyed by its epoch
			// milliseconds as a string, which is the same key isNotified looks up. The hours of
			// this list are replaced, and those of other days are kept.
			notifications.remove(String.valueOf(item.date.getTime()));
			if (!item.showIndicator || !item.selected)
				continue;

			notifications.add(String.valueOf(item.date.getTime()));
		}
		
		// The set is saved before rescheduling, so the receiver sees the new selection.
		AppPreferences.setCustomNotifications(getContext(), notifications, market);

		NotificationsReceiver.rescheduleNotification(getContext(), market);
		
		if (notificationCallback != null)
			notificationCallback.onNotificationsChanged();
	}
	
	/**
	 * Expects time to be a local midnight built with the same calendar helpers, because it is
	 * matched by exact milliseconds against midnight today, tomorrow and yesterday.
	 */
	private String formatHeader(long time) {
		final Calendar c = AppUtils.getCalendar();
		AppUtils.clearTimeFields(c, Calendar.DAY_OF_YEAR);
		
		int dayResource = R.string.date_today, formatResource = R.string.header_day_format;
		// Any day other than today starts with the weekday-style format; the checks below switch
		// tomorrow and yesterday back to the plain day format.
		if (c.getTimeInMillis() != time) {
			dayResource = R.string.date_other;
			formatResource = R.string.header_week_day_format;
		}

		c.add(Calendar.DAY_OF_YEAR, 1);
		if (c.getTimeInMillis() == time) {
			dayResource = R.string.date_tomorrow;
			formatResource = R.string.header_day_format;
		}
		// Going back two days from tomorrow gives yesterday. Example: with today at midnight on
		// the 10th, c moves to the 11th and then to the 9th.
		c.add(Calendar.DAY_OF_YEAR, -2);
		if (c.getTimeInMillis() == time) {
			dayResource = R.string.date_yesterday;
			formatResource = R.string.header_day_format;
		}
		
		SimpleDateFormat sdf = AppUtils.createDateFormat(
			getContext().getString(formatResource), Locale.getDefault());
		String dateText = sdf.format(new Date(time));
		return getContext().getString(dayResource, dateText);
	}
	
	public boolean isFullDay() {
		return fullDay;
	}
	
	public void setNotificationCallback(NotificationCallback callback) {
		notificationCallback = callback;
	}
	
	@Override
	public void onClick(View v) {
		// Only icons of future priced hours are VISIBLE; bindHolder makes past and missing hours
		// INVISIBLE, so this guard ignores them.
		if (v.getVisibility() != View.VISIBLE)
			return;

		// The tag is the adapter position that bindHolder stored on the icon.
		int position = (int)v.getTag();
		PriceItem item = adapter.getItem(position);
		item.selected = !item.selected;

		// The selection is saved before the redraw, so the new state is already stored when the
		// rows rebind.
		saveNotifications();

		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches the views of one row; the notification icon gets the outer view as its click
	 * listener.
	 */
	private static class PriceViewHolder extends RecyclerView.ViewHolder {
		final View indicator;
		final TextView hourText;
		final TextView priceText;
		final TextView percentText;
		final TextView arrowText;
		final ImageView notifyIcon;

		PriceViewHolder(View view, View.OnClickListener clickListener) {
			super(view);
			indicator = view.findViewById(R.id.price_item_indicator);
			hourText = (TextView)view.findViewById(R.id.item_hour);
			priceText = (TextView)view.findViewById(R.id.item_price);
			percentText = (TextView)view.findViewById(R.id.item_percent);
			arrowText = (TextView)view.findViewById(R.id.item_arrow);
			AppUtils.setRegularFont(arrowText);
			notifyIcon = (ImageView)view.findViewById(R.id.item_notification);
			notifyIcon.setOnClickListener(clickListener);
		}
	}

	private static class PriceAdapter extends RecyclerView.Adapter
	{
		private final LayoutInflater inflater;
		private final List<PriceItem> items;
		private final OnClickListener clickListener;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((PriceViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
		
		PriceAdapter(Context context, OnClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<PriceItem>();
			this.clickListener = clickListener;
			// getItemId returns the position, so a row's id is its hour slot in the list.
			setHasStableIds(true);
		}
		
		protected void clear() {
			items.clear();
		}
		
		void addAll(Collection<PriceItem> items) {
			this.items.addAll(items);
		}
		
		public PriceViewHolder createHolder(ViewGroup parent, int viewType) {
			final View view = inflater.inflate(R.layout.prices_listview_item, parent, false /*attachToRoot*/);
			return new PriceViewHolder(view, clickListener);
		}

		public void bindHolder(PriceViewHolder h, int position) {
			final PriceItem item = getItem(position);
			
			AppUtils.setViewBackground(h.indicator, item.background);

			h.hourText.setText(item.hour);
			h.hourText.setTextColor(item.priceColor);
			// Bold marks the current hour; the price and percent texts copy this typeface below.
			h.hourText.setTypeface(item.highlighted ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			h.priceText.setText(item.price);
			h.priceText.setTextColor(item.priceColor);
			h.priceText.setTypeface(h.hourText.getTypeface());
			h.percentText.setText(item.percent);
			h.percentText.setTypeface(h.hourText.getTypeface());
			h.arrowText.setText(item.arrow);
			h.arrowText.setTextColor(item.arrowColor);
			h.notifyIcon.setVisibility(item.showIndicator ? View.VISIBLE : View.INVISIBLE);
			// This position tag is how onClick finds the item behind a tapped icon.
			h.notifyIcon.setTag(position);
			h.notifyIcon.setSelected(item.selected);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		PriceItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * One prepared row: every string, color and drawable is computed in the background task, so
	 * binding only copies fields. date is the start of the hour, and its millisecond value is the
	 * notification key.
	 */
	private static class PriceItem {
		Drawable background;
		String hour;
		int priceColor;
		String price;
		String percent;
		String arrow;
		int arrowColor;
		boolean showIndicator;
		boolean selected;
		boolean highlighted;
		Date date;
	}
	
	/**
	 * Runs once per load: it reads the database off the UI thread and writes the results to the
	 * adapter, the graph and the header average. It also reads and writes fields of the enclosing
	 * view, such as fullDay, noDataView, progressView and dataListener.
	 */
	private class PriceLoadTask extends AsyncTask<Void, Void, List<PriceItem> >
	{
		private final Context context;
		private final PriceAdapter adapter;
		private final MarketDataGraphView graphView;
		private final int market;
		private final long day;
		private final Set<String> notifiedTimes;  
		private final DecimalFormat priceFormat, percentFormat;
		private final TextView averageView;
		private float dayAverage;
		private boolean usedFallback;
		
		PriceLoadTask(
			Context context, int market, long day, PriceAdapter adapter, MarketDataGraphView graphView, 
			TextView averageView) {
			this.context = context;
			this.adapter = adapter;
			this.graphView = graphView;
			// Resets the outer flag on the UI thread, so isFullDay reports false until this load
			// has built its items.
			fullDay = false;
			this.market = market;
			this.day = day;
			priceFormat = AppUtils.getDecimalFormatForMode(this.context,  this.market);
			percentFormat = AppUtils.createDecimalFormat("0.00");
			// A snapshot of notified hours, taken when the task is built; each row's selected flag
			// comes from it.
			notifiedTimes = AppPreferences.getCustomNotifications(this.context, this.market);
			this.averageView = averageView;
		}

		@Override
		protected List<PriceItem> doInBackground(Void... params) {
			// -1 means no average; onPostExecute then leaves the header average text unchanged.
			dayAverage = -1f;
			
			try {
				Thread.sleep(50);
			} catch (Exception e) { }
			return buildItems(day);
		}

		@Override
		protected void onPreExecute() {
			// progressView is used without a check, so setProgressView must have been called
			// first.
			setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(List<PriceItem> result) {
			if (dayAverage != -1f)
				averageView.setText(priceFormat.format(dayAverage));

			// The no-data view is shown only when the rows came from forecast data rather than
			// stored prices.
			noDataView.setVisibility(usedFallback ? View.VISIBLE : View.GONE);

			// These items replace the rows shown, which may belong to an earlier load.
			adapter.clear();
			adapter.addAll(result);
			adapter.notifyDataSetChanged();

			if (dataListener != null)
				dataListener.onDataRequestFinished();

			graphView.postInvalidate();

			progressView.setVisibility(View.GONE);
			setVisibility(View.VISIBLE);
		}
		
		/**
		 * Queries the hour before the day's midnight, and the first result is the previous day's
		 * last price. Example: for the 10th it asks for 23:00 on the 9th up to 00:00 on the 10th,
		 * and that price sets the first row's arrow.
		 */
		private HourlyPrice findPrice(long time) {
			Calendar start = AppUtils.getCalendar();
			start.setTimeInMillis(time);
			AppUtils.clearTimeFields(start, Calendar.DAY_OF_YEAR);
			Calendar end = (Calendar)start.clone();
			start.add(Calendar.HOUR_OF_DAY, -1);
			List<HourlyPrice> priceList = HourlyPrice.queryByDateRange(
			    context.getContentResolver(), start.getTime(), end.getTime());
			if (priceList == null || priceList.isEmpty())
				return null;
			
			return priceList.get(0);
		}
		
		/**
		 * Uses the same one-hour window as findPrice but reads forecast data, which it converts
		 * into an HourlyPrice from its three tariffs.
		 */
		private HourlyPrice findFallbackPrice(long time) {
			Calendar start = AppUtils.getCalendar();
			start.setTimeInMillis(time);
			AppUtils.clearTimeFields(start, Calendar.DAY_OF_YEAR);
			Calendar end = (Calendar)start.clone();
			start.add(Calendar.HOUR_OF_DAY, -1);
			List<MarketForecastData> dataList = MarketForecastData.queryByDateRange(
				context.getContentResolver(), start.getTime(), end.getTime());
			if (dataList == null || dataList.isEmpty())
				return null;
			
			MarketForecastData data = dataList.get(0);
			return new HourlyPrice(
				data.date, data.generalTariff, data.nightlyTariff, data.electricVehicleTariff);
		}

		/**
		 * The window runs from the day's midnight to the next day's midnight.
		 */
		private List<HourlyPrice> queryPrices(long time) {
			Calendar start = AppUtils.getCalendar();
			start.setTimeInMillis(time);
			AppUtils.clearTimeFields(start, Calendar.DAY_OF_YEAR);
			Calendar end = (Calendar)start.clone();
			end.add(Calendar.DAY_OF_YEAR, 1);
			return HourlyPrice.queryByDateRange(
				context.getContentResolver(), start.getTime(), end.getTime());
		}
		
		private List<HourlyPrice> queryFallbackPrices(long time)
		{
			Calendar start = AppUtils.getCalendar();
			start.setTimeInMillis(time);
			AppUtils.clearTimeFields(start, Calendar.DAY_OF_YEAR);
			Calendar end = (Calendar)start.clone();
			end.add(Calendar.DAY_OF_YEAR, 1);
			List<MarketForecastData> dataList = MarketForecastData.queryByDateRange(
				context.getContentResolver(), start.getTime(), end.getTime());
			List<HourlyPrice> prices = new ArrayList<HourlyPrice>(dataList.size());
			for (MarketForecastData data : dataList)
				prices.add(
					new HourlyPrice(
						data.date, data.generalTariff, data.nightlyTariff, data.electricVehicleTariff));
			return prices;
		}
		
		private List<PriceItem> buildItems(long time)
		{
			usedFallback = false;
			// The previous hour's price comes from stored prices first, and from forecasts only if
			// none is stored.
			HourlyPrice lastPrice = findPrice(time);
			if (lastPrice == null)
				lastPrice = findFallbackPrice(time);
			List<HourlyPrice> prices = queryPrices(time);
			// Forecast rows are used only when the day has no stored price; usedFallback stays
			// false if the forecasts are empty too.
			if (prices.size() == 0) {
				prices = queryFallbackPrices(time);
				usedFallback = prices.size() > 0;
			}
			// Counted before padding, so only hours with data count. Example: 20 stored hours give
			// false, and the graph later gets an empty 24-slot array.
			fullDay = prices.size() >= 23;
			List<HourlyPrice> allPrices = fillHours(prices, time);
			List<PriceItem> items = new ArrayList<PriceItem>();
			// Indices 3 and 4 are scaled below into the low and high bounds for deviations.
			// Indices 6 and 7 are compared with the row index to pick the single optimal-colored
			// and bad-colored price.
			final float[] extremes = PriceMath.computeRanges(allPrices, market, true);
			final Resources r = context.getResources();
			final SimpleDateFormat sdf = AppUtils.createDateFormat(r.getString(R.string.time_format_list));
			final String unit = AppPreferences.getCurrentPriceUnit(context);
			final boolean isPct = AppPreferences.isCurrentReferencePriceActive(context);
			final float lowerBound = AppPreferences.getCurrentConvertedReferencePrice(context);
			final float upperBound = AppPreferences.getCurrentEffectiveBand(context);
			// -1 means there is no earlier price, so the first priced row gets no arrow.
			float last = lastPrice != null ? 
				PriceMath.scaleUp(unit, lastPrice.getPrice(market)) :
				-1f;

			final int optimalColor = AppPreferences.getSchemeColor(
				context, AppPreferences.ColorScheme.OPTIMAL, false);
			final int badColor = AppPreferences.getSchemeColor(
				context, AppPreferences.ColorScheme.BAD, false);
			final int disabledColor = ContextCompat.getColor(context, R.color.gray_secondary);
			
			// One drawable is tinted for each class, and every row of that class shares it.
			Drawable backgroundGood = r.getDrawable(R.drawable.rounded_button);

			if (backgroundGood != null)
				backgroundGood.setColorFilter(
					AppPreferences.getSchemeColor(
						context, AppPreferences.ColorScheme.GOOD, false), 
					PorterDuff.Mode.SRC_ATOP);

			Drawable backgroundBad = r.getDrawable(R.drawable.rounded_button);
			if (backgroundBad != null)
				backgroundBad.setColorFilter(
					AppPreferences.getSchemeColor(
						context, AppPreferences.ColorScheme.BAD, false),
					PorterDuff.Mode.SRC_ATOP);

			Drawable backgroundOptimal = r.getDrawable(R.drawable.rounded_button);
			if (backgroundOptimal != null)
				backgroundOptimal.setColorFilter(
					AppPreferences.getSchemeColor(
						context, AppPreferences.ColorScheme.OPTIMAL, false),
					PorterDuff.Mode.SRC_ATOP);
			Drawable backgroundDisabled = r.getDrawable(R.drawable.grey_rounded_button);
			final String equalText = r.getString(R.string.percent_equal);
			final String lessText = r.getString(R.string.percent_less);
			final String moreText = r.getString(R.string.percent_higher);
			final String noPriceText = r.getString(R.string.no_data_price);
			final String noPercentText = r.getString(R.string.no_data_percent) + "%";
			final String noArrowText = r.getString(R.string.percent_equal);
			// The average is taken over the padded list, which is why averageOf skips -1 prices.
			dayAverage = averageOf(allPrices, new Date(day), unit);
			float[] data = new float[allPrices.size()];
			int i = 0;
			float current;
			int c;
			for (HourlyPrice price : allPrices) {
				final PriceItem item = new PriceItem();
				item.date = price.date;
				item.hour = sdf.format(price.date);
				Calendar now = AppUtils.getCalendar();
				// now is cut to the start of the current hour. Example: at 14:25 it is 14:00, so
				// the 14:00 row is highlighted, rows from 15:00 on get the notification icon, and
				// rows before 14:00 keep the grey price color.
				AppUtils.clearTimeFields(now, Calendar.HOUR_OF_DAY);

				// A price of -1 marks a missing hour: the row is greyed with placeholder text,
				// gets no icon, and leaves last unchanged.
				if (price.getPrice(market) == -1) {
					item.background = backgroundDisabled;
					item.price = noPriceText;
					item.priceColor = disabledColor;
					item.percent = noPercentText;
					item.arrow = noArrowText;
					item.arrowColor = disabledColor;
					item.showIndicator = false;
					item.highlighted = false;
					data[i] = 12f;
				} else {
					current = price.getPrice(market);
					c = disabledColor;
					if (i == extremes[6])
						c = optimalColor;
					else if (i == extremes[7])
						c = badColor;

					current = PriceMath.scaleUp(unit, current);
					data[i] = current;
					item.price = priceFormat.format(current);
					item.priceColor = price.date.getTime() < now.getTimeInMillis() ? disabledColor : c;
					float lower = PriceMath.scaleUp(unit, extremes[3]);
					float higher = PriceMath.scaleUp(unit, extremes[4]);
					// computeDeviation gets the day's scaled low and high, the isPct flag and the
					// reference price. A good result takes the GOOD background, a positive
					// non-good one the BAD background, and anything else the OPTIMAL one.
					float pct = PriceMath.computeDeviation(current, higher, lower, isPct, lowerBound);
					if (PriceMath.isPriceGood(isPct, pct, upperBound))
						item.background = backgroundGood;
					else if (pct > 0)
						item.background = backgroundBad;
					else
						item.background = backgroundOptimal;
					item.percent = percentFormat.format(pct) + "%";
					item.arrow = "";
					item.arrowColor = 0;
					// Arrows compare with the previous priced hour and skip missing ones, because
					// last changes only on priced rows.
					if (last != -1) {
						if (current < last) {
							item.arrow = lessText;
							item.arrowColor = optimalColor;
						} else if (current > last) {
							item.arrow = moreText;
							item.arrowColor = badColor;
						} else {
							item.arrow = equalText;
							item.arrowColor = disabledColor;
						}
					}					
					item.showIndicator = price.date.getTime() > now.getTimeInMillis();
					item.selected = isNotified(item.date);
					item.highlighted = price.date.getTime() == now.getTimeInMillis();
					last = current;
				}
				items.add(item);
				i++;
			}

			// With fewer than 23 hours of data, the chart values are replaced by 24 zeros.
			if (!fullDay)
				data = new float[24];
			
			graphView.setMode(AppPreferences.getCurrentGraphType(context));
			graphView.setBase(AppPreferences.getCurrentGraphBase(context));
			graphView.setShowForecast(false);
			graphView.setFillMode(false);
			BarChartView.ChartData chartData = new BarChartView.ChartData();
			chartData.values = data;
			// The same array serves as both the primary and the secondary series.
			chartData.secondaryValues = data;
			chartData.percentage = isPct;
			chartData.lowerBound = lowerBound;
			chartData.target = upperBound;
			chartData.timestamp = day;
			graphView.setGraphData(chartData, false);
			
			return items;
		}
		
		/**
		 * Builds one entry per hour, from the day's midnight up to but not including the next
		 * midnight. It takes the stored price whose time matches exactly, or else an entry made
		 * from the date alone. Example: stored prices at 00:00 and 02:00 give a list whose 01:00
		 * entry is built from the date.
		 */
		private List<HourlyPrice> fillHours(List<HourlyPrice> prices, long time) {
			Calendar calendar = AppUtils.getCalendar();
			calendar.setTimeInMillis(time);
			AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
			Calendar endTime = (Calendar)calendar.clone();
			endTime.add(Calendar.DAY_OF_YEAR, 1);
			AppUtils.clearTimeFields(endTime, Calendar.DAY_OF_YEAR);
			List<HourlyPrice> result = new ArrayList<HourlyPrice>(24);
			HourlyPrice current;
			do {
				current = new HourlyPrice(calendar.getTime());
				for (HourlyPrice price : prices)
					if (price.date.getTime() == current.date.getTime()) {
						current = price;
						break;
					}
				result.add(current);
				calendar.add(Calendar.HOUR_OF_DAY, 1);
			} while (calendar.compareTo(endTime) < 0);
			return result;
		}
		
		/**
		 * Averages only prices that are not -1 and fall in [midnight, next midnight) of date, then
		 * scales the result to the unit. Example: 0.10 and 0.20 with one missing hour give 0.15
		 * before scaling; no valid prices give -1.
		 */
		private float averageOf(List<HourlyPrice> prices, Date date, String unit) {
			Calendar calendar = AppUtils.getCalendar();
			calendar.setTime(date);
			AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
			long startTime = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
			long endTime = calendar.getTimeInMillis();
			float sum = 0;
			int c = 0;
			for (HourlyPrice price : prices) {
				long t = price.date.getTime();
				float p = price.getPrice(market);
				if (p != -1f && startTime <= t && endTime > t) {
					sum += p;
					c++;
				}
			}
			
			if (c == 0)
				return -1f;
			float result = sum / c;
			return result != -1f ? PriceMath.scaleUp(unit, result) : result;
		}
		
		/**
		 * Matches the same epoch-millisecond key that saveNotifications writes.
		 */
		private boolean isNotified(Date date) {
			final String timeText = String.valueOf(date.getTime());
			return notifiedTimes.contains(timeText);
		}
	}

	/**
	 * Called on the UI thread after each load's rows are in the adapter.
	 */
	public static interface DataRequestListener {
		public void onDataRequestFinished();
	}

	/**
	 * Called after the selected notification hours are saved and rescheduled.
	 */
	public static interface NotificationCallback {
		public void onNotificationsChanged();
	}
}
