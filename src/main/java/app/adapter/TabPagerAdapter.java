/*
 * Backs a ViewPager2 with fragments added in order. Each page's title and subtitle are kept at the
 * same index in parallel lists, so tab labels can be looked up by page position.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * The three lists grow together only through addFragment, so index i refers to the same page
     * in each of them.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    private final List<String> titles = new ArrayList<>();

    private final List<String> subtitles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @Override
    public Fragment createFragment(int position) {
        // Returns the instance stored by addFragment rather than building a new one.
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title, String subtitle) {
        fragments.add(fragment);
        titles.add(title);
        subtitles.add(subtitle);
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    public String getSubtitle(int position) {
        return subtitles.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
