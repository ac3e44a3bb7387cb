/*
 * Lets the user edit a year-published filter rule with two year pickers and a switch, writing each
 * change straight into editFilterRule. Both pickers share one value range, 1970 to curYear + 2,
 * where the top value is labelled 'any' and is stored in the rule as 0. Touch, scroll and
 * value-change callbacks share four flags, so the from/to ordering check runs only once a gesture
 * has settled. That check then pulls the other picker along when the range would be inverted.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.MyNumberPicker;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggYearPublished;

public class BggFilterYearFragment extends BggFilterFragment<FilterRuleBggYearPublished> {
    /**
     * Taken once when the fragment is built; it sets the top real year, curYear + 1, and the 'any'
     * value, curYear + 2.
     */
    private int curYear;
    /**
     * These flags are set while a finger is on a picker or its wheel is not idle, and they hold
     * back the ordering check until the gesture ends.
     */
    private boolean fromPickerTouchActive;
    private boolean toPickerTouchActive;
    private boolean fromPickerScrolling;
    private boolean toPickerScrolling;

    public BggFilterYearFragment() {
        curYear = GregorianCalendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    protected FilterRuleBggYearPublished createFilterRule() {
        return new FilterRuleBggYearPublished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bgg_filter_year, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.year_published));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwitchCompat useMyCopySwitch = view.findViewById(R.id.useMyCopySwitch);
        useMyCopySwitch.setChecked(editFilterRule.getUseVersionYear());
        useMyCopySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> editFilterRule.setUseVersionYear(isChecked));
        updateDisplayForPickers(view);
    }

    /**
     * Runs after the from picker settles. If both pickers hold real years and the to year is below
     * the from year, the to side is raised to match in the rule and on screen. For example, from
     * 2000 and to 1995 gives atMost 2000 and animates the to picker to 2000. If either side is on
     * 'any', nothing changes. Both pickers share one max, so fromPicker's max also marks 'any' for
     * the to picker.
     */
    private void checkToPickerValue(final MyNumberPicker fromPicker, final MyNumberPicker toPicker) {
        int fromValue = fromPicker.getValue();
        if (fromValue != fromPicker.getMaxValue()) {
            if (toPicker.getValue() != fromPicker.getMaxValue() && toPicker.getValue() < fromValue) {
                editFilterRule.setAtMost(yearForValue(fromValue));
                toPicker.animatePickerToValue(fromValue);
            }
        }
    }

    /**
     * Mirrors checkToPickerValue after the to picker settles: a from year above the to year is
     * lowered to it, so to 1990 with from 2005 sets atLeast 1990.
     */
    private void checkFromPickerValue(final MyNumberPicker fromPicker, final MyNumberPicker toPicker) {
        int toValue = toPicker.getValue();
        if (toValue != toPicker.getMaxValue()) {
            if (fromPicker.getValue() != toPicker.getMaxValue() && fromPicker.getValue() > toValue) {
                editFilterRule.setAtLeast(yearForValue(toValue));
                fromPicker.animatePickerToValue(toValue);
            }
        }
    }

    /**
     * Rows per picker: the years 1970 to curYear + 1 plus one 'any' row, so 57 when curYear is
     * 2024.
     */
    private int rowCount() {
        return curYear - 1967;
    }

    private void updateDisplayForPickers(View view) {
        // range from 1970 to curYear + 1
        List<String> pickerYearValues = new ArrayList<>();
        // 1 for the 'any' option
        int maxValue = rowCount();
        // Adds curYear - 1968 labels, 1970 to curYear + 1. With 'any' appended, the label count
        // equals the picker range size, so there is one label per value.
        for (int i = 0; i < maxValue - 1; i++) {
            pickerYearValues.add(1970 + i + "");
        }
        pickerYearValues.add(getString(R.string.any));

        MyNumberPicker fromPicker = view.findViewById(R.id.fromPicker);
        MyNumberPicker toPicker = view.findViewById(R.id.toPicker);

        // Picker values are the years themselves, so curYear + 2 lines up with the last label,
        // 'any'.
        fromPicker.setMinValue(1970);
        fromPicker.setMaxValue(curYear + 2);
        fromPicker.setWrapSelectorWheel(false);
        toPicker.setMinValue(1970);
        toPicker.setMaxValue(curYear + 2);
        toPicker.setWrapSelectorWheel(false);

        String[] valuesArray = pickerYearValues.toArray(new String[0]);
        fromPicker.setDisplayedValues(valuesArray);
        toPicker.setDisplayedValues(valuesArray);

        // A missing bound becomes 0, which rowValueForYear puts on the 'any' row.
        int fromValue = editFilterRule.getAtLeast() == null ? 0 : editFilterRule.getAtLeast();
        int toValue = editFilterRule.getAtMost() == null ? 0 : editFilterRule.getAtMost();

        fromPicker.setValue(rowValueForYear(fromValue));
        toPicker.setValue(rowValueForYear(toValue));

        fromPicker.setOnTouchListener(new MyNumberPicker.OnTouchListener() {
            @Override
            public void touchStarted() {
                fromPickerTouchActive = true;
            }

            @Override
            public void touchFinished() {
                fromPickerTouchActive = false;
                // Checks now only if no fling keeps the wheel moving; otherwise the scroll
                // listener checks once it goes idle.
                if (!fromPickerScrolling) {
                    checkToPickerValue(fromPicker, toPicker);
                }
            }
        });
        fromPicker.setOnScrollListener((picker, scrollState) -> {
            // When the wheel comes to rest and no finger is down, this is the last event of the
            // gesture, so the check runs here.
            fromPickerScrolling = scrollState != NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
            if (!fromPickerScrolling && !fromPickerTouchActive) {
                checkToPickerValue(fromPicker, toPicker);
            }
        });
        fromPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // The rule follows every step of the wheel, but the ordering check waits until no
            // gesture is active, so the other picker is not dragged along mid-scroll.
            editFilterRule.setAtLeast(yearForValue(newVal));
            if (!fromPickerTouchActive && !fromPickerScrolling) {
                checkToPickerValue(fromPicker, toPicker);
            }
        });

        toPicker.setOnTouchListener(new MyNumberPicker.OnTouchListener() {
            @Override
            public void touchStarted() {
                toPickerTouchActive = true;
            }

            @Override
            public void touchFinished() {
                toPickerTouchActive = false;
                if (!toPickerScrolling) {
                    checkFromPickerValue(fromPicker, toPicker);
                }
            }
        });
        toPicker.setOnScrollListener((picker, scrollState) -> {
            toPickerScrolling = scrollState != NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;
            if (!toPickerScrolling && !toPickerTouchActive) {
                checkFromPickerValue(fromPicker, toPicker);
            }
        });
        toPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Same split as the from picker: the rule updates at once, and the check is deferred
            // during gestures.
            editFilterRule.setAtMost(yearForValue(newVal));
            if (!toPickerTouchActive && !toPickerScrolling) {
                checkFromPickerValue(fromPicker, toPicker);
            }
        });

        ImageView resetYearButton = view.findViewById(R.id.resetButton);
        resetYearButton.setOnClickListener((v) -> {
            // Puts both pickers on 'any' and clears both bounds to 0, because yearForValue maps
            // curYear + 2 to 0.
            fromPicker.setValue(curYear + 2);
            toPicker.setValue(curYear + 2);
            editFilterRule.setAtLeast(yearForValue(curYear + 2));
            editFilterRule.setAtMost(yearForValue(curYear + 2));
        });
    }

    private int yearForValue(int value) {
        // Maps a picker value to a stored year: real years pass through unchanged, and the 'any'
        // value curYear + 2 becomes 0.
        return value <= curYear + 1 ? value : 0;
    }

    private int rowValueForYear(Integer year) {
        // Maps a stored year to a picker value: null, 0 or any year outside 1970 to curYear + 1
        // lands on 'any', so 1965 shows as 'any'.
        return year == null || year == 0
                ? curYear + 2
                : year >= 1970 && year <= curYear + 1 ? year : curYear + 2;
    }
}
