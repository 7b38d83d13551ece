/*
 * Serves a fixed list of fragments to a view pager. Each page position is the list index, and the
 * page count is the list's size.
 */
package com.fenveto.android.zor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class InstructionsPagerAdapter extends FragmentPagerAdapter {
    //  Pages of the instructions popup, in order.
    private List<Fragment> fragmentList;

    public InstructionsPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to size-1 throws from List.get.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
