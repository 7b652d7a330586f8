package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CompanionUtilSideMarginLinearLayout extends LinearLayout {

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

        resizeMargin(h > w);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        resizeMargin(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void resizeMargin(boolean inPortraitMode) {
        MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();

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

        setLayoutParams(params);
    }

    private void initAttribute(Context context, AttributeSet attrs) {

        if (!isInEditMode()) {
            float density = getContext().getResources().getDisplayMetrics().density;
            landMarginLeft = (int)( density * getFloat("landscape_marginLeft", attrs));
            landMarginRight = (int)( density * getFloat("landscape_marginRight", attrs));
            portraitMarginLeft = (int)( density * getFloat("portrait_marginLeft", attrs));
            portraitMarginRight = (int)( density * getFloat("portrait_marginRight", attrs));
        }
    }

    private float getFloat(String key, AttributeSet attrs) {
        String val = attrs.getAttributeValue(null, key);
        return val != null ? Float.parseFloat(val) : 0;
    }
}
