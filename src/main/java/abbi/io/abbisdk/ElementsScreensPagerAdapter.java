/*
 * Supplies a two-page pager. Position 0 creates a single-select list fragment with state 6, and
 * any other position creates an editable list fragment with state 7 plus the edit permission given
 * to the constructor. Page titles come from a fixed two-entry array, so asking for the title of a
 * position above 1 throws.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ElementsScreensPagerAdapter extends FragmentPagerAdapter {
    private final int pageCount = 2;
    private String pageTitles[] = { "ELEMENTS", "SCREENS"};

    private boolean allowToEdit;

    public ElementsScreensPagerAdapter(FragmentManager fm, boolean allowToEdit) {
        super(fm);
        this.allowToEdit = allowToEdit;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public SearchableListFragment createFragment(int state) {
        SearchableListFragment fragment = null;
        Bundle args = new Bundle();

        if (state == 0) {
            fragment = new SingleSelectListFragment();
            args.putInt("state", 6);
            fragment.setArguments(args);

        } else {
            fragment = new EditableListFragment();
            args.putBoolean("isAllowToEdit",allowToEdit);
            args.putInt("state", 7);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    /**
     * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for that
     * position, so a new fragment is made only when none exists yet.
     */
    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }
}
