package com.valvono.luzplus.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.valvono.luzplus.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NewsData implements Parcelable {
	
	public static final Uri contentUri = Uri.parse("content://com.valvono.luzplus/news_data");
	/**
	 * Public, and its order fixes the indexes the public Cursor constructor reads: 0 is _id, 1
	 * publish_date, then url, title, content, image and image_type at 2 to 6.
	 */
	public static final String[] projection = new String[] {
		"_id",
		"publish_date",
		"url",
		"title",
		"content",
		"image",
		"image_type"
	};
	
	public static List<NewsData> getAll(ContentResolver contentResolver) {
		// Uses the same monitor as the static synchronized methods below, so these reads never
		// overlap.
		synchronized (NewsData.class) {
			Cursor cur = contentResolver.query(contentUri, projection, null, null, null);
			
			List<NewsData> result = new ArrayList<NewsData>();
			
			try {
				// A null or empty cursor gives an empty list. The finally block closes the cursor
				// even if building an article throws.
				if (cur != null && cur.moveToFirst()) {
					do {
						NewsData data = new NewsData(cur);
						result.add(data);
					} while (cur.moveToNext());
				}
			} finally {
				if (cur != null) cur.close();
			}
			
			Collections.sort(result, new Comparator<NewsData>() {
				
				@Override
				public int compare(NewsData a, NewsData b) {
					// The query asks for no order, so negating the comparison here sorts the list
					// newest publishDate first.
					return a.publishDate.compareTo(b.publishDate) * -1; // descending
				}
				
			});
			
			return result;
		}
	}
	
	public static synchronized int countUnread(Context context) {
		ContentResolver contentResolver = context.getContentResolver();

		final String[] projection = new String[] { "count(*)" };
		final String where = "publish_date > ?";
		// Counts only articles published strictly after the value from
		// AppPreferences.getLastViewedArticle. An article whose publish_date equals it is not
		// counted.
		final String[] whereArgs = new String[] { String.valueOf(AppPreferences.getLastViewedArticle(context)) };
		final String sortOrder = null;
		
		Cursor cur = contentResolver.query(contentUri, projection, where, whereArgs, sortOrder);
		
		try {
			if (cur != null && cur.moveToFirst()) {
				// count(*) always yields a row from SQL, so 0 comes back only when the query
				// returns no cursor.
				return cur.getInt(0);
			} else return 0;
		} finally {
			if (cur != null) cur.close();
		}
		
	}
	
	public static synchronized String getLatestId(ContentResolver contentResolver) {
		final String[] projection = new String[] { "_id", "publish_date" };
		final String where = null;
		final String[] whereArgs = null;
		// LIMIT 1 is carried after ORDER BY publish_date DESC in the sort-order string, so only
		// the newest row is requested. The code reads just the first row either way.
		final String sortOrder = "publish_date DESC LIMIT 1";
		
		Cursor cur = contentResolver.query(contentUri, projection, where, whereArgs, sortOrder);
		
		try {
			if (cur != null && cur.moveToFirst()) {
				// Column 0 is _id. With no stored articles the method returns null.
				return cur.getString(0);
			} else return null;
		} finally {
			if (cur != null) cur.close();
		}
		
	}
	
	public static synchronized long getLatestPublishDate(ContentResolver contentResolver) {
		
		final String[] projection = new String[] { "_id", "publish_date" };
		final String where = null;
		final String[] whereArgs = null;
		final String sortOrder = "publish_date DESC LIMIT 1";
		
		Cursor cur = contentResolver.query(contentUri, projection, where, whereArgs, sortOrder);
		
		try {
			if (cur != null && cur.moveToFirst()) {
				// Runs the same query as getLatestId but reads column 1, publish_date. It returns
				// 0 when nothing is stored.
				return cur.getLong(1);
			} else return 0;
		} finally {
			if (cur != null) cur.close();
		}
		
	}
	
	public static void insertAll(ContentResolver contentResolver, List<NewsData> data) throws OperationApplicationException, RemoteException {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Each article becomes one insert carrying its own _id, and all of them go to the provider
		// in a single applyBatch call.
		for (NewsData d : data) {
			ops.add(ContentProviderOperation
					.newInsert(contentUri)
					.withValue("_id", d.id)
					.withValue("publish_date", d.publishDate.getTime())
					.withValue("url", d.url)
					.withValue("title", d.title)
					.withValue("content", d.content)
					.withValue("image", d.image)
					.withValue("image_type", d.imageType)
					.build());
		}
		
		contentResolver.applyBatch("com.valvono.luzplus", ops);
	}
	
	public static void trimToLimit(ContentResolver contentResolver) throws OperationApplicationException, RemoteException {
		// Relies on getAll's newest-first order, so the rows kept are the fifty most recent.
		List<NewsData> currentAll = NewsData.getAll(contentResolver);
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		final int limit = 50;
		
		int i = 0;
		for (NewsData d : currentAll) {
			// With 53 stored articles, those at positions 50, 51 and 52 (the three oldest) each
			// get a delete matched by _id.
			if (i >= limit) ops.add(ContentProviderOperation.newDelete(contentUri).withSelection("_id= ?", new String[] { d.id }).build());
			++i;
		}
		
		// Skips the provider call entirely when the count is at or under the limit.
		if (ops.size() > 0) contentResolver.applyBatch("com.valvono.luzplus", ops);
	}
	
	public final String id;
	public final Date publishDate;
	public final String url;
	public final String title;
	public final String content;
	public final String image;
	/**
	 * Private; read only by getImageFile, the parcel code, equals, hashCode and toString.
	 */
	private final String imageType;
	
	public NewsData(String id, Date publishDate, String url, String title, String content, String image, String imageType) {
		super();
		this.id = id;
		this.publishDate = publishDate;
		this.url = url;
		this.title = title;
		this.content = content;
		this.image = image;
		this.imageType = imageType;
	}
	
	public NewsData(Cursor in) {
		// Reads columns by position, so the cursor must follow the projection array's order, as
		// getAll's does.
		id = in.getString(0);
		publishDate = new Date(in.getLong(1));
		url = in.getString(2);
		title = in.getString(3);
		content = in.getString(4);
		image = in.getString(5);
		imageType = in.getString(6);
	}
	
	private NewsData(Parcel in) {
		// Reads in the same order writeToParcel writes: id, publish date as a long, url, title,
		// content, image, image type.
		id = in.readString();
		publishDate = new Date(in.readLong());
		url = in.readString();
		title = in.readString();
		content = in.readString();
		image = in.readString();
		imageType = in.readString();
	}
	
	public static File getImageDir(Context context) {
		// Only builds the path to a news folder under the cache directory. Creating a File object
		// does not create the folder.
		return new File(context.getCacheDir(), "news");
	}
	
	public File getImageFile(Context context) {
		// An empty or null image string means there is no file, and null is returned.
		if (TextUtils.isEmpty(image)) return null;
		
		// Chooses the extension from the MIME type, ignoring case. For example, id 42 with type
		// IMAGE/PNG gives news/42.png. An empty type, or one such as image/webp, falls through to
		// a file named by the bare id.
		if (!TextUtils.isEmpty(imageType)) {
			if (imageType.equalsIgnoreCase("image/jpeg")) {
				return new File(getImageDir(context), id + ".jpeg");
			} else if (imageType.equalsIgnoreCase("image/gif")) {
				return new File(getImageDir(context), id + ".gif");
			} else if (imageType.equalsIgnoreCase("image/png")) {
				return new File(getImageDir(context), id + ".png");
			}
		}
		
		return new File(getImageDir(context), id);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeLong(publishDate.getTime());
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(image);
		dest.writeString(imageType);
	}
	
	public static final Parcelable.Creator<NewsData> CREATOR = new Parcelable.Creator<NewsData>() {
		
		@Override
		public NewsData createFromParcel(Parcel in) {
			return new NewsData(in);
		}
		
		@Override
		public NewsData[] newArray(int size) {
			return new NewsData[size];
		}
		
	};
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds in all seven fields, with null as 0, which matches equals: it compares the same
		// seven fields and treats null as equal only to null.
		int result = 1;
		result = prime * result + (content == null ? 0 : content.hashCode());
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (image == null ? 0 : image.hashCode());
		result = prime * result + (imageType == null ? 0 : imageType.hashCode());
		result = prime * result + (publishDate == null ? 0 : publishDate.hashCode());
		result = prime * result + (title == null ? 0 : title.hashCode());
		result = prime * result + (url == null ? 0 : url.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		NewsData other = (NewsData) obj;
		if (content == null) {
			if (other.content != null) return false;
		} else if (!content.equals(other.content)) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (image == null) {
			if (other.image != null) return false;
		} else if (!image.equals(other.image)) return false;
		if (imageType == null) {
			if (other.imageType != null) return false;
		} else if (!imageType.equals(other.imageType)) return false;
		if (publishDate == null) {
			if (other.publishDate != null) return false;
		} else if (!publishDate.equals(other.publishDate)) return false;
		if (title == null) {
			if (other.title != null) return false;
		} else if (!title.equals(other.title)) return false;
		if (url == null) {
			if (other.url != null) return false;
		} else if (!url.equals(other.url)) return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "NewsData [mId=" + id + ", mPublishDate=" + publishDate
				+ ", mUrl=" + url + ", mTitle=" + title + ", mContent="
				+ content + ", mImage=" + image + ", mImageType="
				+ imageType + "]";
	}
	
}
