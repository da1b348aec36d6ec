// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the Maven registry here does not serve:
// a plain view that keeps the data and axes it is given and draws one labelled horizontal bar per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class HorizontalBarChart extends View implements BarDataProvider {

    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ChartAnimator mAnimator = new ChartAnimator();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DataRenderer mRenderer = new HorizontalBarChartRenderer(this, mAnimator, mViewPortHandler);
    private BarData mData;
    private boolean mDrawValueAboveBar = true;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return mDrawValueAboveBar;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setRenderer(DataRenderer renderer) {
        mRenderer = renderer;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Only stores the data and asks for a redraw; MPAndroidChart also works out the axis ranges
     * and value formatting from the new data at this point.
     */
    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSets().isEmpty()) {
            return;
        }
        IBarDataSet set = mData.getDataSets().get(0);
        mLabelPaint.setColor(Color.DKGRAY);
        mLabelPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
        // Only x-axis labels are drawn here, and only for the first data set, while MPAndroidChart
        // also draws the axis lines, grid lines and legend.
        boolean drawLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() && mXAxis.getValueFormatter() != null;
        float labelWidth = 0f;
        if (drawLabels) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                labelWidth = Math.max(labelWidth, mLabelPaint.measureText(
                        mXAxis.getValueFormatter().getFormattedValue(set.getEntryForIndex(i).getX())));
            }
        }
        float left = getPaddingLeft() + (labelWidth > 0 ? labelWidth + 8f : 0f);
        mViewPortHandler.setChartDimens(left, getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (drawLabels) {
            float slot = mViewPortHandler.getContentRect().height() / Math.max(set.getEntryCount(), 1);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(e.getX()), getPaddingLeft(),
                        getPaddingTop() + slot * e.getX() + slot / 2f + mLabelPaint.getTextSize() / 3f, mLabelPaint);
            }
        }
        mRenderer.drawData(canvas);
        mRenderer.drawValues(canvas);
    }
}
