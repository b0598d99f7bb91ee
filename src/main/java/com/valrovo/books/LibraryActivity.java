/*
 * Hosts two BookListDragableFragment pages, 0 and 1, in a ViewPager built in code, and keeps the
 * page the pager shows as currentPage. Each time the pager sets its primary page, the action bar
 * takes that page's title and icon, and Back is offered to that page first.
 */
package com.valrovo.books;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;

/** The launcher: the library's All and Favorites pages in a pager, the current one's title and icon in the action bar. */
public final class LibraryActivity extends AppCompatActivity {
    private BookListDragableFragment currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter needs a pager with an id to tag its fragments and find them again.
        pager.setId(R.id.pager);
        setContentView(pager);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return BookListDragableFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object page) {
                super.setPrimaryItem(container, position, page);
                currentPage = (BookListDragableFragment) page;
                getSupportActionBar().setTitle(currentPage.getTitle());
                getSupportActionBar().setIcon(currentPage.getIconResId());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // If the page does not use up the press, the default Back behaviour runs.
        if (!currentPage.handleBackPressed())
            super.onBackPressed();
    }
}
