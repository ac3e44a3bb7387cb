/*
 * Lets the user set avatar preferences: four on/off switches bound through
 * SettingsFragment.setSwitchPreferenceKey, and two integer choices stored in shared preferences
 * under "playsListAvatarDisplayMode" and "avatarDefaultImportSetting". onResume wires each
 * dropdown row so that a tap builds a new PopupMenu, checks the item that matches the stored
 * integer, and on selection writes the new integer and rewrites the row's label through the
 * matching ...Text method. The stored integer is the only state: the label and the checked item
 * are both derived from it each time, so the number-to-item mapping must agree across the check
 * loop, the click listener and the label method.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SettingsAvatarsFragment extends NavFragment {
    /**
     * Builds a new popup on every tap instead of keeping one, so the checked item always reflects
     * the preference as it is stored at that moment; does nothing when the fragment has no view or
     * activity.
     */
    private void updateImportAvatarsDropdown() {
        if (getView() != null && getActivity() != null) {
            View dropdownView = getView().findViewById(R.id.importScreenDropdown);
            PopupMenu dropdownMenu = new PopupMenu(getActivity(), dropdownView);
            MenuCompat.setGroupDividerEnabled(dropdownMenu.getMenu(), true);
            dropdownMenu.getMenuInflater().inflate(R.menu.setting_avatars_import_screen, dropdownMenu.getMenu());
            // Mapping: 0 = only where missing, 1 = none, 2 = all but mine, with 0 used when
            // nothing is stored; a stored value outside 0-2 leaves no item checked.
            int currentImportSetting = AppUtils.getSharedPreferenceInt(getActivity(), "avatarDefaultImportSetting", 0);
            for (int i = 0; i < dropdownMenu.getMenu().size(); i++) {
                MenuItem item = dropdownMenu.getMenu().getItem(i);
                if (item.getItemId() == R.id.import_only_where_missing) {
                    if (currentImportSetting == 0) {
                        item.setChecked(true);
                    }
                } else if (item.getItemId() == R.id.import_none) {
                    if (currentImportSetting == 1) {
                        item.setChecked(true);
                    }
                } else if (item.getItemId() == R.id.import_all_but_mine && currentImportSetting == 2) {
                    item.setChecked(true);
                }
            }
            // Each choice writes the preference first and then updates the label with the same
            // number, which keeps both in step; an item with any other id still returns true,
            // consuming the click without changing anything.
            dropdownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.import_only_where_missing) {
                        AppUtils.setSharedPreferenceInt(SettingsAvatarsFragment.this.getActivity(), "avatarDefaultImportSetting", 0);
                        SettingsAvatarsFragment.this.updateImportAvatarsDropdownText(0);
                    } else if (menuItem.getItemId() == R.id.import_none) {
                        AppUtils.setSharedPreferenceInt(SettingsAvatarsFragment.this.getActivity(), "avatarDefaultImportSetting", 1);
                        SettingsAvatarsFragment.this.updateImportAvatarsDropdownText(1);
                    } else if (menuItem.getItemId() == R.id.import_all_but_mine) {
                        AppUtils.setSharedPreferenceInt(SettingsAvatarsFragment.this.getActivity(), "avatarDefaultImportSetting", 2);
                        SettingsAvatarsFragment.this.updateImportAvatarsDropdownText(2);
                    }
                    return true;
                }
            });
            dropdownMenu.show();
        }
    }

    /**
     * Turns the stored number into the row label using the same 0-2 mapping as the dropdown, e.g.
     * setting 2 gives the "all but mine" string; any other value leaves the current text as it is.
     */
    private void updateImportAvatarsDropdownText(int setting) {
        if (getView() != null && getActivity() != null) {
            TextView dropdownTitle = (TextView) getView().findViewById(R.id.importScreenDropdownText);
            if (setting == 0) {
                dropdownTitle.setText(R.string.avatar_import_setting_only_where_missing);
            } else if (setting == 1) {
                dropdownTitle.setText(R.string.avatar_import_setting_none);
            } else if (setting == 2) {
                dropdownTitle.setText(R.string.avatar_import_setting_all_but_mine);
            }
        }
    }

    private void updatePlaysListDropdown() {
        if (getView() != null && getActivity() != null) {
            View dropdownView = getView().findViewById(R.id.playsListDropdown);
            PopupMenu dropdownMenu = new PopupMenu(getActivity(), dropdownView);
            MenuCompat.setGroupDividerEnabled(dropdownMenu.getMenu(), true);
            dropdownMenu.getMenuInflater().inflate(R.menu.setting_avatars_plays_list, dropdownMenu.getMenu());
            // This mapping does not follow menu order: 0 = winners (also the default), 1 = none, 2
            // = all players, so with nothing stored the "winners" item is the one checked.
            int currentDisplaySetting = AppUtils.getSharedPreferenceInt(getActivity(), "playsListAvatarDisplayMode", 0);
            for (int i = 0; i < dropdownMenu.getMenu().size(); i++) {
                MenuItem item = dropdownMenu.getMenu().getItem(i);
                if (item.getItemId() == R.id.avatar_display_none) {
                    if (currentDisplaySetting == 1) {
                        item.setChecked(true);
                    }
                } else if (item.getItemId() == R.id.avatar_display_winners) {
                    if (currentDisplaySetting == 0) {
                        item.setChecked(true);
                    }
                } else if (item.getItemId() == R.id.avatar_display_all_players && currentDisplaySetting == 2) {
                    item.setChecked(true);
                }
            }
            // The numbers written here must match the check loop above and
            // updatePlaysListDropdownText; changing one without the others would make the label
            // and the checked item disagree.
            dropdownMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.avatar_display_none) {
                        AppUtils.setSharedPreferenceInt(SettingsAvatarsFragment.this.getActivity(), "playsListAvatarDisplayMode", 1);
                        SettingsAvatarsFragment.this.updatePlaysListDropdownText(1);
                    } else if (menuItem.getItemId() == R.id.avatar_display_winners) {
                        AppUtils.setSharedPreferenceInt(SettingsAvatarsFragment.this.getActivity(), "playsListAvatarDisplayMode", 0);
                        SettingsAvatarsFragment.this.updatePlaysListDropdownText(0);
                    } else if (menuItem.getItemId() == R.id.avatar_display_all_players) {
                        AppUtils.setSharedPreferenceInt(SettingsAvatarsFragment.this.getActivity(), "playsListAvatarDisplayMode", 2);
                        SettingsAvatarsFragment.this.updatePlaysListDropdownText(2);
                    }
                    return true;
                }
            });
            dropdownMenu.show();
        }
    }

    /**
     * Label mapping for the plays-list mode: 1 = none, 0 = winners, 2 = all players; any other
     * value leaves the text unchanged.
     */
    private void updatePlaysListDropdownText(int showValue) {
        if (getView() != null && getActivity() != null) {
            TextView dropdownTitle = (TextView) getView().findViewById(R.id.playsListDropdownText);
            if (showValue == 1) {
                dropdownTitle.setText(R.string.plays_avatar_display_none);
            } else if (showValue == 0) {
                dropdownTitle.setText(R.string.plays_avatar_display_winners);
            } else if (showValue == 2) {
                dropdownTitle.setText(R.string.plays_avatar_display_all_players);
            }
        }
    }

    @Override
    public int getNavDrawerItemId() {
        // Returns the same drawer item id that SettingsBetaFragment returns.
        return R.id.nav_settings;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_avatars, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        // Returns early when detached, since every step below needs both the activity and the
        // view.
        if (getActivity() == null || getView() == null) {
            return;
        }
        getActivity().setTitle(getString(R.string.title_avatar_settings));
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.useRandomColorSwitch, "defaultAvatarUseRandomColors", false, false);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.overviewScreenSwitch, "avatarHideOnOverviewScreen", false, true);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.playOverviewScreenSwitch, "avatarHideOnPlayOverviewScreen", false, true);
        SettingsFragment.setSwitchPreferenceKey(getActivity(), getView(), R.id.editPlayScreenSwitch, "avatarHideOnEditPlayScreen", false, true);
        // Listeners and labels are set in onResume rather than in onCreateView, so each return to
        // the screen reads both preferences again and refreshes the labels.
        getView().findViewById(R.id.playsListDropdown).setOnClickListener(view -> {
            updatePlaysListDropdown();
        });
        // Reads with default 0, the same default the dropdown uses, so the label and the checked
        // item agree when the preference was never set.
        int currentShowValue = AppUtils.getSharedPreferenceInt(getActivity(), "playsListAvatarDisplayMode", 0);
        updatePlaysListDropdownText(currentShowValue);
        getView().findViewById(R.id.importScreenDropdown).setOnClickListener(view -> {
            updateImportAvatarsDropdown();
        });
        int currentImportSetting = AppUtils.getSharedPreferenceInt(getActivity(), "avatarDefaultImportSetting", 0);
        updateImportAvatarsDropdownText(currentImportSetting);
    }
}
