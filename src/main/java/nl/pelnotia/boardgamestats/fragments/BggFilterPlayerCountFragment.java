/*
 * Lets the user edit a BoardGameGeek player-count filter rule: which player counts match, how a
 * multi-count range is matched and, when the type chooser is shown, whether published counts or
 * community votes are used, with vote and not-recommended thresholds. The showTypeChooser flag is
 * read from the arguments in onCreate. It then decides the title, whether the chooser area shows,
 * and is copied into the result intent. onViewCreated wires the chooser, then calls
 * updateDisplayForPlayerCount and updateDisplayForFilterType; these read editFilterRule to set the
 * controls and attach listeners that write back to it. Player-count taps go through
 * segMultiButtonTapped, which changes min/max and redraws; a min or max of 0 (or null) means no
 * bound on that side.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;

/**
 * Allows the user to choose the range of players to use as a filter restriction.
 */
public class BggFilterPlayerCountFragment extends BggFilterFragment<FilterRuleBggPlayerCount> {

    /**
     * Argument and result-extra key for the type-chooser flag; the same key is used both when
     * reading arguments and when writing the result intent.
     */
    public static final String ARG_SHOW_TYPE_CHOOSER = "showTypeChooser";

    /**
     * Stays false unless the arguments set it, so without arguments the chooser area is hidden and
     * the rule's own title is shown.
     */
    private boolean showTypeChooser;

    // MARK: - Overrides

    @Override
    protected FilterRuleBggPlayerCount createFilterRule() {
        // Factory hook returning a new player-count rule with its default settings.
        return new FilterRuleBggPlayerCount();
    }

