package nl.pelnotia.boardgamestats.fragments;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.ScanQrActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {

    private FilterSettings filterSettings;
    private Tag selectedTag;



    private boolean filterIsActive;

    private String titleWithoutTags;


    Button filterStats2Button;

    /**
     * Null means the count is still being loaded; see updatePlaysCount.
     */
    Integer playCount = 0;
    private void sharePlaysButtonAction(List<DataClass> selectedPlays) {
        final ArrayList<Play> selectedPlaysFinal = toPlaysList(selectedPlays);
        // With nothing selected, no share menu is shown.
        if (selectedPlaysFinal.size() == 0)
            return;


        final PopupMenu menu = new PopupMenu(getActivity(), action2Button);
        menu.getMenuInflater().inflate(R.menu.plays_share_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Each id is tested separately; at most one matches, and the click is always
                // reported as handled.
                if (item.getItemId() == R.id.menu_social_share)
                    sharePlays(selectedPlaysFinal);
                if (item.getItemId() == R.id.menu_send_play_file)
                    sendPlays(selectedPlaysFinal);
                if (item.getItemId() == R.id.menu_post_to_bgg)
                    postPlays(selectedPlaysFinal);
                if (item.getItemId() == R.id.menu_qr)
                    MainActivity.createPlaysQR(getActivity(), selectedPlaysFinal, getView().findViewById(R.id.playsProgressBar));
                return true;
            }
        });
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                action2Button.setPressed(false);
            }
        });
        menu.show();
        // The anchor button is shown pressed 70 ms after the menu opens, and the dismiss listener
        // releases it.
        action2Button.postDelayed(new Runnable() {
            @Override
            public void run() {
                action2Button.setPressed(true);
            }
        }, 70);

    }


    boolean hasFixedFilter = false;
    private void showSettingsMenu(final View settingsButton) {
        AppUtils.getBggAuthorizer().getLoggedInUserId(getActivity(), new BGGAuthorizer.BGGLoginUserIdResultHandler()  {
            @Override
            public void handleResult(String loggedInUserId, String loggedInUserName, BGGAuthorizer.BGGAuthorizationStatus status) {
                // The login lookup answers asynchronously and may return after the activity has
                // gone or is finishing. Building a PopupMenu without an activity would fail, so
                // the menu is skipped.
                if (getActivity() == null || getActivity().isFinishing())
                    return;


                PopupMenu menu = new PopupMenu(getActivity(), settingsButton);
                MenuCompat.setGroupDividerEnabled(menu.getMenu(), true);


                menu.getMenuInflater().inflate(R.menu.context_plays_list_settings, menu.getMenu());

                final boolean showIcons = AppUtils.getSharedPreferenceBool(getActivity(), "ShowNewAndStartInPlays", false);
                final boolean markHavingImages = AppUtils.getSharedPreferenceBool(getActivity(), "BggMarkPlaysHavingImages", true);
                final boolean showUnpostedPlays = AppUtils.getSharedPreferenceBool(getActivity(), "BggMarkUnsyncedInLists", false);
                final boolean showExpansions = AppUtils.getSharedPreferenceBool(getActivity(), "PlaysListDisplayExpansions", true);
                final boolean showBoardsVariants = AppUtils.getSharedPreferenceBool(getActivity(), "PlaysListDisplayBoardsVariants", false);
                final boolean showTags = AppUtils.getSharedPreferenceBool(getActivity(), "PlaysListDisplayTags", true);
                final boolean showGameImages = AppUtils.getSharedPreferenceBool(getActivity(), "PlaysListDisplayGameImages", false);

                // The import entries appear only on the plain, unrestricted list: no game, player
                // or location id, and none of the imported, unposted, without-game or image
                // filters.
                boolean displayImport = mGameId == 0 && mPlayerId == 0 && mLocationId == 0 && !onlyImported && !onlyUnposted && !onlyWithoutGame && onlyWithImagesType == 0;
                // 0 = winners, 1 = none, 2 = all players
                int avatarDisplayMode = AppUtils.getSharedPreferenceInt(PlaysFragment.this.getActivity(), "playsListAvatarDisplayMode", 0);

                // Only top-level items and one level of submenu items are visited. Toggles nested
                // deeper would keep their XML defaults.
                for (int i = 0; i < menu.getMenu().size(); i++) {
                    MenuItem menuItem = menu.getMenu().getItem(i);
                    if (menuItem.hasSubMenu()) {
                        SubMenu subMenu = menuItem.getSubMenu();
                        for (int j = 0; j < subMenu.size(); j++) {
                            MenuItem menuItemInner = subMenu.getItem(j);
                            if (menuItemInner.getItemId() == R.id.menu_toggle_new_and_start_icons) {
                                menuItemInner.setChecked(showIcons);
                                menuItemInner.setTitle(Html.fromHtml(String.format(getString(R.string.display_new_and_start_icons), "&nbsp;<img src=\"icon_star\">", "&nbsp;<img src=\"icon_flag\">"), new AppUtils.ImageGetter(getActivity(), 20), null));
                            }
                            else if (menuItemInner.getItemId() == R.id.menu_toggle_mark_plays_having_images) {
                                menuItemInner.setChecked(markHavingImages);
                                // Marking plays that have images can be toggled only when avatars
                                // are off or the avatar mode is 1 (none).
                                menuItemInner.setEnabled(!enableAvatars || avatarDisplayMode == 1);

                            }
                            else if (menuItemInner.getItemId() == R.id.menu_toggle_mark_unposted_plays) {
                                menuItemInner.setChecked(showUnpostedPlays);

                            }
                            else if (menuItemInner.getItemId() == R.id.menu_toggle_game_images) {
                                menuItemInner.setChecked(showGameImages);

                            }
                            else if (menuItemInner.getItemId() == R.id.menu_toggle_expansions) {
                                menuItemInner.setChecked(showExpansions);

                            }
                            else if (menuItemInner.getItemId() == R.id.menu_toggle_boards_variants) {
                                menuItemInner.setChecked(showBoardsVariants);

                            }
                            else if (menuItemInner.getItemId() == R.id.menu_toggle_tags) {
                                menuItemInner.setChecked(showTags);
                                menuItemInner.setVisible(taggingActive && playTaggingActive);

                            }
                        }

                    }
                    else {
                        if (menuItem.getItemId() == R.id.menu_reset_filter) {
                            // Reset is offered only when deep stats are on and a filter is
                            // currently active.
                            menuItem.setVisible(deepstatsActive && filterSettings.isFilterActive());
                        }
                        else if (menuItem.getItemId() == R.id.menu_selection_header || menuItem.getItemId() == R.id.menu_select_unposted_plays) {
                            // Selecting unposted plays needs a logged-in user; a null id hides
                            // these entries.
                            menuItem.setVisible(loggedInUserId != null);
                        }
                        else if (menuItem.getItemId() == R.id.menu_import_header || menuItem.getItemId() == R.id.menu_import_board_game_arena || menuItem.getItemId() == R.id.menu_import_yucata ||
                                menuItem.getItemId() == R.id.menu_import_boardgamegeek || menuItem.getItemId() == R.id.menu_import_file) {
                            menuItem.setVisible(displayImport);

                            if (menuItem.getItemId() == R.id.menu_import_file) {
                                PackageManager packageManager = getActivity().getPackageManager();
                                // Even when the other import entries are shown, the file import
                                // entry stays hidden on devices without any camera feature.
                                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                                    menuItem.setVisible(false);
                            }
                        }
                        else if (menuItem.getItemId() == R.id.avatar_display_none) {
                            if (avatarDisplayMode == 1)
                                menuItem.setChecked(true);
                        }
                        else if (menuItem.getItemId() == R.id.avatar_display_winners) {
                            if (avatarDisplayMode == 0)
                                menuItem.setChecked(true);
                        }
                        else if (menuItem.getItemId() == R.id.avatar_display_all_players) {
                            if (avatarDisplayMode == 2)
                                menuItem.setChecked(true);
                        }
                    }
                }

                // The whole avatar-mode choice group is hidden when avatars are disabled, whatever
                // mode is stored.
                menu.getMenu().setGroupVisible(R.id.avatarDisplayChoice, enableAvatars);

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.menu_toggle_new_and_start_icons) {
                            // Each toggle stores the inverse of the value read when the menu was
                            // built, then redraws the rows so the new preference takes effect.
                            AppUtils.setSharedPreferenceBool(getActivity(), "ShowNewAndStartInPlays", !showIcons);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_toggle_mark_plays_having_images) {
                            AppUtils.setSharedPreferenceBool(getActivity(), "BggMarkPlaysHavingImages", !markHavingImages);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_toggle_mark_unposted_plays) {
                            AppUtils.setSharedPreferenceBool(getActivity(), "BggMarkUnsyncedInLists", !showUnpostedPlays);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_toggle_game_images) {
                            AppUtils.setSharedPreferenceBool(getActivity(), "PlaysListDisplayGameImages", !showGameImages);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_toggle_expansions) {
                            AppUtils.setSharedPreferenceBool(getActivity(), "PlaysListDisplayExpansions", !showExpansions);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_toggle_boards_variants) {
                            AppUtils.setSharedPreferenceBool(getActivity(), "PlaysListDisplayBoardsVariants", !showBoardsVariants);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_toggle_tags) {
                            AppUtils.setSharedPreferenceBool(getActivity(), "PlaysListDisplayTags", !showTags);

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if (item.getItemId() == R.id.menu_reset_filter) {

                            // Resetting starts from an empty FilterSettings but keeps the imported
                            // and unposted restrictions this list was opened with. It marks the
                            // filter active, persists it only for the all-plays list, and reloads
                            // through onResume.
                            filterSettings = new FilterSettings();
                            if (onlyImported)
                                filterSettings.setOnlyImported(true);
                            if (onlyUnposted)
                                filterSettings.setOnlyUnposted(true);
                            filterSettings.setFilterActive(true);
                            if (showingAllPlays)
                                filterSettings.saveForContextName(getActivity(), "Plays");
                            onResume();

                        }
                        else if (item.getItemId() == R.id.menu_select_unposted_plays) {
                            selectUnpostedPlays();
                        }
                        else if (item.getItemId() == R.id.menu_import_board_game_arena) {
                            pushViewController(SettingsImportYucataBgaFragment.newInstance(SettingsImportYucataBgaFragment.OnlinePlayImportType.BGA), true, true, true, null, false);
                        }
                        else if (item.getItemId() == R.id.menu_import_yucata) {
                            pushViewController(SettingsImportYucataBgaFragment.newInstance(SettingsImportYucataBgaFragment.OnlinePlayImportType.Yucata), true, true, true, null, false);
                        }
                        else if (item.getItemId() == R.id.menu_import_boardgamegeek) {
                            pushViewController(new SettingsBggImportPlaysFragment(), true, true, true, null, false);
                        }
                        else if (item.getItemId() == R.id.menu_import_file) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("application/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            selectImportFile.launch(intent);
                        }
                        else if (item.getItemId() == R.id.menu_scan_qr) {
                            scanQRLauncher.launch(new Intent(PlaysFragment.this.getActivity(), ScanQrActivity.class));
                        }
                        else if (item.getItemId() == R.id.avatar_display_none) {
                            // The preference and lastAvatarDisplayMode are set together so they
                            // agree. Modes: 0 = winners, 1 = none, 2 = all players.
                            AppUtils.setSharedPreferenceInt(PlaysFragment.this.getActivity(), "playsListAvatarDisplayMode", 1);
                            lastAvatarDisplayMode = 1;
                            myPlayRecyclerViewAdapter.update();
                        }
                        else if (item.getItemId() == R.id.avatar_display_winners) {
                            AppUtils.setSharedPreferenceInt(PlaysFragment.this.getActivity(), "playsListAvatarDisplayMode", 0);
                            lastAvatarDisplayMode = 0;
                            myPlayRecyclerViewAdapter.update();
                        }
                        else if (item.getItemId() == R.id.avatar_display_all_players) {
                            AppUtils.setSharedPreferenceInt(PlaysFragment.this.getActivity(), "playsListAvatarDisplayMode", 2);
                            lastAvatarDisplayMode = 2;
                            myPlayRecyclerViewAdapter.update();
                        }
                        return true;
                    }
                });


                menu.show();
            }
        });


    }

    private void showTagsDropdown(View view) {
        CollectionDropdownContainer newFragment = CollectionDropdownContainer.newInstance(selectedTag, "Play", null, null, titleWithoutTags);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Create and show the dialog.
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        // An existing "dialog" fragment is removed in the same transaction, so only one dropdown
        // is shown at a time.
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack("dialog");

        newFragment.show(transaction, "dialog");
        // Runs the show transaction right away instead of waiting for the next main-loop pass.
        getActivity().getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * With a fixed filter the title is just the play count. 0 gives an empty title, and with
     * multiplePlays the count gets a "≠" prefix, e.g. 5 becomes "≠5".
     */
    private String titleForTagFilter(int playCount,boolean multiplePlays) {
        if (hasFixedFilter) {
            if (playCount == 0) {
                return "";
            }
            else
                return (multiplePlays ? "\u2260" : "") + ""+String.valueOf(playCount);
        }

        // If no label can be built from the selected positive and negative tags, the generic
        // tag-filter string is used.
        String title = FilterRuleTag.labelForRules(getActivity(), FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()), null, true);

        if (title != null)
            return title;
        else
            return getString(R.string.filter_tag);
    }


    private ArrayList<Play> toPlaysList(List<DataClass> selectedPlays) {
        ArrayList<Play> selectedPlaysFinal = new ArrayList<Play>();
        // Every element is cast to Play, so the list must contain only plays; anything else throws
        // ClassCastException.
        selectedPlays.forEach(dataClass -> selectedPlaysFinal.add((Play)dataClass));
        return selectedPlaysFinal;
    }




    private void updateFilterStats2Button() {

        // The button may not exist for this layout or may not be created yet.
        if (filterStats2Button == null)
            return;
        // The button only counts as active once a positive count has arrived; null (count still
        // loading) and 0 both leave it disabled with the grey icon.
        boolean filterActive = filterIsActive && playCount != null && playCount > 0;
        Drawable d = ContextCompat.getDrawable(getActivity(), filterActive ? R.drawable.menu_show_detail_white : R.drawable.menu_show_detail_grey);
        double sizeFraction = 0.13;
        // The icon is drawn at 13% of its intrinsic size, e.g. 200×200 px becomes 26×26 px. The
        // int cast truncates.
        d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * sizeFraction), (int)(d.getIntrinsicHeight() * sizeFraction));

        filterStats2Button.setCompoundDrawables(null, null, d, null);
        filterStats2Button.setEnabled(filterActive);
    }

    private void updatePlaysCount() {
        // Clearing the count first marks it as pending, so anything reading playCount before the
        // background query finishes treats it as unknown rather than stale.
        playCount = null;
        new AsyncTask<Integer, Float, Integer>() {
            protected Integer doInBackground(Integer... params) {
                // The per-player count is used only when no filter is active, or the filter
                // selects exactly this one player without the exact-player rule. Any other player
                // filter falls through to the location or all-plays count, which applies
                // filterSettings in full.
                if (mPlayerId != 0 && (!filterSettings.isFilterActive() || (filterSettings.getFilteredPlayerIds().size() == 1 && filterSettings.getFilteredPlayerIds().get(0) == mPlayerId && !filterSettings.isExactPlayerFilter()))) {
                    return dataLoader.getPlayCountForPlayerId(mPlayerId, filterSettings, selectedTag != null ? selectedTag.getId() : null);
                } else if (mLocationId != 0) {
                    return dataLoader.getPlayCountForLocationId(mLocationId, filterSettings, selectedTag != null ? selectedTag.getId() : null);
                }
                return dataLoader.getAllPlaysCount(filterSettings,
                        onlyImported,
                        onlyWithoutGame,
                        onlyWithImagesType,
                        onlyUnposted,
                        selectedTag != null ? selectedTag.getId() : null);
            }

            // Runs on the main thread, so playCount and the status text are updated there. The -1
            // argument is passed on to updateStatusText unchanged.
            protected void onPostExecute(Integer result) {
                playCount = result;
                updateStatusText(-1);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
