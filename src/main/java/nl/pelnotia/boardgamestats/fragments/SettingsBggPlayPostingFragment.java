/*
 * Settings screen for posting plays to BoardGameGeek. Each time it resumes, it binds every switch
 * to a boolean shared preference through SettingsFragment.setSwitchPreferenceKey, with false as
 * the default. Two switches have listeners: one enables or disables the dependent expansion
 * switches, and the other mirrors its value into a string preference. The screen also builds one
 * explanation text and hides the play-tag option when tagging is unavailable.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SettingsBggPlayPostingFragment extends NavFragment {
    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings_bgg_play_posting, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.settings_title_bgg_play_posting));

        // set up preferences
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.autoPostToBggSwitch, "BggAutoPostPlays", false, R.id.autoPostToBggRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.deletePlaysInSyncSwitch, "BggDeletePlaysInSync", false, R.id.deletePlaysInSyncRow, false, null);
        // Posting expansion plays controls whether the expansion quantity and comment switches are
        // enabled; turning it off disables both without touching their stored values.
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.postExpansionPlaysSwitch, "BggPostExpansionPlays", false, R.id.postExpansionPlaysRow, false, new SettingsFragment.PreferenceChangedListener() {
            @Override
            public void preferenceSet(boolean isOn) {
                getView().findViewById(R.id.expansionQuantitySwitch).setEnabled(isOn);
                getView().findViewById(R.id.expansionCommentsSwitch).setEnabled(isOn);
            }
        });
        // The listener keeps the string preference BggQuantityForExpansionPlays in step with this
        // switch: "0.1" when on, null when off.
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.expansionQuantitySwitch, "BggQuantity0.1ForExpansionPlays", false, R.id.expansionQuantityRow, false, new SettingsFragment.PreferenceChangedListener() {
            @Override
            public void preferenceSet(boolean isOn) {
                // keep the quantity string preference in line with the switch
                if (AppUtils.getSharedPreferenceBool(SettingsBggPlayPostingFragment.this.getActivity(), "BggQuantity0.1ForExpansionPlays", false)) {
                    AppUtils.setSharedPreferenceString(SettingsBggPlayPostingFragment.this.getActivity(), "BggQuantityForExpansionPlays", "0.1");
                } else {
                    AppUtils.setSharedPreferenceString(SettingsBggPlayPostingFragment.this.getActivity(), "BggQuantityForExpansionPlays", null);
                }
            }
        });
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.expansionCommentsSwitch, "BggPutCommentsInExpansionPlays", false, R.id.expansionCommentsRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.addHashtagToCommentsSwitch, "BggAddHashtagInComments", false, R.id.addHashtagToCommentsRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.addBoardToCommentsSwitch, "BggAddBoardToComments", false, R.id.addBoardToCommentsRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.addPlayTagsToCommentsSwitch, "BggAddPlayTagsToComments", false, R.id.addPlayTagsToCommentsRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.anonymizePlayerNamesSwitch, "BggAnonymizePlayerNames", false, R.id.anonymizePlayerNamesRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.anonymizeLocationNamesSwitch, "BggAnonymizeLocationNames", false, R.id.anonymizeLocationNamesRow, false, null);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.settingsMarkUnsyncedPlaysInListsSwitch, "BggMarkUnsyncedInLists", false, R.id.markUnpostedPlaysRow, false, null);

        ((TextView)getView().findViewById(R.id.anonymizePlayerNamesSubText)).setText(getString(R.string.anonymize_player_names_explanation) + ". " + getString(R.string.play_posting_anonymize_explanation_bgg_usernames) + ".");

        // Without tagging, the tags row and its separator are set to GONE so they take no space;
        // the null checks skip either view if the layout lacks it.
        boolean availablePlayTagging = AppUtils.hasTagging(getActivity());
        View separator = getView().findViewById(R.id.addPlayTagsSeparator);
        View playTags = getView().findViewById(R.id.addPlayTagsToCommentsRow);

        if (separator != null) {
            separator.setVisibility(availablePlayTagging ? View.VISIBLE : View.GONE);
        }
        if (playTags != null) {
            playTags.setVisibility(availablePlayTagging ? View.VISIBLE : View.GONE);
        }
    }
}
