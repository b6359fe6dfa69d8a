package com.cyvefen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ItemImageGridView extends GridView
{
    public ItemImageGridView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public ItemImageGridView(Context context)
    {
        super(context);
    }

    public ItemImageGridView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, since its top two bits
     * carry the mode. With AT_MOST, the grid's height becomes the total of all its rows instead of
     * the space it is offered.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Let the grid take as much height as it needs so that all rows are shown
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
