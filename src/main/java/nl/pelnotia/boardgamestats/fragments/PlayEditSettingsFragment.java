/*
 * Builds the settings form of the play being edited in code, without a layout file. Each control
 * takes the play's current value and gets its listener only afterwards, so filling the form does
 * not mark the play changed; later changes write straight to the play and set it dirty. The
 * scoring radio group and both check boxes feed one method that combines them into a single
 * scoring constant. The edit-timer flag focuses the playing-time field on opening, and onPause
 * clears it again.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.EditActivity;

/**
 * The settings of the play being edited: whether it counts for the statistics, whether it is
 * played in teams, how it is scored, and its timer and playing time. The play is the edit object
 * of the hosting EditActivity; changes are made on it directly and saved with the play.
 */
public class PlayEditSettingsFragment extends NavFragment {

    private Play mPlay;
    private CheckBox cooperativeCheck;
    private CheckBox noWinnersLosersCheck;
    private RadioGroup scoringGroup;
    private RadioButton highestWinsRadio;
    private RadioButton lowestWinsRadio;
    private RadioButton noPointsRadio;

    public PlayEditSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ScrollView scrollView = new ScrollView(getActivity());
        if (getActivity() instanceof EditActivity) {
            Object editObject = ((EditActivity) getActivity()).getEditObject();
            if (editObject instanceof Play) {
                mPlay = (Play) editObject;
            }
        }
        // Without a play there is nothing to set; the bare view is returned.
        if (mPlay == null) {
            return scrollView;
        }

        // 16 dp in pixels for the form's padding, e.g. 48 px at a density of 3.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);
        scrollView.addView(list);

        // A null setting is shown as off.
        Switch ignoreSwitch = addSwitch(list, R.string.ignore_for_statistics, mPlay.getIgnoreStats() != null && mPlay.getIgnoreStats());
        ignoreSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            mPlay.setIgnoreStats(isChecked);
            mPlay.setDirty(true);
        });

        // A null teams setting is shown as off.
        Switch teamsSwitch = addSwitch(list, R.string.played_in_teams, mPlay.getUsesTeams() != null && mPlay.getUsesTeams());
        teamsSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            mPlay.setUsesTeams(isChecked);
            mPlay.setDirty(true);
        });

        // Scoring: the direction (or no points), cooperative, and no winners or losers together
        // give the play's scoring setting.
        scoringGroup = new RadioGroup(getActivity());
        highestWinsRadio = addRadio(scoringGroup, R.string.highest_score_wins);
        lowestWinsRadio = addRadio(scoringGroup, R.string.lowest_score_wins);
        noPointsRadio = addRadio(scoringGroup, R.string.no_points_awarded);
        list.addView(scoringGroup);
        // No points takes precedence when choosing the initial radio; otherwise the scoring
        // direction decides.
        if (mPlay.isNoScores()) {
            noPointsRadio.setChecked(true);
        } else if (mPlay.isHighestScoreWins()) {
            highestWinsRadio.setChecked(true);
        } else {
            lowestWinsRadio.setChecked(true);
        }
        cooperativeCheck = new CheckBox(getActivity());
        cooperativeCheck.setText(R.string.cooperative_game);
        cooperativeCheck.setChecked(mPlay.isCooperative());
        list.addView(cooperativeCheck);
        noWinnersLosersCheck = new CheckBox(getActivity());
        noWinnersLosersCheck.setText(R.string.no_winners_slash_losers);
        noWinnersLosersCheck.setChecked(mPlay.isNoWinLose());
        list.addView(noWinnersLosersCheck);

        // Attached only after the initial checks, so setting them does not overwrite the play's
        // scoring setting.
        scoringGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> updateScoringSetting());
        cooperativeCheck.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> updateScoringSetting());
        noWinnersLosersCheck.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> updateScoringSetting());

        Switch timerSwitch = addSwitch(list, R.string.button_start_timer, mPlay.isHasPlayTimer());
        timerSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            mPlay.setHasPlayTimer(isChecked);
            mPlay.setDirty(true);
        });

        TextView durationLabel = new TextView(getActivity());
        durationLabel.setText(R.string.playing_time_title);
        durationLabel.setPadding(0, padding, 0, 0);
        list.addView(durationLabel);
        EditText durationField = new EditText(getActivity());
        durationField.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A missing or zero duration shows as an empty field.
        durationField.setText(mPlay.getDuration() == null || mPlay.getDuration() == 0 ? "" : String.valueOf(mPlay.getDuration()));
        list.addView(durationField);
        durationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes typed here replace what the timer measured; an empty field clears it.
                Integer minutes;
                try {
                    // An empty field gives 0. The field only accepts digits, so the failing case
                    // is a number too large for an int, such as "99999999999": the edit is ignored
                    // and the previous duration kept.
                    minutes = s.length() == 0 ? 0 : Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                mPlay.setDuration(minutes);
                // Marks the duration as typed by hand rather than measured.
                mPlay.setPlayTimeSetManually(true);
                mPlay.setDirty(true);
            }
        });
        // Opened from a long press on the timer: the playing time is edited straight away.
        if (mPlay.isEditPlayTimer()) {
            durationField.requestFocus();
        }

        return scrollView;
    }

    private Switch addSwitch(LinearLayout list, int labelId, boolean checked) {
        Switch switchView = new Switch(getActivity());
        switchView.setText(labelId);
        switchView.setChecked(checked);
        list.addView(switchView);
        return switchView;
    }

    private RadioButton addRadio(RadioGroup group, int labelId) {
        RadioButton radioButton = new RadioButton(getActivity());
        // Each radio gets its own id, so the group's checkedId tells them apart.
        radioButton.setId(View.generateViewId());
        radioButton.setText(labelId);
        group.addView(radioButton);
        return radioButton;
    }

    /**
     * Combines three controls into one of twelve constants: winners/losers or none, the points
     * radio, and cooperative. For example, no winners checked, highest wins selected and not
     * cooperative gives SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS; when neither highest wins
     * nor no points is checked, a lowest-wins constant is used.
     */
    private void updateScoringSetting() {
        boolean cooperative = cooperativeCheck.isChecked();
        int setting;
        if (noWinnersLosersCheck.isChecked()) {
            setting = noPointsRadio.isChecked()
                    ? (cooperative ? Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES : Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES)
                    : highestWinsRadio.isChecked()
                    ? (cooperative ? Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS : Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS)
                    : (cooperative ? Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS : Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS);
        } else {
            setting = noPointsRadio.isChecked()
                    ? (cooperative ? Play.SCORING_SETTING_COOPERATIVE_NO_SCORES : Play.SCORING_SETTING_COMPETITIVE_NO_SCORES)
                    : highestWinsRadio.isChecked()
                    ? (cooperative ? Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS : Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS)
                    : (cooperative ? Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS : Play.SCORING_SETTING_COMPETITIVE_LOWEST_WINS);
        }
        mPlay.setScoringSetting(setting);
        // Ranks depend on the scoring, so they are marked for recalculation.
        mPlay.setRankShouldBeUpdated(true);
        mPlay.setDirty(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Detached fragments skip the fab and title updates.
        if (getActivity() == null) return;

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
        getActivity().setTitle(getText(R.string.menu_settings));
    }

    @Override
    public void onPause() {
        // Timer editing applies to the one visit that asked for it.
        if (mPlay != null) {
            // Cleared so that only the visit opened for timer editing focuses the playing time.
            mPlay.setEditPlayTimer(false);
        }
        super.onPause();
    }
}
