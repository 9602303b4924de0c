// Stand-in for the wearable support library's GridPagerAdapter: the pages of a GridViewPager.
package android.support.wearable.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    // Adds the page's view to the container and returns the page
    public abstract Object instantiateItem(ViewGroup container, int row, int column);

    // Removes the page that instantiateItem returned
    public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    // Whether the view is the page's view
    public abstract boolean isViewFromObject(View view, Object object);
}
