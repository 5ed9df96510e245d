/*
 * Shows two contact tabs over a ViewPager, ordered by the "FROM_CLASS" extra. "a" puts contact
 * selection first and "p" puts the call list first. The adapter maps pages to fragments by the
 * same flag. Tab taps move the pager, and swipes move the tab indicator.
 */
package com.renvora.apps.muhafiz;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class CallTabContactActivity extends AppCompatActivity {

    ViewPager contactsViewPager;
    String from_class = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_tab_bar);

        // The extra is read as a CharSequence and cast. With any value other than "a" or "p", no
        // tabs are added.
        from_class = (String) getIntent().getExtras().getCharSequence("FROM_CLASS");
        TabLayout tabLayout = findViewById(R.id.tabs);
        if (from_class.equalsIgnoreCase("a")) {
            tabLayout.addTab(tabLayout.newTab().setText("Select Contacts"));
            tabLayout.addTab(tabLayout.newTab().setText("Call List"));
        }
        if (from_class.equalsIgnoreCase("p")) {
            tabLayout.addTab(tabLayout.newTab().setText("Call List"));
            tabLayout.addTab(tabLayout.newTab().setText("Select Contacts"));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        contactsViewPager = findViewById(R.id.viewpager);
        // The page count equals the number of tabs just added: 2 for "a" or "p", otherwise 0.
        final CallContactsPagerAdapter adapter = new CallContactsPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        contactsViewPager.setAdapter(adapter);
        // A limit of 2 keeps both fragments alive while switching between the two pages.
        contactsViewPager.setOffscreenPageLimit(2);
        // Swipes update the selected tab here. The listener below covers the opposite direction,
        // so tabs and pages stay in step.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class CallContactsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from the tab count, so it must match the labels added in onCreate.
         */
        int mNumOfTabs;

        public CallContactsPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        /**
         * Position 0 is the first tab and 1 the second; from_class decides which fragment each shows.
         */
        @Override
        public Fragment getItem(int position) {
            // For "a", page 0 is ContactsFragment and page 1 is ICEListFragment. "p" reverses
            // them, matching the "Select Contacts" and "Call List" labels.
            switch (position) {
                case 0: {
                    if (from_class.equalsIgnoreCase("a")) {
                        return new ContactsFragment();
                    }
                    if (from_class.equalsIgnoreCase("p")) {
                        return new ICEListFragment();
                    }
                }
                case 1: {
                    if (from_class.equalsIgnoreCase("a")) {
                        return new ICEListFragment();
                    }
                    if (from_class.equalsIgnoreCase("p")) {
                        return new ContactsFragment();
                    }
                }
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
