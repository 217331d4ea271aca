// Stand-in for MPAndroidChart's line data set (see LineChart).
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mValues;
    private final String mLabel;

    public LineDataSet(List<Entry> values, String label) {
        // Keeps a null list as null; the library substitutes an empty list.
        mValues = values;
        mLabel = label;
    }

    public List<Entry> getValues() {
        return mValues;
    }

    public String getLabel() {
        return mLabel;
    }
}
