/*
 * TextureView that, once given an aspect ratio, measures itself to the largest size with that
 * ratio that fits the space its parent offers. Until a ratio is set, or while either term is zero,
 * it takes the full offered size.
 */
package com.pelnenor.captureutils.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.pelnenor.commonutils.util.LoggerUtil;

public class AutoFitTextureView extends TextureView {
    private static final String LOG_TAG = AutoFitTextureView.class.getSimpleName();

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Fits by width when width is the tighter side: ratio 4:3 in 1080 by 1920 gives 1080
            // by 810, with integer division truncating.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width*mRatioHeight/mRatioWidth);
                LoggerUtil.log(LOG_TAG, "setMeasuredDimension: " + width + " x " + width*mRatioHeight/mRatioWidth);
            } else {
                setMeasuredDimension(height*mRatioWidth/mRatioHeight, height);
                LoggerUtil.log(LOG_TAG, "setMeasuredDimension: " + height*mRatioWidth/mRatioHeight + " x " + height);
            }
        }
    }

/**
 * Zero in either term clears the ratio; requestLayout forces a new measure pass so the ratio takes
 * effect.
 */
public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;

    LoggerUtil.log(LOG_TAG, "Set aspect ratio: " + mRatioWidth + " x " + mRatioHeight);
    requestLayout();
    }
}
