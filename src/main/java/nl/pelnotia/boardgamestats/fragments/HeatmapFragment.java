/*
 * Draws a year-long grid of day cells on a fixed layout, coloured by either the play count or the
 * minutes played on each day, with a matching legend below. The fragment is the browser callback
 * of the shared insights adapter. That adapter reports loading through started() and progress(),
 * then hands over a finished data set through done(). done() stores the year and data, loadData()
 * finds the largest play count and duration, and displayData() repaints every cell and legend
 * entry from those values. The play-count or duration choice and the colour or single-colour
 * choice are kept in shared preferences, and changing either repaints the whole grid.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyInsightsRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.OnSwipeTouchListener;

/**
 * A navigation fragment which displays a heat map of the play count or play time per day of a year
 */
public class HeatmapFragment extends NavFragment implements MyInsightsRecyclerViewAdapter.InsightsBrowserCallback {

    /**
     * Bundle keys under which onCreate() reads the starting orientation, the serialized
     * HeatmapData and the year to show.
     */
    public static String ARG_ORIGINAL_ORIENTATION = "originalOrientation";
    public static String ARG_HEATMAP_DATA = "heatmapData";
    public static String ARG_SELECTED_YEAR = "selectedYear";
    /**
     * Fixed to Locale.US, so the short month labels in the first grid column come out the same
     * whatever the device language is.
     */
    SimpleDateFormat monthShortFormatter = new SimpleDateFormat("MMM", Locale.US);
    /**
     * Year shown in the grid; 0 stands for all years together and is drawn on calendar year 2000.
     */
    private int displayYear;
    private int currentYear;
    /**
     * Twelve months of 31 day slots, indexed by month minus one and day minus one; displayData()
     * draws nothing while this is null.
     */
    private HeatmapData heatmapData = null;
    private Integer savedOrientation;
    /**
     * Time of the last recorded orientation request, used by onPause() and onResume() to ignore
     * changes that come within one second of each other.
     */
    private Date lastOrientationChange;
    /**
     * Set just before the plays list is started from a day cell and cleared again in onResume(),
     * so the pause caused by that navigation is not recorded as an orientation change.
     */
    private boolean goingToPlays;
    private boolean viewDuration;
    /**
     * When true, non-empty days share one colour whose opacity grows with the value, instead of
     * taking a colour from the hue palette.
     */
    private boolean viewMonoColor;
    /**
     * Maxima over all days, recomputed by loadData(); the one for the active view sets the colour
     * step, the opacity scale and the legend range.
     */
    private int highestPlayCount;
    private int highestDuration;
    /**
     * Shared preference keys that keep the chosen view mode and colour mode between visits.
     */
    private String prefViewDuration = "prefHeatmapViewDuration";
    private String prefViewMonoColor = "prefHeatmapViewMonoColor";
    private MenuItem menuItemPlayCount;
    private MenuItem menuItemDuration;

    public HeatmapFragment() {
        // Required empty public constructor
    }

