/*
 * Holds one day's average price for the general, nightly and electric-vehicle tariffs and writes
 * it to the market_avg_data table of LuzPlusProvider. insert swaps a day's row through one
 * provider batch, and truncate prunes rows older than a year. equals and hashCode cover every
 * field, so values can be compared for change or kept in hashed collections.
 */
package com.valvono.luzplus.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.valvono.luzplus.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One row of PVPC day averages per date, stored through the provider at contentUri.
 */
public class DayAverage {
	
	static final Uri contentUri = Uri.parse("content://com.valvono.luzplus/market_avg_data");
	
	/**
	 * Replaces the stored row with exactly the same timestamp, in one batch.
	 */
	public static void insert(ContentResolver contentResolver, DayAverage data) throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Rows are matched on the exact date in epoch milliseconds, so a row stored under another
		// time of the same day is not replaced and both rows stay.
		ops.add(ContentProviderOperation.newDelete(contentUri).withSelection("date = ?", new String[] { String.valueOf(data.date.getTime()) }).build());
		ops.add(ContentProviderOperation
				.newInsert(contentUri)
				.withValue("date", data.date.getTime())
				.withValue("avg_general_tariff", data.generalTariff)
				.withValue("avg_nightly_tariff", data.nightlyTariff)
				.withValue("avg_electric_vehicle_tariff", data.electricVehicleTariff)
				.build());
		
		// The provider runs the whole batch as one transaction, so a failed insert also undoes the
		// delete.
		contentResolver.applyBatch("com.valvono.luzplus", ops);
	}
	
	public static void truncate(ContentResolver contentResolver) {
		// drop entries older than one year
		Calendar calendar = AppUtils.getCalendar();
		calendar.add(Calendar.YEAR, -1);
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		
		// The cutoff is now minus one year, passed through AppUtils.clearTimeFields at the
		// DAY_OF_YEAR level; rows dated before it are deleted, and when none match the provider
		// sends no change notice.
		contentResolver.delete(contentUri, "date < ?", new String[] { String.valueOf(calendar.getTime().getTime()) });
	}
	
	public final Date date;
	private final float generalTariff;
	private final float nightlyTariff;
	private final float electricVehicleTariff;
	
	public DayAverage(Date date, float generalTariff, float nightlyTariff, float electricVehicleTariff) {
		super();
		this.date = date;
		this.generalTariff = generalTariff;
		this.nightlyTariff = nightlyTariff;
		this.electricVehicleTariff = electricVehicleTariff;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null) return false;
		if(getClass() != o.getClass()) return false;
		DayAverage other = (DayAverage) o;
		
		if(Float.compare(other.electricVehicleTariff, electricVehicleTariff) != 0) return false;
		if(Float.compare(other.generalTariff, generalTariff) != 0) return false;
		if(Float.compare(other.nightlyTariff, nightlyTariff) != 0) return false;
		if(date == null ? other.date != null : !date.equals(other.date)) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + (date != null ? date.hashCode() : 0);
		// Since -0.0f != +0.0f is false, both zeros hash to 0, while equals through Float.compare
		// treats them as different; unequal objects sharing a hash is allowed.
		result = prime * result + (generalTariff != +0.0f ? Float.floatToIntBits(generalTariff) : 0);
		result = prime * result + (nightlyTariff != +0.0f ? Float.floatToIntBits(nightlyTariff) : 0);
		result = prime * result + (electricVehicleTariff != +0.0f ? Float.floatToIntBits(electricVehicleTariff) : 0);
		return result;
	}
	
}
