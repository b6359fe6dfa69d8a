/*
 * An ImageView that always measures square, taking its height from the width it is given.
 */
package com.cyvefen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class QRCodeImageView extends ImageView
{
    public QRCodeImageView(Context context)
    {
        super(context);
    }

    public QRCodeImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public QRCodeImageView(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);
        // Keep the view square
        int width = getMeasuredWidth();
        // The height spec is ignored: a view measured 300 wide becomes 300 by 300, even if the
        // parent offered less height.
        setMeasuredDimension(width, width);
    }
}
