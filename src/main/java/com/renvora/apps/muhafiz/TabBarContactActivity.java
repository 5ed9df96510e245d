/*
 * Pairs a two-tab TabLayout with a ViewPager and keeps them in step both ways. Swiping updates the
 * selected tab through the page-change listener, and tapping a tab moves the pager. The adapter
 * builds a new fragment for each position it is asked for, and its count is the tab count. The tab
 * list and the switch cases therefore have to change together.
 */
package com.renvora.apps.muhafiz;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Two-tab ICE contacts screen: "Select Contacts" (ContactsFragment) first, "ICE List" (ICEListFragment)
 * second. The "FROM_CLASS" extra its callers send is not read here.
 */
public class TabBarContactActivity extends AppCompatActivity {

    ViewPager contactsViewPager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_tab_bar);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Select Contacts"));
        tabLayout.addTab(tabLayout.newTab().setText("ICE List"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        contactsViewPager = findViewById(R.id.viewpager);
        final ContactsPagerAdapter adapter = new ContactsPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        contactsViewPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both alive at all times. The ICE list page's
        // views exist while the first tab is showing, and neither fragment is rebuilt when
        // switching tabs.
        contactsViewPager.setOffscreenPageLimit(2);
        contactsViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                contactsViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public class ContactsPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public ContactsPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ContactsFragment();
                case 1:
                    return new ICEListFragment();
                default:
                    // Reached only if the count goes beyond the two cases above; with two tabs,
                    // positions 0 and 1 are the only ones requested.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
