/*
 * Supplies a two-tab pager: a campaigns list fragment and a multi-select goals fragment, each
 * created with a "state" argument and a count listener. When a fragment reports a new selection
 * count, its listener rewrites that tab's title and calls notifyDataSetChanged so the tab strip
 * re-reads getPageTitle.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PromotionPagerAdapter extends FragmentPagerAdapter {
    final int pageCount = 2;
    /**
     * Mutable per adapter; the listeners overwrite entries 0 and 1.
     */
    private String[] titles = new String[]{"CAMPAIGNS","GOALS"};

    public PromotionPagerAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when that page's fragment does not exist yet, so
        // each listener is attached once per created fragment.
        Bundle args = new Bundle(); 
        if (position == 0) {
            PromotionListFragment pf = new PromotionListFragment();
            pf.setSelectionListener(new OnCountChangedListener() {
                @Override
                public void onCountChanged(int count) {
                    // A count of 3 gives "CAMPAIGNS (3)", and zero restores the bare title.
                    if (count != 0) {
                        titles[0] = "CAMPAIGNS (" + count +")";
                    } else {
                        titles[0] = "CAMPAIGNS";
                    }
                    notifyDataSetChanged();
                }
            });
            args.putInt("state", 2);
            pf.setArguments(args);
            return pf;
        } else {
            MultiSelectListFragment mf = new MultiSelectListFragment();
            mf.setSelectionListener(new OnCountChangedListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count != 0) {
                        titles[1] = "GOALS (" + count + ")";
                    } else {
                        titles[1] = "GOALS";
                    }
                    notifyDataSetChanged();
                }
            });

            args.putInt("state", 4);
            mf.setArguments(args);


            return mf;
        }
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public interface OnCountChangedListener {
        void onCountChanged(int newCount);
    }


}
