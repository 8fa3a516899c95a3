/*
 * Draws one foreground drawable on top of a LinearLayoutCompat and its children. The drawable
 * comes from XML attributes or setForeground. It is sized lazily: onLayout and onSizeChanged only
 * raise boundsChanged, and draw recomputes the bounds from the view size, padding and
 * foregroundGravity the next time it runs. The state, jump and hotspot overrides pass the view's
 * press and touch state on, so a stateful or hotspot-aware foreground follows the view.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {
   private Drawable foreground;
   /**
    * Scratch rects reused on every bounds recompute in draw, so drawing allocates no Rect;
    * selfBounds is the container and overlayBounds the placed result.
    */
   private final Rect selfBounds = new Rect();
   private final Rect overlayBounds = new Rect();
   private int foregroundGravity = Gravity.FILL;
   protected boolean foregroundInsidePadding = true;
   /**
    * Raised by layout and size changes and cleared by draw once the foreground bounds are
    * recomputed; it starts false, so bounds are first set after the first layout or size change.
    */
   boolean boundsChanged = false;

   public ForegroundLinearLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      TypedArray array = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
      // A missing attribute keeps the field default, Gravity.FILL.
      this.foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
      Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
      if (drawable != null) {
         // Going through setForeground also registers the drawable callback and turns drawing on.
         this.setForeground(drawable);
      }

      // Defaults to true when the attribute is absent; it is read after setForeground, which does
      // not consult it.
      this.foregroundInsidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
      array.recycle();
   }

   public int getForegroundGravity() {
      return this.foregroundGravity;
   }

   public void setForegroundGravity(int gravity) {
      if (this.foregroundGravity != gravity) {
         // Fall back to start / top when no horizontal or vertical gravity is given
         int adjusted = gravity;
         // Example: CENTER_VERTICAL has no horizontal bits, so START is added, but it has vertical
         // bits, so TOP is not; a gravity of 0 becomes START | TOP.
         if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            adjusted = gravity | Gravity.START;
         }

         gravity = adjusted;
         if ((adjusted & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity = adjusted | Gravity.TOP;
         }

         this.foregroundGravity = gravity;
         if (gravity == Gravity.FILL && this.foreground != null) {
            Rect padding = new Rect();
            this.foreground.getPadding(padding);
         }

         // Only a layout is requested here; draw recomputes the foreground bounds only while
         // boundsChanged is set.
         this.requestLayout();
      }

   }

   protected boolean verifyDrawable(Drawable who) {
      boolean result;
      // True for any drawable the superclass accepts and for the foreground, so the foreground's
      // invalidations and scheduled animations are accepted by this view.
      if (!super.verifyDrawable(who) && who != this.foreground) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public void jumpDrawablesToCurrentState() {
      super.jumpDrawablesToCurrentState();
      Drawable drawable = this.foreground;
      if (drawable != null) {
         drawable.jumpToCurrentState();
      }

   }

   protected void drawableStateChanged() {
      super.drawableStateChanged();
      Drawable drawable = this.foreground;
      if (drawable != null && drawable.isStateful()) {
         this.foreground.setState(this.getDrawableState());
      }

   }

   public void setForeground(Drawable drawable) {
      Drawable previous = this.foreground;
      // Passing the drawable already set, or null when none is set, does nothing.
      if (previous != drawable) {
         if (previous != null) {
            // The old drawable is detached and its pending scheduled callbacks are removed before
            // the new one takes over.
            previous.setCallback(null);
            this.unscheduleDrawable(this.foreground);
         }

         this.foreground = drawable;
         if (drawable != null) {
            // With willNotDraw set the framework may skip this view's own drawing, so it is
            // cleared while a foreground exists and set again once the foreground is removed.
            this.setWillNotDraw(false);
            drawable.setCallback(this);
            if (drawable.isStateful()) {
               // Brings the new drawable to the current pressed or focused state at once instead
               // of waiting for the next state change.
               drawable.setState(this.getDrawableState());
            }

            if (this.foregroundGravity == Gravity.FILL) {
               Rect padding = new Rect();
               drawable.getPadding(padding);
            }
         } else {
            this.setWillNotDraw(true);
         }

         this.requestLayout();
         this.invalidate();
      }

   }

   public Drawable getForeground() {
      return this.foreground;
   }

   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // OR-ed in so that a later unchanged layout does not clear a change that draw has not yet
      // handled.
      this.boundsChanged |= changed;
   }

   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      this.boundsChanged = true;
   }

   public void draw(Canvas canvas) {
      // Children are drawn first, so the foreground paints over them.
      super.draw(canvas);
      Drawable drawable = this.foreground;
      if (drawable != null) {
         if (this.boundsChanged) {
            // Cleared before computing, so later frames reuse these bounds until another layout or
            // size change raises the flag again.
            this.boundsChanged = false;
            Rect container = this.selfBounds;
            Rect bounds = this.overlayBounds;
            int width = this.getRight() - this.getLeft();
            int height = this.getBottom() - this.getTop();
            // When true the container is the whole view; when false it is inset by the padding,
            // e.g. a 200 by 100 view with padding 10 on each side gives (10, 10, 190, 90).
            if (this.foregroundInsidePadding) {
               container.set(0, 0, width, height);
            } else {
               container.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
            }

            // Places a box of the drawable's intrinsic size in the container by gravity; with FILL
            // it takes the whole container whatever the intrinsic size.
            Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), container, bounds);
            drawable.setBounds(bounds);
         }

         drawable.draw(canvas);
      }

   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public void drawableHotspotChanged(float x, float y) {
      super.drawableHotspotChanged(x, y);
      Drawable drawable = this.foreground;
      if (drawable != null) {
         // Passes the touch point on so a drawable that reacts to a hotspot, such as a ripple,
         // centers on it.
         drawable.setHotspot(x, y);
      }

   }
}
