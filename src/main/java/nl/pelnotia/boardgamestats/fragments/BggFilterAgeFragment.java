/*
 * Android screen that edits a minimum-age filter rule against board game data. A row of at-least
 * radios and a row of at-most radios pick an age range, and a row of vote-count radios is shown
 * only when the rule uses community votes. All edits go into the inherited editFilterRule, and
 * each age click redraws both age rows from that rule. onCreate reads the showTypeChooser argument
 * before the view exists. onViewCreated then wires the optional type chooser and draws the initial
 * state, and addResultExtras hands the flag back with the result.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;

public class BggFilterAgeFragment extends BggFilterFragment<FilterRuleBggMinAge> {
	/**
	 * Key used both to read the incoming argument in onCreate and to return the same flag as a
	 * result extra in addResultExtras.
	 */
	public static final String ARG_SHOW_TYPE_CHOOSER = "showTypeChooser";

	/**
	 * Set once in onCreate; decides whether the official/community chooser is visible and which
	 * title onResume shows.
	 */
	private boolean showTypeChooser;

	@Override
	protected FilterRuleBggMinAge createFilterRule() {
		return new FilterRuleBggMinAge();
	}

	/**
	 * Maps a radio position (0 to 11) to its age: 2, 3, 4, 5, 6, 8, 10, 12, 14, 16, 18, 21. Every
	 * index not matched, including 11 and any negative value, falls to the last branch and yields
	 * 21. For example, index 5 gives 8.
	 */
	private int ageForRadioIndex(int index) {
		if(index == 0) return 2;
		else if(index == 1) return 3;
		else if(index == 2) return 4;
		else if(index == 3) return 5;
		else if(index == 4) return 6;
		else if(index == 5) return 8;
		else if(index == 6) return 10;
		else if(index == 7) return 12;
		else if(index == 8) return 14;
		else if(index == 9) return 16;
		else if(index == 10) return 18;
		else return 21;
	}

	/**
	 * Inverse of ageForRadioIndex for the twelve listed ages. Any other age, including 2 and also
	 * 7 or 0, returns index 0, so a stored age of 7 shows as the age-2 radio.
	 */
	private int radioIndexForAge(int age) {
		if(age == 3) return 1;
		else if(age == 4) return 2;
		else if(age == 5) return 3;
		else if(age == 6) return 4;
		else if(age == 8) return 5;
		else if(age == 10) return 6;
		else if(age == 12) return 7;
		else if(age == 14) return 8;
		else if(age == 16) return 9;
		else if(age == 18) return 10;
		else if(age == 21) return 11;
		else return 0;
	}

	/**
	 * Redraws both age rows from editFilterRule on every call: checked state, enabled state and
	 * click listeners. Each radio click calls this method again. Each call replaces the previous
	 * listeners rather than stacking them, because setOnClickListener keeps only one listener per
	 * view.
	 */
	private void updateDisplayForAtLeastAtMost(final View view) {
		if(view == null) return;

		// A null at-least bound becomes 0, which radioIndexForAge turns into index 0. An at-most
		// bound of 0 means no upper bound and gets index -1, so no at-most radio matches it.
		int tryAtLeast = editFilterRule.getAtLeast() == null ? 0 : editFilterRule.getAtLeast();
		int tryAtMost = editFilterRule.getAtMost() == null ? 0 : editFilterRule.getAtMost();
		final int tryAtLeastIndex = radioIndexForAge(tryAtLeast);
		final int tryAtMostIndex = tryAtMost == 0 ? -1 : radioIndexForAge(tryAtMost);

		// Radios are looked up again on every redraw, so the lambdas below capture the views of
		// the view passed in.
		final RadioButton radioAtLeast2 = view.findViewById(R.id.radioAtLeast2);
		final RadioButton radioAtLeast3 = view.findViewById(R.id.radioAtLeast3);
		final RadioButton radioAtLeast4 = view.findViewById(R.id.radioAtLeast4);
		final RadioButton radioAtLeast5 = view.findViewById(R.id.radioAtLeast5);
		final RadioButton radioAtLeast6 = view.findViewById(R.id.radioAtLeast6);
		final RadioButton radioAtLeast8 = view.findViewById(R.id.radioAtLeast8);
		final RadioButton radioAtLeast10 = view.findViewById(R.id.radioAtLeast10);
		final RadioButton radioAtLeast12 = view.findViewById(R.id.radioAtLeast12);
		final RadioButton radioAtLeast14 = view.findViewById(R.id.radioAtLeast14);
		final RadioButton radioAtLeast16 = view.findViewById(R.id.radioAtLeast16);
		final RadioButton radioAtLeast18 = view.findViewById(R.id.radioAtLeast18);
		final RadioButton radioAtLeast21 = view.findViewById(R.id.radioAtLeast21);

		// A tap on a label is forwarded only while its radio is enabled, so a label cannot select
		// an age that the range rules have disabled.
		view.findViewById(R.id.labelAtLeast2).setOnClickListener((v) -> { if(radioAtLeast2.isEnabled()) radioAtLeast2.performClick(); });
		view.findViewById(R.id.labelAtLeast3).setOnClickListener((v) -> { if(radioAtLeast3.isEnabled()) radioAtLeast3.performClick(); });
		view.findViewById(R.id.labelAtLeast4).setOnClickListener((v) -> { if(radioAtLeast4.isEnabled()) radioAtLeast4.performClick(); });
		view.findViewById(R.id.labelAtLeast5).setOnClickListener((v) -> { if(radioAtLeast5.isEnabled()) radioAtLeast5.performClick(); });
		view.findViewById(R.id.labelAtLeast6).setOnClickListener((v) -> { if(radioAtLeast6.isEnabled()) radioAtLeast6.performClick(); });
		view.findViewById(R.id.labelAtLeast8).setOnClickListener((v) -> { if(radioAtLeast8.isEnabled()) radioAtLeast8.performClick(); });
		view.findViewById(R.id.labelAtLeast10).setOnClickListener((v) -> { if(radioAtLeast10.isEnabled()) radioAtLeast10.performClick(); });
		view.findViewById(R.id.labelAtLeast12).setOnClickListener((v) -> { if(radioAtLeast12.isEnabled()) radioAtLeast12.performClick(); });
		view.findViewById(R.id.labelAtLeast14).setOnClickListener((v) -> { if(radioAtLeast14.isEnabled()) radioAtLeast14.performClick(); });
		view.findViewById(R.id.labelAtLeast16).setOnClickListener((v) -> { if(radioAtLeast16.isEnabled()) radioAtLeast16.performClick(); });
		view.findViewById(R.id.labelAtLeast18).setOnClickListener((v) -> { if(radioAtLeast18.isEnabled()) radioAtLeast18.performClick(); });
		view.findViewById(R.id.labelAtLeast21).setOnClickListener((v) -> { if(radioAtLeast21.isEnabled()) radioAtLeast21.performClick(); });

		// Array order must match the age order in ageForRadioIndex, because the loop uses position
		// i both as the array index and as the mapping index.
		final RadioButton[] atLeastRadios = new RadioButton[]{ radioAtLeast2, radioAtLeast3, radioAtLeast4, radioAtLeast5, radioAtLeast6, radioAtLeast8, radioAtLeast10, radioAtLeast12, radioAtLeast14, radioAtLeast16, radioAtLeast18, radioAtLeast21 };

		final RadioButton radioAtMost2 = view.findViewById(R.id.radioAtMost2);
		final RadioButton radioAtMost3 = view.findViewById(R.id.radioAtMost3);
		final RadioButton radioAtMost4 = view.findViewById(R.id.radioAtMost4);
		final RadioButton radioAtMost5 = view.findViewById(R.id.radioAtMost5);
		final RadioButton radioAtMost6 = view.findViewById(R.id.radioAtMost6);
		final RadioButton radioAtMost8 = view.findViewById(R.id.radioAtMost8);
		final RadioButton radioAtMost10 = view.findViewById(R.id.radioAtMost10);
		final RadioButton radioAtMost12 = view.findViewById(R.id.radioAtMost12);
		final RadioButton radioAtMost14 = view.findViewById(R.id.radioAtMost14);
		final RadioButton radioAtMost16 = view.findViewById(R.id.radioAtMost16);
		final RadioButton radioAtMost18 = view.findViewById(R.id.radioAtMost18);
		final RadioButton radioAtMost21 = view.findViewById(R.id.radioAtMost21);

		view.findViewById(R.id.labelAtMost2).setOnClickListener((v) -> { if(radioAtMost2.isEnabled()) radioAtMost2.performClick(); });
		view.findViewById(R.id.labelAtMost3).setOnClickListener((v) -> { if(radioAtMost3.isEnabled()) radioAtMost3.performClick(); });
		view.findViewById(R.id.labelAtMost4).setOnClickListener((v) -> { if(radioAtMost4.isEnabled()) radioAtMost4.performClick(); });
		view.findViewById(R.id.labelAtMost5).setOnClickListener((v) -> { if(radioAtMost5.isEnabled()) radioAtMost5.performClick(); });
		view.findViewById(R.id.labelAtMost6).setOnClickListener((v) -> { if(radioAtMost6.isEnabled()) radioAtMost6.performClick(); });
		view.findViewById(R.id.labelAtMost8).setOnClickListener((v) -> { if(radioAtMost8.isEnabled()) radioAtMost8.performClick(); });
		view.findViewById(R.id.labelAtMost10).setOnClickListener((v) -> { if(radioAtMost10.isEnabled()) radioAtMost10.performClick(); });
		view.findViewById(R.id.labelAtMost12).setOnClickListener((v) -> { if(radioAtMost12.isEnabled()) radioAtMost12.performClick(); });
		view.findViewById(R.id.labelAtMost14).setOnClickListener((v) -> { if(radioAtMost14.isEnabled()) radioAtMost14.performClick(); });
		view.findViewById(R.id.labelAtMost16).setOnClickListener((v) -> { if(radioAtMost16.isEnabled()) radioAtMost16.performClick(); });
		view.findViewById(R.id.labelAtMost18).setOnClickListener((v) -> { if(radioAtMost18.isEnabled()) radioAtMost18.performClick(); });
		view.findViewById(R.id.labelAtMost21).setOnClickListener((v) -> { if(radioAtMost21.isEnabled()) radioAtMost21.performClick(); });

		// Same ordering rule as atLeastRadios; both arrays must hold twelve entries for the loop
		// below.
		final RadioButton[] atMostRadios = new RadioButton[]{ radioAtMost2, radioAtMost3, radioAtMost4, radioAtMost5, radioAtMost6, radioAtMost8, radioAtMost10, radioAtMost12, radioAtMost14, radioAtMost16, radioAtMost18, radioAtMost21 };

		// The fixed bound of 12 relies on both arrays and ageForRadioIndex covering exactly twelve
		// ages.
		for(int i = 0; i < 12; i++) {
			final int index = i;
			RadioButton atLeastRadio = atLeastRadios[i];
			RadioButton atMostRadio = atMostRadios[i];

			// Only the radio at the computed index is checked here. With an at-most index of -1,
			// no at-most radio gets checked.
			if(i == tryAtLeastIndex) atLeastRadio.setChecked(true);
			if(i == tryAtMostIndex) atMostRadio.setChecked(true);

			// At-least ages stay enabled up to the current at-most index. At-most index -1 counts
			// as no upper bound and enables the whole row.
			atLeastRadio.setEnabled(tryAtMostIndex == -1 || i <= tryAtMostIndex);
			// At-most radios are enabled from the at-least index upward, and equal ages are
			// allowed. Example: at-least 8 gives index 5, so at-most ages 2 to 6 (indices 0 to 4)
			// are disabled.
			atMostRadio.setEnabled(i >= tryAtLeastIndex);

			// The click stores the age and then redraws, which recomputes which radios are
			// enabled. Example: choosing at-most 12 (index 7) disables at-least 14, 16, 18 and 21
			// on the next pass.
			atLeastRadio.setOnClickListener((v) -> {
				editFilterRule.setAtLeast(ageForRadioIndex(index));
				updateDisplayForAtLeastAtMost(view);
			});
			atMostRadio.setOnClickListener((v) -> {
				editFilterRule.setAtMost(ageForRadioIndex(index));
				updateDisplayForAtLeastAtMost(view);
			});
		}
	}

	/**
	 * For an official rule, hides the votes area and switches the credits text, then returns early
	 * without touching the vote radios. For a community rule, shows the votes area and syncs and
	 * wires the eight vote radios. Both paths pass 86 to AppUtils.animateVisibility.
	 */
	private void updateDisplayForFilterType(final View view) {
		if(editFilterRule.getFilterType() == FilterRuleBggMinAge.MinAgeFilterType.official) {
			AppUtils.animateVisibility((LinearLayout) view.findViewById(R.id.votesArea), false, 86);
			((TextView) view.findViewById(R.id.bggCreditsText)).setText(getString(R.string.based_on_data_from_boardgamegeek));
			return;
		}

		AppUtils.animateVisibility((LinearLayout) view.findViewById(R.id.votesArea), true, 86);
		((TextView) view.findViewById(R.id.bggCreditsText)).setText(getString(R.string.based_on_community_votes_from_boardgamegeek));
		final RadioButton radioVotesAny = view.findViewById(R.id.radioVotesAny);
		final RadioButton radioVotes10 = view.findViewById(R.id.radioVotes10);
		final RadioButton radioVotes20 = view.findViewById(R.id.radioVotes20);
		final RadioButton radioVotes30 = view.findViewById(R.id.radioVotes30);
		final RadioButton radioVotes40 = view.findViewById(R.id.radioVotes40);
		final RadioButton radioVotes50 = view.findViewById(R.id.radioVotes50);
		final RadioButton radioVotes100 = view.findViewById(R.id.radioVotes100);
		final RadioButton radioVotes500 = view.findViewById(R.id.radioVotes500);

		// A missing minimum is treated as 0, which selects the Any radio.
		int tryMinimum = editFilterRule.getMinimumVotes() == null ? 0 : editFilterRule.getMinimumVotes();

		// Values between presets are shown on the preset below them. For example, 35 checks
		// radioVotes30, and 5 checks radioVotes10 because it is nonzero and below 20.
		if(tryMinimum == 0) radioVotesAny.setChecked(true);
		else if(tryMinimum < 20) radioVotes10.setChecked(true);
		else if(tryMinimum < 30) radioVotes20.setChecked(true);
		else if(tryMinimum < 40) radioVotes30.setChecked(true);
		else if(tryMinimum < 50) radioVotes40.setChecked(true);
		else if(tryMinimum < 100) radioVotes50.setChecked(true);
		else if(tryMinimum < 500) radioVotes100.setChecked(true);
		else radioVotes500.setChecked(true);

		// These listeners are attached after the initial setChecked above, so drawing the current
		// value does not write back to the rule. A stored 35 changes only when the user picks a
		// radio.
		radioVotesAny.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(0); });
		radioVotes10.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(10); });
		radioVotes20.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(20); });
		radioVotes30.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(30); });
		radioVotes40.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(40); });
		radioVotes50.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(50); });
		radioVotes100.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(100); });
		radioVotes500.setOnCheckedChangeListener((buttonView, isChecked) -> { if(isChecked) editFilterRule.setMinimumVotes(500); });

		// Unlike the age labels, vote labels check their radio without an enabled test. That check
		// fires the change listener above, which stores the preset.
		view.findViewById(R.id.labelVotesAny).setOnClickListener((v) -> radioVotesAny.setChecked(true));
		view.findViewById(R.id.labelVotes10).setOnClickListener((v) -> radioVotes10.setChecked(true));
		view.findViewById(R.id.labelVotes20).setOnClickListener((v) -> radioVotes20.setChecked(true));
		view.findViewById(R.id.labelVotes30).setOnClickListener((v) -> radioVotes30.setChecked(true));
		view.findViewById(R.id.labelVotes40).setOnClickListener((v) -> radioVotes40.setChecked(true));
		view.findViewById(R.id.labelVotes50).setOnClickListener((v) -> radioVotes50.setChecked(true));
		view.findViewById(R.id.labelVotes100).setOnClickListener((v) -> radioVotes100.setChecked(true));
		view.findViewById(R.id.labelVotes500).setOnClickListener((v) -> radioVotes500.setChecked(true));
	}

	@Override
	protected void addResultExtras(Intent intent) {
		super.addResultExtras(intent);
		intent.putExtra(ARG_SHOW_TYPE_CHOOSER, showTypeChooser);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, showTypeChooser keeps its default of false.
		if(getArguments() != null) {
			showTypeChooser = getArguments().getBoolean(ARG_SHOW_TYPE_CHOOSER);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_bgg_filter_age, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume. When the chooser is shown, a generic title is used, because the
		// type can still change. Otherwise the rule supplies its own title.
		getActivity().setTitle(showTypeChooser ? getString(R.string.minimum_age_title) : editFilterRule.getTitle(getActivity()));
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(showTypeChooser) {
			view.findViewById(R.id.typeChooserArea).setVisibility(View.VISIBLE);

			RadioButton radioTypeOfficial = view.findViewById(R.id.radioTypeOfficial);
			RadioButton radioTypeCommunity = view.findViewById(R.id.radioTypeCommunity);

			// If the rule type is neither official nor community, neither type radio starts
			// checked.
			if(editFilterRule.getFilterType() == FilterRuleBggMinAge.MinAgeFilterType.official) {
				radioTypeOfficial.setChecked(true);
			} else if(editFilterRule.getFilterType() == FilterRuleBggMinAge.MinAgeFilterType.community) {
				radioTypeCommunity.setChecked(true);
			}

			// Reacts only when the radio becomes checked: it stores the new type and reruns
			// updateDisplayForFilterType to show or hide the votes area.
			radioTypeOfficial.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if(isChecked) {
					editFilterRule.setFilterType(FilterRuleBggMinAge.MinAgeFilterType.official);
					updateDisplayForFilterType(view);
				}
			});

			radioTypeCommunity.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if(isChecked) {
					editFilterRule.setFilterType(FilterRuleBggMinAge.MinAgeFilterType.community);
					updateDisplayForFilterType(view);
				}
			});
		} else {
			view.findViewById(R.id.typeChooserArea).setVisibility(View.GONE);
		}

		// Both updates run even when the chooser is hidden, so the age rows and the votes area
		// still match the rule as passed in.
		updateDisplayForAtLeastAtMost(view);
		updateDisplayForFilterType(view);
	}
}