    /**
     * Adds the chooser flag on top of whatever the base class puts in the result intent, so the
     * flag travels back with the edited rule.
     */
    @Override
    protected void addResultExtras(Intent intent) {
        super.addResultExtras(intent);
        intent.putExtra(ARG_SHOW_TYPE_CHOOSER, showTypeChooser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; a missing bundle leaves showTypeChooser at its default of false.
        if (getArguments() != null) {
            showTypeChooser = getArguments().getBoolean(ARG_SHOW_TYPE_CHOOSER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bgg_filter_player_count, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In chooser mode the screen gets a fixed title; otherwise the title comes from the rule
        // being edited.
        getActivity().setTitle(showTypeChooser ? getString(R.string.possible_number_of_players_title) : editFilterRule.getTitle(getActivity()));
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The type chooser is only wired when the flag is set; otherwise its area is collapsed
        // with GONE and the rule's filter type is left as it is.
        if (showTypeChooser) {
            view.findViewById(R.id.typeChooserArea).setVisibility(View.VISIBLE);

            RadioButton radioTypeOfficial = (RadioButton)view.findViewById(R.id.radioTypeOfficial);
            RadioButton radioTypeRecommended = (RadioButton)view.findViewById(R.id.radioTypeRecommended);
            RadioButton radioTypeBest = (RadioButton)view.findViewById(R.id.radioTypeBest);

            // Restores the current filter type into the three radios before their listeners are
            // attached, so this initial check does not call any handler set up here.
            if (editFilterRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.published) {
                radioTypeOfficial.setChecked(true);
            }
            else if (editFilterRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.recommended) {
                radioTypeRecommended.setChecked(true);
            }
            else if (editFilterRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.best) {
                radioTypeBest.setChecked(true);
            }

            // Each type radio reacts only to becoming checked, so the un-check event of the
            // previously selected radio does not overwrite the type; the vote controls are then
            // shown or hidden for the new type.
            radioTypeOfficial.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.published);
                    updateDisplayForFilterType(view);
                }
            });

            radioTypeRecommended.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.recommended);
                    updateDisplayForFilterType(view);
                }
            });

            radioTypeBest.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setFilterType(FilterRuleBggPlayerCount.PlayerCountFilterType.best);
                    updateDisplayForFilterType(view);
                }
            });
        }
        else {
            view.findViewById(R.id.typeChooserArea).setVisibility(View.GONE);
        }

        // Both panels are drawn once from the rule's current state; later changes redraw only the
        // panel they affect.
        updateDisplayForPlayerCount(view);
        updateDisplayForFilterType(view);
    }

    // MARK: - Private Methods

    private void updateDisplayForFilterType(View view) {
        // The published type hides the vote and not-recommended thresholds, because those only
        // apply to the community-vote types, and it switches the credits text to match.
        if (editFilterRule.getFilterType() == FilterRuleBggPlayerCount.PlayerCountFilterType.published) {
            LinearLayout votesArea = (LinearLayout)view.findViewById(R.id.votesArea);
            LinearLayout notRecommendedArea = (LinearLayout)view.findViewById(R.id.notRecommendedArea);

            AppUtils.animateVisibility(votesArea, false, 86);
            AppUtils.animateVisibility(notRecommendedArea, false, 86);

            ((TextView)view.findViewById(R.id.bggCreditsText)).setText(getString(R.string.based_on_data_from_boardgamegeek));
        }
        else {
            // The recommended and best types both show the threshold sections and the
            // community-votes credit line.
            LinearLayout votesArea = (LinearLayout)view.findViewById(R.id.votesArea);
            LinearLayout notRecommendedArea = (LinearLayout)view.findViewById(R.id.notRecommendedArea);

            AppUtils.animateVisibility(votesArea, true, 86);
            AppUtils.animateVisibility(notRecommendedArea, true, 86);

            ((TextView)view.findViewById(R.id.bggCreditsText)).setText(getString(R.string.based_on_community_votes_from_boardgamegeek));

            RadioButton radioVotesAny = (RadioButton)view.findViewById(R.id.radioVotesAny);
            RadioButton radioVotes10 = (RadioButton)view.findViewById(R.id.radioVotes10);
            RadioButton radioVotes25 = (RadioButton)view.findViewById(R.id.radioVotes25);
            RadioButton radioVotes50 = (RadioButton)view.findViewById(R.id.radioVotes50);
            RadioButton radioVotes100 = (RadioButton)view.findViewById(R.id.radioVotes100);
            RadioButton radioVotes250 = (RadioButton)view.findViewById(R.id.radioVotes250);
            RadioButton radioVotes500 = (RadioButton)view.findViewById(R.id.radioVotes500);
            RadioButton radioVotes1000 = (RadioButton)view.findViewById(R.id.radioVotes1000);

            // A null minimum counts as 0 ("any"). Other values choose the highest option not above
            // them: 12 checks the 10 option, 300 checks 250, and any value from 1 to 9 also lands
            // on 10.
            int minVotes = editFilterRule.getMinimumVotes() == null ? 0 : editFilterRule.getMinimumVotes();
            if (minVotes == 0) { radioVotesAny.setChecked(true); }
            else if (minVotes < 25) { radioVotes10.setChecked(true); }
            else if (minVotes < 50) { radioVotes25.setChecked(true); }
            else if (minVotes < 100) { radioVotes50.setChecked(true); }
            else if (minVotes < 250) { radioVotes100.setChecked(true); }
            else if (minVotes < 500) { radioVotes250.setChecked(true); }
            else if (minVotes < 1000) { radioVotes500.setChecked(true); }
            else { radioVotes1000.setChecked(true); }

            // Each vote option writes its fixed minimum only when checked. These listeners are
            // attached again each time the filter type changes and this method reruns.
            radioVotesAny.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(0);
                }
            });

            radioVotes10.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(10);
                }
            });

            radioVotes25.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(25);
                }
            });

            radioVotes50.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(50);
                }
            });

            radioVotes100.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(100);
                }
            });

            radioVotes250.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(250);
                }
            });

            radioVotes500.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(500);
                }
            });

            radioVotes1000.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMinimumVotes(1000);
                }
            });

            // Handle clicks on the labels
            view.findViewById(R.id.labelVotesAny).setOnClickListener(l -> radioVotesAny.setChecked(true));
            // The labels are separate views, so a tap on a label is passed on by checking its
            // radio, which fires that radio's listener.
            view.findViewById(R.id.labelVotes10).setOnClickListener(l -> radioVotes10.setChecked(true));
            view.findViewById(R.id.labelVotes25).setOnClickListener(l -> radioVotes25.setChecked(true));
            view.findViewById(R.id.labelVotes50).setOnClickListener(l -> radioVotes50.setChecked(true));
            view.findViewById(R.id.labelVotes100).setOnClickListener(l -> radioVotes100.setChecked(true));
            view.findViewById(R.id.labelVotes250).setOnClickListener(l -> radioVotes250.setChecked(true));
            view.findViewById(R.id.labelVotes500).setOnClickListener(l -> radioVotes500.setChecked(true));
            view.findViewById(R.id.labelVotes1000).setOnClickListener(l -> radioVotes1000.setChecked(true));

            RadioButton radioNotRecomAny = (RadioButton)view.findViewById(R.id.radioNotRecomAny);
            RadioButton radioNotRecom20 = (RadioButton)view.findViewById(R.id.radioNotRecom20);
            RadioButton radioNotRecom30 = (RadioButton)view.findViewById(R.id.radioNotRecom30);
            RadioButton radioNotRecom40 = (RadioButton)view.findViewById(R.id.radioNotRecom40);

            // A null limit counts as 0 ("any"). Others round up to the nearest option: 15 checks
            // 20, 25 checks 30, and anything above 30 checks 40.
            int notRecommendedPct = editFilterRule.getMaxNotRecommendedPercentage() == null ? 0 : editFilterRule.getMaxNotRecommendedPercentage();
            if (notRecommendedPct == 0) { radioNotRecomAny.setChecked(true); }
            else if (notRecommendedPct <= 20) { radioNotRecom20.setChecked(true); }
            else if (notRecommendedPct <= 30) { radioNotRecom30.setChecked(true); }
            else { radioNotRecom40.setChecked(true); }

            // Each not-recommended option stores its percentage only when checked, in the same way
            // as the vote options above.
            radioNotRecomAny.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMaxNotRecommendedPercentage(0);
                }
            });

            radioNotRecom20.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMaxNotRecommendedPercentage(20);
                }
            });

            radioNotRecom30.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMaxNotRecommendedPercentage(30);
                }
            });

            radioNotRecom40.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setMaxNotRecommendedPercentage(40);
                }
            });

            // Handle clicks on the labels
            view.findViewById(R.id.labelNotRecom0).setOnClickListener(l -> radioNotRecomAny.setChecked(true));
            // Label taps forward to the matching radio, as with the vote labels.
            view.findViewById(R.id.labelNotRecom20).setOnClickListener(l -> radioNotRecom20.setChecked(true));
            view.findViewById(R.id.labelNotRecom30).setOnClickListener(l -> radioNotRecom30.setChecked(true));
            view.findViewById(R.id.labelNotRecom40).setOnClickListener(l -> radioNotRecom40.setChecked(true));
        }
    }

    /**
     * Draws the player-count radios and the range-matching controls from the rule's min/max, and
     * is called again after each change to them.
     */
    private void updateDisplayForPlayerCount(final View view) {

        // The view can be null, because segMultiButtonTapped passes getView(), which may be null
        // when no view exists.
        if (view == null) {
            return;
        }

        // Null bounds count as 0, meaning unbounded, so the checks below only compare ints.
        int minPlayerCount = editFilterRule.getMinPlayerCount() == null ? 0 : editFilterRule.getMinPlayerCount();
        int maxPlayerCount = editFilterRule.getMaxPlayerCount() == null ? 0 : editFilterRule.getMaxPlayerCount();

        ImageView resetButton = (ImageView)view.findViewById(R.id.resetButton);
        // The reset button shows only while at least one bound is set; tapping it clears both
        // bounds and redraws, which then hides it again.
        resetButton.setVisibility(minPlayerCount == 0 && maxPlayerCount == 0 ? View.GONE : View.VISIBLE);
        resetButton.setOnClickListener(l -> {
            editFilterRule.setMinPlayerCount(0);
            editFilterRule.setMaxPlayerCount(0);
            updateDisplayForPlayerCount(view);
        });

        RadioButton radioAny = (RadioButton)view.findViewById(R.id.playerCountRadioAny);
        RadioButton radio1 = (RadioButton)view.findViewById(R.id.playerCountRadio1);
        RadioButton radio2 = (RadioButton) view.findViewById(R.id.playerCountRadio2);
        RadioButton radio3 = (RadioButton) view.findViewById(R.id.playerCountRadio3);
        RadioButton radio4 = (RadioButton) view.findViewById(R.id.playerCountRadio4);
        RadioButton radio5 = (RadioButton) view.findViewById(R.id.playerCountRadio5);
        RadioButton radio6 = (RadioButton) view.findViewById(R.id.playerCountRadio6);
        RadioButton radio7 = (RadioButton) view.findViewById(R.id.playerCountRadio7);
        RadioButton radio8 = (RadioButton) view.findViewById(R.id.playerCountRadio8);
        RadioButton radio9 = (RadioButton) view.findViewById(R.id.playerCountRadio9);
        RadioButton radio10plus = (RadioButton) view.findViewById(R.id.playerCountRadio10plus);

        // Index i in this array is the player count that option stands for: 0 is "any" and 10 is
        // "10 or more".
        RadioButton[] radios = new RadioButton[]{radioAny, radio1, radio2, radio3, radio4, radio5, radio6, radio7, radio8, radio9, radio10plus};

        // Each radio is checked on its own from min/max, so a range checks several at once; for
        // example min 3 and max 5 checks the 3, 4 and 5 radios.
        for (int i = 0; i < radios.length; i += 1) {

            if (i == 0) {
                radios[i].setChecked(minPlayerCount == 0 && maxPlayerCount == 0);
            }
            else if (i == 10) {
                // The 10+ option is on when the range starts at 10 or below and either reaches 10
                // or has no upper bound: min 3 with max 0 checks 3 through 9 and 10+.
                radios[i].setChecked(minPlayerCount <= 10 && minPlayerCount > 0 && (maxPlayerCount >= 10 || maxPlayerCount == 0));
            } else {
                // An option is on when it lies within the range, where max 0 means open-ended; min
                // 0 turns every numbered option off.
                radios[i].setChecked(i >= minPlayerCount && minPlayerCount != 0 && (i <= maxPlayerCount || maxPlayerCount == 0));
            }

            // Copied into an effectively final local so the click lambda keeps this iteration's
            // count.
            final int selectedCount = i;

            // Clicks, not checked-change events, drive the selection, so the setChecked calls
            // above do not start segMultiButtonTapped.
            radios[i].setOnClickListener(l -> segMultiButtonTapped(selectedCount));
        }

        // An open-ended range (max 0) is not counted as a range here, so it gets the exactly-match
        // switch instead of the three range modes.
        final boolean rangeSelected = minPlayerCount != 0 && maxPlayerCount != 0;
        // With min equal to max only one count is chosen, so the any/all/exactly choice has no
        // meaning and is hidden.
        final boolean rangeSelectedMultiple = minPlayerCount != maxPlayerCount;

        // The range-type chooser is shown only for a closed range of two or more counts on an
        // enabled rule.
        if (rangeSelected && rangeSelectedMultiple && editFilterRule.isEnabled()) {
            LinearLayout rangeTypeArea = (LinearLayout)view.findViewById(R.id.rangeTypeArea);
            LinearLayout matchExactlyArea = (LinearLayout)view.findViewById(R.id.matchExactlyArea);

            AppUtils.animateVisibility(rangeTypeArea, true, 72);
            AppUtils.animateVisibility(matchExactlyArea, false, 27);

            RadioButton radioMatchAny = (RadioButton)view.findViewById(R.id.radioMatchAny);
            RadioButton radioMatchAll = (RadioButton)view.findViewById(R.id.radioMatchAll);
            RadioButton radioMatchExactly = (RadioButton)view.findViewById(R.id.radioMatchExactly);

            // Restores the stored range type before this call attaches its listeners.
            if (editFilterRule.getRangeType() == FilterRuleBggPlayerCount.PlayerCountRangeType.partly) {
                radioMatchAny.setChecked(true);
            }
            else if (editFilterRule.getRangeType() == FilterRuleBggPlayerCount.PlayerCountRangeType.entirely) {
                radioMatchAll.setChecked(true);
            }
            else if (editFilterRule.getRangeType() == FilterRuleBggPlayerCount.PlayerCountRangeType.exactly) {
                radioMatchExactly.setChecked(true);
            }

            // The explanation text is set once here and again each time the range type changes.
            updateRangeExplanation(view);

            // Each range-type radio stores its type and refreshes the explanation only when it
            // becomes checked.
            radioMatchAny.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setRangeType(FilterRuleBggPlayerCount.PlayerCountRangeType.partly);
                    updateRangeExplanation(view);
                }
            });

            radioMatchAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setRangeType(FilterRuleBggPlayerCount.PlayerCountRangeType.entirely);
                    updateRangeExplanation(view);
                }
            });

            radioMatchExactly.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editFilterRule.setRangeType(FilterRuleBggPlayerCount.PlayerCountRangeType.exactly);
                    updateRangeExplanation(view);
                }
            });
        }
        else {

            // For a single count, an open-ended range or a disabled rule, only the exactly-match
            // switch is shown.
            LinearLayout rangeTypeArea = (LinearLayout)view.findViewById(R.id.rangeTypeArea);
            LinearLayout matchExactlyArea = (LinearLayout)view.findViewById(R.id.matchExactlyArea);

            AppUtils.animateVisibility(rangeTypeArea, false, 72);
            AppUtils.animateVisibility(matchExactlyArea, true, 27);

            SwitchCompat matchExactlySwitch = (SwitchCompat)view.findViewById(R.id.matchExactlySwitch);
            // The switch is on only for the exactly type, so the partly and entirely types both
            // show it as off.
            matchExactlySwitch.setChecked(editFilterRule.getRangeType() == FilterRuleBggPlayerCount.PlayerCountRangeType.exactly);
            matchExactlySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Turning the switch off stores entirely rather than partly, so a previously
                // stored partly type is replaced.
                editFilterRule.setRangeType(isChecked ? FilterRuleBggPlayerCount.PlayerCountRangeType.exactly : FilterRuleBggPlayerCount.PlayerCountRangeType.entirely);
            });
        }
    }

    /**
     * Turns a tap on the option for a player count into new min/max values; 0 clears both and 10
     * leaves the top open.
     */
    private void segMultiButtonTapped(final int player) {

        if (player == 0) {
            editFilterRule.setMinPlayerCount(0);
            editFilterRule.setMaxPlayerCount(0);
        }
        else {
            int selectedMin = editFilterRule.getMinPlayerCount() == null ? 0 : editFilterRule.getMinPlayerCount();
            int selectedMax = editFilterRule.getMaxPlayerCount() == null ? 0 : editFilterRule.getMaxPlayerCount();

            // With nothing selected, a tap selects just that count, for example tapping 4 gives
            // min 4 and max 4.
            if (selectedMin == 0 && selectedMax == 0) {
                editFilterRule.setMinPlayerCount(player);
                editFilterRule.setMaxPlayerCount(player);
            }
            else if (player < selectedMin || (player > selectedMax && selectedMax != 0)) {
                // A tap outside the range widens it: with 4 to 4, tapping 6 gives 4 to 6 and
                // tapping 2 gives 2 to 4. Above an open-ended range nothing changes here, so the
                // else branch handles it.
                if (player < selectedMin) {
                    editFilterRule.setMinPlayerCount(player);
                }

                if (player > selectedMax && selectedMax != 0) {
                    editFilterRule.setMaxPlayerCount(player);
                }
            }
            else {
                // A tap inside the range, or above an open-ended one, narrows the selection to
                // that single count: tapping 5 in 4 to 6 gives 5 to 5.
                editFilterRule.setMinPlayerCount(player);
                editFilterRule.setMaxPlayerCount(player);
            }

            // The 10+ option always clears the maximum afterwards, so tapping it from nothing
            // gives min 10 with no upper bound.
            if (player == 10) {
                editFilterRule.setMaxPlayerCount(0);
            }
        }

        // Redraws from the fragment's current view, which may be null; updateDisplayForPlayerCount
        // returns early in that case.
        updateDisplayForPlayerCount(getView());
    }

    private void updateRangeExplanation(final View view) {
        // partly and entirely each have their own text; exactly and any other value share the
        // exactly explanation.
        TextView textExplanation = (TextView)view.findViewById(R.id.rangeExplanationLabel);
        textExplanation.setText(getString(editFilterRule.getRangeType() == FilterRuleBggPlayerCount.PlayerCountRangeType.partly
                ? R.string.player_count_filter_any_explanation
                : editFilterRule.getRangeType() == FilterRuleBggPlayerCount.PlayerCountRangeType.entirely
                ? R.string.player_count_filter_all_explanation
                : R.string.player_count_filter_exactly_explanation));
    }
}
