/*
 * Runs a step-by-step tutorial overlay. The caller passes a list of ClingStep objects in the
 * intent extra "cling_script", and the activity shows them one at a time over a background of
 * overlay_color_light. onCreate builds a ClingView with a next button, a title and a body in that
 * child order, then posts findChildViews so the first step appears once the view has been laid
 * out. Each button press shows the next step; a press on the last step finishes with RESULT_OK, as
 * does an empty or missing script.
 */
package com.valvono.luzplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ClingActivity extends Activity implements View.OnClickListener {
    private ClingView clingView;
    private Button nextButton;

    /**
     * One tutorial step: a title, body text, the rectangle to highlight in the overlay's
     * coordinates, and whether the texts line up with that rectangle's left edge.
     */
    public static class ClingStep implements Parcelable {
        public static final Parcelable.Creator<ClingStep> CREATOR = new Parcelable.Creator<ClingStep>() {
            public ClingStep createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            public ClingStep[] newArray(int size) {
                return newStepArray(size);
            }

            // Reads the fields in exactly the order writeToParcel writes them; changing one order
            // without the other misreads every later field.
            public ClingStep readFromParcel(Parcel in) {
                ClingStep step = new ClingStep();
                step.title = in.readString();
                step.body = in.readString();
                step.highlightBounds = (Rect) in.readParcelable(ClingActivity.class.getClassLoader());
                // The boolean travels as an int, 1 for true and 0 for false.
                step.alignLeft = in.readInt() == 1;
                return step;
            }

            public ClingStep[] newStepArray(int size) {
                return new ClingStep[size];
            }
        };
        boolean alignLeft;
        String body;
        Rect highlightBounds;
        String title;

        private ClingStep() {
        }

        public ClingStep(String title, String body, Rect highlightBounds, boolean alignLeft) {
            this.title = title;
            this.body = body;
            this.highlightBounds = highlightBounds;
            this.alignLeft = alignLeft;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.body);
            dest.writeParcelable(this.highlightBounds, 0);
            dest.writeInt(this.alignLeft ? 1 : 0);
        }
    }

    @SuppressLint({"ViewConstructor"})
    private static class ClingView extends RelativeLayout {
        // Index of the next step to show; it advances as soon as a step is shown, so it equals the
        // number of steps shown so far.
        private int currentIndex = 0;
        private final Paint highlightPaint;
        private RectF highlightRect;
        private TextView bodyView;
        private Button nextButton;
        // False until the first step's texts have been positioned, which keeps onDraw from drawing
        // before highlightRect exists.
        private boolean ready = false;
        private TextView titleView;
        private final ArrayList<ClingStep> steps;

        public ClingView(Context context, ArrayList<ClingStep> steps) {
            super(context);
            this.steps = steps;
            this.highlightPaint = new Paint();
            // MULTIPLY blends the highlight with the overlay background beneath it instead of
            // painting an opaque rectangle.
            this.highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            this.highlightPaint.setColor(16777215);
            this.highlightPaint.setAlpha(128);
            this.highlightPaint.setAntiAlias(true);
        }

        public boolean hasFinished() {
            // Example: with three steps, once the third is shown currentIndex is 3 and this
            // returns true.
            return this.currentIndex >= this.steps.size();
        }

        private void findChildViews() {
            // Depends on the addView order in onCreate: button first, then title, then body.
            this.nextButton = (Button) getChildAt(0);
            this.titleView = (TextView) getChildAt(1);
            this.bodyView = (TextView) getChildAt(2);
            showNextStep();
        }

        public void showNextStep() {
            // Pixels per dp for this display, e.g. 2.0 on a 2x screen, which makes dpMargin 40 px
            // there.
            final float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getContext().getResources().getDisplayMetrics());
            final float dpMargin = 20.0f * density;
            final Rect parentRect = new Rect();
            // Measured before the texts change, so titleRect holds the title's extent from the
            // previous step or the initial layout.
            getLocalVisibleRect(parentRect);
            final Rect titleRect = new Rect();
            this.titleView.getLocalVisibleRect(titleRect);
            final Rect bodyRect = new Rect();
            this.bodyView.getLocalVisibleRect(bodyRect);
            // Reached only while steps remain: onClick checks hasFinished first, and
            // findChildViews runs only for a non-empty script.
            final ClingStep step = this.steps.get(this.currentIndex);
            this.currentIndex++;
            // The highlight is shrunk by one dp on each side.
            this.highlightRect = new RectF(step.highlightBounds);
            this.highlightRect.inset(density, density);
            // Because currentIndex has already advanced, the last step's button reads done instead
            // of next.
            this.nextButton.setText(hasFinished() ? R.string.done : R.string.next);
            // The texts and button stay hidden until the posted task below places them, so they
            // never show at their old positions.
            this.nextButton.setVisibility(View.INVISIBLE);
            this.titleView.setText(step.title);
            this.bodyView.setText(step.body);
            this.titleView.setVisibility(View.INVISIBLE);
            this.bodyView.setVisibility(View.INVISIBLE);
            // Place the texts below the highlight when it sits in the upper half, above it otherwise
            post(new Runnable() {
                public void run() {
                    // Example: in a 1920 px tall overlay, a highlight whose top is 500 lies in the
                    // upper half (500 < 960), so the texts go below it; a top of 1200 puts them
                    // above.
                    if (step.highlightBounds.top < parentRect.height() / 2) {
                        ClingView.this.titleView.setY(step.highlightBounds.bottom + dpMargin);
                        ClingView.this.bodyView.setY((step.highlightBounds.bottom + titleRect.bottom) + dpMargin);
                    } else {
                        // Above the highlight the body sits directly over it and the title over
                        // the body, using heights measured after layout.
                        ClingView.this.bodyView.setY((step.highlightBounds.top - ClingView.this.bodyView.getHeight()) - dpMargin);
                        ClingView.this.titleView.setY(((step.highlightBounds.top - ClingView.this.bodyView.getHeight()) - ClingView.this.titleView.getHeight()) - dpMargin);
                    }
                    // Otherwise the texts keep their horizontal layout position, full width within
                    // their margins.
                    if (step.alignLeft) {
                        ClingView.this.titleView.setX(step.highlightBounds.left);
                        ClingView.this.bodyView.setX(step.highlightBounds.left);
                    }
                    ClingView.this.titleView.setVisibility(View.VISIBLE);
                    ClingView.this.bodyView.setVisibility(View.VISIBLE);
                    ClingView.this.nextButton.setVisibility(View.VISIBLE);
                    ClingView.this.ready = true;
                }
            });
            // Redraws so onDraw uses the new highlight rectangle.
            invalidate();
        }

        protected void onDraw(Canvas canvas) {
            if (this.ready) {
                canvas.drawRoundRect(this.highlightRect, 20.0f, 20.0f, this.highlightPaint);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dp factor is cast to int before the multiplication, e.g. 1.5 becomes 1 and the
        // margin 16 px, while 3.0 gives 48 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()) * 16;
        ArrayList<ClingStep> script = getIntent().getParcelableArrayListExtra("cling_script");
        // An empty or missing script ends the activity at once, still with RESULT_OK.
        if (script == null || script.size() == 0) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        this.clingView = new ClingView(this, script);
        this.clingView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.clingView.setBackgroundColor(ContextCompat.getColor(this, R.color.overlay_color_light));
        this.nextButton = createNextButton();
        this.clingView.addView(this.nextButton);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(margin, margin, margin, margin);
        TextView titleView = new TextView(this);
        titleView.setLayoutParams(titleParams);
        titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        titleView.setTextColor(ContextCompat.getColor(this, R.color.cling_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        this.clingView.addView(titleView);
        TextView bodyView = new TextView(this);
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.setMargins(margin, margin, margin, margin);
        bodyView.setLayoutParams(bodyParams);
        bodyView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        bodyView.setTextColor(ContextCompat.getColor(this, R.color.white));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        this.clingView.addView(bodyView);
        setContentView(this.clingView);
        // Posting waits until the view is attached and laid out, so getLocalVisibleRect and the
        // child sizes are real when the first step is shown.
        this.clingView.post(new Runnable() {
            public void run() {
                ClingActivity.this.clingView.findChildViews();
            }
        });
        // Uses a fade for the transition into this activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void onClick(View view) {
        // Only the next button uses this listener, assigned in createNextButton.
        if (view.equals(this.nextButton)) {
            if (!this.clingView.hasFinished()) {
                this.clingView.showNextStep();
                return;
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    private Button createNextButton() {
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics()) * 5;
        Button nextButton = new Button(this);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned in the overlay with a 5 dp margin, using the same int truncation of the dp
        // factor as onCreate.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(margin, margin, margin, margin);
        nextButton.setLayoutParams(buttonParams);
        nextButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
        nextButton.setBackgroundResource(R.drawable.cling_button);
        nextButton.setOnClickListener(this);
        return nextButton;
    }
}
