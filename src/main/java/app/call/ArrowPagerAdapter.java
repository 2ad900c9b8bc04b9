/*
 * Base PagerAdapter for a ViewPager whose pages are plain Views. It adds optional previous and
 * next arrow views that are hidden at the ends of the page range. Subclasses supply the page
 * count. setArrows must be given both arrows before setPrimaryItem changes their visibility, which
 * it does each time the current page changes. Page state is not saved or restored.
 */
package app.call;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class ArrowPagerAdapter extends PagerAdapter {

    /**
     * Last position the arrows were updated for. The -1 start means the first setPrimaryItem call
     * with both arrows set always updates them.
     */
    private int primaryPosition = -1;
    private View prevArrow;
    private View nextArrow;

    public void setArrows(View prevArrow, View nextArrow) {
        this.prevArrow = prevArrow;
        this.nextArrow = nextArrow;
    }

    @Override
    public abstract int getCount();

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are the instantiated Views themselves, so an identity comparison is enough.
        return view == (View)o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((ViewPager)container).removeView((View)object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader cl) {
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // ViewPager calls this repeatedly for the same page, so visibility is changed only on a
        // new position. With 3 pages: 0 hides prev, 2 hides next, 1 shows both.
        if(position != primaryPosition) {
            if(prevArrow != null && nextArrow != null) {
                if(position <= 0) {
                    prevArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    prevArrow.setVisibility(View.VISIBLE);
                }
                if(position >= getCount() - 1) {
                    nextArrow.setVisibility(View.INVISIBLE);
                }
                else {
                    nextArrow.setVisibility(View.VISIBLE);
                }
                // Recorded only when both arrows exist, so arrows set later still get updated.
                primaryPosition = position;
            }
        }
        super.setPrimaryItem(container, position, object);
    }

}
