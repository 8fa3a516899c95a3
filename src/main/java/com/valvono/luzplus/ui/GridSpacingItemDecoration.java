/*
 * Gives each item spacing / 2 pixels on the left and right and nothing above or below; a spacing
 * of 16 yields 8 per side, outer edges included, and an odd 5 yields 2.
 */
package com.valvono.luzplus.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the spacing on each side of every item, so two columns are the full spacing apart.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
    }
}
