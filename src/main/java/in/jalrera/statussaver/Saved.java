/*
 * Hosts two swipeable tabs of saved content, a SavedStories page and a TrimmedVideos page, under a
 * banner ad. The ad loads only when Interface.AdVisible allows and is otherwise removed from the
 * layout. The ViewPager and TabLayout are linked both ways, so swiping moves the tab indicator and
 * tapping a tab turns the page. Results of activities started from the pages come back to this
 * activity and are passed on through Interface.passResultToShownPage.
 */
package in.jalrera.statussaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import in.jalrera.statussaver.Fragment.SavedStories;
import in.jalrera.statussaver.Fragment.TrimmedVideos;

public class Saved extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_saved);
            activity = this;
            AdView adView = (AdView) findViewById(R.id.adView);
            if (Interface.AdVisible(activity)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                // GONE rather than hidden, so the empty ad slot takes no space.
                adView.setVisibility(View.GONE);
            }
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            // Create the adapter that will return a fragment for each of the two
            // sections of the activity.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Two listeners are needed: this one moves the tab with the page, and the next one
            // moves the page with the tab.
            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
            getSupportActionBar().setTitle(getString(R.string.title_activity_saved));
        } catch (Exception e) {
            Logcat.Error(e);
        }
    }


    /**
     * The grids start StoryView through the activity, so its result is handed on to the page shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Interface.passResultToShownPage(this, requestCode, resultCode, data);
    }

    /**
     * FragmentPagerAdapter keeps created pages in the fragment manager, so getItem is called only
     * when a page has no fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is SavedStories and 1 is TrimmedVideos; since getCount returns 2, the
            // final branch is reached only if the count changes.
            if (position == 0) {
                return new SavedStories();
            } else if (position == 1) {
                return new TrimmedVideos();
            } else {
                return new SavedStories();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
