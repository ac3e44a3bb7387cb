/*
 * Lets the user choose a time period for a shared FilterSettings object and returns that object to
 * the host activity as a result. The host must implement the listener interface; onCreate takes
 * the object under edit from it. onResume builds a list adapter that receives this fragment,
 * giving it access to getEditingFilter and updateResult. The static getFromToDateForPeriodSetting
 * turns a TimePeriodSelection ordinal into an inclusive day range. Saving follows the dirty-flag
 * scheme of FilterAnythingFragment: the result is immediate without a filter button, and deferred
 * to the filter action or the save dialog with one.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyFilterDateRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link SelectableListFragment.OnSelectableListFragmentInteractionListener}
 * interface.
 */
public class FilterDateFragment extends NavFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_SHOW_FILTER_BUTTON = "showFilterButton";
    public static final String ARG_IS_ADVANCED_FILTER = "isAdvancedFilter";

    private String title;
    private boolean isDirty = false;
    private boolean showFilterButton = false;
    private boolean isAdvancedFilter = false;

    private ArrayList<Integer> possiblePlayerCounts;
    private FilterSettings editingFilter;
    private SelectableListFragment.OnSelectableListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FilterDateFragment() {
    }

    /**
     * Returns {from, to} for the given TimePeriodSelection ordinal; out-of-range values count as anytime,
     * for which both dates are null.
     */
    public static Date[] getFromToDateForPeriodSetting(int periodEnum) {
        Calendar calendar = Calendar.getInstance();

        // Every returned date carries the same time of day, 10:00:00.000, so from and to differ
        // only in their calendar day.
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        TimePeriodSelection[] periods = TimePeriodSelection.values();
        // Ordinals at or past the number of constants, 13, fall back to kAnytime.
        TimePeriodSelection period = periodEnum >= periods.length ? TimePeriodSelection.kAnytime : periods[periodEnum];
        Date fromDate = null, toDate = null;

        // Comes from the default locale of Calendar.getInstance(), Sunday in some locales and
        // Monday in others; it fixes where both week cases start.
        int firstDayOfWeek = calendar.getFirstDayOfWeek();

        switch (period) {
            case kAnytime:
                break;
            case kToday:
                // Today and yesterday are single-day ranges whose from and to are equal.
                fromDate = calendar.getTime();
                toDate = calendar.getTime();
                break;
            case kYesterday: {
                Calendar calendar1 = (Calendar) calendar.clone();
                calendar1.add(Calendar.DATE, -1);
                fromDate = calendar1.getTime();
                toDate = calendar1.getTime();
                break;
            }
            case kLast7days: {
                Calendar calendar1 = (Calendar) calendar.clone();
                // Both ends are inclusive, so today minus 6 days through today is 7 days, e.g. day
                // 4 to day 10; minus 29 likewise gives 30 days.
                calendar1.add(Calendar.DATE, -6);
                fromDate = calendar1.getTime();
                toDate = calendar.getTime();
                break;
            }
            case kLast30days: {
                Calendar calendar1 = (Calendar) calendar.clone();
                calendar1.add(Calendar.DATE, -29);
                fromDate = calendar1.getTime();
                toDate = calendar.getTime();
                break;
            }
            case kLast365days: {
                Calendar calendar1 = (Calendar) calendar.clone();
                // One year back plus one day, through today, spans 365 days, or 366 when a leap
                // day lies inside. On 29 February a year back clamps to 28 February, and the extra
                // day gives 1 March.
                calendar1.add(Calendar.YEAR, -1);
                calendar1.add(Calendar.DATE, +1);
                fromDate = calendar1.getTime();
                toDate = calendar.getTime();
                break;
            }
            case kThisWeek: {
                Calendar calendar1 = (Calendar) calendar.clone();
                // Steps back a day at a time until the locale's first weekday, at most six steps.
                // With Monday first and today a Thursday it moves back three days, and adding 6
                // then gives the closing Sunday.
                while (true) {
                    if (calendar1.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
                        break;
                    }
                    calendar1.add(Calendar.DATE, -1);
                }
                fromDate = calendar1.getTime();
                calendar1.add(Calendar.DATE, 6);
                toDate = calendar1.getTime();
                break;
            }
            case kLastWeek: {
                Calendar calendar1 = (Calendar) calendar.clone();
                while (true) {
                    if (calendar1.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
                        break;
                    }
                    calendar1.add(Calendar.DATE, -1);
                }

                // After the same start search it goes one more week back, so the range is the full
                // previous week.
                calendar1.add(Calendar.DATE, -7);
                fromDate = calendar1.getTime();
                calendar1.add(Calendar.DATE, 6);
                toDate = calendar1.getTime();
                break;
            }
            case kThisMonth: {
                Calendar calendar1 = (Calendar) calendar.clone();
                // calendar2 is cloned from day 1, so adding a month cannot clamp: 1 January goes
                // to 1 February, and one day back gives 31 January, the month's last day.
                calendar1.set(Calendar.DAY_OF_MONTH, 1);

                Calendar calendar2 = (Calendar) calendar1.clone();
                calendar2.add(Calendar.MONTH, 1);
                calendar2.add(Calendar.DAY_OF_MONTH, -1);

                fromDate = calendar1.getTime();
                toDate = calendar2.getTime();
                break;
            }
            case kLastMonth: {
                Calendar calendar1 = (Calendar) calendar.clone();
                // Start of the previous month; one month forward minus a day then gives its last
                // day.
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                calendar1.add(Calendar.MONTH, -1);

                Calendar calendar2 = (Calendar) calendar1.clone();
                calendar2.add(Calendar.MONTH, 1);
                calendar2.add(Calendar.DAY_OF_MONTH, -1);

                fromDate = calendar1.getTime();
                toDate = calendar2.getTime();
                break;
            }
            case kThisYear: {
                Calendar calendar1 = (Calendar) calendar.clone();
                // January 1 of the current year; one year later minus a day gives December 31.
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                calendar1.set(Calendar.MONTH, Calendar.JANUARY);

                Calendar calendar2 = (Calendar) calendar1.clone();
                calendar2.add(Calendar.YEAR, 1);
                calendar2.add(Calendar.DAY_OF_MONTH, -1);

                fromDate = calendar1.getTime();
                toDate = calendar2.getTime();
                break;
            }
            case kLastYear: {
                Calendar calendar1 = (Calendar) calendar.clone();
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                calendar1.set(Calendar.MONTH, Calendar.JANUARY);
                // The same whole-year range, moved one year back.
                calendar1.add(Calendar.YEAR, -1);

                Calendar calendar2 = (Calendar) calendar1.clone();
                calendar2.add(Calendar.YEAR, 1);
                calendar2.add(Calendar.DAY_OF_MONTH, -1);

                fromDate = calendar1.getTime();
                toDate = calendar2.getTime();
                break;
            }
            default:
                break;
        }
        // kAnytime, kSpecialPeriod and out-of-range ordinals reach here with both entries null.
        return new Date[]{fromDate, toDate};
    }

    /**
     * Sets the given bundle, or an empty one when null, as the arguments of the caller-built
     * fragment and returns that same fragment.
     */
    public static FilterDateFragment newInstance(FilterDateFragment fragment, Bundle bundle) {
        if (bundle == null)
            bundle = new Bundle();

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the same FilterSettings instance taken from the listener, so edits made through it
     * change the object that saveFilter returns.
     */
    public FilterSettings getEditingFilter() {
        return editingFilter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails here with a RuntimeException.
        // onAttach runs before onCreate, so mListener is already set when onCreate reads it.
        if (context instanceof SelectableListFragment.OnSelectableListFragmentInteractionListener) {
            mListener = (SelectableListFragment.OnSelectableListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            showFilterButton = getArguments().getBoolean(ARG_SHOW_FILTER_BUTTON);
            isAdvancedFilter = getArguments().getBoolean(ARG_IS_ADVANCED_FILTER);
        }

        // If the host's object is not a FilterSettings, editingFilter stays null.
        if (mListener.getObjectRef() instanceof FilterSettings) {
            editingFilter = (FilterSettings) mListener.getObjectRef();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showFilterButton) {
            inflater.inflate(R.menu.menu_filter, menu);

            if (isAdvancedFilter) {
                MenuItem menuItem = menu.findItem(R.id.action_filter);
                if (menuItem != null) {
                    menuItem.setTitle(getString(R.string.apply_filter_button));
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_list, container, false);
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference leaves the fragment no link to a detached host.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home backs out directly when nothing changed. Otherwise the dialog offers discard, save
        // (saveFilter, then back) or cancel, whose null listener only closes the dialog.
        if (item.getItemId() == android.R.id.home) {
            if (!isDirty) {
                getActivity().onBackPressed();
                return true;
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_save_changes_title))
                    .setMessage(R.string.alert_save_changed_filter_text)
                    .setNegativeButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            getActivity().onBackPressed();
                        }
                    })
                    .setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            saveFilter();
                            getActivity().onBackPressed();
                        }
                    }).setNeutralButton(getString(R.string.alert_cancel_button), null).create().show();

            return true;
        }

        // Saving and then finishing the activity delivers the edited filter to the caller in one
        // step.
        if (item.getItemId() == R.id.action_filter) {
            saveFilter();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();


        getView().setBackgroundResource(R.color.filterBackground);
        RecyclerView recyclerView = getView().findViewById(R.id.item_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(new MyFilterDateRecyclerViewAdapter(getActivity(), possiblePlayerCounts,
                this));

        // Falls back to the generic time-period title when no ARG_TITLE was supplied.
        getActivity().setTitle((title != null) ? title : getString(R.string.title_select_time_period));
    }

    public void saveFilter() {

        Intent intent = new Intent();

        // The result carries the whole FilterSettings object under "filterSettings", with result
        // code MainActivity.ACTIVITY_RESULT_FILTER, rather than a list of selected strings.
        intent.putExtra("filterSettings", editingFilter);

        getActivity().setResult(MainActivity.ACTIVITY_RESULT_FILTER, intent);

    }

    /**
     * Hook for a changed period. In filter-button mode it only marks the screen dirty, so leaving
     * by home prompts to save; otherwise the result is written at once.
     */
    public void updateResult() {
        if (showFilterButton) {
            isDirty = true;
            return;
        }

        saveFilter();

    }

    /**
     * Order matters: getFromToDateForPeriodSetting indexes values() by the ordinal it is given, so
     * inserting or reordering constants changes which range an int means. kSpecialPeriod has no
     * case there and yields {null, null}.
     */
    public enum TimePeriodSelection {
        kAnytime, kToday, kLast7days, kLast30days, kThisMonth, kLastMonth, kThisYear, kLastYear,
        kSpecialPeriod, kYesterday, kLast365days, kThisWeek, kLastWeek
    }
}
