/*
 * A TextView that, on every layout and configuration change, steps its text down through three
 * fixed sizes until it fits the view width minus a margin. It then pads its left edge so the text
 * sits centred across the whole screen width. Sizes, padding and margin are dip constants that
 * setup converts to pixels once.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

public class CompanionUtilAdjustFontSizeTextView extends TextView {

    /**
     * Last layout bounds, kept so onConfigurationChanged can resize again. They stay -1 until the
     * first layout.
     */
    private int mLeft = -1;
    private int mTop = -1;
    private int mRight = -1;
    private int mBottom = -1;

    private Context mContext;

    private static final String TAG = CompanionUtilAdjustFontSizeTextView.class
            .getSimpleName();

    private static final float LARGE_TEXT_DIP = 25f;
    private static final float MEDIUM_TEXT_DIP = 21f;
    private static final float MIN_TEXT_DIP = 18f;

    private static final int PADDING = 11;
    private static final int MARGIN = 22;

    private float mLargeTextPx;
    private float mMediumTextPx;
    private float mMinTextPx;
    private float mPaddingPx;
    private float mMarginPx;

    public CompanionUtilAdjustFontSizeTextView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public CompanionUtilAdjustFontSizeTextView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    private void setup() {
        // At density 2.0, the sizes become 50, 42 and 36 px, the padding 22 px and the margin 44
        // px.
        float density = getContext().getResources().getDisplayMetrics().density;
        mLargeTextPx = density * LARGE_TEXT_DIP;
        mMediumTextPx = density * MEDIUM_TEXT_DIP;
        mMinTextPx = density * MIN_TEXT_DIP;

        mPaddingPx = density * PADDING;
        mMarginPx = density * MARGIN;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        resize(left, top, right, bottom);
    }

    private void resize(int left, int top, int right, int bottom) {
        int view_width = getWidth();
        float text_size = mLargeTextPx;

        WindowManager window_manager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = window_manager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screen_width = size.x;

        Paint paint = new Paint();
        paint.setTextSize(text_size);
        float text_width = paint.measureText(getText().toString());

        // Each pass drops one step, large to medium to min, and min ends the loop. Example at
        // density 2 with a 300 px view (256 px usable): text measuring 280 px at 50 px is too
        // wide, so it drops to 42 px. If it then measures 235 px, it fits and the loop stops.
        while ((view_width - mMarginPx < text_width)
                || (text_size > mLargeTextPx)) {
            if (mMinTextPx >= text_size) {
                break;
            }
            if (text_size > mLargeTextPx) {
                text_size = mLargeTextPx;
            }
            else if (text_size > mMediumTextPx) {
                text_size = mMediumTextPx;
            }
            else if (text_size > mMinTextPx) {
                text_size = mMinTextPx;
            }
            paint.setTextSize(text_size);
            text_width = paint.measureText(getText().toString());
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
        CompanionUtilLogUtil.i(TAG, "[" + text_width + "]" + getText().toString());

        // Centres the text on the screen, not in the view. Screen 720, left 40, text 300 gives 360
        // - 40 - 150 = 170.
        int left_padding = (int) ((screen_width / 2) - left - (text_width / 2));
        CompanionUtilLogUtil.i(TAG, "leftPadding[" + left_padding + "]," + left + "," + top + "," + right + "," + bottom);

        // A negative or small result is raised to the minimum padding, so text never touches the
        // left edge.
        if (left_padding < mPaddingPx) {
            left_padding = (int) mPaddingPx;
        }
        setPadding(left_padding, getPaddingTop(), getPaddingRight(),
                getPaddingBottom());
    }

    @Override
    protected void onConfigurationChanged(Configuration new_config) {
        super.onConfigurationChanged(new_config);
        // Reuses the bounds saved by the last onLayout, since the configuration change supplies
        // none.
        resize(mLeft, mTop, mRight, mBottom);
    }

}
