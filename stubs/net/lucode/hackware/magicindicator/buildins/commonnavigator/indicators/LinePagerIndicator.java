// Stand-in for MagicIndicator's line indicator (see MagicIndicator): a line of the set height and
// colour under the current page's share of the width.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    private final Paint mPaint = new Paint();
    private float mLineHeight;
    private int mPosition;
    private int mCount;

    public LinePagerIndicator(Context context) {
        super(context);
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
    }

    public void setColors(Integer... colors) {
        // Only the first colour is used; the real indicator picks a colour per page and blends
        // between them while scrolling.
        mPaint.setColor(colors[0]);
    }

    @Override
    public void onPageSelected(int position, int count) {
        mPosition = position;
        mCount = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCount > 0) {
            float width = getWidth() / (float) mCount;
            canvas.drawRect(width * mPosition, getHeight() - mLineHeight, width * (mPosition + 1), getHeight(), mPaint);
        }
    }
}
