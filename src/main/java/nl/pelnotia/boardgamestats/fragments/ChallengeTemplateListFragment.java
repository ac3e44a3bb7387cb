/*
 * Builds a fixed list of challenge templates when the fragment is created and shows them as
 * wrapping rows of cards when it resumes. Each template is set up through ChallengeTemplate's
 * chained with… calls, and several take a FilterDefinition made fresh by the private filter
 * helpers. The adapter gets both this fragment and the list, and selectTemplate opens a settings
 * screen for a given template. onCreate must fill the list before onResume hands it to the
 * adapter, and onConfigurationChanged depends on that adapter already existing.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyChallengeTemplateRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.main.ChallengeTemplate;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleYearPublished;

public class ChallengeTemplateListFragment extends NavFragment {

    /**
     * Rebuilt in each onCreate and passed by reference to every adapter created in onResume.
     */
    private List<ChallengeTemplate> templates;
    /**
     * Stays null until the first onResume, so anything that uses it earlier has no adapter to work
     * with.
     */
    private MyChallengeTemplateRecyclerViewAdapter myChallengeTemplateRecyclerViewAdapter;

    /**
     * Joins two play rules with AND: a NONE-type rule with a count of 0 and an AT_LEAST rule with
     * a count of 1. The oldFavorites template uses this filter together with
     * withPlayRuleIndexNotPlayed(0,1), so keep the two rules in this order when editing either
     * place.
     */
    private FilterDefinition getFilterForOldFavorites() {
        FilterDefinition filterDef = new FilterDefinition();
        FilterRulePlay filterRule = new FilterRulePlay();
        filterRule.setRuleType(FilterRulePlay.PLAY_RULE_TYPE_NONE);
        filterRule.setCountPlays(0);
        filterDef.addPlayRulesAnd(filterRule);

        FilterRulePlay filterRule2 = new FilterRulePlay();
        filterRule2.setRuleType(FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST);
        filterRule2.setCountPlays(1);
        filterDef.addPlayRulesAnd(filterRule2);

        return filterDef;
    }

    /**
     * Joins three conditions: a NONE-type play rule with a count of 0, an owned-status collection
     * rule, and a restriction to base games. Each call returns a new instance, so no two templates
     * share a filter object.
     */
    private FilterDefinition getFilterForUnplayedOwnedTemplate() {
        FilterDefinition filterDef = new FilterDefinition();
        FilterRulePlay filterRule = new FilterRulePlay();
        filterRule.setRuleType(FilterRulePlay.PLAY_RULE_TYPE_NONE);
        filterRule.setCountPlays(0);
        filterDef.addPlayRulesAnd(filterRule);

        FilterRuleCollection collectionRule = new FilterRuleCollection();
        collectionRule.setStatusOwned(true);
        filterDef.addCollectionRuleAnd(collectionRule);
        filterDef.setGameType(FilterDefinition.GAME_TYPE_BASE);

        return filterDef;
    }

    /**
     * Same owned-status and base-game conditions as the unplayed-owned filter, but without any
     * play rule.
     */
    private FilterDefinition getFilterForCollectionTemplate() {
        FilterDefinition filterDef = new FilterDefinition();
        FilterRuleCollection collectionRule = new FilterRuleCollection();
        collectionRule.setStatusOwned(true);
        filterDef.addCollectionRuleAnd(collectionRule);
        filterDef.setGameType(FilterDefinition.GAME_TYPE_BASE);
        return filterDef;
    }

    /**
     * The publication year is fixed at 2012 when the filter is built.
     */
    private FilterDefinition getFilterForYearPublished() {
        FilterDefinition filterDef = new FilterDefinition();
        FilterRuleYearPublished rule = new FilterRuleYearPublished();
        rule.setYearPublished(2012);
        filterDef.setYearPublishedRule(rule);
        return filterDef;
    }


    /**
     * Asks the adapter to rebind every item for the new configuration. This needs onResume to have
     * run first, because that is where the adapter is assigned.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        myChallengeTemplateRecyclerViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every title, subtitle, explanation and format comes from getString, so the texts follow
        // the current locale. The cost-per-play format is built with String.format("%1$s %2$s
        // %3$s", prefix, "%1$s", postfix). That yields, for example, "prefix %1$s postfix", which
        // is itself a format string with a single placeholder for the amount.
        super.onCreate(savedInstanceState);

        // A new list is made here, so if onCreate runs again the templates are not added twice.
        templates = new ArrayList<>();

        // New challenge type - Properties
        ChallengeTemplate propertiesTemplate = ChallengeTemplate.createInstance("properties", getString(R.string.challenge_template_properties_title), getString(R.string.challenge_template_properties_subtitle), R.drawable.challenge_properties,
                getString(R.string.challenge_template_auto_updating_explanation), 0, 0, 1, true)
                .withTargetCounts(new int[]{1,2,3,5,10,20})
                .withBaseGamesOnlySwitch(true)
                .withIgnoreOtherCopySwitch(false)
                .withSelectedGroupName("Custom Filter\u2026")
                .withChangeableValue(2)
                .withSomeToAllGames()
                .withGameCountTargetCounts(new int[]{5,10,25,100,0})
                .withAllTimeOption()
                .withCustomFilter()
                .withFormat(getString(R.string.challenge_template_properties_format_string), false, true);

        // The properties template is added first, ahead of all the chained template additions
        // below.
        templates.add(propertiesTemplate);


        // Challenge type - Alphabet
        templates.add(ChallengeTemplate.createInstance("alphabet", getString(R.string.challenge_type_alphabet_challenge), getString(R.string.play_the_alphabet_button), R.drawable.challenge_alphabet,
                getString(R.string.challenge_explanation_alphabet), 5, 1, 26, true)
                .withHardcoreSwitch()
                .withIncludeNumbersSwitch()
                .withFormat(getString(R.string.my_alphabet_challenge), false, false));

        // New challenge type - Cost per play
        templates.add(ChallengeTemplate.createInstance("costPerPlayAuto", getString(R.string.challenge_type_cost_per_play_challenge), getString(R.string.challenge_template_cost_per_play_title), R.drawable.challenge_costperplay,
                getString(R.string.challenge_template_owned_games_auto_updating_explanation), 6, 0, 500, true)
                .withChangeableValue(3)
                .withTargetCounts(new int[]{50, 100, 150, 250, 500, 750})
                .withBaseGamesOnlySwitch(false)
                .withSelectedGroupName("Owned Games")
                .withFormat(String.format("%1$s %2$s %3$s", getString(R.string.challenge_bring_cost_down_to_amount_per_play_prefix), "%1$s", getString(R.string.challenge_bring_cost_down_to_amount_per_play_postfix)), true, false)
                .withValueInCents()
                .withoutStartDate()
        );

        // No explanation (null) and no extra options: the template rests only on the numbers
        // passed to createInstance. The everyDay template below is built the same way.
        templates.add(ChallengeTemplate.createInstance("10x10", getString(R.string.challenge_template_10x10_title), getString(R.string.challenge_template_10x10_subtitle), R.drawable.challenge_10,
                null, 0, 10, 10, true));

        // Unlike most templates, this one passes false as its last createInstance argument and
        // attaches a prebuilt filter, not a group name.
        templates.add(ChallengeTemplate.createInstance("unplayedOwned", getString(R.string.challenge_template_unplayed_title), getString(R.string.challenge_template_unplayed_subtitle), R.drawable.challenge_unplayed,
                getString(R.string.challenge_template_unplayed_explanation), 0, 0, 1, false)
                .withFilter(getFilterForUnplayedOwnedTemplate()));

        // Switches on the new-to-me mode and exposes one changeable value through its format
        // string.
        templates.add(ChallengeTemplate.createInstance("newToMe", getString(R.string.challenge_template_new_title), getString(R.string.challenge_template_new_subtitle), R.drawable.challenge_new,
                getString(R.string.challenge_template_new_explanation), 0, 10, 1, true)
                .withNewToMe(true)
                .withChangeableValue(1)
                .withFormat(getString(R.string.challenge_template_new_format_string), true, false));

        // Marked as ongoing. It offers target counts from 2 to 20 and applies to the "Owned Games"
        // group, with both the base-games-only and ignore-other-copy switches.
        templates.add(ChallengeTemplate.createInstance("ownedto5each", getString(R.string.challenge_template_bring_owned_games_to_5_plays_title), getString(R.string.challenge_template_bring_owned_games_to_5_plays_subtitle), R.drawable.challenge_5playseach,
                getString(R.string.challenge_template_owned_games_auto_updating_explanation), 0, 0, 5, true)
                .withOngoingChallenge(true)
                .withTargetCounts(new int[]{2, 3, 4, 5, 10, 20})
                .withBaseGamesOnlySwitch(true)
                .withIgnoreOtherCopySwitch(true)
                .withSelectedGroupName("Owned Games")
                .withChangeableValue(2)
                .withFormat(getString(R.string.challenge_template_bring_owned_games_to_5_plays_format_string), true, false));

        // Has no filter or format. It relies on multiple-year selection and the "Owned Games"
        // group name.
        templates.add(ChallengeTemplate.createInstance("collection", getString(R.string.challenge_template_collection_title), getString(R.string.challenge_template_collection_subtitle), R.drawable.challenge_all,
                getString(R.string.challenge_template_owned_games_auto_updating_explanation), 0, 0, 1, true)
                .withMultipleYearsSelection(true)
                .withBaseGamesOnlySwitch(false)
                .withIgnoreOtherCopySwitch(false)
                .withSelectedGroupName("Owned Games"));

        templates.add(ChallengeTemplate.createInstance("everyDay", getString(R.string.challenge_template_every_day_title), getString(R.string.challenge_template_every_day_subtitle), R.drawable.challenge_365,
                null, 4, 1, 1, true));

        // Combines the two-rule filter from getFilterForOldFavorites with
        // withPlayRuleIndexNotPlayed(0,1).
        templates.add(ChallengeTemplate.createInstance("oldFavorites", getString(R.string.challenge_template_old_title), getString(R.string.challenge_template_old_subtitle), R.drawable.challenge_old,
                getString(R.string.challenge_template_old_explanation), 0, 20, 1, false)
                .withFilter(getFilterForOldFavorites())
                .withPlayRuleIndexNotPlayed(0,1)
                .withChangeableValue(1)
                .withFormat(getString(R.string.challenge_template_old_format_string), true, false));

        // Enables player selection. Its format call passes true for both flags, unlike most
        // templates here.
        templates.add(ChallengeTemplate.createInstance("friend", getString(R.string.challenge_template_friend_title), getString(R.string.challenge_template_friend_subtitle), R.drawable.challenge_friend,
                null, 2, 1, 5, true)
                .withPlayerSelection(true)
                .withChangeableValue(2)
                .withFormat(getString(R.string.challenge_template_friend_format_string), true, true));

        // Reuses the unplayed template's explanation string. It attaches the 2012 publication-year
        // filter and allows an unlimited games list.
        templates.add(ChallengeTemplate.createInstance("yearPublished", getString(R.string.challenge_template_year_title), getString(R.string.challenge_template_year_subtitle), R.drawable.challenge_year,
                getString(R.string.challenge_template_unplayed_explanation), 1, 10, 1, false)
                .withFilter(getFilterForYearPublished())
                .withChangeableValue(1)
                .withFormat(getString(R.string.challenge_template_year_format_string), true, false)
                .withUnlimitedGamesList(true));
    }

    /**
     * Inflates without attaching to the container, since the fragment manager adds the view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_challenge_template_list, container, false);

        // The floating action button belongs to the activity and may be missing, so both the
        // activity and the view are null-checked before hiding it.
        FloatingActionButton fab = null;
        if (getActivity() != null) {
            fab = getActivity().findViewById(R.id.fab);
        }
        if (fab != null) {
            fab.hide();
        }
        return view;
    }


    /**
     * Leaves early when the fragment is detached or has no view. Otherwise it builds a new layout
     * manager and adapter on every resume, replacing the previous adapter.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() == null || getView() == null) {
            return;
        }
        getActivity().setTitle(getString(R.string.choose_a_template_title));

        // Set the adapter
        RecyclerView recyclerView = getView().findViewById(R.id.item_list);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        // Row direction with wrapping by the flexbox manager places cards side by side.
        // SPACE_EVENLY spreads the leftover width equally around them.
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
        recyclerView.setLayoutManager(layoutManager);
        myChallengeTemplateRecyclerViewAdapter = new MyChallengeTemplateRecyclerViewAdapter(getActivity(), this, templates);
        recyclerView.setAdapter(myChallengeTemplateRecyclerViewAdapter);
    }


    /**
     * The template is passed to ChallengeTemplateSettingsFragment.newInstance, and the resulting
     * fragment is pushed onto this fragment's navigation.
     */
    public void selectTemplate(ChallengeTemplate template) {
        pushViewController(ChallengeTemplateSettingsFragment.newInstance(template), true, true, false, null, false);
    }
}
