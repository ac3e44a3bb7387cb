/*
 * Base screen for editing a single game filter rule of type T, with one subclass per filter type
 * chosen by fragmentForFilterType. onCreate reads the filter type ordinal, the rule JSON and an
 * advanced-mode flag from the arguments, then builds an editable rule through createFilterRule
 * plus a separately parsed copy whose JSON serves as the unchanged baseline. The menu action, or
 * saving from the prompt shown on back, stores the rule JSON and type ordinal as the activity
 * result and goes back. Going back with no detected change leaves without saving.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.main.MainActivity;

import org.json.JSONObject;

public abstract class BggFilterFragment<T extends FilterRule> extends NavFragment {
    public static final String ARG_IS_ADVANCED_FILTER = "isAdvancedFilter";

    protected FilterRule.FilterType filterType;
    private boolean isAdvancedFilter;
    private String oldFilterString = null;

    protected T editFilterRule = null;

    public BggFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Subclasses return a fresh, empty rule of their own type; it is called twice per onCreate,
     * for the edited rule and for the baseline copy.
     */
    protected abstract T createFilterRule();

    /**
     * The specific types are checked before the generic list check; a type matching none of them
     * yields null.
     */
    public static BggFilterFragment fragmentForFilterType(FilterRule.FilterType filterType) {
        if (filterType == FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED)
            return new BggFilterPlayerCountFragment();
        else if (filterType == FilterRule.FilterType.BGG_FILTER_MIN_AGE)
            return new BggFilterAgeFragment();
        else if (filterType == FilterRule.FilterType.BGG_FILTER_WEIGHT)
            return new BggFilterWeightFragment();
        else if (filterType == FilterRule.FilterType.BGG_FILTER_BGG_RATING)
            return new BggFilterRatingFragment();
        else if (filterType == FilterRule.FilterType.BGG_FILTER_YEAR)
            return new BggFilterYearFragment();
        else if (filterType == FilterRule.FilterType.BGG_FILTER_LANGUAGE)
            return new BggFilterLanguageFragment();
        else if (filterType == FilterRule.FilterType.BGG_FILTER_GAME_TYPE)
            return new BggFilterTypeFragment();
        else if (FilterRule.isListFilter(filterType))
            return new BggFilterListFragment();
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isAdvancedFilter = getArguments().getBoolean(ARG_IS_ADVANCED_FILTER);
            // The type is stored as its enum ordinal, the same form updateResult writes back; a
            // missing value falls back to the first constant.
            filterType = FilterRule.FilterType.values()[getArguments().getInt(BggFilterRule.ARG_FILTER_TYPE, 0)];
            String filterRuleString = getArguments().getString(BggFilterRule.ARG_FILTER_RULE);

            // The rule is created even without a rule string, so editFilterRule is set whenever
            // arguments exist.
            editFilterRule = createFilterRule();

            if (filterRuleString != null) {
                try {
                    JSONObject filterRuleObject = new JSONObject(filterRuleString);
                    editFilterRule.fillInstance(filterRuleObject);

                    // Separate copy whose serialized form is used to detect changes
                    T oldFilterRule = createFilterRule();
                    oldFilterRule.fillInstance(new JSONObject(filterRuleString));
                    // The baseline is re-serialized from a parsed copy rather than taken from the
                    // raw input, so differences in key order or formatting alone do not count as a
                    // change.
                    oldFilterString = oldFilterRule.jsonObject().toString();

                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bgg_filter, menu);
        MenuItem actionFilterMenuItem = menu.findItem(R.id.action_filter);
        // In advanced mode the action reads as applying the filter; otherwise it reads as
        // filtering.
        if (isAdvancedFilter)
            actionFilterMenuItem.setTitle(R.string.apply_filter_button);
        else
            actionFilterMenuItem.setTitle(R.string.filter_button);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hook for subclasses to add their own extras; it runs after the rule and type are set, so it
     * can also overwrite them.
     */
    protected void addResultExtras(Intent filterIntent) {

    }

    private void updateResult() {
        Intent filterIntent = new Intent();

        String filterRuleString = null;
        try {
            // If serialization throws, the rule extra is left out while the type is still sent.
            filterRuleString = editFilterRule.jsonObject().toString();
        } catch (Exception ignored) {

        }

        if (filterRuleString != null)
            filterIntent.putExtra(BggFilterRule.ARG_FILTER_RULE, filterRuleString);

        filterIntent.putExtra(BggFilterRule.ARG_FILTER_TYPE, filterType.ordinal());


        addResultExtras(filterIntent);
        // The result goes on the hosting activity, using the filter result code, and the caller
        // reads the rule and type extras from it.
        getActivity().setResult(MainActivity.ACTIVITY_RESULT_BGG_FILTER, filterIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            boolean changedFilter = false;
            // Without a baseline, as for a new rule, or when serializing fails, changedFilter
            // stays false and back leaves without prompting or saving.
            if (oldFilterString != null) {
                try {
                    String newFilterString = editFilterRule.jsonObject().toString();
                    changedFilter = !oldFilterString.equals(newFilterString);
                } catch (Exception e) {
                }
            }

            if (!changedFilter) {
                getActivity().onBackPressed();
                return true;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.alert_save_changes_title));
            alert.setMessage(R.string.alert_save_changed_filter_text);

            alert.setNegativeButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getActivity().onBackPressed();
                }
            });

            alert.setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    updateResult();
                    getActivity().onBackPressed();
                }
            });

            // Cancel has no listener, so it only closes the prompt and the user stays on the edit
            // screen.
            alert.setNeutralButton(getString(R.string.alert_cancel_button), null);
            alert.create().show();

            return true;
        } else if (item.getItemId() == R.id.action_filter) {
            updateResult();
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the activity's shared floating action button; this needs the activity layout to
        // contain R.id.fab.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();

    }
}
