/*
 * A LinearLayout that switches its left and right margins between a portrait pair and a landscape
 * pair taken from bare-named XML attributes. Its top and bottom margins come from the standard
 * margin attributes and are the same in both orientations. The margins are applied on each measure
 * pass, where taller-than-wide counts as portrait, and on every configuration change.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;

import java.util.Arrays;

public class CompanionUtilSideMarginLinearLayout extends LinearLayout {

    /**
     * All eight margins are in pixels and are set once by initAttribute. They stay 0 in the layout
     * editor.
     */
    private int landMarginLeft = 0;

    private int landMarginRight = 0;

    private int landMarginTop = 0;

    private int landMarginBottom = 0;

    private int portraitMarginLeft = 0;

    private int portraitMarginRight = 0;

    private int portraitMarginTop = 0;

    private int portraitMarginBottom = 0;

    public CompanionUtilSideMarginLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttribute(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // The choice uses the sizes from the measure specs, and equal sizes count as landscape.
        // For example, 1080 wide by 1920 tall selects the portrait margins.
        resizeMargin(h > w);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        resizeMargin(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void resizeMargin(boolean inPortraitMode) {
        // The cast requires layout params that extend MarginLayoutParams; any other kind throws
        // ClassCastException.
        MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
        int left = params.leftMargin, right = params.rightMargin, top = params.topMargin, bottom = params.bottomMargin;

        if (inPortraitMode) {
            params.leftMargin = portraitMarginLeft;
            params.rightMargin = portraitMarginRight;
            params.topMargin = portraitMarginTop;
            params.bottomMargin = portraitMarginBottom;
        }
        else {
            params.leftMargin = landMarginLeft;
            params.rightMargin = landMarginRight;
            params.topMargin = landMarginTop;
            params.bottomMargin = landMarginBottom;
        }

        // Lay out again only when a margin changed: a measure pass that keeps them asks for no other pass.
        if (params.leftMargin != left || params.rightMargin != right || params.topMargin != top || params.bottomMargin != bottom) {
            setLayoutParams(params);
        }
    }

    private void initAttribute(Context context, AttributeSet attrs) {

        if (!isInEditMode()) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Multiplying the value in dp by the density gives pixels, truncated. For example, 10
            // dp at density 2.625 is 26.25, which becomes 26 px.
            landMarginLeft = (int)( density * getFloat("landscape_marginLeft", attrs));
            landMarginRight = (int)( density * getFloat("landscape_marginRight", attrs));
            portraitMarginLeft = (int)( density * getFloat("portrait_marginLeft", attrs));
            portraitMarginRight = (int)( density * getFloat("portrait_marginRight", attrs));
            // Top and bottom keep the margins the layout gives this view.
            TypedArray margins = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_margin, android.R.attr.layout_marginTop, android.R.attr.layout_marginBottom });
            // layout_marginTop at index 1 wins, then layout_margin at index 0, then 0. Bottom
            // follows the same rule using index 2.
            landMarginTop = portraitMarginTop = margins.getDimensionPixelSize(1, margins.getDimensionPixelSize(0, 0));
            landMarginBottom = portraitMarginBottom = margins.getDimensionPixelSize(2, margins.getDimensionPixelSize(0, 0));
            margins.recycle();
        }
    }

    private float getFloat(String key, AttributeSet attrs) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A null namespace looks the attribute up by its bare name. A result of 0 means the value
        // is not a resource reference.
        int resId = attrs.getAttributeResourceValue(null, key, 0);
        if (resId != 0) {
            // A dimension resource: in dp, as a plain number is.
            return getResources().getDimension(resId) / metrics.density;
        }
        String val = attrs.getAttributeValue(null, key);
        if (val == null) {
            return 0;
        }
        // A number with a unit (px, dp or dip, sp, pt, in, mm: the list is in the order of TypedValue.COMPLEX_UNIT_*) is turned into dp.
        String number = val.replaceFirst("[a-z]+$", "");
        // "12dp" splits into "12" and "dip", which is index 1, so the result is 12. "20px" at
        // density 2 gives 10. A bare "8", or one with an unknown suffix, gets -1 and is read as 8
        // dp.
        int unit = Arrays.asList("px", "dip", "sp", "pt", "in", "mm").indexOf(val.substring(number.length()).replace("dp", "dip"));
        return (unit < 0) ? Float.parseFloat(number) : TypedValue.applyDimension(unit, Float.parseFloat(number), metrics) / metrics.density;
    }
}
