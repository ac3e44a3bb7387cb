/*
 * Lets the user tune a challenge template's settings and then builds and saves a Challenge from
 * them. onCreate reads the template from the arguments and seeds the year dates and default
 * selections. onResume shows only the settings rows the template asks for and wires their
 * listeners to the selected* fields. Some handlers also write straight into the template (value1,
 * value2, filter rules), so the title preview and createChallenge both read that changed template.
 * The accept menu item calls createChallenge, which checks the accept state again, fills the
 * challenge, saves it, optionally syncs it to the cloud, returns its id to the host activity and
 * finishes.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ChallengeTemplate;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;

public class ChallengeTemplateSettingsFragment extends NavFragment {

    /**
     * Bundle key under which newInstance stores the template and onCreate reads it back.
     */
    private static final String ARG_CHALLENGE_TEMPLATE = "challengeTemplate";

    /**
     * Read from the arguments in onCreate. Later handlers change its values and filter rules, so
     * it holds the user's choices as well as the template defaults.
     */
    private ChallengeTemplate template;
    /**
     * Calendar year at onCreate time. It is the reference for every year option: this year, next
     * year and the not-played-since years.
     */
    private int thisYear;
    /**
     * The four year boundary dates are computed once in onCreate, all with a time of 10:00:00.000.
     */
    private Date startOfThisYear;
    private Date endOfThisYear;
    private Date startOfNextYear;
    private Date endOfNextYear;
    /**
     * Year of the single-year period option: thisYear, thisYear + 1, or 0 for all time.
     */
    private int selectedYear;
    /**
     * First year of a multi-year challenge, either thisYear or thisYear + 1.
     */
    private int selectedFromYear;
    /**
     * Number of years a multi-year challenge spans, 1 to 3. Zero means open-ended, which
     * createChallenge turns into Challenge.latestDate().
     */
    private int selectedYearCount;
    private boolean selectedHardcore;
    private boolean selectedIncludeNumbers;
    private boolean selectedBaseGamesOnly;
    private boolean selectedIgnoreOtherCopy;
    /**
     * Friend chosen on the pushed players screen. It is null until one is picked, and the accept
     * button stays disabled while the template needs one.
     */
    private Player selectedPlayer;
    /**
     * Assigned in onCreateOptionsMenu. It stays null until the menu exists, and createChallenge
     * refuses to run in that state.
     */
    private MenuItem acceptMenuItem;
    /**
     * Turns the items picked on the generic filter screen into a FilterDefinition. When it is
     * unset, that kind of result is dropped.
     */
    private GamesFragment.FilterHandler filterHandler;
    private FilterDefinition selectedFilter;
    /**
     * Cached summary of selectedFilter, used as the name in the title when the template has a
     * custom filter.
     */
    private String selectedFilterSummary;
    /**
     * Value chosen on the value radio buttons, mirrored into value1 or value2 of the template
     * depending on getChangeableValue().
     */
    private int selectedValue;
    private int selectedYearPublished;
    /**
     * Year since which games must be unplayed. It starts at thisYear - 2 and createChallenge turns
     * it into play-rule dates.
     */
    private int selectedNotPlayedYear;
    private int selectedGameCountValue;
    /**
     * Formats the year boundary dates into the radio button labels. Locale.US keeps the digits
     * Western whatever the device locale is.
     */
    private final SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", Locale.US);

    public ChallengeTemplateSettingsFragment() {
    }

    /**
     * Builds the challenge from the template and the current selections. It stops early if the
     * accept item is missing or disabled, or if a fixed game list would come out empty.
     */
    private void createChallenge() {
        // Recomputes the enabled state first, so a stale menu state cannot let an incomplete
        // selection through. A disabled item means a required friend or custom filter is still
        // missing.
        setAcceptButtonState();
        if (acceptMenuItem == null || !acceptMenuItem.isEnabled()) {
            return;
        }
        Challenge challenge = new Challenge();
        // Multi-year branch: the start is January 1 of the chosen first year, and the end is
        // December 31 of the last covered year.
        if (template.isHasMultipleYearsSelection()) {
            if (selectedFromYear == thisYear) {
                challenge.setStartDate(startOfThisYear);
            } else {
                challenge.setStartDate(startOfNextYear);
            }
            if (selectedYearCount == 0) {
                challenge.setEndDate(Challenge.latestDate());
            } else {
                // End year is start year + count - 1. For example, starting in thisYear with a
                // count of 3 gives thisYear + 2, so three full calendar years are covered.
                Calendar cal = Calendar.getInstance();
                cal.setTime(challenge.getStartDate());
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + (selectedYearCount - 1));
                // Calendar months are zero-based, so 11 is December. The time of 10:00 comes over
                // from the start date.
                cal.set(Calendar.MONTH, 11);
                cal.set(Calendar.DATE, 31);
                challenge.setEndDate(cal.getTime());
            }
        } else if (!template.isOngoingChallenge()) {
            // selectedYear 0 is the all-time choice, which gets the widest date range the
            // Challenge supports.
            if (selectedYear != 0) {
                if (selectedYear == thisYear) {
                    challenge.setStartDate(startOfThisYear);
                    challenge.setEndDate(endOfThisYear);
                } else {
                    challenge.setStartDate(startOfNextYear);
                    challenge.setEndDate(endOfNextYear);
                }
            } else {
                challenge.setStartDate(Challenge.earliestDate());
                challenge.setEndDate(Challenge.latestDate());
            }
        } else {
            challenge.setStartDate(Challenge.earliestDate());
            challenge.setEndDate(Challenge.latestDate());
        }
        // Applied after the period branches, so it overrides the start date in every case while
        // keeping the chosen end date.
        if (template.isNoStartDate()) {
            challenge.setStartDate(Challenge.earliestDate());
        }
        // nameForTitle supplies either the filter summary or the friend's name for the title
        // placeholder.
        challenge.setName(template.formattedTitle(nameForTitle()));
        challenge.setType(template.getChallengeType());
        challenge.setValue1(template.getValue1());
        challenge.setValue2(template.getValue2());
        challenge.setAutofill(template.isAutoFill());
        challenge.setNewToMeOnly(template.isOnlyNewToMe());
        challenge.setHardcore(selectedHardcore);
        if (template.isHasIncludeNumbersSwitch()) {
            // Written into the metadata under the key addNumberToAlphabet as 1 or 0, and only when
            // the template shows that switch.
            challenge.setMetaData(AppUtils.setValueForKeyInMetaData("addNumberToAlphabet", selectedIncludeNumbers ? 1 : 0, challenge.getMetaData()));
        }
        if (template.isHasBaseGamesOnlySwitch()) {
            challenge.setSelectedGameType(selectedBaseGamesOnly ? FilterDefinition.GAME_TYPE_BASE : FilterDefinition.GAME_TYPE_ANY);
        }
        if (template.isHasIgnoreOtherCopySwitch()) {
            challenge.setIgnoreOtherCopy(selectedIgnoreOtherCopy);
        }
        if (template.getSelectedGroupName() != null) {
            challenge.setSelectedGroupName(template.getSelectedGroupName());
        }
        if (template.isHasCustomFilter()) {
            challenge.setSelectedFilterDefinition(selectedFilter);
        }
        // setAcceptButtonState only enables accept when a friend is selected, so selectedPlayer is
        // non-null here. The id list holds the friend first, then the owner's player when
        // getMeInstance returns one.
        if (template.isNeedsPlayerSelection()) {
            ArrayList<Long> playerIds = new ArrayList<>();
            playerIds.add(selectedPlayer.getId());
            Player me = Player.getMeInstance(getActivity());
            if (me != null) {
                playerIds.add(me.getId());
            }
            challenge.setFilteredPlayers(getActivity(), playerIds);
            challenge.setFilteredPlayerAndFilter(true);
            challenge.setFilteredPlayerExactFilter(false);
        }
        // Only for templates with a fixed game list: the template filter is adjusted with the
        // chosen years, then run once to pick the games now.
        if (!template.isAutoFill() && template.getFilter() != null) {
            Calendar cal = Calendar.getInstance();
            // The not-played rule runs from January 1 of selectedNotPlayedYear up to now. For
            // example, with thisYear - 2 selected, no plays may fall in the last two full years or
            // the current one.
            if (template.getPlayRuleIndexNotPlayedPeriod() != null) {
                cal.setTime(challenge.getStartDate());
                cal.set(Calendar.YEAR, selectedNotPlayedYear);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DATE, 1);
                Date date = cal.getTime();
                int index = template.getPlayRuleIndexNotPlayedPeriod();
                // The index comes from the template, so it is checked against the AND rule list
                // before use. Out-of-range indexes are skipped silently.
                if (template.getFilter().getPlayRulesAnd().size() > index) {
                    template.getFilter().getPlayRulesAnd().get(index).setFromDate(date);
                    template.getFilter().getPlayRulesAnd().get(index).setToDate(new Date());
                }
            }
            // The played rule covers everything up to December 31 of the year before. Together
            // with the not-played rule, this selects games played before the cutoff year but not
            // since.
            if (template.getPlayRuleIndexPlayedPeriod() != null) {
                cal.setTime(challenge.getStartDate());
                // This deliberately uses selectedNotPlayedYear - 1, so the played rule ends the
                // day before the not-played rule begins.
                cal.set(Calendar.YEAR, selectedNotPlayedYear - 1);
                cal.set(Calendar.MONTH, 11);
                cal.set(Calendar.DATE, 31);
                Date date = cal.getTime();
                int index = template.getPlayRuleIndexPlayedPeriod();
                if (template.getFilter().getPlayRulesAnd().size() > index) {
                    template.getFilter().getPlayRulesAnd().get(index).setFromDate(Challenge.earliestDate());
                    template.getFilter().getPlayRulesAnd().get(index).setToDate(date);
                }
            }
            if (template.getFilter().getYearPublishedRule() != null) {
                template.getFilter().getYearPublishedRule().setYearPublished(selectedYearPublished);
            }
            // Games come sorted by most plays, so the sublist below keeps the most-played matches.
            List<Game> games = AppUtils.getDataLoader(getActivity()).getFilteredGames(AppUtils.SortOption.MOST_PLAYS, false, template.getFilter());
            // An empty result shows an alert and returns without saving anything, which leaves the
            // screen open for other choices.
            if (games.size() == 0) {
                AppUtils.displayAlert(getActivity(), getString(R.string.no_games_found), getString(R.string.no_fitting_games_found_text), getString(R.string.alert_OK), null);
                return;
            }
            // Keeps at most value1 games. For example, with value1 = 10 and 4 matches, all 4 are
            // kept.
            if (template.getValue1() > 0 && !template.isUnlimitedGamesList()) {
                games = games.subList(0, Math.min(template.getValue1(), games.size()));
            }
            if (!template.isUnlimitedGamesList()) {
                // The target is reduced to the number actually found, so in the example above
                // value1 becomes 4 and the challenge can still be completed.
                challenge.setValue1(games.size());
            }
            for (Game game : games) {
                Challenge.ChallengeGame challengeGame = challenge.addGameInstance();
                challengeGame.setGame(game);
                challengeGame.setDontInclude(false);
            }
        }
        // Stores the template id in the metadata so the challenge stays linked to the template it
        // came from.
        challenge.setMetaData(AppUtils.setValueForKeyInMetaData("challengeTemplate", template.getTemplateId(), challenge.getMetaData()));
        challenge.setLimitPlayBasedRules(true);
        // The save happens before the cloud upload and before the result intent, which reads
        // challenge.getId().
        challenge.saveToDatabase(getActivity());

        if (getActivity() != null) {
            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                AppUtils.getCloudSyncer(getActivity()).saveChallengeToCloud(challenge, true);
            }
            Intent intent = new Intent();
            // The host activity receives the new challenge's id under createdObjectId with
            // RESULT_OK, and then this screen finishes.
            intent.putExtra("createdObjectId", challenge.getId());
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            getActivity().finish();
        }
    }

    /**
     * Custom-filter templates are named after the filter summary, which can be null before a
     * filter is chosen. Other templates use the friend's name, or null when none is selected.
     */
    private String nameForTitle() {
        if (template.isHasCustomFilter()) {
            return selectedFilterSummary;
        }
        if (selectedPlayer == null) {
            return null;
        }
        return selectedPlayer.getName();
    }

    /**
     * Factory method: the template travels in the argument Bundle, so it is still available when
     * the fragment is recreated from its arguments.
     */
    public static ChallengeTemplateSettingsFragment newInstance(ChallengeTemplate template) {
        ChallengeTemplateSettingsFragment fragment = new ChallengeTemplateSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHALLENGE_TEMPLATE, template);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Enabled only when every required input is present: a friend if the template needs one, and a
     * filter with at least one active rule if the template has a custom filter. It does nothing
     * before the menu is created.
     */
    private void setAcceptButtonState() {
        if (acceptMenuItem != null) {
            boolean enabled = !template.isNeedsPlayerSelection() || selectedPlayer != null;
            if (template.isHasCustomFilter()) {
                enabled &= selectedFilter != null && selectedFilter.activeFilterCount() != 0;
            }
            acceptMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Opens a numeric input dialog for the publication year. Its row is only shown when the
     * template filter has a year-published rule, so getYearPublishedRule() is non-null here.
     */
    private void setYearAlert() {
        if (getActivity() == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are 3 and 20 density-independent pixels converted to pixels. For example, at
        // density 2.0 that is 6 px top and bottom and 40 px left and right.
        int margin = (int) (Resources.getSystem().getDisplayMetrics().density * 3);
        int hMargin = (int) (Resources.getSystem().getDisplayMetrics().density * 20);
        lp.setMargins(hMargin, margin, hMargin, margin);
        input.setLayoutParams(lp);
        layout.addView(input);
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(getString(R.string.any_inline));
        // Pre-filled with the current value and fully selected on focus, so typing replaces it.
        input.setText("" + selectedYearPublished);
        input.setMaxLines(1);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.year_published)
                .setView(layout)
                .setPositiveButton(getString(R.string.alert_set_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String inputedText = input.getText().toString();
                        try {
                            // Empty input is ignored, which keeps the previous year. Non-numeric
                            // or oversized input makes parseInt throw, and that is only logged.
                            if (inputedText.length() != 0) {
                                selectedYearPublished = Integer.parseInt(inputedText);
                                // The template's filter rule is updated at once, so the title and
                                // a later createChallenge both see the new year.
                                template.getFilter().getYearPublishedRule().setYearPublished(selectedYearPublished);
                                if (getView() != null) {
                                    updateTitle();
                                    ((TextView)getView().findViewById(R.id.templateSettingYearPublishedValue)).setText("" + selectedYearPublished);
                                }
                            }
                        } catch (Exception e) {
                            Log.d(getClass().getName(), "Invalid Year published input");
                        }
                    }
                })
                .setNegativeButton(getString(R.string.alert_cancel_button), null)
                .create()
                .show();
    }

    private void showAllFiltersPopup() {
        // Opens the filter picker dialog seeded with the current filter. Its outcome comes back
        // through onActivityResult or setActiveFilter.
        BggFilterDropdownFragment dropdownFragment = BggFilterDropdownFragment.newInstance(selectedFilter);
        dropdownFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Refreshes everything that depends on selectedFilter: the accept state, the cached summary,
     * the title and the filter button. Without a view it does nothing, and the summary cache is
     * then not refreshed either.
     */
    private void updateCustomFilter() {
        View view = getView();
        if (view == null) {
            return;
        }

        setAcceptButtonState();

        // The summary must be cached before updateTitle, because nameForTitle reads it.
        selectedFilterSummary = selectedFilter == null ? null : selectedFilter.filterSummary(getActivity());

        updateTitle();

        View filterAllButtonFrame = view.findViewById(R.id.filterAllButtonFrame2);
        TextView filterAllLabel = view.findViewById(R.id.filterAllLabel2);
        TextView gameFilterSummary = view.findViewById(R.id.gameFilterSummary2);
        filterAllButtonFrame.setVisibility(View.VISIBLE);
        int filterCount = selectedFilter == null ? 0 : selectedFilter.activeFilterCount();
        gameFilterSummary.setVisibility(selectedFilter == null || selectedFilter.activeFilterCount() == 0 ? View.GONE : View.VISIBLE);
        gameFilterSummary.setText(selectedFilter == null ? "" : selectedFilter.filterSummary(getActivity()));
        // With no active rules the button shows a red select prompt. Otherwise it shows the active
        // rule count in the primary colour.
        if (filterCount == 0) {
            filterAllLabel.setTextColor(Color.RED);
            filterAllButtonFrame.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_all_dark_button_background_selector));
            filterAllLabel.setText(getString(R.string.select_button));
        } else {
            filterAllLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            filterAllButtonFrame.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_all_button_active_dark_background_selector));
            filterAllLabel.setText(String.format(getString(R.string.n_selected), filterCount));
        }
    }

    /**
     * Writes the chosen game count into value1 of the template at once. A count of 0 is the "All"
     * option, which createChallenge's value1 > 0 check treats as no limit.
     */
    private void updateSelectedGameCountValue(int targetCount) {
        selectedGameCountValue = targetCount;
        template.setValue1(selectedGameCountValue);
        updateTitle();
    }

    /**
     * getChangeableValue() decides the target: 1 writes value1, and any other value writes value2.
     */
    private void updateSelectedValue(int targetCount) {
        selectedValue = targetCount;
        if (template.getChangeableValue() == 1) {
            template.setValue1(selectedValue);
        } else {
            template.setValue2(selectedValue);
        }
        updateTitle();
    }

    private void updateTitle() {
        if (getView() == null) {
            return;
        }
        TextView title = getView().findViewById(R.id.templateTitle);
        title.setText(template.formattedTitle(nameForTitle()));
    }

    public FilterDefinition getActiveFilter() {
        return selectedFilter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10: filter item selection, 16: BGG filters, 13: tag selector
        if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING) {
            if (data != null) {
                ArrayList<String> selectedItems = data.getStringArrayListExtra("selectedItems");
                if (selectedItems != null) {
                    String title = data.getStringExtra("filterTitle");
                    // Without a handler, items returned from the generic filter screen are dropped
                    // and the filter stays as it was.
                    if (filterHandler != null) {
                        selectedFilter = filterHandler.handle(title, selectedItems, null);
                        updateCustomFilter();
                    }
                }
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_BGG_FILTER) {
            if (data != null) {
                selectedFilter = GamesFragment.processBggFilterActivityResult(selectedFilter, data);
                updateCustomFilter();
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR) {
            if (data != null) {
                selectedFilter = GamesFragment.processTagSelectorActivityResult(getActivity(), selectedFilter, data);
                updateCustomFilter();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Keeps the host as an item selector when it implements that interface, so onCreateView
        // can collect the players picked on the pushed players screen.
        if (context instanceof EditFragment.ItemSelector) {
            mItemSelector = (EditFragment.ItemSelector) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // template stays null without arguments. The defaults further down dereference it, so this
        // fragment must be created through newInstance.
        if (getArguments() != null) {
            template = (ChallengeTemplate) getArguments().getSerializable(ARG_CHALLENGE_TEMPLATE);
        }

        setHasOptionsMenu(true);

        // Setting the time to 10:00 makes every derived boundary date start at 10:00 instead of
        // the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        thisYear = calendar.get(Calendar.YEAR);

        // Calendar months are zero-based, so values above 8 mean October through December. For
        // example, at month index 9 the next year is preselected, because a challenge for the
        // nearly finished year is less likely to be wanted.
        boolean nextYearSelected = calendar.get(Calendar.MONTH) > 8;
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, 0);
        startOfThisYear = calendar.getTime();
        calendar.set(Calendar.DATE, 31);
        calendar.set(Calendar.MONTH, 11);
        endOfThisYear = calendar.getTime();
        // Only the year changes here. Day and month are reset afterwards, so both next-year
        // boundaries come out right.
        calendar.set(Calendar.YEAR, thisYear + 1);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, 0);
        startOfNextYear = calendar.getTime();
        calendar.set(Calendar.DATE, 31);
        calendar.set(Calendar.MONTH, 11);
        endOfNextYear = calendar.getTime();

        selectedYear = nextYearSelected ? thisYear + 1 : thisYear;
        selectedFromYear = nextYearSelected ? thisYear + 1 : thisYear;
        // Defaults are two years for a multi-year challenge, and not played since two years ago,
        // which matches the first not-played radio button.
        selectedYearCount = 2;
        selectedNotPlayedYear = thisYear - 2;
        selectedBaseGamesOnly = template.isBaseGamesOnByDefault();
        selectedIgnoreOtherCopy = template.isIgnoreOtherCopyOnByDefault();

        // Each default is only seeded while still zero, so a choice already made on this instance
        // is not overwritten.
        if (selectedValue == 0) {
            if (template.getChangeableValue() > 0) {
                selectedValue = template.getChangeableValue() == 1 ? template.getValue1() : template.getValue2();
            }
        }

        // Seeds the game count from value1 only for templates that offer the some-to-all choice.
        if (selectedGameCountValue == 0 && template.isSomeToAllGames()) {
            selectedGameCountValue = template.getValue1();
        }

        if (selectedYearPublished == 0) {
            if (template.getFilter() != null && template.getFilter().getYearPublishedRule() != null) {
                selectedYearPublished = template.getFilter().getYearPublishedRule().yearPublished();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.challenge_template_menu, menu);
        // The reference is kept so setAcceptButtonState can enable or disable the item later. It
        // is updated right away for the current selections.
        acceptMenuItem = menu.findItem(R.id.menu_accept);
        setAcceptButtonState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge_template_settings, container, false);

        // The activity's floating button has no use here, so it is hidden while this screen is
        // shown.
        FloatingActionButton fab = getActivity() == null ? null : (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        // This runs when returning from the players screen. A non-null list means a selection was
        // made there: its first player is used, and an empty list clears the friend. A null list
        // keeps the current friend.
        if (mItemSelector != null) {
            List<Player> selectedPlayers = mItemSelector.popSelectedPlayers();
            if (selectedPlayers != null) {
                if (selectedPlayers.size() > 0) {
                    selectedPlayer = selectedPlayers.get(0);
                } else {
                    selectedPlayer = null;
                }
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the old host is not kept after the fragment leaves it.
        mItemSelector = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_accept) {
            // This is the only path that creates a challenge, and it may still return without
            // saving.
            createChallenge();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The whole UI is rebuilt on each resume from the template and the selected* fields, so
     * returning from the players screen shows the new friend and title.
     */
    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (getActivity() == null || view == null || template == null) {
            return;
        }
        getActivity().setTitle(getString(R.string.title_new_challenge));

        TextView templateSettingNotPlayedSinceHeader = view.findViewById(R.id.templateSettingNotPlayedSinceHeader);
        View templateSettingNotPlayedSince = view.findViewById(R.id.templateSettingNotPlayedSince);
        TextView templateSettingGameCountHeader = view.findViewById(R.id.templateSettingGameCountHeader);
        View templateSettingGameCount = view.findViewById(R.id.templateSettingGameCount);
        TextView templateSettingValueHeader = view.findViewById(R.id.templateSettingValueHeader);
        TextView templateSettingValueFooter = view.findViewById(R.id.templateSettingValueFooter);
        View templateSettingValue = view.findViewById(R.id.templateSettingValue);
        View templateSettingYearPublished = view.findViewById(R.id.templateSettingYearPublished);
        View templateSettingTimePeriodHeader = view.findViewById(R.id.templateSettingTimePeriodHeader);
        View templateSettingTimePeriod = view.findViewById(R.id.templateSettingTimePeriod);
        View templateSettingMultiplePeriod = view.findViewById(R.id.templateSettingMultiplePeriod);
        TextView templateSettingTimePeriodFooter = view.findViewById(R.id.templateSettingTimePeriodFooter);
        View templateSettingPlayer = view.findViewById(R.id.templateSettingPlayer);
        TextView templateSettingPlayerValue = view.findViewById(R.id.templateSettingPlayerValue);
        View templateSettingCustomFilter = view.findViewById(R.id.templateSettingCustomFilter);
        View templateSettingHardcore = view.findViewById(R.id.templateSettingHardcore);
        View templateSettingsIncludeNumbers = view.findViewById(R.id.templateSettingsIncludeNumbers);
        View templateSettingsBaseGamesOnly = view.findViewById(R.id.templateSettingsBaseGamesOnly);
        View templateSettingsIgnoreOtherCopy = view.findViewById(R.id.templateSettingsIgnoreOtherCopy);
        SwitchCompat templateSettingsHardcoreSwitch = view.findViewById(R.id.templateSettingsHardcoreSwitch);
        SwitchCompat templateSettingsIncludeNumbersSwitch = view.findViewById(R.id.templateSettingsIncludeNumbersSwitch);
        SwitchCompat templateSettingsBaseGamesOnlySwitch = view.findViewById(R.id.templateSettingsBaseGamesOnlySwitch);
        SwitchCompat templateSettingsIgnoreOtherCopySwitch = view.findViewById(R.id.templateSettingsIgnoreOtherCopySwitch);
        ImageView templateIcon = view.findViewById(R.id.templateIcon);
        TextView templateTitle = view.findViewById(R.id.templateTitle);
        TextView templateSubtitle = view.findViewById(R.id.templateSubtitle);
        TextView templateSettingTitleFooter = view.findViewById(R.id.templateSettingTitleFooter);

        templateIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), template.getImageResId()));
        templateTitle.setText(template.formattedTitle(nameForTitle()));
        templateSubtitle.setText(template.getSubtitle());

        // The explanation footer is hidden when the template has no explanation text.
        if (AppUtils.isEmpty(template.getExplanation())) {
            templateSettingTitleFooter.setVisibility(View.GONE);
        } else {
            templateSettingTitleFooter.setVisibility(View.VISIBLE);
            templateSettingTitleFooter.setText(template.getExplanation());
        }

        // The three not-played-since buttons show thisYear - 2, thisYear - 1 and thisYear. The
        // checked one follows selectedNotPlayedYear, and each listener writes its own year back.
        if (template.getPlayRuleIndexNotPlayedPeriod() != null) {
            templateSettingNotPlayedSince.setVisibility(View.VISIBLE);
            templateSettingNotPlayedSinceHeader.setVisibility(View.VISIBLE);
            RadioButton radioNotPlayedSince1 = view.findViewById(R.id.radioNotPlayedSince1);
            RadioButton radioNotPlayedSince2 = view.findViewById(R.id.radioNotPlayedSince2);
            RadioButton radioNotPlayedSince3 = view.findViewById(R.id.radioNotPlayedSince3);
            radioNotPlayedSince1.setText("" + (thisYear - 2));
            radioNotPlayedSince2.setText("" + (thisYear - 1));
            radioNotPlayedSince3.setText("" + thisYear);
            if (selectedNotPlayedYear == thisYear) {
                radioNotPlayedSince3.setChecked(true);
            } else if (selectedNotPlayedYear == thisYear - 1) {
                radioNotPlayedSince2.setChecked(true);
            } else if (selectedNotPlayedYear == thisYear - 2) {
                radioNotPlayedSince1.setChecked(true);
            }
            radioNotPlayedSince1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedNotPlayedYear = thisYear - 2;
                }
            });
            radioNotPlayedSince2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedNotPlayedYear = thisYear - 1;
                }
            });
            radioNotPlayedSince3.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedNotPlayedYear = thisYear;
                }
            });
        } else {
            templateSettingNotPlayedSince.setVisibility(View.GONE);
            templateSettingNotPlayedSinceHeader.setVisibility(View.GONE);
        }

        if (template.isSomeToAllGames()) {
            templateSettingGameCountHeader.setVisibility(View.VISIBLE);
            templateSettingGameCount.setVisibility(View.VISIBLE);
            RadioButton radioGameCountValue1 = view.findViewById(R.id.radioGameCountValue1);
            RadioButton radioGameCountValue2 = view.findViewById(R.id.radioGameCountValue2);
            RadioButton radioGameCountValue3 = view.findViewById(R.id.radioGameCountValue3);
            RadioButton radioGameCountValue4 = view.findViewById(R.id.radioGameCountValue4);
            RadioButton radioGameCountValue5 = view.findViewById(R.id.radioGameCountValue5);
            RadioButton radioGameCountValue6 = view.findViewById(R.id.radioGameCountValue6);
            // Up to six buttons are shown, one per target count. Unused buttons are hidden, and
            // counts beyond six are never offered.
            int[] targetCounts = template.getGameCountTargetCounts();
            RadioButton[] radioValues = new RadioButton[]{radioGameCountValue1, radioGameCountValue2, radioGameCountValue3,
                    radioGameCountValue4, radioGameCountValue5, radioGameCountValue6};
            for (int i = 0; i < 6; i++) {
                RadioButton radioValue = radioValues[i];
                if (targetCounts.length <= i) {
                    radioValue.setVisibility(View.GONE);
                } else {
                    int targetCount = targetCounts[i];
                    radioValue.setVisibility(View.VISIBLE);
                    // A target count of 0 is labelled "All" and means no limit on the games list.
                    radioValue.setText(targetCount == 0 ? getString(R.string.all) : targetCount + "");
                    if (selectedGameCountValue == targetCount) {
                        radioValue.setChecked(true);
                    }
                    // These buttons are unchecked by hand so only one stays checked. The unchecks
                    // fire this listener with isChecked false, which is ignored.
                    radioValue.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        if (isChecked) {
                            for (RadioButton otherRadioValue : radioValues) {
                                if (otherRadioValue != compoundButton) {
                                    otherRadioValue.setChecked(false);
                                }
                            }
                            updateSelectedGameCountValue(targetCount);
                        }
                    });
                }
            }
        } else {
            templateSettingGameCountHeader.setVisibility(View.GONE);
            templateSettingGameCount.setVisibility(View.GONE);
        }

        // The footer is hidden by default and only shown for the cost-per-play value, mode 3.
        templateSettingValueFooter.setVisibility(View.GONE);
        if (template.getChangeableValue() > 0) {
            templateSettingValue.setVisibility(View.VISIBLE);
            templateSettingValueHeader.setVisibility(View.VISIBLE);
            if (template.getChangeableValue() == 1) {
                templateSettingValueHeader.setText(getText(R.string.number_of_different_games_to_play));
            } else if (template.getChangeableValue() == 2) {
                templateSettingValueHeader.setText(getText(R.string.number_of_plays_to_record));
            } else if (template.getChangeableValue() == 3) {
                templateSettingValueHeader.setText(getString(R.string.challenge_bring_cost_down_to_amount_per_play_prefix));
                templateSettingValueFooter.setVisibility(View.VISIBLE);
            }
            RadioButton radioValue1 = view.findViewById(R.id.radioValue1);
            RadioButton radioValue2 = view.findViewById(R.id.radioValue2);
            RadioButton radioValue3 = view.findViewById(R.id.radioValue3);
            RadioButton radioValue4 = view.findViewById(R.id.radioValue4);
            RadioButton radioValue5 = view.findViewById(R.id.radioValue5);
            RadioButton radioValue6 = view.findViewById(R.id.radioValue6);
            int[] targetCounts = template.getTargetCounts();
            RadioButton[] radioValues = new RadioButton[]{radioValue1, radioValue2, radioValue3, radioValue4, radioValue5, radioValue6};
            for (int i = 0; i < 6; i++) {
                RadioButton radioValue = radioValues[i];
                if (targetCounts.length <= i) {
                    radioValue.setVisibility(View.GONE);
                } else {
                    int targetCount = targetCounts[i];
                    radioValue.setVisibility(View.VISIBLE);
                    // Cents-based templates show each target as a formatted amount. The stored
                    // value is still the raw cent count.
                    radioValue.setText(template.isValueInCents() ? template.formattedCentsValue(targetCount) : "" + targetCount);
                    if (selectedValue == targetCount) {
                        radioValue.setChecked(true);
                    }
                    // The same manual exclusivity as the game count buttons, but the choice goes
                    // to updateSelectedValue.
                    radioValue.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        if (isChecked) {
                            for (RadioButton otherRadioValue : radioValues) {
                                if (otherRadioValue != compoundButton) {
                                    otherRadioValue.setChecked(false);
                                }
                            }
                            updateSelectedValue(targetCount);
                        }
                    });
                }
            }
        } else {
            templateSettingValue.setVisibility(View.GONE);
            templateSettingValueHeader.setVisibility(View.GONE);
        }

        // The year-published row needs both a template filter and a year-published rule.
        // setYearAlert depends on this guard.
        if (template.getFilter() != null && template.getFilter().getYearPublishedRule() != null) {
            templateSettingYearPublished.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.templateSettingYearPublishedValue)).setText("" + selectedYearPublished);
            templateSettingYearPublished.setOnClickListener((clickedView) -> {
                setYearAlert();
            });
        } else {
            templateSettingYearPublished.setVisibility(View.GONE);
        }

        // The period footer is hidden for cost-per-play challenges and for templates whose filter
        // has play rules.
        if (template.getChangeableValue() == 3 || (template.getFilter() != null && template.getFilter().getPlayRulesAnd().size() != 0)) {
            templateSettingTimePeriodFooter.setVisibility(View.GONE);
        } else {
            templateSettingTimePeriodFooter.setVisibility(View.VISIBLE);
        }

        if (template.isHasMultipleYearsSelection()) {
            templateSettingMultiplePeriod.setVisibility(View.VISIBLE);
            templateSettingTimePeriod.setVisibility(View.GONE);
            RadioButton radioFromYear1 = view.findViewById(R.id.radioFromYear1);
            RadioButton radioFromYear2 = view.findViewById(R.id.radioFromYear2);
            RadioButton radioYearCount1 = view.findViewById(R.id.radioYearCount1);
            RadioButton radioYearCount2 = view.findViewById(R.id.radioYearCount2);
            RadioButton radioYearCount3 = view.findViewById(R.id.radioYearCount3);
            RadioButton radioYearCount4 = view.findViewById(R.id.radioYearCount4);
            radioFromYear1.setText(yearFormatter.format(startOfThisYear));
            radioFromYear2.setText(yearFormatter.format(startOfNextYear));
            // Any first year other than thisYear checks the second button, which is labelled
            // thisYear + 1.
            if (selectedFromYear == thisYear) {
                radioFromYear1.setChecked(true);
            } else {
                radioFromYear2.setChecked(true);
            }
            // Buttons 1 to 3 stand for that many years, and button 4 stands for count 0,
            // open-ended.
            if (selectedYearCount == 0) {
                radioYearCount4.setChecked(true);
            } else if (selectedYearCount == 1) {
                radioYearCount1.setChecked(true);
            } else if (selectedYearCount == 2) {
                radioYearCount2.setChecked(true);
            } else if (selectedYearCount == 3) {
                radioYearCount3.setChecked(true);
            }
            radioFromYear1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedFromYear = thisYear;
                }
            });
            radioFromYear2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedFromYear = thisYear + 1;
                }
            });
            radioYearCount1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedYearCount = 1;
                }
            });
            radioYearCount2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedYearCount = 2;
                }
            });
            radioYearCount3.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedYearCount = 3;
                }
            });
            radioYearCount4.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    selectedYearCount = 0;
                }
            });
        } else {
            // Ongoing challenges hide every period control, and createChallenge gives them the
            // full date range.
            if (template.isOngoingChallenge()) {
                templateSettingTimePeriodHeader.setVisibility(View.GONE);
                templateSettingMultiplePeriod.setVisibility(View.GONE);
                templateSettingTimePeriod.setVisibility(View.GONE);
                templateSettingTimePeriodFooter.setVisibility(View.GONE);
            } else {
                templateSettingTimePeriod.setVisibility(View.VISIBLE);
                templateSettingMultiplePeriod.setVisibility(View.GONE);
                RadioButton radioTimePeriod1 = view.findViewById(R.id.radioTimePeriod1);
                RadioButton radioTimePeriod2 = view.findViewById(R.id.radioTimePeriod2);
                RadioButton radioTimePeriod0 = view.findViewById(R.id.radioTimePeriod0);
                radioTimePeriod1.setText(yearFormatter.format(startOfThisYear));
                radioTimePeriod2.setText(yearFormatter.format(startOfNextYear));
                radioTimePeriod0.setText(getString(R.string.all_time));
                // An all-time selection on a template without that option falls through to the
                // next-year button, which is then checked.
                if (selectedYear == thisYear) {
                    radioTimePeriod1.setChecked(true);
                } else if (selectedYear == 0 && template.isHasAllTimeOption()) {
                    radioTimePeriod0.setChecked(true);
                } else {
                    radioTimePeriod2.setChecked(true);
                }
                radioTimePeriod1.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        selectedYear = thisYear;
                    }
                });
                radioTimePeriod2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        selectedYear = thisYear + 1;
                    }
                });
                radioTimePeriod0.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked) {
                        selectedYear = 0;
                    }
                });
                // The all-time button only appears when the template allows an unbounded period.
                radioTimePeriod0.setVisibility(template.isHasAllTimeOption() ? View.VISIBLE : View.GONE);
            }
        }

        if (template.isHasCustomFilter()) {
            templateSettingCustomFilter.setVisibility(View.VISIBLE);
            // Called before the click handler is set, so the button shows its current state at
            // once.
            updateCustomFilter();
            View filterAllButtonFrame = view.findViewById(R.id.filterAllButtonFrame2);
            filterAllButtonFrame.setOnClickListener((clickedView) -> {
                showAllFiltersPopup();
            });
        } else {
            templateSettingCustomFilter.setVisibility(View.GONE);
        }

        if (!template.isNeedsPlayerSelection()) {
            templateSettingPlayer.setVisibility(View.GONE);
        } else {
            templateSettingPlayer.setVisibility(View.VISIBLE);
            templateSettingPlayerValue.setText(selectedPlayer == null ? getString(R.string.select_friend_button) : selectedPlayer.getName());
            // Pushes the players screen with the current friend preselected. The pick comes back
            // through onCreateView on return.
            templateSettingPlayer.setOnClickListener((clickedView) -> {
                ArrayList<Long> selectedPlayerIds = new ArrayList<>();
                if (selectedPlayer != null) {
                    selectedPlayerIds.add(selectedPlayer.getId());
                }
                PlayersFragment playersFragment = PlayersFragment.newInstance(new PlayersFragment(), selectedPlayerIds, false, null);
                pushViewController(playersFragment, true, true, false, null, false);
            });
        }

        if (template.isHasHardcoreSwitch()) {
            templateSettingHardcore.setVisibility(View.VISIBLE);
            templateSettingsHardcoreSwitch.setChecked(selectedHardcore);
            templateSettingsHardcoreSwitch.setOnCheckedChangeListener((compoundButton, hc) -> {
                selectedHardcore = hc;
            });
            // Tapping the whole row flips the switch. The switch listener then updates the field,
            // so both stay in step.
            templateSettingHardcore.setOnClickListener((clickedView) -> {
                templateSettingsHardcoreSwitch.setChecked(!selectedHardcore);
            });
        } else {
            templateSettingHardcore.setVisibility(View.GONE);
            templateSettingsHardcoreSwitch.setVisibility(View.GONE);
        }

        if (template.isHasIncludeNumbersSwitch()) {
            templateSettingsIncludeNumbers.setVisibility(View.VISIBLE);
            templateSettingsIncludeNumbersSwitch.setChecked(selectedIncludeNumbers);
            templateSettingsIncludeNumbersSwitch.setOnCheckedChangeListener((compoundButton, hn) -> {
                selectedIncludeNumbers = hn;
            });
            templateSettingsIncludeNumbers.setOnClickListener((clickedView) -> {
                templateSettingsIncludeNumbersSwitch.setChecked(!selectedIncludeNumbers);
            });
        } else {
            templateSettingsIncludeNumbers.setVisibility(View.GONE);
        }

        if (template.isHasBaseGamesOnlySwitch()) {
            templateSettingsBaseGamesOnly.setVisibility(View.VISIBLE);
            templateSettingsBaseGamesOnlySwitch.setChecked(selectedBaseGamesOnly);
            templateSettingsBaseGamesOnlySwitch.setOnCheckedChangeListener((compoundButton, bgo) -> {
                selectedBaseGamesOnly = bgo;
            });
            templateSettingsBaseGamesOnly.setOnClickListener((clickedView) -> {
                templateSettingsBaseGamesOnlySwitch.setChecked(!selectedBaseGamesOnly);
            });
        } else {
            templateSettingsBaseGamesOnly.setVisibility(View.GONE);
        }

        if (template.isHasIgnoreOtherCopySwitch()) {
            templateSettingsIgnoreOtherCopy.setVisibility(View.VISIBLE);
            templateSettingsIgnoreOtherCopySwitch.setChecked(selectedIgnoreOtherCopy);
            templateSettingsIgnoreOtherCopySwitch.setOnCheckedChangeListener((compoundButton, ioc) -> {
                selectedIgnoreOtherCopy = ioc;
            });
            templateSettingsIgnoreOtherCopy.setOnClickListener((clickedView) -> {
                templateSettingsIgnoreOtherCopySwitch.setChecked(!selectedIgnoreOtherCopy);
            });
        } else {
            templateSettingsIgnoreOtherCopy.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the filter from outside and refreshes the same UI as an activity result does.
     */
    public void setActiveFilter(FilterDefinition filter) {
        selectedFilter = filter;
        updateCustomFilter();
    }

    public void setFilterHandler(GamesFragment.FilterHandler filterHandler) {
        this.filterHandler = filterHandler;
    }
}
