// Stand-in for MPAndroidChart's axis (see LineChart): keeps what the app sets on it.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public class AxisBase {
    private AxisValueFormatter mValueFormatter;
    private int mLabelCount = 6;
    private Float mAxisMinimum;
    private Float mAxisMaximum;
    private boolean mEnabled = true;

    public void setValueFormatter(AxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public AxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setLabelCount(int count) {
        // Any count is kept here, whereas MPAndroidChart's axis clamps it to between 2 and 25.
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setAxisMinValue(float min) {
        mAxisMinimum = min;
    }

    /** Null until set: the chart then takes it from the data. */
    public Float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaximum = max;
    }

    public Float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
