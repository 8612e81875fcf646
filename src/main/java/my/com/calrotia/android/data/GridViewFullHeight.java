/*
 * Measures the grid against a very large height bound instead of the parent's limit, so it reports
 * the height of every row inside a scrolling parent.
 */
package my.com.calrotia.android.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the height of all its rows, for use inside a ScrollView.
 */
public class GridViewFullHeight extends GridView {

    public GridViewFullHeight(Context context) {
        super(context);
    }

    public GridViewFullHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewFullHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec uses its top two bits for the mode, so the size must fit below them;
        // shifting Integer.MAX_VALUE right by two keeps it in range.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Only the height is replaced; the parent's width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
