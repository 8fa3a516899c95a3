/*
 * Loads the cached image of the day into an image view, once when inflated and again on each
 * refresh.
 */
package com.valvono.luzplus.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

/**
 * The drawer header: shows the image of the day that IotdUpdateWorker stores in the cache file
 * "iotd.new". Without that file it keeps the image the layout gives.
 */
public class IotdView extends AppCompatImageView {

    public IotdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    /**
     * Loads the stored image again, since the worker replaces it once a day.
     */
    public void refresh() {
        File iotdFile = new File(getContext().getCacheDir(), "iotd.new");
        if (iotdFile.exists()) {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
            // view with no image rather than the layout's one.
            setImageBitmap(BitmapFactory.decodeFile(iotdFile.getPath()));
        }
    }
}
