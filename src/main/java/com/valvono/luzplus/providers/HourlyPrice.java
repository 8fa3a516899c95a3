/*
 * Models one hour's prices for the three tariffs and moves them between the market_data table of
 * LuzPlusProvider, Parcels and callers. Reads go through queryByDateRange and getLastTimestamp,
 * which share the class lock. Writes replace a whole time span in one batch, and truncate prunes
 * rows older than a year. A placeholder built from a date alone reads -1 for every tariff, the
 * same value getPrice gives for an unknown market code.
 */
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

/**
 * One PVPC price row per hour, stored through the provider at contentUri and passed between
 * components as a Parcelable.
 */
public class HourlyPrice implements Parcelable {
	
	/**
	 * The Cursor constructor reads columns by position, so this order must stay date, then
	 * general, nightly and electric vehicle.
	 */
	private static final String[] projection = new String[] {
		"date",
		"price_general_tariff",
		"price_nightly_tariff",
		"price_electric_vehicle_tariff"
	};
	
	static final Uri contentUri = Uri.parse("content://com.valvono.luzplus/market_data");
	
	/**
	 * The range is half-open: minDate is included, maxDate excluded. The result is an ArrayList
	 * sorted ascending by date.
	 */
	public static List<HourlyPrice> queryByDateRange(ContentResolver contentResolver, Date minDate, Date maxDate) {
		// This is the same lock that the static synchronized getLastTimestamp takes, so the two
		// reads never run at the same time.
		synchronized (HourlyPrice.class) {
			final String where = "date >= ? and date < ?";
			final String[] whereArgs = new String[] { String.valueOf(minDate.getTime()), String.valueOf(maxDate.getTime()) };
			
			// No sort order is passed, so rows arrive in whatever order SQLite returns them and
			// are sorted below.
			Cursor cur = contentResolver.query(contentUri, projection, where, whereArgs, null);
			
			List<HourlyPrice> result = new ArrayList<HourlyPrice>();
			
			try {
				// A null cursor or no matching rows yields an empty list rather than an exception.
				if (cur != null && cur.moveToFirst()) {
					do {
						result.add(new HourlyPrice(cur));
					} while (cur.moveToNext());
				}
			} finally {
				if (cur != null) cur.close();
			}
			
			Collections.sort(result, new Comparator<HourlyPrice>() {
				
				@Override
				public int compare(HourlyPrice a, HourlyPrice b) {
					return a.date.compareTo(b.date);
				}
				
			});
			
			return result;
		}
	}
	
	/**
	 * The time of the latest stored price, 0 when there is none.
	 */
	public static synchronized long getLastTimestamp(ContentResolver contentResolver) {
		Cursor cur = contentResolver.query(contentUri, new String[] { "MAX(date)" }, null, null, null);
		
		try {
			// MAX(date) over an empty table returns one row holding NULL, which the isNull check
			// turns into 0.
			if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
				return cur.getLong(0);
			} else return 0;
		} finally {
			if (cur != null) cur.close();
		}
	}
	
	/**
	 * Replaces every stored row from the earliest to the latest new date (closed range) with
	 * newData, which must hold at least one item and is sorted in place by date.
	 */
	public static void insert(ContentResolver contentResolver, List<HourlyPrice> newData) throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Sorting lets the first and last items bound the delete; an empty list fails at get(0)
		// before anything is written.
		Collections.sort(newData, new Comparator<HourlyPrice>() {
			
			@Override
			public int compare(HourlyPrice a, HourlyPrice b) {
				return a.date.compareTo(b.date);
			}
			
		});
		
		String[] replaceArgs = new String[] { String.valueOf(newData.get(0).date.getTime()), String.valueOf(newData.get(newData.size() - 1).date.getTime()) };
		// For example, new data from 00:00 to 23:00 of a day deletes every row in that span,
		// including any stray rows between the hours, and the inserts then put back exactly the
		// new 24.
		ops.add(ContentProviderOperation.newDelete(contentUri).withSelection("date >= ? and date <= ?", replaceArgs).build());
		
		for (HourlyPrice data : newData) {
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
	
	public static void truncate(ContentResolver contentResolver) {
		// drop entries older than one year
		Calendar calendar = AppUtils.getCalendar();
		calendar.add(Calendar.YEAR, -1);
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		
		// The cutoff is one year back, passed through AppUtils.clearTimeFields at the DAY_OF_YEAR
		// level; older rows are deleted.
		contentResolver.delete(contentUri, "date < ?", new String[] { String.valueOf(calendar.getTime().getTime()) });
	}
	
	public final Date date;
	private final float generalTariff;
	private final float nightlyTariff;
	private final float electricVehicleTariff;
	
	/**
	 * A placeholder for an hour without a price: every tariff reads -1.
	 */
	public HourlyPrice(Date date) {
		this(date, -1f, -1f, -1f);
	}
	
	public HourlyPrice(Date date, float generalTariff, float nightlyTariff, float electricVehicleTariff) {
		super();
		this.date = date;
		this.generalTariff = generalTariff;
		this.nightlyTariff = nightlyTariff;
		this.electricVehicleTariff = electricVehicleTariff;
	}
	
	/**
	 * Column indices follow the order of projection.
	 */
	private HourlyPrice(Cursor in) {
		// Only the first four columns are read, so the cursor must come from a query that uses
		// projection.
		date = new Date(in.getLong(0));
		generalTariff = in.getFloat(1);
		nightlyTariff = in.getFloat(2);
		electricVehicleTariff = in.getFloat(3);
	}
	
	private HourlyPrice(Parcel in) {
		// Fields are read in the order writeToParcel writes them: date millis, then general,
		// nightly and electric vehicle.
		date = new Date(in.readLong());
		generalTariff = in.readFloat();
		nightlyTariff = in.readFloat();
		electricVehicleTariff = in.readFloat();
	}
	
	/**
	 * Market codes are 0 general, 1 nightly and 2 electric vehicle. Any other value returns -1.0f.
	 */
	public float getPrice(int market) {
		switch (market) {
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
		// The date travels as epoch milliseconds and is rebuilt as a new Date on the receiving
		// side.
		dest.writeLong(date.getTime());
		dest.writeFloat(generalTariff);
		dest.writeFloat(nightlyTariff);
		dest.writeFloat(electricVehicleTariff);
	}
	
	public static final Parcelable.Creator<HourlyPrice> CREATOR = new Parcelable.Creator<HourlyPrice>() {
		
		@Override
		public HourlyPrice createFromParcel(Parcel in) {
			return new HourlyPrice(in);
		}
		
		@Override
		public HourlyPrice[] newArray(int size) {
			return new HourlyPrice[size];
		}
		
	};
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null) return false;
		if(getClass() != o.getClass()) return false;
		HourlyPrice other = (HourlyPrice) o;
		
		// Float.compare counts NaN as equal to NaN and -0.0f as different from +0.0f, unlike ==.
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
		// Both zeros hash to 0 here, which stays consistent with equals, since only equal objects
		// are required to share a hash.
		result = prime * result + (generalTariff != +0.0f ? Float.floatToIntBits(generalTariff) : 0);
		result = prime * result + (nightlyTariff != +0.0f ? Float.floatToIntBits(nightlyTariff) : 0);
		result = prime * result + (electricVehicleTariff != +0.0f ? Float.floatToIntBits(electricVehicleTariff) : 0);
		return result;
	}
	
}
