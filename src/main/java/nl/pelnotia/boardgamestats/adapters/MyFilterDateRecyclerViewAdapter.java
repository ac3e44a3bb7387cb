/*
 * Drives the filter screen's list for choosing a time period. The list has fifteen rows: thirteen
 * period rows (the last is the specific period), then a from-date row and a to-date row. Every tap
 * writes into the FilterSettings returned by filterDateFragment.getEditingFilter(). It then
 * re-runs handleDateValidation, calls notifyDataSetChanged to redraw checkmarks and dates, and
 * asks the fragment to updateResult. Dates picked for the specific period are also saved as
 * millisecond timestamps in shared preferences under two keys, and are read back as defaults
 * whenever that period is chosen again. The datesValid flag is the only state shared between the
 * tap handlers and binding, and it decides whether the two date rows are drawn red.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;

public class MyFilterDateRecyclerViewAdapter
    extends
        RecyclerView.Adapter<
          RecyclerView.ViewHolder
        >
{
    /**
     * Used for string and colour lookups, shared preference access and as the context of the date
     * picker dialog.
     */
    private Activity mActivity;

    /**
     * View type for positions below fixedItemsCount, which show a label and a checkmark.
     */
    private static final int TYPE_ITEM = 1;
    /**
     * View type for the two rows after the fixed items, which show a label and a formatted date.
     */
    private static final int TYPE_DATE_SELECTION = 2;
    /**
     * The editing filter is fetched from the fragment on every bind and every tap, never cached
     * here, so the adapter always acts on what the fragment currently returns.
     */
    private final FilterDateFragment filterDateFragment;
    /**
     * False only when the saved from date is after the saved to date while the specific period is
     * selected. handleDateValidation recomputes it before each notifyDataSetChanged, so binding
     * always reads a fresh value.
     */
    private boolean datesValid;

    public MyFilterDateRecyclerViewAdapter(Activity activity, ArrayList<Integer> items,
                                           FilterDateFragment filterDateFragment) {
        // handleDateValidation runs here so the first bind already colours the date rows
        // correctly.
        mActivity = activity;
        this.filterDateFragment = filterDateFragment;
        handleDateValidation();
    }

    /**
     * Returns the stored from or to timestamp for the specific period, or a default when nothing
     * is stored. Both defaults are computed on each call and only the one matching startDate is
     * passed on.
     */
    private Date getSavedPeriodSpecificDate(boolean startDate) {
        Calendar cal = Calendar.getInstance();

        // set the default date
        // default is January 1st of the current year on 10:00 AM
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        // The clone is needed because cal is shifted next; without it the from default would move
        // along to December 31st.
        Calendar defaultCalendarFromDate = (Calendar) cal.clone();

        // default for to date is the last day of the current year (December 31st)
        cal.add(Calendar.YEAR, 1);
        // Going one year forward from January 1st and then one day back lands on December 31st of
        // the current year. The 10:00 time of day is kept, whether or not the year is a leap year.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Calendar defaultCalendarToDate = (Calendar) cal.clone();


        // The key and the default are both chosen by startDate, so the from row and the to row
        // each keep their own stored value.
        long timestamp = AppUtils.getSharedPreferenceLong(mActivity,
                startDate ? "filterPeriodSpecificFromDate" : "filterPeriodSpecificToDate",
                startDate ? defaultCalendarFromDate.getTime().getTime() : defaultCalendarToDate.getTime().getTime());

        return new Date(
                timestamp
        );
    }

    /**
     * Installs the tap handler of a date row. startDate selects whether the picker edits the from
     * date or the to date, both in the editing filter and in the stored preference.
     */
    private void setDateSelectorOnClickListener(View view, boolean startDate) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date savedFromDate = getSavedPeriodSpecificDate(true);
                Date savedToDate = getSavedPeriodSpecificDate(false);
                FilterSettings filterSettings = filterDateFragment.getEditingFilter();

                // selecting from or to date also means that we selected special period
                filterSettings.setPeriodSelectionFilter(FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal());
                filterSettings.setPeriodSelectionTitle(mActivity.getString(R.string.specific));

                // Missing dates are filled from the stored values so that mCal below always has a
                // date to start from and the picker opens on a real day.
                if (filterSettings.getFilterFromDate() == null) {
                    filterSettings.setFilterFromDate(savedFromDate);
                }
                if (filterSettings.getFilterToDate() == null) {
                    filterSettings.setFilterToDate(savedToDate);
                }

                final Calendar mCal = Calendar.getInstance();
                // start at 10:00 AM before taking over the selected date
                mCal.set(Calendar.HOUR_OF_DAY, 10);
                mCal.set(Calendar.MINUTE, 0);
                mCal.set(Calendar.SECOND, 0);
                mCal.set(Calendar.MILLISECOND, 0);
                // mCal takes over the instant of the current from or to date. The picker later
                // overwrites only year, month and day, so that date's time of day is kept.
                mCal.setTime(
                        startDate ?
                                filterSettings.getFilterFromDate() : filterSettings.getFilterToDate()
                );

                // The listener captures mCal and startDate, so the date picked is applied to the
                // same calendar the dialog was opened with.
                DatePickerDialog.OnDateSetListener
                        datePickerDateSetListener =
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(
                                                  DatePicker datePicker,
                                                  int year, int month, int day)
                            {
                                // DatePicker reports the month zero-based, the same as
                                // Calendar.MONTH, so it passes straight through; March arrives as
                                // 2.
                                mCal.set(Calendar.YEAR, year);
                                mCal.set(Calendar.MONTH, month);
                                mCal.set(Calendar.DAY_OF_MONTH, day);
                                // update others
                                if (startDate) {
                                    // The picked date goes into both the editing filter and the
                                    // stored preference, so it is also the default the next time
                                    // the specific period is selected.
                                    filterSettings.setFilterFromDate(mCal.getTime());
                                    AppUtils.setSharedPreferenceLong(mActivity,
                                            "filterPeriodSpecificFromDate", mCal.getTime().getTime());

                                } else {
                                    filterSettings.setFilterToDate(mCal.getTime());
                                    AppUtils.setSharedPreferenceLong(mActivity,
                                            "filterPeriodSpecificToDate", mCal.getTime().getTime());
                                }
                                // Validation must run before notifyDataSetChanged, because binding
                                // reads datesValid to colour the date rows.
                                handleDateValidation();
                                notifyDataSetChanged();
                                filterDateFragment.updateResult();

                            }
                        };

                // The dialog opens on mCal's year, month and day, which are the current from or to
                // date.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        mActivity, datePickerDateSetListener,
                        mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH),
                        mCal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

    }

    /**
     * Maps a list position to its period: 0 to 11 each have their own period. Position 12 and
     * anything larger, including the date rows 13 and 14, give kSpecialPeriod.
     */
    private FilterDateFragment.TimePeriodSelection positionToPeriodSelection(int position) {
        FilterDateFragment.TimePeriodSelection result;
        if (position == 0) {
            result = FilterDateFragment.TimePeriodSelection.kAnytime;
        } else if (position == 1) {
            result = FilterDateFragment.TimePeriodSelection.kToday;
        } else if (position == 2) {
            result = FilterDateFragment.TimePeriodSelection.kYesterday;
        } else if (position == 3) {
            result = FilterDateFragment.TimePeriodSelection.kLast7days;
        } else if (position == 4) {
            result = FilterDateFragment.TimePeriodSelection.kLast30days;
        } else if (position == 5) {
            result = FilterDateFragment.TimePeriodSelection.kLast365days;
        } else if (position == 6) {
            result = FilterDateFragment.TimePeriodSelection.kThisWeek;
        } else if (position == 7) {
            result = FilterDateFragment.TimePeriodSelection.kLastWeek;
        } else if (position == 8) {
            result = FilterDateFragment.TimePeriodSelection.kThisMonth;
        } else if (position == 9) {
            result = FilterDateFragment.TimePeriodSelection.kLastMonth;
        } else if (position == 10) {
            result = FilterDateFragment.TimePeriodSelection.kThisYear;
        } else if (position == 11) {
            result = FilterDateFragment.TimePeriodSelection.kLastYear;
        } else {
            result = FilterDateFragment.TimePeriodSelection.kSpecialPeriod;
        }
        return result;
    }

    /**
     * Tap handler shared by rows 1 to 12: position decides which period is stored, and
     * nameResource decides the title stored alongside it.
     */
    private void setPeriodOnClickListener(View view, int position, int nameResource) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterSettings filterSettings = filterDateFragment.getEditingFilter();
                FilterDateFragment.TimePeriodSelection selection = positionToPeriodSelection(position);

                filterSettings.setPeriodSelectionFilter(selection.ordinal());
                filterSettings.setPeriodSelectionTitle(mActivity.getString(nameResource));
                // For the specific period the stored dates are loaded here, because
                // updateFilterSettingsDates leaves the dates untouched for that selection.
                if (selection == FilterDateFragment.TimePeriodSelection.kSpecialPeriod) {
                    filterSettings.setFilterFromDate(getSavedPeriodSpecificDate(true));
                    filterSettings.setFilterToDate(getSavedPeriodSpecificDate(false));
                }
                updateFilterSettingsDates(filterSettings);
                handleDateValidation();
                notifyDataSetChanged();
                filterDateFragment.updateResult();
            }
        });
    }

    /**
     * Recomputes from and to for a preset period, taking index 0 of the returned array as the from
     * date and index 1 as the to date. When no period is selected or the specific period is
     * selected, the dates stay as they are.
     */
    public static void updateFilterSettingsDates(FilterSettings filterSettings) {
        if (filterSettings.getPeriodSelectionFilter() != null && filterSettings.getPeriodSelectionFilter() != FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal()) {
            Date[] dates = FilterDateFragment.getFromToDateForPeriodSetting(filterSettings.getPeriodSelectionFilter());
            filterSettings.setFilterFromDate(dates[0]);
            filterSettings.setFilterToDate(dates[1]);
        }
    }

    /**
     * Compares the stored preference dates, not the editing filter's dates. after() is strict, so
     * equal dates count as valid. For example, a saved from on the 5th and a saved to on the 1st
     * give false with the specific period selected, but true with any preset selected.
     */
    private void handleDateValidation() {
        Date fromDate = getSavedPeriodSpecificDate(true);
        Date toDate = getSavedPeriodSpecificDate(false);
        FilterSettings filterSettings = filterDateFragment.getEditingFilter();

        // when showing the warning for fromDate > toDate make sure that
        // we are on the special period.
        if (fromDate.after(toDate)) {
            if (filterSettings.getPeriodSelectionFilter() != null &&
                    filterSettings.getPeriodSelectionFilter() == FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal()) {
                datesValid = false;
            } else {
                datesValid = true;
            }
        } else {
            datesValid = true;

        }
    }

    // there are thirteen fixed period items, followed by the date selection fields
    private static final int fixedItemsCount = 13;

    /**
     * Positions 0 to 12 are period rows; 13 and 14 are the date rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < fixedItemsCount) {
            return TYPE_ITEM;
        } else {
            return TYPE_DATE_SELECTION;
        }
    }

    @Override
    public int getItemCount() {
        return fixedItemsCount + 2; // 13 fixed items plus from and to date
    }

    /**
     * Holder for the period rows; the checkmark marks the row of the selected period.
     */
    public class FilterItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView dateLabel;
        public final ImageView mCheckmark;

        public FilterItemViewHolder(View view) {
            super(view);
            mView = view;
            dateLabel = (TextView) view.findViewById(R.id.filterLabel);
            mCheckmark = (ImageView) view.findViewById(R.id.checkmark);
        }
    }

    /**
     * Inflates the layout that matches the type from getItemViewType; any other type throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // create a new view
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_filter_item, parent, false);

            vh = new FilterItemViewHolder(view);
        } else if (viewType == TYPE_DATE_SELECTION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_date_selection, parent, false);
            vh = new DateSelectionViewHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
        return vh;
    }

    /**
     * Holder for the from-date and to-date rows.
     */
    public class DateSelectionViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView dateLabel;
        public final TextView dateValue;


        public DateSelectionViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            dateLabel = (TextView) mView.findViewById(R.id.dateLabel);
            dateValue = (TextView) mView.findViewById(R.id.dateValue);
        }

    }

    /**
     * Fills a row from the editing filter and attaches its tap handler. Listeners are set again on
     * every bind because holders are recycled across positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterSettings filterSettings = filterDateFragment.getEditingFilter();
        // A blank FilterSettings is used only for display here; taps still fetch the editing
        // filter from the fragment.
        if (filterSettings == null) {
            filterSettings = new FilterSettings();
        }
        Integer selectedTimePeriodFilter = filterSettings.getPeriodSelectionFilter();
        // With no period stored, the anytime ordinal is used, so row 0 shows the checkmark.
        if (selectedTimePeriodFilter == null) {
            // default is anytime
            selectedTimePeriodFilter = FilterDateFragment.TimePeriodSelection.kAnytime.ordinal();
        }
        if (holder instanceof FilterItemViewHolder) {
            FilterItemViewHolder filterItemHolder = (FilterItemViewHolder)holder;
            // The checkmark is shown when the stored ordinal equals the ordinal mapped from this
            // position; the Integer is unboxed, so the values are compared, not the references.
            filterItemHolder.mCheckmark.setVisibility(selectedTimePeriodFilter == positionToPeriodSelection(position).ordinal() ?
                    View.VISIBLE : View.GONE);
            switch (position) {
                default:
                    break;
                // Anytime has its own handler, which clears both dates to null instead of
                // computing a range through setPeriodOnClickListener.
                case 0:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.anytime));
                    filterItemHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FilterSettings filterSettings = filterDateFragment.getEditingFilter();
                            filterSettings.setPeriodSelectionFilter(0);
                            filterSettings.setPeriodSelectionTitle(mActivity.getString(R.string.anytime));
                            filterSettings.setFilterFromDate(null);
                            filterSettings.setFilterToDate(null);
                            handleDateValidation();
                            notifyDataSetChanged();
                            filterDateFragment.updateResult();

                        }
                    });
                    break;
                case 1:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.today));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.today);
                    break;
                case 2:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.date_string_yesterday));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.date_string_yesterday);
                    break;
                case 3:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.last_7_days));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.last_7_days);
                    break;
                case 4:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.last_30_days));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.last_30_days);
                    break;
                case 5:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.last_365_days));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.last_365_days);
                    break;
                case 6:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.this_week));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.this_week);
                    break;
                case 7:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.last_week));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.last_week);
                    break;
                case 8:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.this_month));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.this_month);
                    break;
                case 9:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.last_month));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.last_month);
                    break;
                case 10:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.this_year));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.this_year);
                    break;
                case 11:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.last_year));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.last_year);
                    break;
                // The row shows the specific_period_label text, but the title stored on tap is the
                // shorter specific string.
                case 12:
                    filterItemHolder.dateLabel.setText(mActivity.getString(R.string.specific_period_label));
                    setPeriodOnClickListener(filterItemHolder.mView, position, R.string.specific);
                    break;
            }
        } else if (holder instanceof DateSelectionViewHolder) {
            DateSelectionViewHolder dateSelectionHolder = (DateSelectionViewHolder)holder;
            // Medium-length date style in the device's default locale.
            DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            // The filter's own dates are shown only when the specific period is selected and the
            // date is set. Otherwise the stored dates appear, so these rows show the last specific
            // choice while a preset is active.
            Date fromDate = selectedTimePeriodFilter == FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal() && filterSettings.getFilterFromDate() != null ?
                    filterSettings.getFilterFromDate() : getSavedPeriodSpecificDate(true);
            Date toDate = selectedTimePeriodFilter == FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal() && filterSettings.getFilterToDate() != null ?
                    filterSettings.getFilterToDate() : getSavedPeriodSpecificDate(false);
            // Row 13 edits the from date and row 14 edits the to date; both use the same
            // datesValid flag for colouring.
            if (position == 13) {
                dateSelectionHolder.dateLabel.setText(mActivity.getString(R.string.from_date));
                dateSelectionHolder.dateValue.setText(shortDateFormat.format(fromDate));
                setDateSelectorOnClickListener(dateSelectionHolder.mView, true);
                // now do check if from > to
                if (!datesValid) {
                    // The colour is set in both branches because a recycled row may still carry
                    // the red colour from an earlier bind.
                    dateSelectionHolder.dateValue.setTextColor(Color.RED);
                } else {
                    dateSelectionHolder.dateValue.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGrey));
                }

            } else if (position == 14) {
                dateSelectionHolder.dateLabel.setText(mActivity.getString(R.string.to_and_including_date));
                dateSelectionHolder.dateValue.setText(shortDateFormat.format(toDate));
                setDateSelectorOnClickListener(dateSelectionHolder.mView, false);
                // now do check if from > to
                if (!datesValid) {
                    dateSelectionHolder.dateValue.setTextColor(Color.RED);
                } else {
                    dateSelectionHolder.dateValue.setTextColor(ContextCompat.getColor(mActivity, R.color.colorDarkGrey));
                }

            }
        }
    }
}
