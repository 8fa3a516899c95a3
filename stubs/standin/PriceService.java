/*
 * Stand-in for the price service of data.example: services/pvpc.php (the published hourly PVPC
 * prices) and services/pvpc_forecast.php (their forecast), both asked with s=yyyyMMdd&e=yyyyMMdd and
 * answering one element per day of that range. Prices are worked out for any date from the hourly
 * profile per tariff in data/pvpc_profile.csv, in euros per MWh.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceService implements StandInServer.Service {

	static final ZoneId MARKET_ZONE = ZoneId.of("Europe/Madrid");
	private static final Path PROFILE = StandInServer.DATA.resolve("pvpc_profile.csv");
	private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);

	/** One day of hourly prices in euros per MWh. */
	public static final class Day {
		public final LocalDate date;
		/** prices[tariff][hour]: tariffs 0 general, 1 nightly, 2 electric vehicle; one value per hour
		 * of the day in the market's time zone, so 23 or 25 on the days the clocks change. */
		public final double[][] prices;

		Day(LocalDate date, double[][] prices) {
			this.date = date;
			this.prices = prices;
		}

		public double average(int tariff) {
			double sum = 0;
			for (double price : prices[tariff]) sum += price;
			return round(sum / prices[tariff].length);
		}
	}

	/**
	 * The hourly prices of every day from first to last, both included (none when last is before
	 * first). An hour takes its tariff's profile value, lower at weekends and higher in winter.
	 */
	public static List<Day> hourlyPrices(LocalDate first, LocalDate last) throws IOException {
		List<String> lines = Files.readAllLines(PROFILE);
		double[][] profile = new double[3][24];
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split(",");
			for (int tariff = 0; tariff < 3; tariff++) profile[tariff][Integer.parseInt(cells[0])] = Double.parseDouble(cells[tariff + 1]);
		}
		List<Day> days = new ArrayList<>();
		for (LocalDate date = first; !date.isAfter(last); date = date.plusDays(1)) {
			double factor = (date.getDayOfWeek().getValue() >= 6 ? 0.85 : 1.0) * (1 + 0.15 * Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.25));
			List<Integer> hours = new ArrayList<>();
			ZonedDateTime end = date.plusDays(1).atStartOfDay(MARKET_ZONE);
			for (ZonedDateTime hour = date.atStartOfDay(MARKET_ZONE); hour.isBefore(end); hour = hour.plusHours(1)) hours.add(hour.getHour());
			double[][] prices = new double[3][hours.size()];
			for (int tariff = 0; tariff < 3; tariff++) {
				for (int i = 0; i < hours.size(); i++) prices[tariff][i] = round(profile[tariff][hours.get(i)] * factor);
			}
			days.add(new Day(date, prices));
		}
		return days;
	}

	private static double round(double price) {
		return Math.round(price * 100) / 100.0;
	}

	private final boolean forecast;

	PriceService(boolean forecast) {
		this.forecast = forecast;
	}

	@Override
	public StandInServer.Reply answer(Map<String, String> query) throws IOException, JSONException {
		if (query.get("s") == null || query.get("e") == null) return StandInServer.Reply.status(400);
		List<Day> days = hourlyPrices(LocalDate.parse(query.get("s"), REQUEST_DATE), LocalDate.parse(query.get("e"), REQUEST_DATE));
		JSONArray result = new JSONArray();
		for (Day day : days) {
			if (forecast) {
				// A forecast misses the price by a few percent, differently each hour.
				for (double[] tariff : day.prices) {
					for (int i = 0; i < tariff.length; i++) tariff[i] = round(tariff[i] * (1 + 0.06 * Math.sin(i + day.date.getDayOfYear())));
				}
			}
			JSONObject element = new JSONObject();
			// The forecast service writes its dates as yyyy-MM-dd, the price service as yyyyMMdd.
			element.put("date", forecast ? day.date.toString() : day.date.format(REQUEST_DATE));
			element.put("averages", new JSONArray().put(day.average(0)).put(day.average(1)).put(day.average(2)));
			element.put("general", new JSONArray(day.prices[0]));
			element.put("night", new JSONArray(day.prices[1]));
			element.put("vehicle", new JSONArray(day.prices[2]));
			result.put(element);
		}
		return StandInServer.Reply.json(result.toString());
	}
}