    /**
     * Adapter callback at the start of a load: resets the bar to 0 of 100 and shows it; it returns
     * early if the view is not created yet.
     */
    @Override
    public void started() {
        if (getView() == null) {
            return;
        }
        ProgressBar progressBar = getView().findViewById(R.id.insightsLoadingBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter callback during a load; the bar maximum is replaced by the reported total each time,
     * so the bar shows value out of total.
     */
    @Override
    public void progress(int value, int total) {
        if (getView() == null) {
            return;
        }
        ProgressBar progressBar = getView().findViewById(R.id.insightsLoadingBar);
        progressBar.setMax(total);
        progressBar.setProgress(value);

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter callback with a finished data set. The maxima must be recomputed before
     * displayData(), because the colour scale is derived from them.
     */
    @Override
    public void done(int displayYear, HeatmapData heatmapData) {
        if (getView() == null) {
            return;
        }

        this.displayYear = displayYear;
        this.heatmapData = heatmapData;
        // Must run before displayData(); otherwise the colours and legend would be scaled to the
        // previous year's maxima.
        loadData();

        ProgressBar progressBar = getView().findViewById(R.id.insightsLoadingBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        displayData();
    }

    /**
     * Builds a colour palette in which index 0 is the empty-day background and index v is the
     * colour for value v. It then paints each day cell of the year, wires each cell's click and
     * swipe handling, hides cells past the end of short months, and fills or hides the legend
     * swatches. Palette and legend are rebuilt on every call, so it can be called again after any
     * mode change.
     */
    private void displayData() {
        List<Integer> colors = new ArrayList<>();
        List<Integer> textColors = new ArrayList<>();
        // Index 0 of both lists is reserved for days with value 0: the theme background with a
        // grey text colour.
        colors.add(ContextCompat.getColor(getActivity(), R.color.heatMapBackground));
        textColors.add(Color.argb(255, 153, 153, 153));

        // The palette starts at the hue of this base colour (about 185 degrees) and steps down the
        // hue wheel by stepValue for each higher value.
        int heatMapColor = Color.argb(255, 52, 237, 255);
        float[] colorHSV = new float[3];
        Color.colorToHSV(heatMapColor, colorHSV);
        float hue = colorHSV[0];
        int alpha = Color.alpha(heatMapColor);
        int highestVisbileValue = viewDuration ? highestDuration : highestPlayCount;
        // Spreads about 250 degrees of hue over the highest value, rounded to 5 decimals; a
        // maximum of 0 is treated as 1. Example: highest 10 gives a step of 25.00000.
        final BigDecimal stepValue = new BigDecimal(250).divide(new BigDecimal(highestVisbileValue == 0 ? 1 : highestVisbileValue), 5, BigDecimal.ROUND_HALF_UP);
        // Number of palette entries that fit into 255 degrees at this step; with a step of 25 it
        // is (int) 10.2 = 10, so values 1 to 10 all get their own colour.
        int maxDistinctColors = (int) (255d / (stepValue.doubleValue() != 0.0 ? stepValue.doubleValue() : 1));

        // Entry i of the loop is the colour for value i + 1, because index 0 already holds the
        // background.
        for (int i = 0; i < highestVisbileValue; i++) {
            if (i >= maxDistinctColors) {
                // when maxDistinctColors is reached, no more distinct colors are displayed
                colors.add(Color.argb(255, 192, 192, 192));
            }
            else {
                // Wraps negative hues back onto the wheel. Example with step 25: value 10 gives
                // about 185 - 225 = -40, which becomes about 320 and therefore gets white text.
                float newHue = hue - stepValue.floatValue() * i;
                if (newHue < 0) {
                    newHue += 360;
                }
                colorHSV[0] = newHue;
                colors.add(Color.HSVToColor(alpha, colorHSV));

                // Choose a black or white text color based on the hue to keep it readable:
                //    hues below 39.6 or above 302.4 degrees get a white text color,
                //    all hues in between get a black text color.
                if ((newHue < 39.6) || (newHue > 302.4)) {
                    textColors.add(Color.argb(255, 255, 255, 255));
                }
                else {
                    textColors.add(Color.argb(255, 0, 0, 0));
                }
            }
        }

        // Monochrome color
        int monoColor = ContextCompat.getColor(getActivity(), R.color.insightsHistoryBar);

        Calendar dayCal = Calendar.getInstance();
        // With no single year, the leap year 2000 is used, so the grid still includes 29 February
        // and all 366 cells.
        dayCal.set(displayYear == 0 ? 2000 : displayYear, 0, 1, 0, 0, 0);

        View view = getView();
        // This check comes after the palette is built, so the palette code above still runs when
        // there is nothing to draw.
        if (heatmapData == null || view == null) {
            return;
        }

        LinearLayout container = view.findViewById(R.id.heatmapContainer);
        // Row 0 holds the year label, rows 1..12 hold a month label followed by the day cells
        LinearLayout yearRow = (LinearLayout) container.getChildAt(0);
        LinearLayout playsLegend = container.findViewById(R.id.heatmapPlaysLegend);
        LinearLayout playsLegendHints = container.findViewById(R.id.heatmapPlaysLegendTitles);
        LinearLayout durationLegend = container.findViewById(R.id.heatmapDurationLegend);
        LinearLayout durationLegendHints = container.findViewById(R.id.heatmapDurationLegendTitles);

        // set year
        TextView firstCell = (TextView) yearRow.getChildAt(0);
        // The first cell of the year row shows the year, or the localised "all" text when
        // displayYear is 0.
        firstCell.setText(this.displayYear == 0 ? getString(R.string.all) : "" + this.displayYear);

        // set the months label
        for (int monthIx = 1; monthIx <= 12; monthIx++) {
            dayCal.set(Calendar.MONTH, monthIx -1);
            LinearLayout row = (LinearLayout) container.getChildAt(monthIx);
            TextView monthLabelCell = (TextView) row.getChildAt(0);
            monthLabelCell.setText(monthShortFormatter.format(dayCal.getTime()));
        }

        // set all the day values
        dayCal.set(Calendar.MONTH, 0);
        final DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Walks the calendar one day at a time until it rolls into the next year, so each real
        // date is visited exactly once, month by month.
        while (dayCal.get(Calendar.YEAR) == (this.displayYear == 0 ? 2000 : this.displayYear)) {
            final int monthNumber = (dayCal.get(Calendar.MONTH) + 1);
            final int dayNumber = dayCal.get(Calendar.DAY_OF_MONTH);

            // Row children are the month label followed by the day cells, so day N is child N of
            // row N of the month.
            final HeatmapDay heatmapDay = heatmapData.months.get(monthNumber - 1).days.get(dayNumber - 1);
            int heatMapValue = viewDuration ? heatmapDay.duration : heatmapDay.playCount;
            LinearLayout row = (LinearLayout) container.getChildAt(monthNumber);
            View dayView = row.getChildAt(dayNumber);

            if (viewMonoColor && heatMapValue > 0) {
                // Use one base color with alpha based on the normalized value
                dayView.setAlpha(((float) heatMapValue / (float) highestVisbileValue) * 0.9f + 0.1f);
                dayView.setBackgroundColor(monoColor);
            }
            else {
                dayView.setAlpha(1);
                // Empty days, and all days outside single-colour mode, take the palette entry for
                // their value; the modulo keeps the index inside the list.
                dayView.setBackgroundColor(colors.get(heatMapValue % colors.size()));
            }

            dayView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {

                @Override
                public void onClick() {
                    if (displayYear == 0) {
                        // no single day to filter on when all years are shown
                        return;
                    }

                    // Reopens the main activity on its plays list, with a filter whose start and
                    // end date are both this day and whose title is that date in medium format.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);

                    FilterSettings filterSettings = new FilterSettings();
                    filterSettings.setFilterActive(true);
                    Calendar filterDayCal = Calendar.getInstance();
                    filterDayCal.set(Calendar.YEAR, displayYear);
                    filterDayCal.set(Calendar.MONTH, monthNumber - 1);
                    filterDayCal.set(Calendar.DAY_OF_MONTH, dayNumber);
                    filterSettings.setFilterFromDate(filterDayCal.getTime());
                    filterSettings.setFilterToDate(filterDayCal.getTime());
                    filterSettings.setPeriodSelectionFilter(FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal());
                    filterSettings.setPeriodSelectionTitle(shortDateFormat.format(filterSettings.getFilterFromDate()));
                    bundle.putSerializable("filterSettings", filterSettings);

                    intent.putExtras(bundle);
                    // Set before leaving so that onPause() skips its orientation bookkeeping for
                    // this navigation.
                    goingToPlays = true;
                    getActivity().startActivity(intent);
                }

                @Override
                public void onSwipeRight() {
                    if (AppUtils.getInsightsRecyclerViewAdapter() != null) {
                        AppUtils.getInsightsRecyclerViewAdapter().handleTimeNavigation(-1);
                    }
                }


                @Override
                public void onSwipeLeft() {
                    if (AppUtils.getInsightsRecyclerViewAdapter() != null) {
                        AppUtils.getInsightsRecyclerViewAdapter().handleTimeNavigation(1);
                    }
                }

                // When the scroll view cannot scroll, it is asked not to intercept the touch, so
                // the swipe detector on this cell gets the horizontal gesture and switches the
                // year. When it can scroll, it keeps handling horizontal drags.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    HorizontalScrollView horizontalScrollView = (HorizontalScrollView) container.getParent();
                    horizontalScrollView.requestDisallowInterceptTouchEvent(!isScrollable(horizontalScrollView));
                    return super.onTouch(v, event);
                }
            });

            dayCal.add(Calendar.DAY_OF_MONTH, 1);
            // Reaching day 1 again means the month has just ended; cells from the day after its
            // last day up to 31 are made fully transparent. They still keep their place in the
            // row.
            if (dayCal.get(Calendar.DAY_OF_MONTH) == 1) {
                // in case of a short month, make the remaining day cells transparent:
                for (int i = dayNumber + 1; i <= 31; i++) {
                    dayView = ((LinearLayout) container.getChildAt(monthNumber)).getChildAt(i);
                    dayView.setAlpha(0);
                }
            }
        }

        // Fill colors, text colors legend
        int estimatedDistinctColorsSize;
        if (viewDuration) {
            // 0 .. 15
            estimatedDistinctColorsSize = 15;
        }
        else {
            // 0 .. 31
            estimatedDistinctColorsSize = 31;
        }
        // Each legend entry covers legendStep values, and the step is never below one. Example: 62
        // plays over 31 entries gives a step of 2, showing 1, 3, 5 ... 61.
        final double legendStep = Math.max(1.0, (double) highestVisbileValue / estimatedDistinctColorsSize);
        LinearLayout activeLegendColors = viewDuration ? durationLegend : playsLegend;
        LinearLayout activeLegendHints = viewDuration ? durationLegendHints : playsLegendHints;

        // Only the legend for the active view mode is shown; the other is removed from the layout.
        playsLegend.setVisibility(viewDuration ? View.GONE : View.VISIBLE);
        playsLegendHints.setVisibility(viewDuration ? View.GONE : View.VISIBLE);
        durationLegend.setVisibility(viewDuration ? View.VISIBLE : View.GONE);
        durationLegendHints.setVisibility(viewDuration ? View.VISIBLE : View.GONE);

        final String minutesSuffix = getString(R.string.time_minutes_char);
        final String hoursSuffix = getString(R.string.time_hours_char);
        final boolean inDarkMode = AppUtils.inDarkMode(getActivity());
        // There is one legend entry per value when the maximum is small. Otherwise there are 15
        // entries for duration or 31 for play count.
        for (int tx = 0; tx < Math.min(estimatedDistinctColorsSize, highestVisbileValue); tx++) {
            // The value shown by entry tx, starting at 1. Example: duration maximum 300 gives a
            // step of 20, so the entries show 1, 21, 41 ... 281.
            int indicatedValue = (int) (tx * legendStep + 1);

            // Child 0 of each legend row is left alone; swatch tx is child tx + 1.
            TextView colorView = (TextView) activeLegendColors.getChildAt(tx + 1);
            TextView hintView = (TextView) activeLegendHints.getChildAt(tx + 1);
            colorView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);

            if (viewMonoColor) {
                final float normalizedValue = (float) indicatedValue / (float) highestVisbileValue;

                colorView.setAlpha(normalizedValue * 0.9f + 0.1f);
                colorView.setBackgroundColor(monoColor);

                hintView.setAlpha(1);
                // In dark mode, swatches above 60 percent strength get black text and weaker ones
                // white; in light mode this is reversed.
                boolean lightText = normalizedValue > 0.6;
                if (!inDarkMode) {
                    lightText = !lightText;
                }
                hintView.setTextColor(lightText ? Color.BLACK : Color.WHITE);
            }
            else {
                colorView.setAlpha(1);
                colorView.setBackgroundColor(colors.get(indicatedValue % colors.size()));

                hintView.setAlpha(1);
                hintView.setTextColor(textColors.get(indicatedValue % textColors.size()));
            }

            // Tapping any swatch toggles single-colour mode, stores the choice and redraws the
            // whole grid and legend.
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewMonoColor = !viewMonoColor;
                    AppUtils.setSharedPreferenceBool(getActivity(), prefViewMonoColor, viewMonoColor);

                    displayData();
                }
            });

