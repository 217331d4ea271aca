// Stand-in for MagicIndicator's CommonNavigator (see MagicIndicator): a row of one title view per
// adapter item, built on notifyDataSetChanged(), under the adapter's indicator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class CommonNavigator extends FrameLayout {
    private boolean mAdjustMode;
    private CommonNavigatorAdapter mAdapter;
    private IPagerIndicator mIndicator;
    private int mCount;
    private int mCurrent;

    public CommonNavigator(Context context) {
        super(context);
    }

    /** In adjust mode the titles share the width equally. */
    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        mAdapter = adapter;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        mCount = mAdapter.getCount();
        LinearLayout titles = new LinearLayout(getContext());
        for (int i = 0; i < mCount; i++) {
            View title = (View) mAdapter.getTitleView(getContext(), i);
            // Without adjust mode, titles that don't fit overflow instead of scrolling; the real
            // navigator puts them in a HorizontalScrollView.
            titles.addView(title, new LinearLayout.LayoutParams(mAdjustMode ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, mAdjustMode ? 1 : 0));
        }
        addView(titles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = mAdapter.getIndicator(getContext());
        addView((View) mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onPageSelected(Math.min(mCurrent, Math.max(mCount - 1, 0)));
    }

    public void onPageSelected(int position) {
        mCurrent = position;
        // Only the indicator hears of the page; the real navigator also tells the title views
        // which page is selected.
        mIndicator.onPageSelected(position, mCount);
    }
}
