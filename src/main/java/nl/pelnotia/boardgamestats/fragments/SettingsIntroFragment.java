/*
 * Paged intro screen: a ViewPager holds one SettingsIntroPageFragment for each integer id in the
 * screen-list argument, with a row of dots and a Next button. The currentPage field is shared
 * state. The scroll listener writes it, and the back key, the toolbar Up item, the Next button and
 * onResume read it to move between pages. onPageSelected keeps the dots and the Next button in
 * step with the shown page. The list argument is required, because onCreateView and the adapter
 * use screenList without a null check.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SettingsIntroFragment extends NavFragment {

    /**
     * onCreate reads the list and title keys. The adapter writes the fragment-id key into each
     * page's arguments.
     */
    public static final String ARG_INTRO_SCREEN_FRAGMENT_ID = "introScreenFragmentId";
    public static final String ARG_INTRO_SCREEN_LIST = "introScreenList";
    public static final String ARG_INTRO_SCREEN_TITLE = "introScreenTitle";
    
    private IntroSlidePagerAdapter mIntroSlidePagerAdapter;
    private ViewPager mIntroPager;
    private Button mNextButton;
    private LinearLayout mIntroDotsLayout;

    /**
     * This is the index of the pager's current page and is shared by all navigation handlers.
     */
    private int currentPage = 0;
    private String screenTitle;
    private List<Integer> screenList;
    private ArrayList<ImageView> introDots;

    public SettingsIntroFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            screenTitle = getArguments().getString(ARG_INTRO_SCREEN_TITLE);
            screenList = getArguments().getIntegerArrayList(ARG_INTRO_SCREEN_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_intro, container, false);

        // The floating action button belongs to the host activity and is hidden while the intro is
        // shown.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        // The root view has to be focusable and hold focus to receive key events, otherwise the
        // back-key listener below never fires.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press moves back one page. Returning true
                // consumes the key. On page 0 it returns false, so normal back handling closes the
                // screen.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (currentPage > 0) {
                        mIntroPager.setCurrentItem(currentPage - 1, true);
                        return true;
                    }
                }
                return false;
            }
        });

        mNextButton = rootView.findViewById(R.id.nextButton);
        mIntroDotsLayout = rootView.findViewById(R.id.introDots);
        mIntroPager = rootView.findViewById(R.id.introPager);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three screens, page 0 goes to 1 and page 1 goes to 2. On page 2, the last
                // index, the intro is left through the activity's back handling.
                if (currentPage == screenList.size() - 1) {
                    getActivity().onBackPressed();
                } else {
                    mIntroPager.setCurrentItem(currentPage + 1, true);
                }
            }
        });

        getActivity().setTitle(screenTitle);

        // With one screen the first page is also the last, so the button is disabled here, as
        // onPageSelected does for the last page.
        if (screenList.size() == 1) {
            mNextButton.setText("");
            mNextButton.setEnabled(false);
        }

        // The adapter field lives as long as the fragment instance, so a rebuilt view reuses the
        // existing adapter.
        if (mIntroSlidePagerAdapter == null) {
            mIntroSlidePagerAdapter = new IntroSlidePagerAdapter(getChildFragmentManager());
        }

        // One dot is created per screen. onPageSelected indexes introDots by page position.
        introDots = AppUtils.createPagerDots(getActivity(), mIntroDotsLayout, screenList.size(), mIntroPager);

        mIntroPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // In onPageScrolled, position is the leftmost visible page. During a forward
                // swipe, currentPage therefore stays on the old page until the new one settles.
                currentPage = position;
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is redrawn: the selected drawable for the shown position and the
                // unselected drawable for all others.
                for (int i = 0; i < screenList.size(); i++) {
                    Drawable drawable;
                    if (i == position) {
                        drawable = ContextCompat.getDrawable(getActivity(), R.drawable.pager_dot_selected);
                    } else {
                        drawable = ContextCompat.getDrawable(getActivity(), R.drawable.pager_dot_not_selected);
                    }
                    introDots.get(i).setImageDrawable(drawable);
                }
                // On the last page the button is blanked and disabled, so the user leaves with
                // back or Up.
                if (position == screenList.size() - 1) {
                    mNextButton.setText("");
                    mNextButton.setEnabled(false);
                } else {
                    mNextButton.setText(R.string.intro_next_button);
                    mNextButton.setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        mIntroPager.setAdapter(mIntroSlidePagerAdapter);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar Up item works like the back key. It goes back one page, and on page 0 it
        // falls through to the default handling.
        if (id == android.R.id.home) {
            if (currentPage > 0) {
                mIntroPager.setCurrentItem(currentPage - 1, true);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // This restores the remembered page, resetting to 0 if it is out of range. For
            // example, with count 3, a currentPage of 3 becomes 0. If the pager throws
            // IllegalStateException, the same call is posted to run later on this thread's looper,
            // and a second failure is ignored.
            mIntroPager.setCurrentItem(currentPage > mIntroSlidePagerAdapter.getCount() - 1 ? 0 : currentPage);
        } catch (IllegalStateException e) {
            // set the currentItem after cycle of pager is completed
            new Handler().post(new Runnable() {
                @Override
                public void run () {
                    try {
                        mIntroPager.setCurrentItem(currentPage > mIntroSlidePagerAdapter.getCount() - 1 ? 0 : currentPage);
                    } catch (IllegalStateException e) { }
                }
            });
        }
    }

    /**
     * The adapter builds a fresh page fragment for each position from screenList.
     */
    private class IntroSlidePagerAdapter extends FragmentStatePagerAdapter {
        public IntroSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return screenList.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment introPage = new SettingsIntroPageFragment();
            Bundle args = new Bundle();
            // Each page receives only the integer id stored at its position in screenList.
            args.putInt(ARG_INTRO_SCREEN_FRAGMENT_ID, screenList.get(position));
            introPage.setArguments(args);
            return introPage;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
