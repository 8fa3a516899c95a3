package com.valvono.luzplus.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.valvono.luzplus.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MarketForecastAvgData implements Parcelable {
	
	static final Uri contentUri = Uri.parse("content://com.valvono.luzplus/market_forecast_avg_data");
	
	public static void replaceData(ContentResolver contentResolver, MarketForecastAvgData data) throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// delete existing entry for the same date
		String[] replaceArgs = new String[] { String.valueOf(data.date.getTime()) };
		// Matches the date in epoch milliseconds exactly: a new entry with getTime() of 1000
		// removes only a stored row whose date is also 1000. The delete is queued before the
		// insert so the old row goes first.
		ops.add(ContentProviderOperation.newDelete(contentUri).withSelection("date = ?", replaceArgs).build());
		
		// make new entry
		ops.add(ContentProviderOperation
				.newInsert(contentUri)
				.withValue("date", data.date.getTime())
				.withValue("avg_general_tariff", data.generalTariff)
				.withValue("avg_nightly_tariff", data.nightlyTariff)
				.withValue("avg_electric_vehicle_tariff", data.electricVehicleTariff)
				.build());
		
		contentResolver.applyBatch("com.valvono.luzplus", ops);
	}
	
	public static void deleteOldData(ContentResolver contentResolver) {
		// drop entries older than one year
		Calendar calendar = AppUtils.getCalendar();
		// Steps back one year from the calendar that AppUtils.getCalendar returns, then passes it
		// with DAY_OF_YEAR to AppUtils.clearTimeFields before it becomes the cutoff.
		calendar.add(Calendar.YEAR, -1);
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		
		final String where = "date < ?";
		final String[] whereArgs = new String[] { String.valueOf(calendar.getTime().getTime()) };
		
		// Only rows strictly earlier than the cutoff are removed; a row dated exactly at the
		// cutoff stays.
		contentResolver.delete(contentUri, where, whereArgs);
	}
	
	public final Date date;
	/**
	 * The tariffs are private and are read only by replaceData, the parcel code, equals, hashCode
	 * and toString.
	 */
	private final float generalTariff;
	private final float nightlyTariff;
	private final float electricVehicleTariff;
	
	public MarketForecastAvgData(Date date, float generalTariff, float nightlyTariff, float electricVehicleTariff) {
		super();
		this.date = date;
		this.generalTariff = generalTariff;
		this.nightlyTariff = nightlyTariff;
		this.electricVehicleTariff = electricVehicleTariff;
	}
	
	private MarketForecastAvgData(Parcel in) {
		// Reads in exactly the order writeToParcel writes: a long for the date, then the general,
		// nightly and electric-vehicle floats.
		date = new Date(in.readLong());
		generalTariff = in.readFloat();
		nightlyTariff = in.readFloat();
		electricVehicleTariff = in.readFloat();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date.getTime());
		dest.writeFloat(generalTariff);
		dest.writeFloat(nightlyTariff);
		dest.writeFloat(electricVehicleTariff);
	}
	
	public static final Parcelable.Creator<MarketForecastAvgData> CREATOR = new Parcelable.Creator<MarketForecastAvgData>() {
		
		@Override
		public MarketForecastAvgData createFromParcel(Parcel in) {
			return new MarketForecastAvgData(in);
		}
		
		@Override
		public MarketForecastAvgData[] newArray(int size) {
			return new MarketForecastAvgData[size];
		}
		
	};
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null) return false;
		if(getClass() != o.getClass()) return false;
		MarketForecastAvgData other = (MarketForecastAvgData) o;
		
		// Float.compare, unlike ==, treats NaN as equal to NaN and tells -0.0f apart from +0.0f,
		// so equals stays reflexive for NaN tariffs.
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
		// -0.0f != +0.0f is false, so both zeros hash to 0. Equal objects therefore still get
		// equal hashes.
		result = prime * result + (generalTariff != +0.0f ? Float.floatToIntBits(generalTariff) : 0);
		result = prime * result + (nightlyTariff != +0.0f ? Float.floatToIntBits(nightlyTariff) : 0);
		result = prime * result + (electricVehicleTariff != +0.0f ? Float.floatToIntBits(electricVehicleTariff) : 0);
		return result;
	}
	
	@Override
	public String toString() {
		return "MarketForecastAvgData [mDate=" + date + ", mAvgGeneralTariff=" + generalTariff
				+ ", mAvgNightlyTariff=" + nightlyTariff + ", mAvgElectricVehicleTariff=" + electricVehicleTariff + "]";
	}
	
}
