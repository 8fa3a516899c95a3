/*
 * Comparator screen: inflates its layout, closes the shared button menu on any touch, and declares
 * no menu resource or options.
 */
package com.valvono.luzplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvono.luzplus.R;

public class ComparatorFragment extends AppFragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {      View v= inflater.inflate(R.layout.comparator_fragment_layout, container, false);
        // Returning false leaves the touch to normal handling after the menu starts closing.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                collapseOptionsMenu();
                return false;
            }
        });
        return v;
    }

    @Override
    public boolean handleOptionId(int actionBarItemId) {
        return false;
    }

    @Override
    public String getScreenName() {
        return "comparator";
    }

    @Override
    public int getMenuResId() {
        // Zero makes the base class remove the overflow item.
        return 0;
    }
}
