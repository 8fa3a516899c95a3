package com.valvono.luzplus.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.valvono.luzplus.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MarketForecastData implements Parcelable {
	
	/**
	 * This column order fixes the indexes the Cursor constructor reads: 0 is the date, 1 general,
	 * 2 nightly and 3 the electric-vehicle price.
	 */
	private static final String[] projection = new String[] {
		"date",
		"price_general_tariff",
		"price_nightly_tariff",
		"price_electric_vehicle_tariff"
	};
	
	static final Uri contentUri = Uri.parse("content://com.valvono.luzplus/market_forecast_data");
	
	public static List<MarketForecastData> queryByDateRange(ContentResolver contentResolver, Date minDate, Date maxDate) {
		// Locks the class object, the same monitor that the static synchronized count and
		// getLastTimestamp use.
		synchronized (MarketForecastData.class) {
			// The range is half-open, so a row dated exactly maxDate is left out. Adjacent calls
			// such as [1000, 2000) and [2000, 3000) never return the same row.
			final String where = "date >= ? and date < ?";
			final String[] whereArgs = new String[] { String.valueOf(minDate.getTime()), String.valueOf(maxDate.getTime()) };
			
			Cursor cur = contentResolver.query(contentUri, projection, where, whereArgs, null);
			
			List<MarketForecastData> result = new ArrayList<MarketForecastData>();
			
			try {
				// A null cursor or one with no rows yields an empty list, not null. The finally
				// block closes the cursor even if building a row throws.
				if (cur != null && cur.moveToFirst()) {
					do {
						MarketForecastData data = new MarketForecastData(cur);
						result.add(data);
					} while (cur.moveToNext());
				}
			} finally {
				if (cur != null) cur.close();
			}
			
			// The query passes no sort order, so the rows are ordered here, earliest date first.
			Collections.sort(result, new Comparator<MarketForecastData>() {
				
				@Override
				public int compare(MarketForecastData a, MarketForecastData b) {
					return a.date.compareTo(b.date);
				}
				
			});
			
			return result;
		}
	}
	
	public static synchronized long count(ContentResolver contentResolver) {
		
		final String[] projection = new String[] { "COUNT(*)" };
		final String where = null;
		final String[] whereArgs = null;
		final String sortOrder = null;
		
		Cursor cur = contentResolver.query(contentUri, projection, where, whereArgs, sortOrder);
		
		try {
			// COUNT(*) is 0 on an empty table. The method also returns 0 when the query gives back
			// no cursor.
			if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
				return cur.getLong(0);
			} else return 0;
		} finally {
			if (cur != null) cur.close();
		}
		
	}
	
	/**
	 * The time of the latest stored forecast, 0 when there is none.
	 */
	public static synchronized long getLastTimestamp(ContentResolver contentResolver) {
		// MAX(date) over no rows is NULL, and the isNull check turns that into 0.
		Cursor cur = contentResolver.query(contentUri, new String[] { "MAX(date)" }, null, null, null);
		
		try {
			if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
				return cur.getLong(0);
			} else return 0;
		} finally {
			if (cur != null) cur.close();
		}
	}
	
	public static void replaceAll(ContentResolver contentResolver, List<MarketForecastData> newData) throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Sorts the caller's list in place, so its first and last elements carry the earliest and
		// latest dates. The list must hold at least one entry: get(0) on an empty list throws
		// IndexOutOfBoundsException.
		Collections.sort(newData, new Comparator<MarketForecastData>() {
			
			@Override
			public int compare(MarketForecastData a, MarketForecastData b) {
				return a.date.compareTo(b.date);
			}
			
		});
		
		String[] replaceArgs = new String[] { String.valueOf(newData.get(0).date.getTime()), String.valueOf(newData.get(newData.size() - 1).date.getTime()) };
		// Unlike the query, this range is closed at both ends. With new dates of 1000 and 4000 ms,
		// stored rows at 1000, 2500 and 4000 are all deleted, even if 2500 is absent from the new
		// list, while a row at 5000 stays.
		ops.add(ContentProviderOperation.newDelete(contentUri).withSelection("date >= ? and date <= ?", replaceArgs).build());
		
		// One insert per entry follows the delete in the same batch, so the old rows in the span
		// are removed before the new ones are added.
		for (MarketForecastData data : newData) {
			ops.add(ContentProviderOperation
					.newInsert(contentUri)
					.withValue("date", data.date.getTime())
					.withValue("price_general_tariff", data.generalTariff)
					.withValue("price_nightly_tariff", data.nightlyTariff)
					.withValue("price_electric_vehicle_tariff", data.electricVehicleTariff)
					.build());
		}
		
		contentResolver.applyBatch("com.valvono.luzplus", ops);
	}
	
	public static void deleteOldData(ContentResolver contentResolver) {
		// drop entries older than one year
		Calendar calendar = AppUtils.getCalendar();
		calendar.add(Calendar.YEAR, -1);
		// The cutoff is one year before the calendar that AppUtils.getCalendar returns, passed
		// through AppUtils.clearTimeFields with DAY_OF_YEAR. Rows strictly earlier than it are
		// removed.
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		
		final String where = "date < ?";
		final String[] whereArgs = new String[] { String.valueOf(calendar.getTime().getTime()) };
		
		contentResolver.delete(contentUri, where, whereArgs);
	}
	
	public final Date date;
	public final float generalTariff;
	public final float nightlyTariff;
	public final float electricVehicleTariff;
	
	public MarketForecastData(Date date, float generalTariff, float nightlyTariff, float electricVehicleTariff) {
		super();
		this.date = date;
		this.generalTariff = generalTariff;
		this.nightlyTariff = nightlyTariff;
		this.electricVehicleTariff = electricVehicleTariff;
	}
	
	/**
	 * Reads columns by position, so it only fits cursors built with the projection array above, as
	 * in queryByDateRange.
	 */
	private MarketForecastData(Cursor in) {
		date = new Date(in.getLong(0));
		generalTariff = in.getFloat(1);
		nightlyTariff = in.getFloat(2);
		electricVehicleTariff = in.getFloat(3);
	}
	
	private MarketForecastData(Parcel in) {
		// Must read in the same order writeToParcel writes: a long for the date, then three
		// floats.
		date = new Date(in.readLong());
		generalTariff = in.readFloat();
		nightlyTariff = in.readFloat();
		electricVehicleTariff = in.readFloat();
	}
	
	/**
	 * Codes 0, 1 and 2 select the general, nightly and electric-vehicle price. Any other code,
	 * such as 3, returns -1.0f instead of throwing.
	 */
	public float getTariff(int type) {
		switch (type) {
			case 0:
				return generalTariff;
			case 1:
				return nightlyTariff;
			case 2:
				return electricVehicleTariff;
			default:
				return -1.0f;
		}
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
	
	public static final Parcelable.Creator<MarketForecastData> CREATOR = new Parcelable.Creator<MarketForecastData>() {
		
		@Override
		public MarketForecastData createFromParcel(Parcel in) {
			return new MarketForecastData(in);
		}
		
		@Override
		public MarketForecastData[] newArray(int size) {
			return new MarketForecastData[size];
		}
		
	};
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null) return false;
		if(getClass() != o.getClass()) return false;
		MarketForecastData other = (MarketForecastData) o;
		
		// Float.compare treats NaN as equal to NaN and +0.0f as different from -0.0f, which ==
		// would not.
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
		// Both +0.0f and -0.0f fail the != +0.0f test and hash to 0. Equal objects still get equal
		// hashes.
		result = prime * result + (generalTariff != +0.0f ? Float.floatToIntBits(generalTariff) : 0);
		result = prime * result + (nightlyTariff != +0.0f ? Float.floatToIntBits(nightlyTariff) : 0);
		result = prime * result + (electricVehicleTariff != +0.0f ? Float.floatToIntBits(electricVehicleTariff) : 0);
		return result;
	}
	
	@Override
	public String toString() {
		return "MarketForecastData [mDate=" + date + ", mPriceGeneralTariff=" + generalTariff + ", mPriceNightlyTariff="
				+ nightlyTariff + ", mPriceElectricVehicleTariff="
				+ electricVehicleTariff + "]";
	}
	
}
