// Stand-in for MPAndroidChart's line data (see LineChart).
package com.github.mikephil.charting.data;

public class LineData {
    private final LineDataSet[] mDataSets;

    public LineData(LineDataSet... dataSets) {
        mDataSets = dataSets;
    }

    public LineDataSet getDataSetByIndex(int index) {
        // An index out of range throws here, where MPAndroidChart returns null.
        return mDataSets[index];
    }
}
