// Stand-in for MPAndroidChart's LineChart (com.github.PhilJay:MPAndroidChart 3.0.0-beta), which is not
// served: a plain view that keeps what the app sets and draws the first data set's line inside the
// axis range, with x labels from the axis formatter, or the no-data text when there is no data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final AxisBase mXAxis = new AxisBase();
    private final AxisBase mAxisLeft = new AxisBase();
    private final AxisBase mAxisRight = new AxisBase();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNoDataTextDescription;
    private String mDescription;
    private LineData mData;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public AxisBase getXAxis() {
        return mXAxis;
    }

    public AxisBase getAxisLeft() {
        return mAxisLeft;
    }

    public AxisBase getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
    }

    public LineData getData() {
        return mData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float text = mPaint.getTextSize();
        mPaint.setColor(Color.DKGRAY);
        if (mData == null) {
            canvas.drawText("No chart data available.", text, getHeight() / 2, mPaint);
            if (mNoDataTextDescription != null) {
                canvas.drawText(mNoDataTextDescription, text, getHeight() / 2 + text * 1.5f, mPaint);
            }
            return;
        }
        // Only the first data set is drawn here, whereas MPAndroidChart's LineChart draws every
        // data set in its LineData.
        LineDataSet dataSet = mData.getDataSetByIndex(0);
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (Entry entry : dataSet.getValues()) {
            minX = Math.min(minX, entry.getX());
            maxX = Math.max(maxX, entry.getX());
        }
        if (mXAxis.getAxisMinimum() != null) {
            minX = mXAxis.getAxisMinimum();
        } else if (dataSet.getValues().isEmpty()) {
            minX = 0;
        }
        maxX = Math.max(maxX, minX + 1);
        // With no axis minimum or maximum set, the y range here runs from 0 up to the minimum plus
        // 1, whereas MPAndroidChart computes a missing bound from the data.
        float minY = mAxisLeft.getAxisMinimum() != null ? mAxisLeft.getAxisMinimum() : 0;
        float maxY = mAxisLeft.getAxisMaximum() != null ? mAxisLeft.getAxisMaximum() : minY + 1;
        float left = text * 2;
        float width = getWidth() - text * 4;
        float bottom = getHeight() - text * 3;
        float height = bottom - text * 2;

        canvas.drawLine(left, bottom, left + width, bottom, mPaint);
        // Axes here are bare lines without y labels or grid lines, which MPAndroidChart draws by
        // default.
        if (mAxisLeft.isEnabled()) {
            canvas.drawLine(left, bottom, left, bottom - height, mPaint);
        }
        if (mAxisRight.isEnabled()) {
            canvas.drawLine(left + width, bottom, left + width, bottom - height, mPaint);
        }
        int labels = Math.max(mXAxis.getLabelCount(), 2);
        for (int i = 0; i < labels; i++) {
            float value = minX + (maxX - minX) * i / (labels - 1);
            String label = mXAxis.getValueFormatter() != null
                    ? mXAxis.getValueFormatter().getFormattedValue(value, mXAxis) : String.valueOf(value);
            canvas.drawText(label, left + width * i / (labels - 1), bottom + text * 1.2f, mPaint);
        }
        canvas.drawText(dataSet.getLabel(), left, text, mPaint);
        if (mDescription != null) {
            canvas.drawText(mDescription, left + width - mPaint.measureText(mDescription), getHeight() - text / 2, mPaint);
        }

        mPaint.setColor(Color.rgb(0x30, 0x3F, 0x9F));
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < dataSet.getValues().size(); i++) {
            Entry entry = dataSet.getValues().get(i);
            float x = left + width * (entry.getX() - minX) / (maxX - minX);
            float y = bottom - height * (entry.getY() - minY) / (maxY - minY);
            canvas.drawCircle(x, y, text / 3, mPaint);
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, mPaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
