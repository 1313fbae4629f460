// Stand-in for the reader SDK (com.sollario.reader_sdk, not served here): the reader's page view:
// a PSViewPager over the views of an edition's pages (or articles), with the edition's page groups.
package com.sollario.reader_sdk.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.widget.PSViewPager;

import java.util.List;

public class PSReaderFragment {

    private final PSPageGroups mPageGroups;
    private final PSViewPager mPager;

    /** Opens at the view at index first; the listener hears the later page changes. */
    public PSReaderFragment(Context context, ReaderEdition edition, List<View> views, int first, ViewPager.OnPageChangeListener listener) {
        mPageGroups = new PSPageGroups(edition.getPages());
        mPager = new PSViewPager(context);
        mPager.setId(R.id.viewPager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.setCurrentItem(first, false);
        mPager.addOnPageChangeListener(listener);
    }

    public PSViewPager getPager() {
        return mPager;
    }

    public PSPageGroups getPageGroups() {
        return mPageGroups;
    }

    /** Printed page label of the page group at the index, e.g. "2". */
    public String getPageNumberString(int index) {
        return mPageGroups.getLabel(index);
    }
}
