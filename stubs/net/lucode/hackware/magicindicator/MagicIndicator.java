// Stand-in for MagicIndicator (net.lucode.hackware:magicindicator), a page indicator library that is
// not served: a plain view that holds its navigator and passes on the page the pager selects.
package net.lucode.hackware.magicindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;

public class MagicIndicator extends FrameLayout {
    private CommonNavigator mNavigator;

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CommonNavigator navigator) {
        mNavigator = navigator;
        removeAllViews();
        addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CommonNavigator getNavigator() {
        return mNavigator;
    }

    public void onPageSelected(int position) {
        // Throws before setNavigator, where the real view skips a missing navigator.
        mNavigator.onPageSelected(position);
    }
}
