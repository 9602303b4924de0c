// Stand-in for the wearable support library's GridViewPager: a plain pager that shows the adapter's current page.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private GridPagerAdapter adapter = null;
    private Object page = null;
    private int row = 0;
    private int column = 0;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        this.adapter = adapter;
        page = null;
        setCurrentItem(row, column);
    }

    // Shows the page again even when it is already the current one, so it shows the adapter's latest data
    public void setCurrentItem(int row, int column) {
        if (page != null)
            adapter.destroyItem(this, this.row, this.column, page);
        page = null;

        this.row = row;
        this.column = column;

        if (adapter != null && row < adapter.getRowCount() && column < adapter.getColumnCount(row))
            page = adapter.instantiateItem(this, row, column);
    }
}
