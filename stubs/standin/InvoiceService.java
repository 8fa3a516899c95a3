/*
 * Stand-in for the invoice service of invoice-api.example: services/invoice.php, asked with
 * s=yyyyMMdd&e=yyyyMMdd (the billed days run from s up to e, e not included), t=GEN|NOC|VHC (tariff),
 * p1, p2, p3 (kWh consumed in each period of the tariff), p (contracted potency in kW), tx=IVA|IGIC|IPSI
 * and b=S|N (social bonus). The energy is priced with the hourly prices of PriceService; a period that
 * ends after today is an estimate: the consumption given so far is spread over the whole period.
 * Every number of the answer is written as a string.
 */
package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InvoiceService {

	private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
	private static final String[] TARIFFS = {"GEN", "NOC", "VHC"};
	/** Potency term of the regulated tariffs, in euros per kW and year. */
	private static final double POTENCY_PRICE = 38.043426;
	/** Social bonus discount, in percent. */
	private static final int SOCIAL_BONUS = 25;

	/**
	 * The period (0-based) of an hour of the day: the general tariff has one; the nightly tariff
	 * (2.0DHA) a peak from 12 to 22 h and the rest; the electric vehicle tariff (2.0DHS) a peak from
	 * 13 to 23 h, a super-off-peak from 1 to 7 h and the rest.
	 */
	static int period(int tariff, int hour) {
		// Uses the 12 to 22 h peak all year, unlike the regulated 2.0DHA tariff, whose peak moves
		// to 13 to 23 h in summer time.
		if (tariff == 1) return hour >= 12 && hour < 22 ? 0 : 1;
		if (tariff == 2) return hour >= 13 && hour < 23 ? 0 : hour >= 1 && hour < 7 ? 2 : 1;
		return 0;
	}

	/** Tax percent applied to the meter rental (and to everything with IVA). */
	private static int taxPercent(String tax) {
		switch (tax) {
			case "IVA":
				return 21;
			case "IGIC":
				return 7;
			case "IPSI":
				return 4;
			default:
				throw new IllegalArgumentException(tax);
		}
	}

	static StandInServer.Reply invoice(Map<String, String> query) throws IOException, JSONException {
		int tariff;
		LocalDate start, end;
		int[] consumption = new int[3];
		double potency;
		int tax;
		try {
			tariff = java.util.Arrays.asList(TARIFFS).indexOf(query.get("t"));
			start = LocalDate.parse(query.get("s"), REQUEST_DATE);
			end = LocalDate.parse(query.get("e"), REQUEST_DATE);
			for (int i = 0; i < 3; i++) consumption[i] = Integer.parseInt(query.get("p" + (i + 1)));
			potency = Double.parseDouble(query.get("p"));
			tax = taxPercent(query.get("tx"));
		} catch (RuntimeException e) {
			return StandInServer.Reply.status(400);
		}
		LocalDate today = LocalDate.now(PriceService.MARKET_ZONE);
		LocalDate known = end.isAfter(today) ? today : end;
		// Nothing to bill: no tariff, no potency, or no day of the period has its prices yet.
		if (tariff < 0 || potency <= 0 || !known.isAfter(start)) return StandInServer.Reply.status(400);

		long days = ChronoUnit.DAYS.between(start, end);
		long knownDays = ChronoUnit.DAYS.between(start, known);
		boolean estimated = knownDays < days;

		// Average price of each period over the known days, in euros per kWh.
		double[] sum = new double[3];
		int[] hours = new int[3];
		List<PriceService.Day> prices = PriceService.hourlyPrices(start, known.minusDays(1));
		for (PriceService.Day day : prices) {
			double[] dayPrices = day.prices[tariff];
			for (int i = 0; i < dayPrices.length; i++) {
				int hour = day.date.atStartOfDay(PriceService.MARKET_ZONE).plusHours(i).getHour();
				sum[period(tariff, hour)] += dayPrices[i] / 1000;
				hours[period(tariff, hour)]++;
			}
		}

		JSONObject answer = new JSONObject();
		JSONObject estimate = new JSONObject();
		double energy = 0;
		for (int p = 0; p <= tariff; p++) {
			double unitPrice = sum[p] / hours[p];
			long kwh = estimated ? Math.round(consumption[p] * (double) days / knownDays) : consumption[p];
			estimate.put("p" + (p + 1), String.valueOf(kwh));
			double amount = kwh * unitPrice;
			energy += amount;
			answer.put("p" + (p + 1), new JSONArray().put(new JSONObject()
					.put("t", format(unitPrice, 6))
					.put("v", format(amount, 2))));
		}
		answer.put("e", String.valueOf(estimated));
		answer.put("total", format(energy, 2));
		answer.put("tpu", new JSONArray().put(new JSONObject().put("total", format(potency * days * POTENCY_PRICE / 365, 2))));
		answer.put("tx", String.valueOf(tax));
		answer.put("b", String.valueOf("S".equals(query.get("b")) ? SOCIAL_BONUS : 0));
		if (estimated) answer.put("ep", new JSONArray().put(estimate));
		return StandInServer.Reply.json(answer.toString());
	}

	private static String format(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}
}