            colorView.setText("");
            if (viewDuration) {
                if (indicatedValue < 60) {
                    hintView.setText("" + indicatedValue + minutesSuffix);
                }
                else {
                    // Values of an hour or more are written as hours and remaining minutes; for
                    // example, 81 becomes 1 and 21 joined with the hour and minute suffixes.
                    hintView.setText("" + (indicatedValue / 60) + hoursSuffix + (indicatedValue % 60) + minutesSuffix);
                }
            }
            else {
                hintView.setText("" + indicatedValue);
            }

        }

        // hide leftover legend cells
        for (int tx = Math.min(estimatedDistinctColorsSize, highestVisbileValue); tx < 31; tx++) {
            TextView colorView = (TextView) activeLegendColors.getChildAt(tx + 1);
            TextView hintView = (TextView) activeLegendHints.getChildAt(tx + 1);
            // The unused duration swatches are removed from the layout. The unused play-count
            // swatches are only made transparent, so that row keeps its full width.
            if (viewDuration) {
                colorView.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
            }
            else {
                colorView.setAlpha(0);
                hintView.setAlpha(0);
            }
        }
    }

    /**
     * True when the content of the scroll view, plus its horizontal padding, is wider than the
     * scroll view itself.
     */
    private boolean isScrollable(HorizontalScrollView horizontalScrollView) {
        final int childWidth = horizontalScrollView.getChildAt(0).getWidth();
        final int padding = horizontalScrollView.getPaddingLeft() + horizontalScrollView.getPaddingRight();
        return horizontalScrollView.getWidth() < childWidth + padding;
    }

    /**
     * The maxima are reset for each data set passed in through done(), so the color scale covers
     * the largest value of the shown year.
     */
    private void loadData() {
        // Scans all 12 by 31 slots, including the unused ones past the end of a month, which stay
        // at zero unless filled.
        if (heatmapData != null) {
            highestPlayCount = 0;
            highestDuration = 0;
            // loop through months & days to determine max value for play count and duration to calculate the color range
            for (HeatmapMonth month : heatmapData.months) {
                for (HeatmapDay day : month.days) {
                    highestPlayCount = Math.max(highestPlayCount, day.playCount);
                    highestDuration = Math.max(highestDuration, day.duration);
                }
            }
        }
    }

    /**
     * Reads the optional arguments; a missing orientation reads as 0 and a missing year as 0,
     * meaning all years. The view and colour modes come from shared preferences, defaulting to
     * play count and the colour palette.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            savedOrientation = getArguments().getInt(ARG_ORIGINAL_ORIENTATION);
            heatmapData = (HeatmapData) getArguments().getSerializable(ARG_HEATMAP_DATA);
            displayYear = getArguments().getInt(ARG_SELECTED_YEAR, 0);
        }

        viewDuration = AppUtils.getSharedPreferenceBool(getActivity(), prefViewDuration,false);
        viewMonoColor = AppUtils.getSharedPreferenceBool(getActivity(), prefViewMonoColor,false);
    }

    /**
     * Inflates the grid layout, hides the activity's floating button and sets the title. It also
     * computes maxima for any data passed in the arguments and registers for adapter callbacks. A
     * swipe anywhere on the root moves one year back or forward.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_heatmap, container, false);

        // The button is looked up in the activity, so it is hidden only when the activity has one.
        FloatingActionButton fabButton = getActivity() == null ? null : (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fabButton != null) fabButton.hide();

        getActivity().setTitle(getString(R.string.title_heat_map));
        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        loadData();

        // From here on the adapter calls started(), progress() and done() on this fragment when a
        // new year is loaded.
        if (AppUtils.getInsightsRecyclerViewAdapter() != null) {
            AppUtils.getInsightsRecyclerViewAdapter().setInsightsBrowserCallback(this);
        }

        rootView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                if (AppUtils.getInsightsRecyclerViewAdapter() != null) {
                    AppUtils.getInsightsRecyclerViewAdapter().handleTimeNavigation(-1);
                }
            }

            @Override
            public void onSwipeLeft() {
                if (AppUtils.getInsightsRecyclerViewAdapter() != null) {
                    AppUtils.getInsightsRecyclerViewAdapter().handleTimeNavigation(1);
                }
            }
        });

        return rootView;
    }

    /**
     * Unregisters before detaching, so the adapter stops reporting loads to this fragment once it
     * leaves its activity.
     */
    @Override
    public void onDetach() {
        if (AppUtils.getInsightsRecyclerViewAdapter() != null) {
            AppUtils.getInsightsRecyclerViewAdapter().setInsightsBrowserCallback(null);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any runtime exception in the orientation bookkeeping is printed and otherwise ignored,
        // so pausing always completes.
        try {
            // Skipped on api 26 (Oreo 8.0.0)
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                // Skip when navigating to the plays list
                if (!goingToPlays) {
                    // Only record the change if the orientation wasn't changed within the last second.
                    if ((lastOrientationChange == null) || ((new Date().getTime() - lastOrientationChange.getTime()) > 1000)) {
                        lastOrientationChange = new Date();
                    }
                }
            }
        }
        catch (RuntimeException err) {
            err.printStackTrace();
        }
    }

    /**
     * Clears the navigation flag and asks for reverse landscape when the screen is not landscape.
     * It then redraws the grid, because the mode preferences or data may have changed while
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        goingToPlays = false;

        try {
            // Skipped on api 26 (Oreo 8.0.0)
            if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                // Set orientation mode to reverse landscape, but only if the orientation mode wasn't changed within the last second.
                if ((lastOrientationChange == null) || ((new Date().getTime() - lastOrientationChange.getTime()) > 1000)) {
                    // The timestamp is set before the request, so a resume that follows within one
                    // second does not ask for the orientation again.
                    lastOrientationChange = new Date();
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }
        catch (RuntimeException err) {
            err.printStackTrace();
        }
        displayData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_heatmap, menu);

        // Keeps references to the two view-mode items, so their titles can be updated later
        // without searching the menu again.
        for (int ix = 0; ix < menu.size(); ix++) {
            final MenuItem menuItem = menu.getItem(ix);
            if (menuItem.getItemId() == R.id.action_heatmap_plays) {
                menuItemPlayCount = menuItem;
            }
            else if (menuItem.getItemId() == R.id.action_heatmap_duration) {
                menuItemDuration = menuItem;
            }
        }
        setMenuItemTitles();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Puts a check mark in front of the title of the active view mode and shows the other title
     * plain; items not yet found are skipped.
     */
    private void setMenuItemTitles() {
        if (menuItemPlayCount != null) {
            if (!viewDuration) {
                menuItemPlayCount.setTitle("\u2713 " + getString(R.string.filter_play_count));
            }
            else {
                menuItemPlayCount.setTitle(getString(R.string.filter_play_count));
            }
        }
        if (menuItemDuration != null) {
            if (viewDuration) {
                menuItemDuration.setTitle("\u2713 " + getString(R.string.option_total_time_played));
            }
            else {
                menuItemDuration.setTitle(getString(R.string.option_total_time_played));
            }
        }
    }

    /**
     * Switches between play count and duration. Choosing the mode that is already active only
     * consumes the event. Both maxima are already known from loadData(), so switching only needs a
     * redraw.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_heatmap_plays) {
            if (!viewDuration) {
                // already selected
                return true;
            }

            viewDuration = false;
            AppUtils.setSharedPreferenceBool(getActivity(), prefViewDuration, viewDuration);
            setMenuItemTitles();
            displayData();
            return true;
        }
        else if (item.getItemId() == R.id.action_heatmap_duration) {
            if (viewDuration) {
                // already selected
                return true;
            }

            viewDuration = true;
            AppUtils.setSharedPreferenceBool(getActivity(), prefViewDuration, viewDuration);
            setMenuItemTitles();
            displayData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Serializable so it can be passed in the fragment arguments under ARG_HEATMAP_DATA; the
     * constructor always creates all twelve months.
     */
    public static class HeatmapData implements Serializable {
        public List<HeatmapMonth> months = new ArrayList<>();

        public HeatmapData() {
            for (int i = 1; i <= 12; i++) {
                months.add(new HeatmapMonth());
            }
        }
    }

    /**
     * Always holds 31 day slots, whatever the real month length; slots past the last real day are
     * never drawn.
     */
    public static class HeatmapMonth implements Serializable {
        public List<HeatmapDay> days = new ArrayList<>();

        public HeatmapMonth() {
            for (int i = 1; i <= 31; i++) {
                days.add(new HeatmapDay());
            }
        }
    }

    /**
     * Counts for one date; duration is treated as minutes by the legend labels, and both fields
     * start at zero.
     */
    public static class HeatmapDay implements Serializable {
        public int playCount;
        public int duration;
    }
}
