// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the Maven registry here does not serve:
// draws one plain horizontal bar per entry, in rows from the top, and its value text.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class HorizontalBarChartRenderer extends DataRenderer {

    protected BarDataProvider mChart;

    public HorizontalBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
    }

    private float maxValue(BarData data) {
        float max = 0f;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        return max;
    }

    private RectF barRect(BarEntry e, float slots, float max) {
        RectF content = mViewPortHandler.getContentRect();
        float slot = content.height() / Math.max(slots, 1f);
        float top = content.top + slot * e.getX() + slot * 0.15f;
        float length = max > 0 ? content.width() * Math.max(e.getY(), 0f) / max * mAnimator.getPhaseY() : 0f;
        return new RectF(content.left, top, content.left + length, top + slot * 0.7f);
    }

    private float slots(BarData data) {
        float slots = 0f;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                slots = Math.max(slots, set.getEntryForIndex(i).getX() + 1f);
            }
        }
        return slots;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        float max = maxValue(data);
        float slots = slots(data);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                c.drawRect(barRect(set.getEntryForIndex(i), slots, max), mRenderPaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        float max = maxValue(data);
        float slots = slots(data);
        mValuePaint.setTextSize(data.getValueTextSize() * 2f);
        for (IBarDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                String text = data.getValueFormatter().getFormattedValue(e.getY());
                RectF bar = barRect(e, slots, max);
                float width = mValuePaint.measureText(text);
                float y = bar.centerY() + mValuePaint.getTextSize() / 3f;
                if (mChart.isDrawValueAboveBarEnabled()) {
                    drawValue(c, text, bar.right + 4f, y, Color.BLACK);
                } else {
                    drawValue(c, text, bar.right - width - 4f, y, Color.WHITE);
                }
            }
        }
    }
}
