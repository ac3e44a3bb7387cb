/*
 * Shows the games of the group chosen in the title dropdown. It keeps that group's filter in
 * activeFilter and lets the user edit, save, rename or delete filters, bulk-edit or delete
 * selected games, refresh BGG details and pick a random game. onResume calls displayGames to draw
 * the list and filter chips, then updateGames. updateGames resolves selectedGroup from the stored
 * group name, rebuilds activeFilter and loads the games on a background task. Each filter chip
 * opens a popup. The result comes back through onActivityResult, where the stored FilterHandler or
 * one of the static process*ActivityResult methods turns it into a new activeFilter.
 * setCustomFilterIfApplicable may then persist it, and onResume reloads the list.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import nl.pelnotia.boardgamestats.adapters.MyGameRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.MenuInflater;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlayTime;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlayerCount;
import androidx.fragment.app.FragmentActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule.FilterType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggLanguage;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList.BggFilterListType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount.PlayerCountFilterType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggWeight;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggYearPublished;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import org.json.JSONObject;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.statistics.gameFilter.SimpleFilterRule;
import java.util.Collections;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.Menu;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.stream.Collectors;
import java.math.BigDecimal;
import java.util.Random;
import nl.pelnotia.boardgamestats.adapters.SelectableRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.GameGroup;

/**
 * Shows the game list for the selected group. It also holds the simple filters (collection, age,
 * play count) that are kept in sync with the advanced FilterDefinition in activeFilter.
 *
 * Lists games and builds the filter dialogs for play time, player count and tags, along with
 * saving and renaming filters.
 *
 * Lists the user's games and keeps the game filter in effect. It also gets notifications from
 * MainActivity through NotificationObserver.
 *
 * Lists the games, shows the filter bar or saved-filter header for the selected group, and keeps
 * the action-bar filter item in step with it.
 */
public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {
    /**
     * Key of a one-shot flag that onResume reads under the same literal. When the flag is set,
     * onResume clears it, drops allRelevantGames and the adapter's copy, and empties
     * checkedBggIds, so every game's BGG details are checked again.
     */
    public static final String PREF_BGG_PROPERTIES_RESET = "bggPropertiesReset";
    /**
     * Argument key that onCreate reads as the same literal. When it is set, the home button closes
     * the activity if the fragment is selecting and nothing has been picked.
     */
    public static final String ARG_SELECTION_MANDATORY = "selectionMandatory";
    /**
     * Argument key that onCreate reads as the same literal. When it is set, displayGames shows the
     * "select game" subtitle used when picking a game for a score sheet.
     */
    public static final String ARG_IS_SELECT_FOR_SCORE_SHEET = "isSelectForScoreSheet";
    /**
     * Argument key that onCreate reads as the same literal. Its value goes to the first adapter
     * displayGames builds and is then reset, so it affects only that first list.
     */
    public static final String ARG_TURN_ON_EXPANSIONS = "turnOnExpansions";
    /**
     * Guards the floating add button against repeated taps. The first tap clears it and only the
     * non-toolbar branch of onResume sets it back, so a second tap before the fragment resumes
     * does nothing.
     */
    private boolean addButtonEnabled = true;
    private boolean selectionMandatory = false;
    /**
     * Group whose games are listed. updateGames resolves it from the group name stored in shared
     * preferences. When it is null, titles and hints fall back to the all-games wording.
     */
    Group selectedGroup = null;
    private boolean isSelectForScoreSheet = false;
    /**
     * The snackbar last shown by updateSnackbar. While it is visible it is reused, so consecutive
     * sync messages replace each other instead of stacking.
     */
    private Snackbar snackbar = null;
    /**
     * Menu item that toggles multi-select editing. It is hidden while selecting and while search
     * is open, and searchHidden shows it again.
     */
    private MenuItem selectMenuItem = null;
    /**
     * Chip views in the filter bar. The add*Filter methods create them and
     * updateFiltersForSelectedGroup relabels them. A chip that setupFilter did not create stays
     * null, which is why gameTypeFilter and playerCountFilter are null-checked before use.
     */
    private View filterBar, filterBarButtons, statusFilter, designerFilter, ratingFilter, ageFilter,
            gameTypeFilter, playerCountFilter, playCountFilter, playTimeFilter, tagFilter;
    /**
     * Header that replaces the filter bar while a saved or tag filter is shown but not being
     * edited. setupFilter looks it up in the activity layout.
     */
    private View savedFilterHeader = null;
    /**
     * Handler from the last simple filter popup. onActivityResult gives it the popup's result for
     * ACTIVITY_RESULT_FILTER_ANYTHING. If it is null that result is ignored, and assigning the
     * null returned by BGG-style popups clears any earlier handler.
     */
    private FilterHandler filterHandler;

    /**
     * Filter applied to the list; null means no filter. The popup handlers often change this same
     * object in place before returning it, so the edits can be visible before onActivityResult
     * assigns it.
     */
    FilterDefinition activeFilter;
    /**
     * True after the Edit button on a saved filter header is tapped. updateFiltersForSelectedGroup
     * then shows the full bar with Save/Done, Rename and Delete. Saving a filter and changing the
     * group reset it.
     */
    private boolean editingSavedFilter = false;
    /**
     * Action-bar item that toggles between All Games and the custom filter. updateFilterMenuItem
     * sets its icon and visibility and does nothing until onCreateOptionsMenu has assigned it.
     */
    private MenuItem filterMenuItem;
    /**
     * When set, the next onResume only runs the parent's resume and clears the flag, skipping the
     * redraw and reload once.
     */
    boolean toolbarActionActive;

    /**
     * Read from the "EnableRatings" preference in onCreate. It only chooses which BGG deletion
     * warning checkGamesToDelete appends.
     */
    private boolean enableRatings;
    /**
     * Whether tagging is on, from AppUtils.hasTagging. It switches setupFilter to the two-row bar
     * with action buttons and changes chip titles from the generic "any" label to named ones.
     */
    private boolean taggingActive = false;

    /**
     * Backing list handed to the adapter in displayGames, both when it is created and on every
     * rebind.
     */
    ArrayList<Game> games = new ArrayList<>();
    private ArrayList<DataClass> editingItems = null;
    /**
     * Per-game detail cache keyed by game id. cacheDetailsFromGames fills it and
     * putDetailsFromCacheIntoGames copies entries back into freshly loaded Game objects.
     */
    private HashMap<Long, Game.GameDetailCache> cachePerGameId = new HashMap<>();

    private boolean turnOnExpansions = false;
    /**
     * Notifications that arrived while notifyOfChanges was already running. Null means none are
     * pending. An empty list means a full refresh is pending. Otherwise it holds the BGG ids to
     * update.
     */
    private List<Integer> moreToNotifyReceived;
    /**
     * Set to true when updateGames starts a load. While it and displayGames' isUpdated argument
     * are both true, displayGames keeps the current items instead of rebinding them.
     */
    boolean isLoading;

    /**
     * Separate queuer, created lazily, that loads only BGG properties and runs by itself. It is
     * used for games whose type is already known, and for manual reloads from the edit menu.
     */
    private BGGXmlQueuer propertyReader;
    /**
     * Number of BGG ids queued for loading, exposed via getTotalToLoadCount.
     * checkForGamesNeedingUpdatedInfo resets it to the new count, while reloadBGGProperties adds
     * to it.
     */
    private int totalToLoadCount;
    /**
     * Every game relevant for BGG checks, loaded by loadAllRelevantGames. It is null until first
     * loaded and after a properties reset in onResume.
     */
    private List<Game> allRelevantGames;
    /**
     * Prevents loadAllRelevantGames from starting a second load while one is running.
     */
    private boolean allRelevantGamesLoading;

    // Tracking games for which we have checked the properties this session:
    private HashSet<Integer> checkedBggIds = new HashSet<>();
    /**
     * Re-entry guard for checkForGamesNeedingUpdatedInfo. loadAllRelevantGames reads it so that it
     * skips scheduling a check while one is running.
     */
    private boolean currentlyCheckingGames;
    /**
     * True while notifyOfChanges handles a notification. A nested call during that time is queued
     * in moreToNotifyReceived instead of being processed at once.
     */
    private boolean processingNotify;

    /**
     * Reports how a delete ended: fully done, partly done, or cancelled.
     *
     * Completion callbacks for startDeleteGames: deletionDone after a full run and
     * deletionPartlyDone after a user stop. startDeleteGames never calls cancelled.
     */
    interface GameDeletionResultHandler {
        void deletionDone();

        void deletionPartlyDone();

        /**
         * Called by checkGamesToDelete when a confirmation dialog is cancelled or dismissed, and
         * when deletion is blocked because some games have plays.
         */
        void cancelled();
    }

    /**
     * Turns a finished simple filter popup into a new filter definition. Implementations compare
     * the popup title with their own and return the filter unchanged when it differs, so a result
     * from a different popup cannot overwrite their part of the filter.
     */
    public interface FilterHandler {
        /**
         * onActivityResult passes null for settings, and each handler built in this class ignores
         * it. The list holds the option labels the popup returned.
         */
        FilterDefinition handle(String freeTextFilter, ArrayList<String> selectedItems, FilterSettings settings);
    }

    /**
     * Describes the tag filter chip: its title, whether it is AND-based, negated, or active, and
     * the selected tag ids. The list passed in is stored as is, not copied.
     *
     * Holds what the tag selector needs to open with the current filter's tags and mode.
     *
     * Describes how the tag filter control is shown: its title, whether it spans several AND
     * rules, whether its single tag is excluded, whether it is active, and which tag ids count as
     * selected.
     *
     * Holds what the tag filter chip shows: title, AND/OR icon, negation and active state.
     */
    static class TagFilterInfo {
        public String title;
        public boolean isAndTagFilter;
        public boolean isNegative;
        public boolean isActive;
        List<Long> selectedTagIds;

        public TagFilterInfo(String title, boolean isAndTagFilter, boolean isNegative, boolean isActive, List<Long> selectedTagIds) {
            this.title = title;
            this.isAndTagFilter = isAndTagFilter;
            this.isNegative = isNegative;
            this.isActive = isActive;
            this.selectedTagIds = selectedTagIds;
        }
    }

    /**
     * Adds the collection status chip. A filter with advanced status rules opens the full advanced
     * editor. Otherwise the simple popup opens and its handler is stored, so onActivityResult can
     * apply the chosen statuses. filterType is passed on as the label the popup shows for "nothing
     * selected".
     */
    private void addCollectionFilter(LinearLayout filterBar, String collectionStatusTitle, String filterType) {
        statusFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_collectionstatus, collectionStatusTitle, false, true, true);
        statusFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static popup helpers need a live Activity, so a click after the fragment has
                // detached is ignored.
                if(getActivity()==null)
                    return;

                // A status filter that the simple popup cannot represent is edited in the advanced
                // screen instead, so it is not flattened to a single rule.
                if(activeFilter!=null && activeFilter.isAdvancedStatusFilter()) {
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                } else
                    filterHandler = displayCollectionFilter(getActivity(), GamesFragment.this, activeFilter, filterType);
            }
        });

    }

    /**
     * Adds the player count chip. Non-advanced filters open the combined BGG player count popup.
     * Its result comes back as a BGG filter result, not through filterHandler, so nothing is
     * stored here.
     */
    private void addPlayerCountFilter(LinearLayout filterBar, String title, final String filterType) {
        playerCountFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_playercount, title, false, true, true);
        playerCountFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The advanced editor is used when the filter's player count rules cannot be shown
                // as one simple choice.
                if(activeFilter!=null && activeFilter.isAdvancedPlayerCountFilter())
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                else
                    showFilterPopup(getActivity(), GamesFragment.this, activeFilter, FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED);
            }
        });
    }

    /**
     * Adds the play count chip. A simple filter opens the range popup and keeps its handler. A
     * filter with play rules beyond simple min/max counts goes to the advanced editor.
     */
    private void addPlayCountFilter(LinearLayout filterBar, String title, final String filterType) {
        playCountFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_plays, title, false, true, true);
        playCountFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activeFilter!=null && activeFilter.isAdvancedPlayCountFilter()) {
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                } else
                    filterHandler = displayPlayCountFilter(getActivity(), GamesFragment.this, activeFilter);
            }
        });
    }

    /**
     * Adds the designer chip. showFilterPopup returns null for this type, so the assignment clears
     * any earlier handler and the result comes back as a BGG filter result.
     */
    private void addDesignerFilter(LinearLayout filterBar, String title, final String filterType) {
        designerFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_lightbulb, title, false, true, true);
        designerFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than one designer rule cannot be edited in the single-rule popup, so the
                // advanced editor is used.
                if(activeFilter!=null && activeFilter.getDesignerRulesAnd().size() > 1)
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                else
                    filterHandler = showFilterPopup(getActivity(), GamesFragment.this, activeFilter, FilterRule.FilterType.BGG_FILTER_DESIGNER);
            }
        });
    }

    /**
     * Adds the rating chip. It always opens the BGG rating popup, whose result is handled by
     * processBggFilterActivityResult.
     */
    private void addRatingFilter(LinearLayout filterBar, String title, final String filterType) {
        ratingFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_rating, title, false, true, true);
        ratingFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup(getActivity(), GamesFragment.this, activeFilter, FilterRule.FilterType.BGG_FILTER_BGG_RATING);
            }
        });
    }

    /**
     * Adds the play time chip. filterType is passed to displayPlayTimeFilter as the label shown
     * when no range is selected, and the returned handler later converts the chosen labels into
     * minutes.
     */
    private void addPlayTimeFilter(LinearLayout filterBar, String title, final String filterType) {
        playTimeFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_time, title, false, true, true);
        playTimeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterHandler = displayPlayTimeFilter(getActivity(), GamesFragment.this, activeFilter, filterType);
            }
        });
    }

    /**
     * Adds the tag chip, whose title, icon and active state come from getTagFilterInfo computed in
     * non-play mode. A tag filter too complex for the selector goes to the advanced editor.
     */
    private void addTagFilter(LinearLayout filterBar, String admittedTag) {
        TagFilterInfo tagFilterInfo = getTagFilterInfo(getActivity(), activeFilter, false);
        // The AND variant of the tag icon marks filters with one rule per tag. The other variant
        // marks a single rule.
        tagFilter = AppUtils.addFilterToBar(getActivity(), filterBar, tagFilterInfo.isAndTagFilter ? R.drawable.small_tags_and : R.drawable.small_tags, tagFilterInfo.title, false, tagFilterInfo.isActive, true);

        tagFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activeFilter!=null && activeFilter.isAdvancedTagFilter())
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                else
                    filterHandler = displayTagFilter(getActivity(), GamesFragment.this, activeFilter, null);
            }
        });
    }

    /**
     * Adds the minimum age chip. Its popup handler both replaces the field and is returned, so the
     * assignment here stores the same object again.
     */
    private void addMinAgeFilter(LinearLayout filterBar, String title) {
        ageFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_playerage, title, false, true, true);
        ageFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterHandler = displayMinAgeFilter();
            }
        });
    }

    /**
     * Keeps each game's detail cache by id so it can be restored after a reload. A null list is
     * ignored. The loop runs over a copy, so the caller's list is not iterated directly, and a
     * repeated id keeps the last game's cache.
     */
    void cacheDetailsFromGames(ArrayList<Game> games) {
        if(games!=null)
            for (Game game : new ArrayList<>(games))
                cachePerGameId.put(game.getId(), game.getDetailCache());
    }

    /**
     * Queues BGG loads for relevant games not yet checked this session. Games with an unknown
     * base/expansion type go to the shared queuer for full details. Games with a known type and
     * stale or missing update times go to the property-only queuer. It expects allRelevantGames to
     * be loaded, and it does nothing while already running or while the fragment is selecting.
     */
    private void checkForGamesNeedingUpdatedInfo() {
        if(currentlyCheckingGames || isSelecting)
            return;

        currentlyCheckingGames = true;
        Log.d("GamesFragment", "Checking for games that might need loading more details");
        List<Game> gameList = new ArrayList<>();
        // Only games with a positive BGG id that were not checked earlier this session are
        // considered, so repeated calls do not queue the same game again.
        for(Game game : allRelevantGames)
            if(game.getBggId() != null && game.getBggId() > 0 && !checkedBggIds.contains(game.getBggId()))
                gameList.add(game);

        // With no candidates, nothing is queued and totalToLoadCount keeps its previous value.
        if(!gameList.isEmpty()) {
            Log.d("GamesFragment", "Collection games that need loading more details");
            List<Integer> collectionGames = new ArrayList<>();
            List<Integer> propertyOnlyGames = new ArrayList<>();

            // Current time in seconds since the epoch, the unit the code assumes for the stored
            // BGG update time.
            long currentTime = (new Date().getTime()) / 1000;
            for (Game game : gameList) {
                // Games with known base/expansion info only need their properties refreshed after 30 days
                if(game.getBaseGame()!=null && game.getExpansion() != null) {
                    // The threshold is 2,592,000 seconds (30 days). A game last updated 31 days
                    // ago differs by 2,678,400 seconds and is queued. One updated 10 days ago is
                    // skipped but still marked as checked.
                    if(game.getBgg_lastUpdateDateTime()==null || currentTime - game.getBgg_lastUpdateDateTime() > 60 * 60 * 24 * 30)
                        propertyOnlyGames.add(game.getBggId());
                } else
                    collectionGames.add(game.getBggId());
                // Every candidate is marked checked even when it was not queued, so it is not
                // looked at again until loadProperties or a properties reset clears the set.
                checkedBggIds.add(game.getBggId());
            }
            // Counts both queues together. For example, 3 type-unknown games and 2 stale ones give
            // 5.
            totalToLoadCount = 0;
            if (!collectionGames.isEmpty()) {
                Log.d("GamesFragment", "Adding " + collectionGames.size() + " to updateQueue for details");
                totalToLoadCount += collectionGames.size();
                // Full detail loads use the app-wide queuer, with no completion handler.
                AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(collectionGames, null);
            }
            if (!propertyOnlyGames.isEmpty()) {
                // The property-only queuer is created on first need and keeps running queued ids
                // automatically.
                if (propertyReader == null) {
                    propertyReader = new BGGXmlQueuer(getActivity());
                    propertyReader.setAutoRun(true);
                    propertyReader.setLoadPropertiesOnly(true);
                }
                Log.d("GamesFragment", "Adding " + propertyOnlyGames.size() + " to updateQueue for properties");
                totalToLoadCount += propertyOnlyGames.size();
                propertyReader.addGameIdsToUpdateQueue(propertyOnlyGames, null);
            }
            Log.d("GamesFragment", "Done checking for games that need loading more details");
        } else
            Log.d("GamesFragment", "No checks necessary");

        // Cleared when done. The whole check runs on the calling thread, so the flag only blocks
        // calls made while it is still running.
        currentlyCheckingGames = false;
    }

    /**
     * Shared preference keys for view and sort settings end in the group name. This copies every
     * such key from one name to another, using each key's own default when the source has no
     * value. It must run before the group is renamed, so the old name's keys can still be read.
     */
    private void copyViewAndSortSettings(String from, String to) {
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListShowExpansions-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListShowExpansions-"+from, true));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListUseLargeCells-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListUseLargeCells-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListUseGridView-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListUseGridView-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListHideGameType-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListHideGameType-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListHideCollectionStatus-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListHideCollectionStatus-"+from, false));
        // Grid
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridHideName-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridHideName-"+from, true));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridHidePlayCount-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridHidePlayCount-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridHideContextualInfo-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridHideContextualInfo-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridCollectionStatus-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridCollectionStatus-"+from, false));
        // Sort
        AppUtils.setSharedPreferenceString(getActivity(), getSortKeyForName(to), AppUtils.getSharedPreferenceString(getActivity(), getSortKeyForName(from), AppUtils.SortOption.ALPHABETICAL.name()));
        AppUtils.setSharedPreferenceBool(getActivity(), getSortKeyForName(to)+"-rev", AppUtils.getSharedPreferenceBool(getActivity(), getSortKeyForName(from)+"-rev", false));
        // Flex View
        AppUtils.setSharedPreferenceString(getActivity(), "gamesFlexibleListViewSettings-"+to, AppUtils.getSharedPreferenceString(getActivity(), "gamesFlexibleListViewSettings-"+from, null));
    }

    /**
     * Bulk delete from the editing toolbar. Every selected item is cast to Game. An empty
     * selection does nothing. Full and partial deletion both reload the list through onResume, and
     * a cancel leaves it as it is.
     */
    private void deleteGamesButtonAction(ImageButton view, ArrayList<DataClass> checkedItems) {
        if (checkedItems.size() == 0) return;
        List<Game> games = new ArrayList<>();
        for (DataClass item : checkedItems){
            games.add((Game)item);
        }

        checkGamesToDelete(games, new GameDeletionResultHandler() {
            @Override
            public void deletionDone() {
                onResume();
            }

            @Override
            public void deletionPartlyDone() {
                onResume();
            }

            @Override
            public void cancelled() {

            }
        });
    }

    /**
     * Opens the advanced filter editor in PopupActivity, passing the filter as JSON.
     * onActivityResult then reads the "filterDefinition" extra for
     * ACTIVITY_RESULT_ADVANCED_FILTER. A null definition opens an empty one.
     */
    public static void displayAdvancedFilter(Activity context, Fragment fragment, FilterDefinition definition) {
        if (definition == null) definition = new FilterDefinition();
        Intent viewFilterIntent = new Intent(context, PopupActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.ADVANCED_FILTER);
        // The popup receives a JSON snapshot, so edits there do not touch this object. The result
        // replaces activeFilter as a new FilterDefinition.
        bundle.putString("filterDefinition", definition.jsonValue());
        bundle.putBoolean("isFilterPopup",true);
        viewFilterIntent.putExtras(bundle);
        // When a fragment is given, it starts the popup so that request code ACTIVITY_RESULT_ADVANCED_FILTER comes back to the
        // fragment rather than the activity.
        if (fragment != null) {
            fragment.startActivityForResult(viewFilterIntent, MainActivity.ACTIVITY_RESULT_ADVANCED_FILTER);
        } else {
            context.startActivityForResult(viewFilterIntent, MainActivity.ACTIVITY_RESULT_ADVANCED_FILTER);
        }
    }

    /**
     * Shows the simple collection status popup with collection and wishlist options, and
     * preselects the statuses of a single collection rule. The returned handler writes the choice
     * back as exactly one non-negated collection rule. activeCollectionFilterText is the label for
     * having nothing selected.
     */
    private static FilterHandler displayCollectionFilter(Activity context, Fragment fragment, FilterDefinition advancedFilterDefinition, String activeCollectionFilterText) {
        String filterTitle = context.getString(R.string.collection_status_title);

        ArrayList<String> allOptions = CollectionStatus.getCollectionStatusNames(context);
        ArrayList<Integer> collectionOptionImages = CollectionStatus.getCollectionImageIds(context);
        ArrayList<String> wishlistOptions = CollectionStatus.getWishlistStatusNames(context);
        ArrayList<Integer> wishOptionImages = CollectionStatus.getWishlistImageIds(context);

        // getActiveSimpleCollectionFilter may add an empty collection rule to the passed
        // definition, so opening this popup can change the filter even if the user cancels.
        FilterRuleCollection activeRule = getActiveSimpleCollectionFilter(advancedFilterDefinition);
        // With no filter or several collection rules, nothing is preselected.
        ArrayList<String> selectedOptions = activeRule != null ? activeRule.getSelectedItemsList(context, allOptions, wishlistOptions) : null;

        FilterHandler collectionFilterHandler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String filterName, ArrayList<String> selectedValues, FilterSettings filterSettings) {
                // The handler captures the definition from when the popup opened and changes that
                // same object. A new definition is created only if there was none.
                FilterDefinition savedValue = advancedFilterDefinition;
                if (!filterTitle.equals(filterName)) return savedValue;

                if (savedValue == null) {
                    savedValue = new FilterDefinition();
                }
                // Several AND-ed collection rules are dropped and replaced by the one rule the
                // popup edits.
                if (savedValue.getCollectionRulesAnd().size() > 1) {
                    savedValue.getCollectionRulesAnd().clear();
                }
                if (savedValue.getCollectionRulesAnd().isEmpty()) {
                    savedValue.getCollectionRulesAnd().add(new FilterRuleCollection());
                }
                FilterRuleCollection rule = savedValue.getCollectionRulesAnd().get(0);
                // The selected labels are matched against both option lists to set the collection
                // and wishlist statuses of the rule.
                rule.updatedWithSelectedItemsList(selectedValues, allOptions, wishlistOptions);
                // A negated rule would mean "not these statuses", so the popup result is always
                // stored as a positive match.
                rule.setNegation(false);

                return savedValue;
            }
        };
        // Starts the popup. Its result returns to onActivityResult under the filter title and is
        // handed to the returned handler.
        AppUtils.showFilter(context, fragment, filterTitle, allOptions, collectionOptionImages,
                allOptions.get(2),
                wishlistOptions, wishOptionImages, selectedOptions,
                activeCollectionFilterText, true, false, 0, true, false);
        return collectionFilterHandler;
    }

    /**
     * Shows a single choice of minimum ages with labels built from the twelve values. The age
     * rule's current value is preselected. The handler writes the chosen age into activeFilter's
     * age rule, or removes the rule when nothing is chosen.
     */
    private FilterHandler displayMinAgeFilter(){
        String filterTitle = getString(R.string.suitable_from_age);

        ArrayList<String> allOptions = new ArrayList<>();
        // The labels are built in this order, so a label's index in allOptions is also its index
        // here.
        List<Integer> minAgeValues = Arrays.asList(2,3,4,5,6,8,10,12,14,16,18,21);
        for (Integer minAgeValue : minAgeValues){ allOptions.add(String.format(getString(R.string.n_and_up), minAgeValue));}

        ArrayList<String> selectedStringOptions = null;
        if (activeFilter != null && activeFilter.getAgeRule() != null) {
            // Only an exact match is preselected. For a stored age not in the list, or a null one,
            // the popup opens with nothing selected but still gets an empty list.
            Integer minAge = activeFilter.getAgeRule().minAge();
            selectedStringOptions = new ArrayList<>();
            for (int i = 0; i < minAgeValues.size(); i++){
                if (minAgeValues.get(i).equals(minAge)){
                    selectedStringOptions.add(allOptions.get(i));
                }
            }
        }

        filterHandler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String filterName, ArrayList<String> selectedValues, FilterSettings filterSettings) {
                if (!filterTitle.equals(filterName)) return activeFilter;
                // An empty selection removes the age rule but keeps the rest of the filter.
                if (selectedValues.size() != 0) {
                    // 100 remains only if no returned label matches a known option. With a
                    // matching label it is always replaced.
                    int minAge = 100;
                    // The loop stops at the first match in ascending order. If several labels came
                    // back, the youngest age wins: with "8 and up" and "12 and up" the rule gets
                    // 8.
                    for (int i = 0; i < allOptions.size(); i++){
                        if (selectedValues.contains(allOptions.get(i))){
                            minAge = minAgeValues.get(i);
                            break;
                        }
                    }
                    if (activeFilter == null) {
                        activeFilter = new FilterDefinition();
                    }
                    if (activeFilter.getAgeRule() == null) {
                        activeFilter.setAgeRule(new FilterRuleAge());
                    }
                    activeFilter.getAgeRule().setMinAge(minAge);
                } else if (activeFilter != null) {
                    activeFilter.setAgeRule(null);
                }
                return activeFilter;
            }
        };
        AppUtils.showFilter(getActivity(), GamesFragment.this, filterTitle, allOptions, null,
                selectedStringOptions, getString(R.string.any_age), false, false, 0, true, false);
        return filterHandler;
    }

    /**
     * Shows play count ranges as options and maps them to and from FilterRulePlay rules: "never"
     * and "at least once" rules, or an at-least/at-most pair. The handler joins all chosen ranges
     * into one span from the smallest minimum to the largest maximum.
     */
    private static FilterHandler displayPlayCountFilter(Activity context, Fragment fragment, FilterDefinition advancedFilterDefinition) {
        String filterTitle = context.getString(R.string.play_count_title);

        ArrayList<String> allOptions = new ArrayList<>();
        /** These variables define start and end values of each option, i.e. "not played" means values [0,0],
         and "played 1 to 4 times" means values [1,4]. */
        List<Integer> minimumValues = Arrays.asList(0, 1, 1, 5, 10, 25, 50, 100, 200, 500, 1000, 2000);
        // Parallel to minimumValues by index. 100000 stands for "no upper limit" in the
        // at-least-once and last options and in the reading-back code.
        List<Integer> maximumValues = Arrays.asList(0, 100000, 4, 9, 24, 49, 99, 199, 499, 999, 1999, 100000);

        allOptions.add(context.getString(R.string.not_played));
        allOptions.add(context.getString(R.string.played_at_least_once));
        // Indices 2 to 10 get "x to y times" labels. Index 11 gets the "n or more" label built
        // after the loop, so the labels stay in step with the value lists.
        for (int i = 2; i < minimumValues.size() - 1; i++) {
            allOptions.add(String.format(context.getString(R.string.played_x_to_y_times), minimumValues.get(i), maximumValues.get(i)));
        }
        // Index of the last range, 11, whose minimum of 2000 is used in the "or more" label.
        int lastIndex = minimumValues.size() - 1;
        allOptions.add(String.format(context.getString(R.string.played_n_times_or_more), minimumValues.get(lastIndex)));

        ArrayList<String> selectedOptions = null;
        if (advancedFilterDefinition != null && advancedFilterDefinition.getPlayRulesAnd() != null && advancedFilterDefinition.getPlayRulesAnd().size() > 0) {
            // Find out if the rule is a simple one that can be translated to Never Played / Played At Least Once.
            if (advancedFilterDefinition.getPlayRulesAnd().size() == 1 && advancedFilterDefinition.getPlayRulesAnd().get(0).getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_ANY) {
                selectedOptions = new ArrayList<>();
                selectedOptions.add(allOptions.get(1)); // "PLAYED_AT_LEAST_ONCE"
            } else if (advancedFilterDefinition.getPlayRulesAnd().size() == 1 && advancedFilterDefinition.getPlayRulesAnd().get(0).getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_NONE) {
                selectedOptions = new ArrayList<>();
                selectedOptions.add(allOptions.get(0)); // "NEVER_PLAYED"
            } else {
                // See if it is a simple rule
                FilterRulePlay minimumRule = null, maximumRule = null;
                for (FilterRulePlay rule : advancedFilterDefinition.getPlayRulesAnd()) {
                    if (rule.isSimplePlayCountRule()) {
                        if (rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST) minimumRule = rule;
                        else if (rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_MOST) maximumRule = rule;
                    }
                }
                // A preselection is only built when both an at-least and an at-most simple rule
                // exist. Otherwise the popup opens with nothing selected.
                if (minimumRule != null && maximumRule != null) {
                    // Translate the rules to a play count range
                    selectedOptions = new ArrayList<>();
                    int minimumCount = minimumRule.getCountPlays();
                    int maximumCount = maximumRule.getCountPlays();

                    // The [1,100000] span shows only "at least once" instead of every range it
                    // covers.
                    if (minimumCount == 1 && maximumCount == 100000) {
                        selectedOptions.add(allOptions.get(1)); // "PLAYED_AT_LEAST_ONCE"
                    } else {
                        // Find the values that match the range
                        for (int i = 2; i < allOptions.size(); i++) {
                            if (minimumValues.get(i) >= minimumCount && maximumValues.get(i) <= maximumCount) {
                                selectedOptions.add(allOptions.get(i));
                            }
                        }
                        // A range starting at 0 also checks "not played". If it reaches the open
                        // upper bound, "played at least once" is checked too, so a saved [0,4]
                        // shows two options.
                        if (minimumCount == 0) {
                            selectedOptions.add(allOptions.get(0)); // "NEVER_PLAYED"
                            if (maximumCount >= maximumValues.get(1)) selectedOptions.add(allOptions.get(1));
                        }
                    }
                }
            }
        }

        final List<Integer> playCountsMin = minimumValues;
        final List<Integer> playCountsMax = maximumValues;
        final ArrayList<String> playCounts = allOptions;
        // Maps the returned labels back to play rules. For example, choosing [5,9] and [25,49]
        // gives at least 5 and at most 49, so [10,24] is included too.
        FilterHandler playCountFilterHandler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String filterName, ArrayList<String> selectedValues, FilterSettings filterSettings) {
                FilterDefinition savedValue = advancedFilterDefinition;
                if (!filterTitle.equals(filterName)) return savedValue;

                // An empty selection clears all play rules but keeps the definition, so other
                // filter parts survive. A null definition stays null.
                if (selectedValues.size() == 0) {
                    if (savedValue != null) {
                        savedValue.getPlayRulesAnd().clear();
                    }
                    return savedValue;
                }

                // Start values that any chosen range will replace: the minimum moves down and the
                // maximum moves up.
                int minCount = 100000; int maxCount = 0;
                for (int i = 0; i < playCounts.size(); i++) {
                    if (selectedValues.contains(playCounts.get(i))) {
                        minCount = Math.min(minCount, playCountsMin.get(i));
                        maxCount = Math.max(maxCount, playCountsMax.get(i));
                    }
                }

                // A new definition is only created when there was none and something was chosen.
                if (savedValue == null) {
                    savedValue = new FilterDefinition();
                }
                if (savedValue.getPlayRulesAnd() == null) {
                    savedValue.setPlayRulesAnd(new ArrayList<FilterRulePlay>());
                }
                // Existing play rules, including non-simple ones, are replaced by the rules built
                // below.
                savedValue.getPlayRulesAnd().clear();

                if (minCount == 0 && maxCount == 0) {
                    // Translate to (most easily readable) Never Played rule
                    FilterRulePlay rulePlay = (new FilterRulePlay()).ruleType(1);
                    savedValue.getPlayRulesAnd().add(rulePlay);
                } else if (minCount == 1 && maxCount == 100000) {
                    // Translate to Played At Least Once rule
                    FilterRulePlay rulePlay = (new FilterRulePlay()).ruleType(0);
                    savedValue.getPlayRulesAnd().add(rulePlay);
                } else {
                    // Two AND-ed rules bound the span. For the [5,49] example, one needs at least
                    // 5 plays and the other at most 49.
                    FilterRulePlay minRule = (new FilterRulePlay()).ruleType(2).countPlays(minCount);
                    FilterRulePlay maxRule = (new FilterRulePlay()).ruleType(3).countPlays(maxCount);
                    savedValue.getPlayRulesAnd().add(minRule);
                    savedValue.getPlayRulesAnd().add(maxRule);
                }

                return savedValue;
            }
        };

        AppUtils.showFilter(context, fragment, filterTitle, allOptions, null,
                selectedOptions,
                context.getString(R.string.any_play_count), true, true, 2, true, false);
        return playCountFilterHandler;
    }

    /**
     * Draws the current games, then the filter bar, swipe-to-delete and the custom action-bar
     * title. The first call builds the adapter. Later calls rebind it, except during a running
     * load started with isUpdated, when only a detached adapter is re-attached. It needs the
     * fragment's view and a MainActivity host.
     */
    void displayGames(boolean isUpdated) {
        if (getView() == null) {return;}
        // Set the adapter
        recyclerView = (RecyclerView) getView().findViewById(R.id.item_list);

        // First display: the adapter takes the current selection mode, selected ids and flags.
        if (mAdapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            mAdapter = new MyGameRecyclerViewAdapter(getActivity(), games, mListener, this, isSelecting, selectedIds, isMultipleSelect, isMapping, isFilter, turnOnExpansions);
            // The expansions flag from the arguments is passed only to this first adapter.
            turnOnExpansions = false;
            recyclerView.setAdapter(mAdapter);
            if (isSelecting && isMultipleSelect) {
                moveSelectedItemsToTop();
            }
        } else {
            // While a load is running, the list keeps its current items instead of being rebound
            // to games the load is about to replace.
            if (isUpdated && isLoading) {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(mAdapter);
                }
            } else {
                // Rebinding also re-attaches the adapter. In multi-select the chosen games are
                // then moved to the top again.
                recyclerView.setAdapter(mAdapter);
                mAdapter.updateItems(games, false);
                if (isSelecting && isMultipleSelect) {
                    moveSelectedItemsToTop();
                }
            }
        }

        // Restores the index and scroll position for the items just bound.
        displayIndexAndRestorePosition(games);

        updateFiltersForSelectedGroup(selectedGroup);

        addSwipeListener(MyGameRecyclerViewAdapter.ItemViewHolder.class, R.string.alert_delete_game_title, R.string.alert_delete_game_prompt);

        // Order matters: multi-select is checked before mapping, score sheet and plain selection,
        // so each mode gets one subtitle.
        String subTitle = null;
        if (isSelecting && isMultipleSelect) {
            subTitle = getString(R.string.select_games);
        } else if (isSelecting && isMapping) {
            subTitle = getString(R.string.select_game_to_map_to);
        } else if (isSelectForScoreSheet) {
            subTitle = getString(R.string.select_game);
        } else if (isSelecting) {
            subTitle = getString(R.string.select_game_to_play);
        }

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // With a subtitle, the layout that has a second text line is used.
        actionBar.setCustomView(subTitle == null ? R.layout.statusbar_dropdown : R.layout.statusbar_dropdown_subtext);
        actionBar.setDisplayShowCustomEnabled(true);

        final TextView titleView = (TextView)getActivity().findViewById(R.id.statusbar_dropdown_text);
        final TextView subtitleView = (TextView)getActivity().findViewById(R.id.statusbar_dropdown_subtext);
        final ImageView dropdownImage = (ImageView)getActivity().findViewById(R.id.statusbar_dropdown_image);
        // While the search field is open, the dropdown arrow and custom title are hidden.
        if (searchView != null && !searchView.isIconified()) {
            dropdownImage.setVisibility(View.INVISIBLE);
            actionBar.setDisplayShowCustomEnabled(false);
        }

        String toolbarTitle = getText(R.string.title_all_games).toString();
        if (selectedGroup != null) {
            toolbarTitle = selectedGroup.getName();
            // Tag groups are stored as "tag:NAME" or "tagId:UUID". The first shows NAME. The
            // second shows the resolved tag's name, or the raw string if the tag is missing. The
            // length checks keep a bare prefix such as "tag:" unchanged.
            if (toolbarTitle.startsWith("tag:") && toolbarTitle.length() > 4) {
                toolbarTitle = toolbarTitle.substring(4);
            } else if (toolbarTitle.startsWith("tagId:") && toolbarTitle.length() > 6) {
                Tag tag = Tag.getInstance(getActivity(), toolbarTitle.substring(6));
                if (tag != null) {
                    toolbarTitle = tag.getName();
                }
            }
            // Tag filter groups get a symbol in front of their title.
            if (selectedGroup.getType().equals("TagFilter")) {
                toolbarTitle = "\ud83c\udff7" + " " + toolbarTitle;
            }
            // The custom filter group's name ends with an ellipsis character, which is dropped for
            // the title.
            if (selectedGroup.getDataName().equals("Custom Filter\u2026")) {
                if (toolbarTitle.endsWith("\u2026")) {
                    toolbarTitle = toolbarTitle.substring(0, toolbarTitle.length() - 1);
                }
            }
        }
        titleView.setText(toolbarTitle);
        getActivity().setTitle(toolbarTitle);

        if (subtitleView != null) {
            subtitleView.setText(subTitle);
        }
        updateFilterMenuItem();
        // Tapping the title or its arrow opens the same group dropdown.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollectionDropdown(titleView);
            }
        });
        dropdownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollectionDropdown(titleView);
            }
        });
    }

    /**
     * Opens the tag selector in PopupActivity with the current tags preselected and the AND and
     * negation modes taken from getTagFilterInfo. The result is handled by
     * processTagSelectorActivityResult for ACTIVITY_RESULT_TAG_SELECTOR, so no FilterHandler is
     * returned.
     */
    public static FilterHandler displayTagFilter(final Activity activity, final Fragment fragment, final FilterDefinition activeFilter, String tagType) {
        // "Play" tags use the AND-mode reading in getTagFilterInfo. Any other type, including
        // null, uses the default reading.
        TagFilterInfo tagFilterInfo = getTagFilterInfo(activity, activeFilter, "Play".equals(tagType));

        Intent i = new Intent(activity, PopupActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        args.putBoolean("isEditor", false);
        args.putBoolean("isFilterAnd", tagFilterInfo.isAndTagFilter);
        args.putBoolean("isAdvanced", false);
        args.putBoolean("isNegative", tagFilterInfo.isNegative);

        // The bundle needs a primitive long array, so the id list is copied element by element.
        long[] selectedTagIds = new long[tagFilterInfo.selectedTagIds.size()];
        for(int ii=0; ii < tagFilterInfo.selectedTagIds.size(); ii++) selectedTagIds[ii] = tagFilterInfo.selectedTagIds.get(ii);
        args.putLongArray("preselectedTagIds", selectedTagIds);
        // A null tag type is sent as "Personal".
        if (tagType == null) tagType = "Personal";
        args.putString("tagType", tagType);

        args.putBoolean("isFilterPopup", true);
        i.putExtras(args);
        // Launching through the fragment sends the result to this fragment's onActivityResult
        // rather than the activity's.
        if (fragment != null) fragment.startActivityForResult(i, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
        else activity.startActivityForResult(i, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);

        return null;
    }


    /**
     * Shows 13 play time ranges and maps them to a FilterRulePlayTime with minimum and maximum
     * minutes. The handler joins all chosen ranges into one span, and an empty choice removes the
     * rule. The values 0 and 1000 are the open ends of the first and last options. tagType is
     * passed as the popup's "nothing selected" label.
     */
    private static FilterHandler displayPlayTimeFilter(final Activity activity, final Fragment fragment, final FilterDefinition activeFilter, final String tagType) {
        final String filterPlayTimeTitle = activity.getString(R.string.playing_time_title);
        final ArrayList<String> possibleItems = new ArrayList<>();
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        // "#.#" drops a zero fraction and uses the locale's decimal sign, so 1.0 prints as "1" and
        // 1.5 as "1.5" or "1,5".
        final DecimalFormat df = new DecimalFormat("#.#", symbols);
        possibleItems.add(String.format(activity.getString(R.string.less_than_n_minutes_inline), 15));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_minutes), 15, 30));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_minutes), 30, 45));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_minutes), 45, 60));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(1.0), df.format(1.5)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(1.5), df.format(2.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(2.0), df.format(2.5)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(2.5), df.format(3.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(3.0), df.format(3.5)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(3.5), df.format(4.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(4.0), df.format(5.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(5.0), df.format(6.0)));
        possibleItems.add(String.format(activity.getString(R.string.more_than_n_hours_inline), 6));

        // Both lists are parallel to possibleItems by index. For example, index 4 is the "1 to 1.5
        // hours" option, 60 to 90 minutes.
        final List<Integer> playTimesMin = Arrays.asList(0, 15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360);
        final List<Integer> playTimesMax = Arrays.asList(15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360, 1000);


        ArrayList<String> selectedItems = null;
        // Preselection needs both bounds. A rule with only one bound opens the popup with nothing
        // selected.
        if (activeFilter != null && activeFilter.getPlayTimeRule() != null
                && activeFilter.getPlayTimeRule().minPlayTime() != null
                && activeFilter.getPlayTimeRule().maxPlayTime() != null) {

            int minPlayTime = activeFilter.getPlayTimeRule().minPlayTime();
            int maxPlayTime = activeFilter.getPlayTimeRule().maxPlayTime();
            selectedItems = new ArrayList<>();
            for (int i = 0; i < possibleItems.size(); i++) {
                // Options that lie fully inside the saved span are selected. For example, a saved
                // [30,90] selects 30–45, 45–60 and 60–90 minutes.
                if (playTimesMin.get(i) >= minPlayTime && playTimesMax.get(i) <= maxPlayTime) selectedItems.add(possibleItems.get(i));
            }
        }

        FilterHandler handler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String selectedTag, ArrayList<String> unselectedTags, FilterSettings filterSettings) {

                FilterDefinition ret = activeFilter;

                if (!filterPlayTimeTitle.equals(selectedTag)) return ret;
                // unselectedTags holds the labels the popup returned. An empty list removes the
                // play time rule from the captured filter.
                if (unselectedTags.size() == 0) {
                    if (ret != null) ret.setPlayTimeRule(null);
                    return ret;
                }

                // For example, choosing "15 to 30" and "2 to 2.5 hours" gives 15 to 150 minutes,
                // including every range in between.
                int newMin = 100000;
                int newMax = 0;
                for (int i = 0; i < possibleItems.size(); i++) {
                    if (unselectedTags.contains(possibleItems.get(i))) {
                        newMin = Math.min(newMin, playTimesMin.get(i));
                        newMax = Math.max(newMax, playTimesMax.get(i));
                    }
                }
                if (ret == null) ret = new FilterDefinition();
                if (ret.getPlayTimeRule() == null) ret.setPlayTimeRule(new FilterRulePlayTime());
                ret.getPlayTimeRule().setMinPlayTime(newMin);
                ret.getPlayTimeRule().setMaxPlayTime(newMax);

                return ret;
            }
        };

        // Starts the popup. Its result goes through onActivityResult to whichever handler the
        // caller stored.
        AppUtils.showFilter(activity, fragment, filterPlayTimeTitle, possibleItems, null, selectedItems, tagType, true, true, 0, true, false);
        return handler;
    }

    /**
     * Shows player counts 1 to 20 and stores exactly the chosen counts in activeFilter's player
     * count rule, not a range. For example, choosing 2 and 4 players gives [2, 4]. An empty choice
     * removes the rule.
     */
    private FilterHandler displayPlayerCountFilter(final String tagType) {
        String filterPlayerCountTitle = getString(R.string.possible_number_of_players_title);
        final ArrayList<String> possibleItems = new ArrayList<>();
        // Maps each option's index to its player count, so labels and counts stay aligned.
        final ArrayList<Integer> itemIdMap = new ArrayList<>();

        possibleItems.add(getString(R.string.one_player));
        itemIdMap.add(1);

        for (int i = 2; i <= 20; i++) {
            possibleItems.add(String.format(getString(R.string.n_players), i));
            itemIdMap.add(i);
        }

        ArrayList<String> selectedItems = null;
        // Counts outside 1 to 20 in the stored rule are not shown as selected.
        if (activeFilter != null && activeFilter.getPlayerCountRule() != null) {
            List<Integer> supportedPlayerCounts = activeFilter.getPlayerCountRule().getSupportedPlayerCounts();
            selectedItems = new ArrayList<>();
            for (int i = 0; i < itemIdMap.size(); i++) {
                if (supportedPlayerCounts.contains(itemIdMap.get(i))) selectedItems.add(possibleItems.get(i));
            }
        }

        // The handler reads and writes the fragment's activeFilter field directly, not a captured
        // copy.
        FilterHandler handler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String selectedTag, ArrayList<String> unselectedTags, FilterSettings filterSettings) {
                if (!filterPlayerCountTitle.equals(selectedTag)) return activeFilter;
                if (unselectedTags.size() == 0) {
                    if (activeFilter != null) activeFilter.setPlayerCountRule(null);
                    return activeFilter;
                }

                // Counts are collected in option order, so the stored list is ascending whatever
                // order the labels came back in.
                ArrayList<Integer> possibleCounts = new ArrayList<>();
                for (int i = 0; i < possibleItems.size(); i++) {
                    if (unselectedTags.contains(possibleItems.get(i))) {
                        possibleCounts.add(itemIdMap.get(i));
                    }
                }

                if (activeFilter == null) activeFilter = new FilterDefinition();
                if (activeFilter.getPlayerCountRule() == null) activeFilter.setPlayerCountRule(new FilterRulePlayerCount());
                activeFilter.getPlayerCountRule().setSupportedPlayerCounts(possibleCounts);
                return activeFilter;
            }
        };

        AppUtils.showFilter(getActivity(), this, filterPlayerCountTitle, possibleItems, null, selectedItems, tagType, true, true, 0, true, false);
        return handler;
    }





    /**
     * Asks for a name, then either saves activeFilter as a new saved filter or renames the
     * selected saved filter. It checks for name clashes, offers to overwrite another user saved
     * filter, and refuses names used by other kinds of groups. Afterwards it selects the result
     * and syncs groups to the cloud if enabled. Renaming needs selectedGroup to be set.
     */
    private void doSaveFilter(final boolean renameFilter) {

        final LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // 20 and 3 density-independent pixels converted with the system density, for example 60
        // and 9 pixels at density 3.
        final int pixelsHori = (int)(20* Resources.getSystem().getDisplayMetrics().density);
        final int pixelsVert = (int)(3* Resources.getSystem().getDisplayMetrics().density);

        layoutParams.setMargins(pixelsHori, pixelsVert, pixelsHori, pixelsVert);
        input.setLayoutParams(layoutParams);
        layout.addView(input);

        input.setVerticalScrollBarEnabled(true);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A rename starts with the current name. After the dialog shows, the cursor is moved to
        // its end.
        input.setText(renameFilter ? selectedGroup.getName() : "");
        input.setHint(getString(R.string.filter_name));

        // The dialog cannot be dismissed from outside. The negative-position button does the save
        // or rename and the positive one cancels.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(renameFilter ? R.string.alert_rename_filter_title : R.string.alert_save_filter_title))
                .setMessage(getString(R.string.alert_save_filter_text))
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(renameFilter ? R.string.alert_rename_button : R.string.alert_save_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String newName = input.getText().toString().trim();
                        // An empty name, or a rename to the same name, closes the dialog without
                        // changes.
                        if (newName.length() == 0 || (renameFilter && newName.equals(selectedGroup.getName()))) return;  // do nothing

                        // Only the first group that passes the skips below is examined, because
                        // the loop breaks after it.
                        Group foundGroup = null;
                        boolean groupNameExists = false;
                        boolean sameType = false;
                        // The group being renamed and tag filter groups never count as a clash.
                        for (Group group : new DataLoader(getActivity()).getGroupsWithNameLike(newName)) {
                            if (renameFilter && group.getId().equals(selectedGroup.getId())) continue;
                            if (group.getType().equals("TagFilter")) continue;
                            // Only user saved filters that are neither internal nor default can be
                            // overwritten. Any other match makes the name invalid.
                            if (group.getType().equals("SavedFilter") && !group.getIsInternal() && !group.getIsDefault()) {
                                groupNameExists = true;
                                sameType = true;
                                foundGroup = group;
                            } else {
                                groupNameExists = true;
                            }
                            break;
                        }

                        // A name already used by a non-filter group is refused with an alert, and
                        // nothing is changed.
                        if (groupNameExists && !sameType) {
                            // Do not allow the name of an existing group that is not a saved filter
                            AlertDialog.Builder invalidNameAlert = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_invalid_filter_name_title)
                                    .setMessage(R.string.alert_invalid_filter_name_text)
                                    .setPositiveButton(R.string.alert_cancel_button, null);
                            invalidNameAlert.create().show();
                            return;
                        } else if (groupNameExists && sameType) {
                            // Filter name used, confirm if to overwrite
                            final Group finalFoundGroup = foundGroup;
                            AlertDialog.Builder overwriteAlert = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_overwrite_existing_filter_title)
                                    .setMessage(String.format(getString(R.string.alert_overwrite_existing_filter_text), newName))
                                    .setNegativeButton(R.string.alert_overwrite_button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Overwriting during a rename deletes the other filter
                                            // and then renames this one. Settings are copied
                                            // before setName so they are read under the old name.
                                            if (renameFilter) {
                                                finalFoundGroup.deleteFromDatabase(getActivity(), null);
                                                copyViewAndSortSettings(selectedGroup.getName(), newName);
                                                selectedGroup.setName(newName);
                                                selectedGroup.saveToDatabase(getActivity());

                                                updateSelectedGroup(selectedGroup, true);
                                            } else {
                                                // Overwriting during a save puts the active filter
                                                // into the existing group and selects it. View and
                                                // sort settings are not copied on this path.
                                                finalFoundGroup.setFilterDefinition(activeFilter);
                                                finalFoundGroup.saveToDatabase(getActivity());

                                                updateSelectedGroup(finalFoundGroup, false);
                                            }
                                            // After a rename-overwrite, deleted objects are synced
                                            // only once the groups sync completes, so the deletion
                                            // follows the updated groups.
                                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                                    @Override
                                                    public void syncCompleted(int gamesAffected) {
                                                        if (renameFilter) AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                                                    }
                                                });
                                            }
                                        }
                                    })
                                    .setPositiveButton(R.string.alert_cancel_button, null);
                            overwriteAlert.create().show();
                            return;
                        }

                        // Name is valid!
                        if (renameFilter) {
                            // The view and sort settings move to the new name before the group
                            // takes it.
                            copyViewAndSortSettings(selectedGroup.getName(), newName);
                            selectedGroup.setName(newName);
                            selectedGroup.saveToDatabase(getActivity());

                            updateSelectedGroup(selectedGroup, true);
                        } else {
                            // The new saved filter gets the current view and sort settings, so it
                            // looks like the list it was saved from.
                            Group newlyCreatedGroup = Group.createGroup(getActivity(), newName, "SavedFilter", false, false, null, activeFilter, true);
                            copyViewAndSortSettings(selectedGroup.getName(), newName);

                            updateSelectedGroup(newlyCreatedGroup, false);
                        }

                        // Groups are pushed to the cloud only when cloud sync is on.
                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(null);
                        }
                    }
                })
                .setPositiveButton(R.string.alert_cancel_button, null);
        alert.create().show();

        // Runs after show() so the cursor is placed in the visible field.
        if (renameFilter) input.setSelection(selectedGroup.getName().length());
    }


    /**
     * Shows the bulk edit menu for the selected games. An empty selection does nothing. The button
     * stays pressed while the menu is open: it is set pressed 70 ms after show and released on
     * dismiss.
     */
    private void editGamesButtonAction(final Button button, final ArrayList<DataClass> selectedItems) {
        if (selectedItems.size() == 0) return;

        final PopupMenu popup = new PopupMenu(getActivity(), button);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.games_edit_menu, popup.getMenu());

        // The extra reload item appears only when the cloud-enabled feature string contains
        // "cache".
        boolean bggLocalCacheEnabled = AppUtils.getSharedPreferenceString(getActivity(), "enabledFeatureViaCloudSync", "").contains("cache");
        if (bggLocalCacheEnabled) {
            popup.getMenu().add(0, 0, 200, "Reload BGG Properties");
        }

        // Editing tags is offered only when tagging is active.
        if (!taggingActive) popup.getMenu().findItem(R.id.menu_edit_tags).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Id 0 is the reload item added above. Each id is tested separately, so one click
                // runs one action as long as the ids differ.
                if (item.getItemId() == 0) reloadBGGProperties(selectedItems);
                if (item.getItemId() == R.id.menu_set_game_type) editGamesSetGameType(selectedItems);
                if (item.getItemId() == R.id.menu_change_scoring_type) editGamesChangeScoringType(selectedItems);
                if (item.getItemId() == R.id.menu_change_no_winners_losers) editGamesNoWinnersLosers(selectedItems);
                if (item.getItemId() == R.id.menu_change_cooperative) editGamesChangeCooperative(selectedItems);
                if (item.getItemId() == R.id.menu_change_previously_played) editGamesChangePreviouslyPlayed(selectedItems);
                if (item.getItemId() == R.id.menu_change_play_in_teams) editGamesChangePlayInTeams(selectedItems);
                if (item.getItemId() == R.id.menu_edit_tags) editTags(selectedItems);

                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                button.setPressed(false);
            }
        });
        popup.show();
        // The pressed state is set after a short delay rather than straight after show().
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setPressed(true);
            }
        }, 70);
    }

    /**
     * Shows how many selected games are cooperative, with buttons to set or clear the flag on all
     * of them. The three message variants cover all, none or a mix. For example, 5 games with 2
     * cooperative report 2 set and 3 not.
     */
    private void editGamesChangeCooperative(final ArrayList<DataClass> selectedItems) {
        String mainText = "";
        String[] buttonTitles = new String[2];
        int cooperative = 0;
        int playInTeams = 0;
        for (DataClass dataClass : selectedItems) {
            Game game = (Game)dataClass;
            if (game.getCooperative()) cooperative++;
            if (game.getUsesTeams()) playInTeams++;
        }
        int noItems = selectedItems.size();
        // The counts are compared with the selection size to pick the message.
        if (cooperative == noItems) mainText = getString(R.string.all_these_games_are_currently_set_to_cooperative);
        else if (cooperative == 0) mainText = getString(R.string.all_these_games_are_currently_not_set_to_cooperative);
        else mainText = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_cooperative), noItems, cooperative, noItems-cooperative);
        buttonTitles[0] = getString(R.string.set_all_to_cooperative_button);
        buttonTitles[1] = getString(R.string.set_all_to_no_cooperative_button);
        View.OnClickListener[] listeners = new View.OnClickListener[2];
        listeners[0] =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCooperative(selectedItems, true);
            }
        };
        listeners[1] = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCooperative(selectedItems, false);
            }
        };
        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_cooperative_title), mainText, buttonTitles, listeners, true, null, null);
    }

    /**
     * Shows how many selected games use teams, with buttons to switch teams on or off for all of
     * them. The message reports all, none, or counts such as 4 games, 1 in teams, 3 not.
     */
    private void editGamesChangePlayInTeams(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        // Counted per game, then compared with the selection size to choose the message.
        int inTeams = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            game.getCooperative().booleanValue();
            if (game.getUsesTeams()) {
                inTeams++;
            }
        }

        String message;
        // The check for all comes first, so a selection of zero games would get the all message.
        if (inTeams == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_play_in_teams);
        } else if (inTeams == 0) {
            message = getString(R.string.all_these_games_are_currently_not_set_to_play_in_teams);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_play_in_teams), incoming.size(), inTeams, incoming.size() - inTeams);
        }

        String[] buttons = new String[] {
                getString(R.string.set_all_to_play_in_teams_button),
                getString(R.string.set_all_to_dont_play_in_teams_button)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPlayInTeams(games, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPlayInTeams(games, false);
                    }
                }
        };

        String title = getString(R.string.set_play_in_teams_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Shows how many selected games are marked previously played, and offers to mark or unmark all
     * of them via setPreviouslyPlayed.
     */
    private void editGamesChangePreviouslyPlayed(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        String message;
        int played = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            // markedPlayed is the same test setPreviouslyPlayed uses to skip unchanged games.
            if (game.markedPlayed()) {
                played++;
            }
        }

        if (played == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_previously_played);
        } else if (played == 0) {
            message = getString(R.string.none_of_these_games_are_currently_previously_played);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_previously_played), incoming.size(), played, incoming.size() - played);
        }

        String[] buttons = new String[] {
                getString(R.string.mark_all_as_previously_played),
                getString(R.string.remove_previously_played_from_all)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPreviouslyPlayed(games, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPreviouslyPlayed(games, false);
                    }
                }
        };

        String title = getString(R.string.set_previously_played_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Shows the scoring types of the selected games, with buttons for no scores, highest wins and
     * lowest wins. A mixed selection reports all three counts. For example, 6 games may report 1
     * without scores, 3 with highest wins and 2 with lowest wins.
     */
    private void editGamesChangeScoringType(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        int noPoints = 0;
        int highestWins = 0;
        int lowestWins = 0;
        // Each game falls into exactly one bucket, so the three counts add up to the selection
        // size.
        for (DataClass item : incoming) {
            Game game = (Game) item;
            // A no-scores game is counted only there, whatever its highest-wins flag says.
            if (game.getNoPoints()) {
                noPoints++;
                continue;
            }
             if (game.getHighestScoreWins()) {
                 highestWins++;
             } else {
                 lowestWins++;
             }
        }

        String message;
        if (noPoints == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_no_scores);
        } else if (highestWins == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_highest_wins);
        } else if (lowestWins == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_lowest_wins);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_scoring_type), incoming.size(), noPoints, highestWins, lowestWins);
        }

        String[] buttons = new String[] {
                getString(R.string.set_all_to_no_scores_button),
                getString(R.string.set_all_to_highest_wins_button),
                getString(R.string.set_all_to_lowest_wins_button)
        };

        // The first button passes null for highest wins, which setScoreType ignores when no scores
        // are set.
        View.OnClickListener[] listeners = new View.OnClickListener[] {
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScoreType(games, true, null);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScoreType(games, false, true);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScoreType(games, false, false);
                }
            }
        };

        String title = getString(R.string.set_scoring_type_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Shows how many selected games have no winners or losers and offers to set or clear that for
     * all. A minimum points to win of -1 is the marker, also used by setNoWinnersLosers.
     */
    private void editGamesNoWinnersLosers(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        int noWinners = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            // A null threshold counts as not marked.
            if (game.getMinPointsToWin() != null) {
                if (game.getMinPointsToWin() == -1) {
                    noWinners++;
                }
            }
        }

        String message;
        if (noWinners == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_no_winners_slash_losers);
        } else if (noWinners == 0) {
            message = getString(R.string.none_of_these_games_are_currently_set_to_no_winners_slash_losers);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_no_winners_slash_losers), incoming.size(), noWinners, incoming.size() - noWinners);
        }

        String[] buttons = new String[] {
                getString(R.string.set_all_to_no_winners_slash_losers_button),
                getString(R.string.remove_no_winners_slash_losers_from_all_button)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNoWinnersLosers(games, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNoWinnersLosers(games, false);
                    }
                }
        };

        String title = getString(R.string.set_no_winners_slash_losers_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Counts base games, expansions, games that are both, and games without a type, then offers
     * buttons to set one type for all or to reset the type and reload it from BGG. A null flag
     * counts as false. For example, base true with expansion null counts as base.
     */
    private void editGamesSetGameType(ArrayList<DataClass> incoming) {
        int base = 0;
        int exp = 0;
        int both = 0;
        int unset = 0;
        // Every game lands in exactly one of the four buckets.
        for (DataClass item : incoming) {
            Game game = (Game) item;
            if (game.getBaseGame() != null && game.getBaseGame()) {
                if (game.getExpansion() != null && game.getExpansion()) {
                    both++;
                } else {
                    base++;
                }
            } else {
                if (game.getExpansion() != null && game.getExpansion()) {
                    exp++;
                } else {
                    unset++;
                }
            }
        }

        final ArrayList<DataClass> games = incoming;
        String title;
        String message;
        String[] buttons = new String[] {
            getString(R.string.set_to_base_game_button),
            getString(R.string.set_to_expansion_button),
            getString(R.string.set_to_both_button),
            getString(R.string.reload_from_bgg_button)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseAndExpansion(games, true, false);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseAndExpansion(games, false, true);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseAndExpansion(games, true, true);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing both flags makes setBaseAndExpansion store null types. The games'
                    // BGG ids are then queued for a fresh details load.
                    setBaseAndExpansion(games, false, false);

                    //and let's update the BGG games
                    List<Integer> ids = new ArrayList<>();
                    // Games without a positive BGG id are reset but cannot be reloaded.
                    for (DataClass item : games) {
                        Game game = (Game) item;
                        if (game.getBggId() != null && game.getBggId() > 0) {
                            ids.add(game.getBggId());
                        }
                    }
                    if (ids.size() > 0) {
                        AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(ids, null);
                    }
                }
            }
        };

        title = getString(R.string.set_game_type_title);

        // Each single-type message needs the whole selection in that bucket. Anything else gets
        // the four counts.
        if (base == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_base_games);
        } else if (exp == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_expansions);
        } else if (both == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_both_base_games_and_expansions);
        } else if (unset == incoming.size()) {
            message = getString(R.string.none_of_these_games_have_a_type_currently);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_game_type), incoming.size(), base, exp, both, unset);
        }

        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Returns the only collection rule, or null when there is no filter or several AND-ed rules. A
     * filter without any rule gets an empty rule added, so the caller always has one to edit.
     */
    static FilterRuleCollection getActiveSimpleCollectionFilter(FilterDefinition filter) {
        if (filter == null) {
            return null;
        }

        // Several collection rules cannot be shown in the simple popup.
        if (filter.getCollectionRulesAnd().size() > 1) {
            return null;
        }

        if (filter.getCollectionRulesAnd().size() == 0) {
            //no collection rule yet: add an empty one to the filter so there is one to edit
            filter.getCollectionRulesAnd().add(new FilterRuleCollection());
        }

        // With exactly one rule, this is that rule itself. Callers that change it change the
        // filter.
        return filter.getCollectionRulesAnd().get(0);
    }

    /**
     * The parent's sort key with "-" and the group name added. It calls the parent's getSortKey
     * directly, not this class's override, so the name is added only once.
     */
    private String getSortKeyForName(String name) {
        return super.getSortKey() + "-" + name;
    }

    /**
     * Works out how the tag chip and selector show a filter. Several rules form an AND filter: the
     * title is one tag's name, "n tags" or "advanced". A single rule shows its one tag, a tag
     * count, or "advanced" when it excludes tags outside AND mode. No rules, or empty ones, give
     * an inactive "tag" chip. andTagFiltering allows one excluded tag per AND rule.
     */
    private static TagFilterInfo getTagFilterInfo(Activity activity, FilterDefinition activeFilter, boolean andTagFiltering) {
        String title = null;
        boolean isActive = false;
        boolean isNegative = false;
        boolean isAndTagFilter = false;

        List<Long> selectedTagIds = new ArrayList<>();

        // A filter with no tag rules, or no filter at all, falls through to the plain inactive tag
        // title.
        if (activeFilter != null && activeFilter.getTagRulesAnd().size() > 0) {
            // One rule per tag means an AND filter, so the chip uses the AND icon and is active.
            if (activeFilter.getTagRulesAnd().size() > 1) {
                isAndTagFilter = true;
                isActive = true;
                boolean showSingle = true;
                int count = 0;
                // Ids are collected rule by rule. The loop breaks at the first rule that cannot be
                // shown simply, so later rules' ids are left out.
                for (FilterRuleTag tagRule : activeFilter.getTagRulesAnd()) {
                    for (Tag tag : tagRule.getPositiveTags()) {
                        selectedTagIds.add(tag.getId());
                    }
                    for (Tag tag : tagRule.getNegativeTags()) {
                        selectedTagIds.add(tag.getId());
                    }

                    // A rule with several included tags, with any excluded tag outside AND mode,
                    // or with several excluded tags in AND mode, makes the filter advanced.
                    if (tagRule.getPositiveTags().size() > 1 || (!andTagFiltering && tagRule.getNegativeTags().size() > 0) ||
                            (andTagFiltering && tagRule.getNegativeTags().size() > 1)) {
                        showSingle = false;
                        break;
                    }
                    // Counts rules with a tag. The title keeps the last such tag's name, and an
                    // excluded tag marks the filter negative.
                    if (tagRule.getPositiveTags().size() > 0) {
                        count++;
                        title = tagRule.getPositiveTags().get(0).getName();
                    } else if (tagRule.getNegativeTags().size() > 0){
                        count++;
                        title = tagRule.getNegativeTags().get(0).getName();
                        isNegative = true;
                    }
                }

                // The checks run in order. For example, two simple rules give "2 tags" with the
                // rule count, and one simple rule next to empty ones shows that tag's name.
                if (!showSingle) {
                    title = activity.getString(R.string.advanced);
                } else if (count == 0) {
                    title = activity.getString(R.string.tag);
                    isActive = false;
                } else if (count > 1) {
                    // The number shown is the count of rules, which can include empty ones.
                    title = String.format(activity.getString(R.string.n_tags), activeFilter.getTagRulesAnd().size());
                }
            } else {
                // A single rule makes the chip active unless it turns out to be empty.
                isActive = true;
                FilterRuleTag tagRule = activeFilter.getTagRulesAnd().get(0);
                // Excluded tags in a single rule are only shown as "advanced" outside AND mode.
                // The AND icon appears when more than one tag is excluded.
                if (tagRule.getNegativeTags().size() > 0 && !andTagFiltering) {
                    isAndTagFilter = tagRule.getNegativeTags().size() > 1;
                    title = activity.getString(R.string.advanced);
                } else if (tagRule.getPositiveTags().isEmpty() && tagRule.getNegativeTags().isEmpty()) {
                    title = activity.getString(R.string.tag);
                    isActive = false;
                } else if (tagRule.getPositiveTags().size() == 1) {
                    // One included tag: its name becomes the title and its id is preselected.
                    title = tagRule.getPositiveTags().get(0).getName();
                    selectedTagIds.add(tagRule.getPositiveTags().get(0).getId());
                } else if (tagRule.getNegativeTags().size() == 1) {
                    title = tagRule.getNegativeTags().get(0).getName();
                    selectedTagIds.add(tagRule.getNegativeTags().get(0).getId());
                    isNegative = true;
                } else {
                    // Several tags of one kind. For example, 3 included tags give "3 tags". A rule
                    // with only excluded tags counts those and is marked negative.
                    int numTags = tagRule.getPositiveTags().size();
                    if (numTags == 0) {
                        numTags = tagRule.getNegativeTags().size();
                        isNegative = true;
                    }
                    title = String.format(activity.getString(R.string.n_tags), numTags);

                    for (Tag tag : tagRule.getPositiveTags()) {
                        selectedTagIds.add(tag.getId());
                    }
                    for (Tag tag : tagRule.getNegativeTags()) {
                        selectedTagIds.add(tag.getId());
                    }
                }
            }
        } else {
            title = activity.getString(R.string.tag);
        }

        return new TagFilterInfo(title, isAndTagFilter, isNegative, isActive, selectedTagIds);
    }

    /**
     * Opens the BGG filter dropdown dialog for activeFilter. If showing fails with
     * IllegalStateException, it tries once more on the UI thread unless the activity is gone, and
     * ignores a second failure.
     */
    private void showFilterDialog(View anchorView) {
        // The dialog is built from activeFilter as it is when the method is called.
        try {
            BggFilterDropdownFragment filterDialog = BggFilterDropdownFragment.newInstance(activeFilter);
            filterDialog.show(getParentFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            //showing the dialog failed -> try again, running on UI thread
            FragmentActivity activity = getActivity();
            // A finishing or detached activity cannot host the retry.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BggFilterDropdownFragment filterDialog = BggFilterDropdownFragment.newInstance(activeFilter);
                        filterDialog.show(getParentFragmentManager(), "dialog");
                    } catch (Exception secondException) {
                        //nevermind
                    }
                }
            });
        }
    }

    /**
     * Unchecked cast: the caller must pass a Game.
     */
    static Game toGame(DataClass item) {
        return (Game) item;
    }

    /**
     * Runs the cloud library sync when enabled and shows its progress in the snackbar, then runs
     * the parent's refresh. Without cloud sync it runs the parent's refresh at once.
     */
    private void onRefreshCloudSync() {
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());

        if (cloudSyncer.shouldDoSync()) {
            updateSnackbar(getString(R.string.sync_status_syncing_with_cloud));
            cloudSyncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int result) {
                    if (getActivity() == null) {
                        //don't continue, context gone
                        return;
                    }

                    updateSnackbar(getString(R.string.sync_status_cloud_sync_done));
                    // Calls the parent's onRefresh, not this class's override, which would start
                    // the BGG sync again.
                    GamesFragment.super.onRefresh();
                }
            });
        } else {
            // Same parent refresh, reached directly when cloud sync is off.
            super.onRefresh();
        }
    }

    /**
     * Applies the result of a BGG filter popup to a filter, creating one if needed. The JSON rule
     * replaces the slot for its type. With no rule in the result, the filter is returned unchanged
     * and may be null. If parsing fails, the filter is returned as it is, possibly newly created
     * and empty.
     */
    public static FilterDefinition processBggFilterActivityResult(FilterDefinition activeFilter, Intent data) {
        String ruleJson = data.getStringExtra(BggFilterRule.ARG_FILTER_RULE);
        // The type arrives as an enum ordinal, default 0, so sender and receiver must share the
        // enum order.
        FilterType filterType = FilterType.values()[data.getIntExtra(BggFilterRule.ARG_FILTER_TYPE, 0)];

        // A result without a rule leaves the filter untouched.
        if (ruleJson != null) {
            if (activeFilter == null) {
                //nothing in filter yet -> start new filter definition
                activeFilter = new FilterDefinition();
            }

            try {
                // Every rule type below fills itself from the same parsed JSON object.
                JSONObject asJson = new JSONObject(ruleJson);

                if (filterType == FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED) {
                    FilterRuleBggPlayerCount rule = new FilterRuleBggPlayerCount();
                    rule.fillInstance(asJson);

                    //when the type chooser was shown, clear all player count rules before setting the new one
                    if (data.getBooleanExtra("showTypeChooser", false)) {
                        activeFilter.setPublishedPlayerCountRule(null);
                        activeFilter.setRecommendedPlayerCountRule(null);
                        activeFilter.setBestPlayerCountRule(null);
                    }

                    // The rule goes into the published, recommended or best slot that matches its
                    // own type. Other slots stay unless the type chooser cleared them above.
                    if (rule.getFilterType() == PlayerCountFilterType.published) {
                        activeFilter.setPublishedPlayerCountRule(rule);
                    } else if (rule.getFilterType() == PlayerCountFilterType.recommended) {
                        activeFilter.setRecommendedPlayerCountRule(rule);
                    } else if (rule.getFilterType() == PlayerCountFilterType.best) {
                        activeFilter.setBestPlayerCountRule(rule);
                    }
                } else if (filterType == FilterType.BGG_FILTER_MIN_AGE) {
                    FilterRuleBggMinAge rule = new FilterRuleBggMinAge();
                    rule.fillInstance(asJson);

                    activeFilter.setBggMinAgeRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_WEIGHT) {
                    FilterRuleBggWeight rule = new FilterRuleBggWeight();
                    rule.fillInstance(asJson);

                    activeFilter.setBggWeightRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_BGG_RATING) {
                    FilterRuleBggRating rule = new FilterRuleBggRating();
                    rule.fillInstance(asJson);

                    activeFilter.setBggRatingRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_YEAR) {
                    FilterRuleBggYearPublished rule = new FilterRuleBggYearPublished();
                    rule.fillInstance(asJson);

                    activeFilter.setBggYearPublishedRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_LANGUAGE) {
                    FilterRuleBggLanguage rule = new FilterRuleBggLanguage();
                    rule.fillInstance(asJson);

                    activeFilter.setBggLanguageRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_GAME_TYPE) {
                    FilterRuleBggType rule = new FilterRuleBggType();
                    rule.fillInstance(asJson);

                    activeFilter.setBggTypeRule(rule);
                } else if (FilterRule.isListFilter(filterType)) {
                    // Converts the popup's filter type into the list type under which the
                    // definition keeps these rules.
                    BggFilterListType listFilterType = FilterRule.filterListTypeForFilterType(filterType);
                    FilterRuleBggList rule = new FilterRuleBggList();
                    rule.fillInstance(asJson);

                    // The list is changed and then set back, so the definition holds the new rule
                    // even if this returned a fresh list.
                    List<FilterRuleBggList> currentRules = activeFilter.filterRulesForType(listFilterType, false);
                    if (currentRules.size() == 0) {
                        currentRules.add(rule);
                    } else {
                        currentRules.set(0, rule);
                    }

                    activeFilter.setFilterRulesForType(currentRules, listFilterType);
                }
            } catch (Exception e) {
                // Changes made before the failure, such as a new empty definition, are kept.
                return activeFilter;
            }
        }

        // May be the caller's object changed in place, or a new definition.
        return activeFilter;
    }

	/**
	 * The filter bar's action buttons. setupFilter assigns and wires them only when tagging is
	 * active, and updateFiltersForSelectedGroup uses them only in that case.
	 */
	Button filterSaveButton;
	ImageButton filterResetButton;
	Button filterAdvancedButton;
    Button filterStatsButton;
	Button filterRenameButton;
	ImageButton filterDeleteButton;

	/**
	 * Rebuilds every tag rule from the selector's result. In AND mode each tag gets its own rule.
	 * Otherwise all tags go into one rule. With isNegative the tags are excluded instead of
	 * included. For example, tags A and B in AND mode with isNegative give two rules, one
	 * excluding A and one excluding B.
	 */
	public static FilterDefinition processTagSelectorActivityResult(Activity activity, FilterDefinition originalDefinition, Intent data) {
		// The "selectedTags" extra must be present, because the loop below iterates it.
		List<Long> selectedTags = (List<Long>) data.getSerializableExtra("selectedTags");
		boolean filterAnd = data.getBooleanExtra("filterAnd", false);
		boolean isNegative = data.getBooleanExtra("isNegative", false);
		if(originalDefinition == null) {
			originalDefinition = new FilterDefinition();
		}
		// Earlier tag rules are dropped, including advanced ones, so the selector result replaces
		// them all.
		originalDefinition.getTagRulesAnd().clear();
		FilterRuleTag tagRule = new FilterRuleTag();
		for(Long tagID : selectedTags) {
			Tag tag = Tag.getInstance(activity, tagID);
			// AND mode adds one single-tag rule per id, in the order of the selected list.
			if(filterAnd) {
				FilterRuleTag tagRuleAnd = new FilterRuleTag();
				if(isNegative) {
					tagRuleAnd.getNegativeTags().add(tag);
				} else {
					tagRuleAnd.getPositiveTags().add(tag);
				}
				originalDefinition.getTagRulesAnd().add(tagRuleAnd);
			} else {
				if (isNegative) {
					tagRule.getNegativeTags().add(tag);
				} else {
					tagRule.getPositiveTags().add(tag);
				}
			}
		}
		// In OR mode the one rule is added even when no tags were chosen. getTagFilterInfo shows
		// such an empty rule as an inactive tag chip.
		if(!filterAnd) {
			originalDefinition.getTagRulesAnd().add(tagRule);
		}
		return originalDefinition;
	}

	/**
	 * Copies cached details back into reloaded games by id. A game with no cache entry gets null
	 * passed to setDataFromCache.
	 */
	void putDetailsFromCacheIntoGames(ArrayList<Game> games) {
		for (Game game : games) {
			game.setDataFromCache(cachePerGameId.get(game.getId()));
		}
	}

	/**
	 * Queues the selected games' BGG ids for a property-only reload. The queuer is created on
	 * first use. Non-games and games without a positive BGG id are skipped.
	 */
	private void reloadBGGProperties(ArrayList<DataClass> selectedObjects) {
		if (propertyReader == null) {
			propertyReader = new BGGXmlQueuer(getActivity());
			propertyReader.setAutoRun(true);
			propertyReader.setLoadPropertiesOnly(true);
		}
		// Raw list: the ids are boxed Integers from getBggId.
		List bggIds = new ArrayList();
		for (DataClass dataClass : selectedObjects) {
			if (dataClass instanceof Game) {
				Game game = (Game) dataClass;
				if (game.getBggId() != null && game.getBggId().intValue() > 0) {
					bggIds.add(game.getBggId());
				}
			}
		}
		Log.d("GamesFragment", "Adding " + bggIds.size() + " to updateQueue for properties");
		// Adds to the running total instead of resetting it as checkForGamesNeedingUpdatedInfo
		// does, so both sources add up.
		totalToLoadCount += bggIds.size();
		propertyReader.addGameIdsToUpdateQueue(bggIds, null);
	}

	/**
	 * Refreshes the tag chip from activeFilter, reading it the same way as when the chip was
	 * created, in non-play mode.
	 */
	private void setStatusForTagFilter() {
		TagFilterInfo tagFilterInfo = getTagFilterInfo(getActivity(), activeFilter, false);
		AppUtils.setFilterStatus(tagFilter, tagFilterInfo.title, tagFilterInfo.isActive, tagFilterInfo.isAndTagFilter ? R.drawable.small_tags_and : R.drawable.small_tags);
	}

	/**
	 * Shows the rule's own label and marks the chip active, or shows the default title inactive
	 * when there is no rule.
	 */
	private void setStatusForSimpleFilter(View view, SimpleFilterRule filterRule, String defaultTitle) {
		if(filterRule != null) {
			AppUtils.setFilterStatus(view, filterRule.getLabel(getContext(), defaultTitle), true, 0);
		} else {
			AppUtils.setFilterStatus(view, defaultTitle, false, 0);
		}
	}

	/**
	 * Builds the filter bar from the host activity's layout and does nothing if that layout has no
	 * bar. The rows are emptied first, so rebuilding after tagging is switched on does not
	 * duplicate chips. With tagging, the two-row layout gets chip titles and action buttons.
	 * Without it, a single row of four "any" chips is used.
	 */
	private void setupFilter() {
		// The bar belongs to the activity, not to this fragment's view.
		filterBar = getActivity().findViewById(R.id.filterBar);
		if (filterBar != null) {
			LinearLayout firstRow = (LinearLayout) filterBar.findViewById(R.id.filterBarContainer);
			LinearLayout secondRow = (LinearLayout) filterBar.findViewById(R.id.filterBarContainer2);
			filterBarButtons = filterBar.findViewById(R.id.filterBarButtons);
			savedFilterHeader = getActivity().findViewById(R.id.filterHeader);
			View filterAllButton = filterBar.findViewById(R.id.filterAllButton);
			filterAllButton.setVisibility(View.VISIBLE);
			filterAllButton.setOnClickListener(v -> showCollectionDropdown(v));
			// Clearing both rows before adding chips makes repeated calls safe.
			firstRow.removeAllViews();
			secondRow.removeAllViews();
			// The action buttons exist only in tagging mode. Elsewhere they stay null.
			if (taggingActive) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				firstRow.setLayoutParams(params);
				secondRow.setLayoutParams(params);
				filterSaveButton = (Button) filterBar.findViewById(R.id.filterSaveButton);
				filterResetButton = (ImageButton) filterBar.findViewById(R.id.filterResetButton);
				filterAdvancedButton = (Button) filterBar.findViewById(R.id.filterAdvancedButton);
				filterRenameButton = (Button) filterBar.findViewById(R.id.filterRenameButton);
				filterDeleteButton = (ImageButton) filterBar.findViewById(R.id.filterDeleteButton);
				filterStatsButton = (Button) filterBar.findViewById(R.id.filterStatsButton);
				// Save button. On the custom filter it opens the save dialog when something is
				// set. On a saved filter it stores changed edits and leaves edit mode. Otherwise
				// it only disables itself.
				filterSaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The click uses selectedGroup without a null check, so a group must be
						// selected by then.
						boolean isCustomFilter = selectedGroup.getDataName().equals("Custom Filter…");
						boolean isSavedFilter = selectedGroup.getType().equals("SavedFilter");
						boolean isTagFilter = selectedGroup.getType().equals("TagFilter");
						// The custom filter cannot be saved when empty, so the button is disabled
						// instead.
						if (isCustomFilter) {
							if (activeFilter != null && !activeFilter.isEmpty()) {
								doSaveFilter(false);
							} else {
								filterSaveButton.setEnabled(false);
							}
							return;
						}
						// Groups that are neither saved nor tag filters have nothing to store.
						if (!isSavedFilter && !isTagFilter) {
							return;
						}
						// Only user saved filters with a non-empty filter are written. For tag
						// filter groups this test fails, so the button is just disabled below.
						if (activeFilter != null && !activeFilter.isEmpty() && selectedGroup != null && selectedGroup.getType().equals("SavedFilter")) {
							// only store the filter when it differs from the saved one
							if (activeFilter != null && !activeFilter.jsonValue().equals(selectedGroup.getFilterDefinition(getActivity()).jsonValue())) {
								selectedGroup.setFilterDefinition(activeFilter);
								selectedGroup.saveToDatabase(getActivity());
								if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
									AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(null);
								}
							}
							// Leaving edit mode lets updateFiltersForSelectedGroup show the
							// saved-filter header again.
							editingSavedFilter = false;
							updateFiltersForSelectedGroup(selectedGroup);
							return;
						}
						// Reached on tag filter groups and on empty filters.
						filterSaveButton.setEnabled(false);
					}
				});
				// Reset button. A saved filter goes back to its stored definition. Any other group
				// gets its filter cleared, and that empty custom filter is persisted. Both then
				// reload the list.
				filterResetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Discards unsaved edits by reading the stored definition again.
						if (selectedGroup.getType().equals("SavedFilter")) {
							activeFilter = selectedGroup.getFilterDefinition(getActivity());
							updateFiltersForSelectedGroup(selectedGroup);
						} else {
							// Clearing also writes the custom filter preference, so the cleared
							// state survives the reload in updateGames.
							activeFilter = null;
							saveCustomFilter();
							updateFiltersForSelectedGroup(selectedGroup);
						}
						// onResume runs updateGames, which reloads the list with the changed
						// filter.
						onResume();
					}
				});
				filterAdvancedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
					}
				});
				filterRenameButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedGroup != null && selectedGroup.getType().equals("SavedFilter")) {
							doSaveFilter(true);
						}
					}
				});
				// Delete button, shown only while editing a saved filter. After confirmation it
				// deletes the group, selects "All Games", and syncs groups and then deleted
				// objects to the cloud.
				filterDeleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedGroup != null && selectedGroup.getType().equals("SavedFilter")) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.alert_delete_saved_filter_title)
									.setMessage(String.format(getString(R.string.alert_delete_saved_filter_text), selectedGroup.getName()))
									.setNegativeButton(R.string.alert_delete_button, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DataLoader loader = new DataLoader(getActivity());
											// The group is deleted first. selectedGroup and
											// activeFilter are cleared before a new group is
											// selected.
											selectedGroup.deleteFromDatabase(getActivity(), null);
											selectedGroup = null;
											activeFilter = null;
											// The "All Games" group of type "Basis" is the
											// fallback selection.
											updateSelectedGroup(loader.getGroup("All Games", "Basis"), false);
											if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
												AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
													@Override
													public void syncCompleted(int code) {
														AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
													}
												});
											}
										}
									})
									.setPositiveButton(R.string.alert_cancel_button, null)
									.create()
									.show();
						}
					}
				});
				// Same scaled stats icon as the saved-filter header.
				Drawable statsIcon = ContextCompat.getDrawable(getActivity(), R.drawable.menu_show_detail_white);
				// The icon is scaled to 13 percent of its natural size. For example, a 96-pixel
				// icon becomes 12 pixels after the int truncation.
				statsIcon.setBounds(0, 0, (int) (statsIcon.getIntrinsicWidth() * 0.13), (int) (statsIcon.getIntrinsicHeight() * 0.13));
				filterStatsButton.setCompoundDrawables(null, null, statsIcon, null);
				filterStatsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showFilterStats();
					}
				});
			}
			// The generic label passed to each chip as the "nothing selected" text.
			String any = getString(R.string.any);
			addCollectionFilter(firstRow, taggingActive ? getString(R.string.filter_status) : any, any);
			addPlayCountFilter(firstRow, taggingActive ? getString(R.string.filter_play_count) : any, any);
			// With tagging, the first row holds status, play count and tag, and the second holds
			// player count, rating and designer.
			if (taggingActive) {
				addTagFilter(firstRow, getString(R.string.tag));
				addPlayerCountFilter(secondRow, getString(R.string.filter_player_count), any);
			}
			addRatingFilter(taggingActive ? secondRow : firstRow, taggingActive ? getString(R.string.filter_title_rating) : any, any);
			addDesignerFilter(taggingActive ? secondRow : firstRow, taggingActive ? getString(R.string.designer) : any, any);
			// The background depends on the mode: a large gradient with tagging, the primary
			// colour without it.
			if (taggingActive) {
				filterBar.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.filter_gradient_large));
			} else {
				filterBar.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorPrimary)));
			}
		}
	}

	/**
	 * Applies one type to every selected game. If either flag is true, only games whose type
	 * differs are changed, marked as having manual properties and saved. If both are false, every
	 * game's type is set to null and saved. The Boolean arguments must not be null.
	 */
	private void setBaseAndExpansion(ArrayList<DataClass> selectedObjects, Boolean baseGame, Boolean expansion) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			// if either is true, we set manual properties.
			if (baseGame || expansion) {
				// equals is false against a null getter, so games without a type are always
				// updated.
				if (!(baseGame.equals(game.getBaseGame())) || !(expansion.equals(game.getExpansion()))) {
					game.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 1, game.getMetaData()));
					game.setBaseGame(baseGame);
					game.setExpansion(expansion);
					game.saveToDatabase(getActivity());
				}
			} else {
				// Clearing the type also saves unchanged games, unlike the branch above.
				game.setBaseGame(null);
				game.setExpansion(null);
				game.saveToDatabase(getActivity());
			}
		}
		// The list is refreshed once after all saves.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the scoring type on the selected games and saves only changed ones. highestScoreWins
	 * may be null only when noPoints is true.
	 */
	private void setScoreType(ArrayList<DataClass> selectedObjects, Boolean noPoints, Boolean highestScoreWins) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			// The && stops before highestScoreWins is read when noPoints is true, so a null there
			// is never unboxed.
			if (!(noPoints.equals(game.getNoPoints())) || (!noPoints && !(highestScoreWins.equals(game.getHighestScoreWins())))) {
				game.setNoPoints(noPoints);
				// Choosing no scores leaves the stored highest-wins flag as it was.
				if(!noPoints) {
					game.setHighestScoreWins(highestScoreWins);
				}
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * -1 as minimum points to win marks no winners or losers. Setting the marker overwrites any
	 * threshold. Clearing it only touches games that have the marker, leaving real thresholds
	 * alone.
	 */
	private void setNoWinnersLosers(ArrayList<DataClass> selectedObjects, Boolean noPoints) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if(noPoints) {
				// Games that already have the marker are not saved again.
				if(game.getMinPointsToWin() == null || game.getMinPointsToWin() != -1) {
					game.setMinPointsToWin(-1);
					game.saveToDatabase(getActivity());
				}
			} else {
				// Only the marker is cleared to null.
				if(game.getMinPointsToWin() != null && game.getMinPointsToWin() == -1) {
					game.setMinPointsToWin(null);
					game.saveToDatabase(getActivity());
				}
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves only games whose teams flag differs from the requested value. A null stored value
	 * counts as different.
	 */
	private void setPlayInTeams(ArrayList<DataClass> selectedObjects, Boolean playInTeams) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if (!(playInTeams.equals(game.getUsesTeams()))) {
				game.setUsesTeams(playInTeams);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves only games whose cooperative flag differs. A null stored value counts as different.
	 */
	private void setCooperative(ArrayList<DataClass> selectedObjects, Boolean cooperative) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if (!(cooperative.equals(game.getCooperative()))) {
				game.setCooperative(cooperative);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Compares with markedPlayed and saves only games that differ. Marking stores an amount of -1
	 * and unmarking stores 0.
	 */
	private void setPreviouslyPlayed(ArrayList<DataClass> selectedObjects, Boolean previouslyPlayed) {
		for (DataClass dataClass : selectedObjects) {
			Game game = (Game) dataClass;
			if (!(previouslyPlayed.equals(game.markedPlayed()))) {
				// These two stored amounts are what markedPlayed is compared against on the next
				// call.
				game.setPreviouslyPlayedAmount(previouslyPlayed ? -1 : 0);
				game.saveToDatabase(getActivity());
			}
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Opens the quick collection status popup for the selected games. If any of them, via
     * gameForCopies, has more than one non-empty copy, an alert lists those games and nothing
     * opens. An empty selection does nothing.
     */
    private void setGamesStatusButtonAction(final Button statusButton, final ArrayList<DataClass> selectedObjects) {
        if(selectedObjects.size() == 0) {
            return;
        }
        StringBuilder multipleCopyGameNames = new StringBuilder();
        for (DataClass selectedObject : selectedObjects) {
            // Copies are checked on the game gameForCopies returns, which may not be the selected
            // entry itself.
            Game currentGame = ((Game) selectedObject).gameForCopies();
            List<GameCopy> copies = currentGame.getCopies();
            // Zero or one copy can never block, so counting is skipped.
            if (copies.size() <= 1) {
                continue;
            }
            // Only non-empty copies count. For example, three copies with two empty do not block.
            int extantCopiesCount = 0;
            for (GameCopy copy : copies) {
                if (!copy.isEmpty()) {
                    extantCopiesCount++;
                }
            }
            if (extantCopiesCount <= 1) {
                continue;
            }
            if (multipleCopyGameNames.length() > 0) {
                multipleCopyGameNames.append(", ");
            }
            multipleCopyGameNames.append(currentGame.getName());
        }
        // Blocking names are joined with ", " into one alert.
        if(multipleCopyGameNames.length() > 0) {
        	AppUtils.displayAlert(getActivity(), getString(R.string.alert_multiple_copies_for_games_title), String.format(getString(R.string.alert_multiple_copies_for_games_text), multipleCopyGameNames.toString()), getString(R.string.alert_cancel_button), null);
		} else {
			// The popup gets its own copy of the selection list.
			QuickCollectionPopupFragment fragment = QuickCollectionPopupFragment.newInstance(new ArrayList(selectedObjects));
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			// An existing "dialog" fragment is removed, so only one dialog of this kind is open at
			// a time.
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack("dialog");
			fragment.show(ft, "dialog");
			// Runs the transaction now, so the dialog exists before the button press is shown.
			getActivity().getSupportFragmentManager().executePendingTransactions();
			// The status button stays pressed while the popup is open.
			// gameCopyStatusEditFragmentUpdated releases it.
			statusButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					statusButton.setPressed(true);
				}
			}, 70);
		}
	}

	/**
	 * A filter change on a saved or tag filter stays in memory for the edit and save flow. On any
	 * other group, or with none, it is persisted as the custom filter, which also switches the
	 * selection to the custom filter group.
	 */
	private void setCustomFilterIfApplicable() {
		if(this.selectedGroup == null || !(this.selectedGroup.getType().equals("SavedFilter") || this.selectedGroup.getType().equals("TagFilter"))) {
			saveCustomFilter();
		}
	}

	/**
	 * Selects the custom filter group and stores activeFilter as JSON, or null when there is no
	 * filter. updateGames reads both back.
	 */
	private void saveCustomFilter() {
		AppUtils.setSharedPreferenceString(getActivity(), "SelectedGameGroupName", "Custom Filter…");
		// A null filter writes null, which updateGames treats as "keep the current filter".
		AppUtils.setSharedPreferenceString(getActivity(), "SelectedCollectionCustomFilter", activeFilter == null ? null : activeFilter.jsonValue());
	}

	/**
	 * Opens the group dropdown as a dialog fragment, marking the current group name. Any existing
	 * "dialog" is replaced, and the transaction goes on the back stack so collectionGroupSelected
	 * can pop it.
	 */
	private void showCollectionDropdown(View anchorView) {
		if(getActivity() == null) {
			return;
		}
		// The dropdown is told which group name is selected, from the preference key for the
		// current mode.
		CollectionDropdownContainer dropdown = CollectionDropdownContainer.newInstance(getSelectedGameCollectionGroupName());
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("dialog");
		dropdown.show(ft, "dialog");
		// Runs the pending transaction so the dropdown appears at once.
		getActivity().getSupportFragmentManager().executePendingTransactions();
	}

    /**
     * Opens the popup for one filter type. Only the collection, play count and play time popups
     * return a FilterHandler. Tags return null from displayTagFilter, and BGG types return null
     * because their result comes back through processBggFilterActivityResult. It returns null at
     * once when the activity is missing or finishing.
     */
    public static FilterHandler showFilterPopup(Activity activity,
                                     Fragment fragment,
                                     FilterDefinition currentFilter,
                                     FilterRule.FilterType filterType) {
        // A finishing activity cannot start popups.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Used as the "nothing selected" label of the simple popups.
        String anyLabel = activity.getString(R.string.any);
        if (filterType == FilterRule.FilterType.STD_FILTER_COLLECTION) {
            return displayCollectionFilter(activity, fragment, currentFilter, anyLabel);
        } else if (filterType == FilterRule.FilterType.STD_FILTER_PLAYS) {
            return displayPlayCountFilter(activity, fragment, currentFilter);
        } else if (filterType == FilterRule.FilterType.STD_FILTER_TAGS) {
            // The tag selector reports back through ACTIVITY_RESULT_TAG_SELECTOR, so no handler is
            // returned.
            return displayTagFilter(activity, fragment, currentFilter, null);
        } else if (filterType == FilterRule.FilterType.STD_FILTER_PLAYING_TIME) {
            return displayPlayTimeFilter(activity, fragment, currentFilter, anyLabel);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED) {
            // Only one enabled player count rule can be prefilled. The "showTypeChooser" flag
            // makes processBggFilterActivityResult clear all three player count slots before
            // storing the new rule.
            FilterRuleBggPlayerCount existingRule = currentFilter == null ?
                    null : currentFilter.getSingleEnabledPlayerCountFilter();
            Bundle args = new Bundle();
            // The popup gets this flag, and processBggFilterActivityResult reads the flag of the
            // same name on the result.
            args.putBoolean("showTypeChooser", true);
            AppUtils.showBggFilter(activity, fragment, filterType, existingRule, args, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_MIN_AGE) {
            Bundle args = new Bundle();
            args.putBoolean("showTypeChooser", true);
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggMinAgeRule(), args, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_YEAR) {
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggYearPublishedRule(), null, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_WEIGHT) {
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggWeightRule(), null, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_BGG_RATING) {
            FilterRuleBggRating existingRule = currentFilter == null ?
                    null : currentFilter.getBggRatingRule();
            AppUtils.showBggFilter(activity, fragment, filterType, existingRule, null, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_LANGUAGE) {
            // Language, game type and list popups also get the whole current filter as JSON.
            Bundle bundle = new Bundle();
            if (currentFilter != null) {
                bundle.putString("currentFilterDefinition", currentFilter.jsonValue());
            }
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggLanguageRule(),
                    bundle, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_GAME_TYPE) {
            Bundle bundle = new Bundle();
            if (currentFilter != null) {
                bundle.putString("currentFilterDefinition", currentFilter.jsonValue());
            }
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggTypeRule(),
                    bundle, false);
        } else if (FilterRule.isListFilter(filterType)) {
            // Raw list, because list rules come back under their own type.
            List rules;
            if (currentFilter == null) {
                rules = Collections.EMPTY_LIST;
            } else {
                rules = currentFilter.filterRulesForType(FilterRule.filterListTypeForFilterType(filterType), true);
            }
            // More than one rule of this list type cannot be edited in the single-rule popup.
            if (rules.size() > 1) {
                // Switch to advanced filter
                displayAdvancedFilter(activity, fragment, currentFilter);
                return null;
            }
            // The first rule, or null for a new one, prefills the popup.
            FilterRuleBggList existingRule = rules.isEmpty() ? null : (FilterRuleBggList) rules.get(0);
            Bundle bundle = new Bundle();
            if (currentFilter != null) {
                bundle.putString("currentFilterDefinition", currentFilter.jsonValue());
            }
            AppUtils.showBggFilter(activity, fragment, filterType, existingRule,
                    bundle, false);
        }
        // BGG popups return results through the activity result, so there is no handler to return.
        return null;
    }

    /**
     * Deletes games with a non-cancelable progress dialog. The Cancel button sets a flag that
     * Game.deleteGames polls through shouldStop. done and stopped close the dialog and report to
     * the handler on the UI thread. getActivity must still be non-null when those callbacks run.
     */
    private void startDeleteGames(List<Game> games, final GameDeletionResultHandler handler) {
        // A one-element array lets the anonymous listeners write a flag the callbacks can read.
        final boolean[] stopDeleting = {false};
        final AlertDialog progressDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_deleting_games_title)
                .setMessage(String.format(getString(R.string.deleting_x_games), games.size()))
                .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The click closes the dialog. Deletion stops when deleteGames next checks
                        // shouldStop, which then leads to stopped.
                        stopDeleting[0] = true;
                    }
                })
                .setCancelable(false)
                .create();
        // Shown before deletion starts, so the user can stop it.
        progressDialog.show();
        // The callbacks move to the UI thread before touching the dialog, since they may be called
        // from another thread.
        Game.deleteGames(getActivity(), games, new Game.DeleteGamesResultHandler() {
            @Override
            public void done() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (handler != null) {
                            handler.deletionDone();
                        }
                    }
                });
            }

            @Override
            public boolean shouldStop() {
                // Checked by deleteGames while it works. Once Cancel is tapped, it returns true.
                return stopDeleting[0];
            }

            @Override
            public void stopped() {
                // After a stop, the handler hears that only part of the games were deleted.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (handler != null) {
                            handler.deletionPartlyDone();
                        }
                    }
                });
            }
        });
    }

    /**
     * The filter item shows the filled icon on the custom filter. It is visible only with no
     * group, "All Games" or the custom filter, the groups onOptionsItemSelected can switch
     * between. It does nothing before the menu exists.
     */
    private void updateFilterMenuItem() {
        // Filter button in action bar
        if (filterMenuItem != null) {
            // The escaped ellipsis makes this the same name as the "Custom Filter…" literal used
            // elsewhere.
            filterMenuItem.setIcon(selectedGroup != null
                    && selectedGroup.getDataName().equals("Custom Filter\u2026") ?
                    R.drawable.icon_filter_filled : R.drawable.icon_filter);
            // Other groups hide the toggle, since it cannot switch away from them.
            filterMenuItem.setVisible(selectedGroup == null
                    || selectedGroup.getDataName().equals("All Games")
                    || selectedGroup.getDataName().equals("Custom Filter\u2026"));
        }
    }
    
    /**
     * Shows the filter bar or the saved-filter header for the given group and relabels every chip
     * from activeFilter. The bar shows for the custom filter. With tagging, saved and tag filters
     * show either the bar (while editing) or the header. Any other group hides both. The parameter
     * hides the field of the same name. filterBar and savedFilterHeader must have been found by
     * setupFilter.
     */
    private void updateFiltersForSelectedGroup(final Group selectedGroup) {
        // The saved and tag filter cases also need tagging and a header view, so they fall to the
        // hidden branch otherwise.
        if (selectedGroup != null
                && (selectedGroup.getDataName().equals("Custom Filter\u2026")
                || (taggingActive && (selectedGroup.getType().equals("SavedFilter")
                || selectedGroup.getType().equals("TagFilter")) && savedFilterHeader != null))) {
            filterBar.setVisibility(View.VISIBLE);
            savedFilterHeader.setVisibility(View.GONE);
            boolean isCustomFilter = selectedGroup.getDataName().equals("Custom Filter\u2026");
            boolean isSavedFilter = selectedGroup.getType().equals("SavedFilter");
            boolean isTag = selectedGroup.getType().equals("TagFilter");
            // Empty filters count as inactive, even when not null.
            boolean isFilterActive = activeFilter != null && !activeFilter.isEmpty();

            // The "all filters" button is highlighted and gets a badge with the number of active
            // filter parts while any filter is set.
            View allButton = filterBar.findViewById(R.id.filterAllButtonFrame);
            TextView activeFilterCount = filterBar.findViewById(R.id.filterAllBadge);
            if (isFilterActive) {
                allButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.filter_all_button_active_background_selector));
                activeFilterCount.setVisibility(View.VISIBLE);
                // Empty-string concatenation turns the count into text.
                activeFilterCount.setText("" + activeFilter.activeFilterCount());
            } else {
                allButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.filter_all_button_background_selector));
                activeFilterCount.setVisibility(View.GONE);
            }
            // The action buttons exist only in tagging mode.
            if (taggingActive) {
                // A prefix marks the Advanced button when the filter uses advanced rules.
                filterAdvancedButton.setText((activeFilter != null && activeFilter.isAdvanced() ? "\u2713 " :
                        "") + getString(R.string.advanced_ellipsis_button));
                // Custom filter: Save and Reset are usable only with an active filter. Rename and
                // Delete are hidden and Stats is shown.
                if (isCustomFilter) {
                    filterBarButtons.setVisibility(View.VISIBLE);
                    filterSaveButton.setText(getString(R.string.save_ellipsis_button));
                    filterSaveButton.setEnabled(isFilterActive);

                    filterResetButton.setEnabled(isFilterActive);
                    filterResetButton.setAlpha(isFilterActive ? 1.0f : 0.5f);
                    filterRenameButton.setVisibility(View.GONE);
                    filterDeleteButton.setVisibility(View.GONE);
                    filterStatsButton.setVisibility(View.VISIBLE);
                } else if (isSavedFilter || isTag) {
                    // While editing, the buttons depend on whether activeFilter still serializes
                    // the same as the stored definition. activeFilter must be non-null here.
                    if (editingSavedFilter) {
                        filterBarButtons.setVisibility(View.VISIBLE);

                        // Equal JSON shows "Done" and disables Reset. A difference shows "Save"
                        // and enables Reset.
                        boolean equalsSaved = activeFilter.jsonValue().equals(selectedGroup
                                .getFilterDefinition(getActivity()).jsonValue());
                        filterResetButton.setEnabled(!equalsSaved);
                        filterResetButton.setAlpha(!equalsSaved ? 1.0f : 0.5f);
                        if (equalsSaved) {
                            filterSaveButton.setText(getString(R.string.done_button));
                        } else {
                            filterSaveButton.setText(getString(R.string.save_button));
                        }
                        filterSaveButton.setEnabled(true);
                        filterRenameButton.setVisibility(View.VISIBLE);
                        filterDeleteButton.setVisibility(View.VISIBLE);
                        filterStatsButton.setVisibility(View.GONE);
                    } else {
                        // Not editing: the header replaces the bar and shows the group's name.
                        filterBar.setVisibility(View.GONE);
                        savedFilterHeader.setVisibility(View.VISIBLE);
                        TextView label = savedFilterHeader.findViewById(R.id.savedFilterLabel);
                        Button editButton = savedFilterHeader.findViewById(R.id.filterEditButton);
                        Button statsButton = savedFilterHeader.findViewById(R.id.filterStatsButton);
                        // Only saved filters can be edited from the header. Tag filters show their
                        // tag name without an Edit button.
                        if (isSavedFilter) {
                            label.setText(String.format(getString(R.string.saved_filter_x),
                                    selectedGroup.getName()));
                            editButton.setVisibility(View.VISIBLE);
                            editButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Entering edit mode redraws this same group's bar.
                                    editingSavedFilter = true;
                                    updateFiltersForSelectedGroup(selectedGroup);
                                }
                            });
                        } else {
                            // Tag filter names are cleaned the same way as the action-bar title in
                            // displayGames.
                            String parsedTagName = selectedGroup.getName();
                            if (selectedGroup.getName().startsWith("tag:")
                                    && selectedGroup.getName().length() > 4) {
                                parsedTagName = selectedGroup.getName().substring(4);
                            } else if (selectedGroup.getName().startsWith("tagId:")
                                    && selectedGroup.getName().length() > 6) {
                                // Resolve the tag name from its id
                                Tag tag = Tag.getInstance(getActivity(),
                                        selectedGroup.getName().substring(6));
                                if (tag != null) {
                                    parsedTagName = tag.getName();
                                }
                            }

                            label.setText(String.format(getString(R.string.tag_x), parsedTagName));
                            editButton.setVisibility(View.GONE);
                        }
                        // Stats icon scaled to 13 percent, as in setupFilter.
                        Drawable detailDrawable = ContextCompat.getDrawable(getActivity(),
                                R.drawable.menu_show_detail_white);
                        detailDrawable.setBounds(0, 0,
                                (int) (detailDrawable.getIntrinsicWidth() * 0.13),
                                (int) (detailDrawable.getIntrinsicHeight() * 0.13));
                        statsButton.setCompoundDrawables(null, null, detailDrawable, null);
                        statsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFilterStats();
                            }
                        });
                    }
                }
                // Runs after every branch: while editing a saved filter with a filter set, the
                // Save/Done label and Reset state follow the same JSON comparison.
                if (savedFilterHeader != null && editingSavedFilter && activeFilter != null) {
                    boolean equalsSaved = activeFilter.jsonValue().equals(selectedGroup
                            .getFilterDefinition(getActivity()).jsonValue());
                    filterResetButton.setEnabled(!equalsSaved);
                    filterResetButton.setAlpha(!equalsSaved ? 1.0f : 0.5f);
                    if (equalsSaved) {
                        filterSaveButton.setText(getString(R.string.done_button));
                    } else {
                        filterSaveButton.setText(getString(R.string.save_button));
                    }
                }
            } else {
                filterBarButtons.setVisibility(View.GONE);
            }

            // Status chip text: the title, one status name, a wishlist count, "n selected" or
            // "advanced", depending on the collection rules.
            String filterStatus = taggingActive ? getString(R.string.filter_status)
                    : getString(R.string.any);
            boolean isStatusActive = false;
            if (activeFilter != null) {
                // At most one rule can be summarised. With more, the chip shows "advanced".
                if (activeFilter.getCollectionRulesAnd().size() <= 1) {
                    // No rule means zero statuses, so the chip stays inactive with its default
                    // title.
                    int selectedCount = activeFilter.getCollectionRulesAnd().size() == 0 ? 0
                            : activeFilter.getCollectionRulesAnd().get(0).statusCount();
                    if (selectedCount > 0) {
                        isStatusActive = true;
                        // With one status, the chip shows that status's name.
                        if (selectedCount == 1) {
                            FilterRuleCollection rule = activeFilter.getCollectionRulesAnd().get(0);
                            // Wishlist: with no level chosen it shows the best status string. With
                            // one level it shows that level's name. With several it adds the
                            // count, for example "(3)".
                            if (rule.hasStatusWishlist()) {
                                int selectedWishlistCount = rule.getSelectedWishlistStatuses().size();
                                if (selectedWishlistCount == 0) {
                                    filterStatus = rule.bestStatusString(getActivity());
                                } else if (selectedWishlistCount == 1) {
                                    CollectionStatus.CollectionWishlistStatus wishlistStatus =
                                            CollectionStatus.wishlistIdentifierForStatus(
                                                    rule.getSelectedWishlistStatuses().get(0));
                                    filterStatus = CollectionStatus.stringForWishlistStatus(getActivity(), wishlistStatus);
                                } else {
                                    filterStatus = rule.bestStatusString(getActivity()) + " ("
                                            + selectedWishlistCount + ")";
                                }
                            } else {
                                filterStatus = rule.bestStatusString(getActivity());
                            }
                        } else {
                            // Several statuses show a count, for example "3 selected".
                            filterStatus = String.format(getString(R.string.n_selected), selectedCount);
                        }
                    }
                } else {
                    // Several AND-ed collection rules are only shown as advanced.
                    filterStatus = getString(R.string.advanced);
                    isStatusActive = true;
                }
            }
            AppUtils.setFilterStatus(statusFilter, filterStatus, isStatusActive, 0);

            // The type chip stays inactive for GAME_TYPE_ANY and shows base games or expansions
            // otherwise.
            String gameTypeStatus = getString(R.string.type);
            boolean isGameTypeActive = false;
            if (activeFilter != null && activeFilter.getGameType() != FilterDefinition.GAME_TYPE_ANY) {
                isGameTypeActive = true;
                if (activeFilter.getGameType() == FilterDefinition.GAME_TYPE_BASE) {
                    gameTypeStatus = getString(R.string.base_games);
                } else if (activeFilter.getGameType() == FilterDefinition.GAME_TYPE_EXPANSION) {
                    gameTypeStatus = getString(R.string.expansions);
                }
            }
            // The type chip is null-checked because setupFilter may not have created it.
            if (gameTypeFilter != null) {
                AppUtils.setFilterStatus(gameTypeFilter, gameTypeStatus, isGameTypeActive, 0);
            }

            // No play rules show the inactive default title.
            if (activeFilter == null || activeFilter.getPlayRulesAnd() == null ||
                    activeFilter.getPlayRulesAnd().size() <= 0) {
                AppUtils.setFilterStatus(playCountFilter,
                        taggingActive ? getString(R.string.filter_play_count) : getString(R.string.any),
                        false,
                        0);
            } else {
                // The lone any-play and no-play rules get their own labels, the same pair
                // displayPlayCountFilter reads back.
                if (activeFilter.getPlayRulesAnd().size() == 1
                        && activeFilter.getPlayRulesAnd().get(0)
                        .getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_ANY) {
                    AppUtils.setFilterStatus(playCountFilter,
                            String.format(getString(R.string.nplus_plays), 1), true,
                            0);
                } else if (activeFilter.getPlayRulesAnd().size() == 1
                        && activeFilter.getPlayRulesAnd().get(0)
                        .getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_NONE) {
                    AppUtils.setFilterStatus(playCountFilter,
                            getString(R.string.plays_none_cap), true,
                            0);
                } else {
                    FilterRulePlay atLeast = null;
                    FilterRulePlay upTo = null;
                    // Only simple play count rules are considered for the summary
                    for (FilterRulePlay rule : activeFilter.getPlayRulesAnd()) {
                        if (rule.isSimplePlayCountRule()) {
                            if (rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_LEAST) {
                                atLeast = rule;
                            } else if (rule.getRuleType() == FilterRulePlay.PLAY_RULE_TYPE_AT_MOST) {
                                upTo = rule;
                            }
                        }
                    }
                    // An at-least/at-most pair is summarised. Other play rule sets show
                    // "advanced".
                    if (atLeast != null && upTo != null) {
                        Integer atLeastCount = atLeast.getCountPlays();
                        Integer upToCount = upTo.getCountPlays();
                        int atLeastValue = atLeastCount;
                        int upToValue = upToCount;
                        String status;
                        // Labels: [0,0] shows none, [1,1] shows once, an upper bound of 100000
                        // shows "n+", for example "3+". Any other pair shows the range, for
                        // example 5 to 49.
                        if (atLeastValue == 0 && upToValue == 0) {
                            status = getString(R.string.plays_none_cap);
                        } else if (atLeastValue == 1 && upToValue == 1) {
                            status = getString(R.string.once);
                        } else if (upToValue == 100000) {
                            status = String.format(getString(R.string.nplus_plays), atLeastCount);
                        } else {
                            status = String.format(getString(R.string.x_y_plays), atLeastCount, upToCount);
                        }
                        AppUtils.setFilterStatus(playCountFilter, status, true,
                                0);
                    } else {
                        AppUtils.setFilterStatus(playCountFilter,
                                getString(R.string.advanced), true,
                                0);
                    }

                }

            }

            if (playerCountFilter != null) {
                // The player count chip is active only for one enabled rule that is active.
                // Filters using several player count rules show "advanced".
                if (activeFilter == null || !activeFilter.isAdvancedPlayerCountFilter()) {
                    FilterRuleBggPlayerCount filter = activeFilter == null ? null :
                            activeFilter.getSingleEnabledPlayerCountFilter();
                    // An inactive rule still shows the default title.
                    if (filter != null && filter.isActive()) {
                        AppUtils.setFilterStatus(playerCountFilter,
                                filter.getLabel(getActivity(), getString(R.string.any)), true,
                                0);
                    } else {
                        AppUtils.setFilterStatus(playerCountFilter,
                                taggingActive ? getString(R.string.filter_player_count) : getString(R.string.any),
                                false,
                                0);
                    }
                } else {
                    // Advanced player count filters are described only as advanced.
                    AppUtils.setFilterStatus(playerCountFilter,
                            getString(R.string.advanced), true,
                            0);
                }
            }

            // Several designer rules show "advanced". One enabled rule shows its own label.
            if (activeFilter != null && activeFilter.getDesignerRulesAnd().size() > 1) {
                AppUtils.setFilterStatus(designerFilter,
                        getString(R.string.advanced), true,
                        0);
            } else {
                // Null filter or no designer rule: the chip falls back to its default title.
                FilterRuleBggList rule = activeFilter == null || activeFilter.getDesignerRulesAnd().isEmpty() ?
                        null : activeFilter.getDesignerRulesAnd().get(0);
                if (rule != null && rule.isEnabled()) {
                    AppUtils.setFilterStatus(designerFilter,
                            rule.getLabel(getActivity(), getString(R.string.any)), true,
                            0);
                } else {
                    AppUtils.setFilterStatus(designerFilter,
                            taggingActive ? getString(R.string.designer) : getString(R.string.any),
                            false, 0);
                }
            }

            // The rating chip uses the rule's label while the rule is active.
            FilterRuleBggRating rule = activeFilter == null ? null : activeFilter.getBggRatingRule();
            if (rule != null && rule.isActive()) {
                AppUtils.setFilterStatus(ratingFilter,
                        rule.getLabel(getActivity(), getString(R.string.any)),
                        true, 0);
            } else {
                AppUtils.setFilterStatus(ratingFilter,
                        getString(taggingActive ? R.string.filter_title_rating : R.string.any),
                        false, 0);
            }

            // The tag chip exists only in tagging mode.
            if (taggingActive) {
                setStatusForTagFilter();
            }
        } else {
            // Groups without a filter UI hide both the bar and the header.
            filterBar.setVisibility(View.GONE);
            savedFilterHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves selectedGroup from the stored group name, works out activeFilter, shows the
     * progress bar and starts the background load. Tag names become a TagFilter group with one
     * positive tag rule. Other names are tried as Collection, then Basis, GameFilter and
     * SavedFilter groups.
     */
    private void updateGames() {
        // Marks a load as running, so displayGames keeps the current items in the meantime.
        isLoading = true;
        final DataLoader loader = new DataLoader(getActivity());
        String groupName = getSelectedGameCollectionGroupName();
        // Names without a tag prefix are first looked up as a Collection group.
        if (!groupName.startsWith("tag:") && !groupName.startsWith("tagId:")) {
            selectedGroup = loader.getGroup(groupName, "Collection");
        }
        else {
            Tag tag = null;
            // "tag:" names are looked up among Personal tags by name, and "tagId:" names by id
            // through Tag.getInstance.
            if (groupName.startsWith("tag:") && groupName.length() > 4) tag = loader.getTag(groupName.substring(4), "Personal");
            else if (groupName.startsWith("tagId:") && groupName.length() > 6) tag = Tag.getInstance(getActivity(), groupName.substring(6));

            if (tag != null) {
                // A tag selection becomes a TagFilter group whose filter includes just that tag.
                selectedGroup = loader.getGroup(groupName, "TagFilter");
                // A tag selection is shown as a group filtering on that single tag
                FilterDefinition definition = new FilterDefinition();
                FilterRuleTag tagRule = new FilterRuleTag();
                tagRule.getPositiveTags().add(tag);
                definition.getTagRulesAnd().add(tagRule);
                // A missing group is created through Group.createGroup with that single-tag
                // filter.
                if (selectedGroup == null) {
                    selectedGroup = Group.createGroup(getActivity(), groupName, "TagFilter", false, true, 0, definition, false);
                }
                else {
                    // An existing tag group gets its name and filter set here, without a save
                    // call.
                    selectedGroup.setName(groupName);
                    selectedGroup.setFilterDefinition(definition);
                }
            }
        }
        // The fallbacks run in this order, and each only when nothing was found before.
        if (selectedGroup == null) selectedGroup = loader.getGroup(groupName, "Basis");
        if (selectedGroup == null) selectedGroup = loader.getGroup(groupName, "GameFilter");
        if (selectedGroup == null) selectedGroup = loader.getGroup(groupName, "SavedFilter");

        // The custom filter comes from preferences. When nothing is stored, activeFilter keeps its
        // current value.
        if (selectedGroup != null && selectedGroup.getDataName().equals("Custom Filter\u2026")) {
            String definitionString = AppUtils.getSharedPreferenceString(getActivity(), "SelectedCollectionCustomFilter", null);
            // A null preference, such as after saving a null filter, leaves activeFilter as it
            // was.
            if (definitionString != null) {
                activeFilter = new FilterDefinition(getActivity(), definitionString);
            }
        }
        else if (selectedGroup != null && (activeFilter == null || !selectedGroup.getType().equals("SavedFilter"))) {
            // A saved filter keeps the in-memory activeFilter, so unsaved edits survive reloads.
            // Every other group reloads its stored definition. updateSelectedGroup clears
            // activeFilter, so switching to a saved filter loads it fresh.
            activeFilter = selectedGroup.getFilterDefinition(getActivity());
        }

        // The progress bar shows only on the games adapter.
        if (mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).setProgressBarVisibility(true);
        }

        // The query, with the group's filter and the chosen sort, runs on the thread pool.
        // GamesLoadTask's onPostExecute hands the games to the list on the UI thread.
        new GamesLoadTask(this, loader).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Stores the chosen item as the selected group name, then resets the filter, edit mode and
     * sort state for it. Groups store their data name, tags store "tagId:" and their id, and other
     * items store their name. The renamed argument is not read.
     */
    private void updateSelectedGroup(CollectionDropdownFragment.CollectionDropDownItem item, boolean renamed) {
        String name = item.getName();
        // Tags are stored by id, which updateGames turns back into a TagFilter group.
        String tagOrName = item instanceof Tag ? "tagId:" + ((Tag) item).getUuid() : name;
        String groupName = item instanceof Group ? ((Group) item).getDataName() : tagOrName;
        // Selecting for a play uses its own key, so the main list's group is not changed.
        AppUtils.setSharedPreferenceString(getActivity(), isSelecting ? "SelectedGameGroupNameForPlays" : "SelectedGameGroupName", groupName);
        // Clearing the filter makes updateGames load the new group's stored definition, including
        // for saved filters.
        activeFilter = null;
        editingSavedFilter = false;
        updateSelectedSort();
        // The sort for the new group's key is loaded and its direction recorded before sortChanged
        // applies it.
        reversedPerSort.put(selectedSort, sortReversed);
        sortChanged(selectedSort);
        updateFilterHint();
        updateFilterMenuItem();
    }

    /**
     * Shows text in a long snackbar on the activity's coordinator layout. A visible snackbar only
     * has its text changed. It does nothing once the fragment has detached.
     */
    private void updateSnackbar(String text) {
        if (getActivity() == null) return;
        View view = getActivity().findViewById(R.id.coordinatorLayout);
        // Reusing the visible snackbar means the later message replaces the earlier one.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(text);
        }
        else {
            snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }

    /**
     * The first toolbar button, labelled by setupToolbar, opens the collection status popup for
     * the selected games. It works only in edit mode.
     */
    @Override
    protected void action1ButtonAction(View v) {
        if (isEditing) setGamesStatusButtonAction(action1Button, getEditingItems());
    }

    /**
     * The second toolbar button opens the bulk edit menu, only in edit mode.
     */
    @Override
    protected void action2ButtonAction(View v) {
        if (isEditing) editGamesButtonAction(action2Button, getEditingItems());
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_delete_could_not_delete_game;
    }

    /**
     * Bulk delete from the toolbar, only in edit mode.
     */
    @Override
    protected void deleteButtonAction(View v) {
        if (isEditing) deleteGamesButtonAction(deleteButton, getEditingItems());
    }

    /**
     * Shows the number of selected items as the action-bar subtitle, for example "3 selected".
     */
    @Override
    public void editSelectionChanged(List<DataClass> list) {
        super.editSelectionChanged(list);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setSubtitle(String.format(getString(R.string.n_selected), list.size()));
            }
        }
    }

    /**
     * Called when the collection status popup has changed games. It releases the status button.
     * Selected games whose ids are listed reset their copies so the list reads fresh data. A null
     * list skips the reset but still refreshes.
     */
    public void gameCopyStatusEditFragmentUpdated(List<Long> updatedIds) {
        // Releases the pressed state set by setGamesStatusButtonAction.
        action1Button.setPressed(false);
        MyGameRecyclerViewAdapter adapter = (MyGameRecyclerViewAdapter) mAdapter;
        if (adapter != null) {
            // Only games both in the edit selection and in the list are reset.
            if (updatedIds != null) {
                for (DataClass dc : getEditingItems()) {
                    if (updatedIds.contains(dc.getId())) {
                        ((Game) dc).resetCopies();
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public FilterDefinition getActiveFilter() {
        return activeFilter;
    }

    /**
     * Loads on the calling thread when nothing is loaded yet or when a reload is asked for.
     */
    public List<Game> getAllRelevantGames(boolean reload) {
        if (allRelevantGames == null || reload) loadAllRelevantGames();
        return allRelevantGames;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * May be null until a property-only load has been needed.
     */
    public BGGXmlQueuer getPropertyReader() {
        return propertyReader;
    }

    /**
     * Total queued by the last automatic check plus any manual reloads since then.
     */
    public int getTotalToLoadCount() {
        return totalToLoadCount;
    }

    public void handleSetSort(MenuItem item) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).handleSetSort(item);
        }
    }

    /**
     * Swipe-to-refresh is offered when the BGG collection sync or the cloud sync is enabled.
     */
    @Override
    boolean enableSwipeRefresh() {
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
        return AppUtils.getBggCollectionSyncer().isSyncEnabled() || cloudSyncer.shouldDoSync();
    }

    @Override
    protected NavFragment.MultipleSelectableAdapter getAdapter() {
        return (NavFragment.MultipleSelectableAdapter) mAdapter;
    }

    /**
     * The search hint names the group, if one is selected.
     */
    @Override
    protected String getFilterHint() {
        if (selectedGroup == null) return getString(R.string.search_filter_games_hint);
        else return String.format(getString(R.string.search_filter_games_group_hint), selectedGroup.getName());
    }

    @Override
    protected String getFilterStatus() {
        if (selectedGroup == null) return getString(R.string.search_filter_games_hint);
        else return String.format(getString(R.string.filter_in_x_hint), selectedGroup.getName());
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_games;
    }

    /**
     * Sort settings are stored per selected group name, so each group keeps its own sort.
     */
    @Override
    String getSortKey() {
        return getSortKeyForName(getSelectedGameCollectionGroupName());
    }

    /**
     * The dropdown button in search also opens the group dropdown.
     */
    @Override
    void dropDownButtonClicked(View v) {
        showCollectionDropdown(v);
    }

    /**
     * Applies the picked group and pops the back stack entry that showCollectionDropdown added,
     * which closes the dropdown.
     */
    public void collectionGroupSelected(CollectionDropdownFragment.CollectionDropDownItem collectionDropDownItem) {
        updateSelectedGroup(collectionDropDownItem, false);
        // Pops the "dialog" entry added with addToBackStack in showCollectionDropdown.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Checks the games before deleting. If any has plays, deletion is refused with the games
     * listed. If some have collection copies with no other entry to move them to, a warning lists
     * them, including the BGG note when BGG sync is on. Otherwise a plain confirmation is shown.
     * Only a positive answer calls startDeleteGames. The other exits call cancelled.
     */
    void checkGamesToDelete(final List<Game> games, final GameDeletionResultHandler handler) {
        final List<String> playedGames = new ArrayList<>();
        final List<String> gamesToDelete = new ArrayList<>();
        // An empty list shows no dialog and calls no handler method.
        if (games.isEmpty()) return;
        new DataLoader(getActivity());

        for (Game game : games) {
            // A null play count is treated as unplayed.
            if (game.getRealPlaysCount() != null && game.getRealPlaysCount() > 0) playedGames.add(game.getName());
            if (game.getCopies().size() > 0) {
                // From the log messages: a null result means the copies go with the game, the same
                // uuid means there is nothing to move, and another game means the copies move
                // there.
                Game gameAlternative = Game.gameToMoveCopiesToForGame(getActivity(), game, games);
                if (gameAlternative == null) {
                    Log.d(getClass().getName(), "checkGamesToDelete: " + game.getName() + " has no other available entries, will be deleted including collection.");
                    gamesToDelete.add(game.getName());
                }
                else if (gameAlternative.getUuid().equals(game.getUuid())) {
                    Log.d(getClass().getName(), "checkGamesToDelete: " + game.getName() + " has no collection items, already refers to another entry.");
                }
                else {
                    Log.d(getClass().getName(), "checkGamesToDelete: " + game.getName() + " has another entry, collection items will be moved.");
                }
            }
        }

        // Played games block the whole deletion, even if the others could be deleted.
        if (!playedGames.isEmpty()) {
            StringBuilder message = new StringBuilder(getString(R.string.alert_cant_delete_game_because_of_plays_text));
            message.append("\n\n");
            for (int i=0; i<playedGames.size(); i++) {
                if (i>0) message.append(", ");
                message.append(playedGames.get(i));
            }

            // The only button here is Cancel, so deletion never starts from this dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(games.size() == 1 ? R.string.alert_cant_delete_game_title : R.string.alert_cant_delete_games_title))
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (handler != null) handler.cancelled();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
        else {
            // Collection data would be lost, so the message lists those games and the button text
            // uses the warning style.
            if (gamesToDelete.size() > 0) {
                StringBuilder message = new StringBuilder();
                if (games.size() == 1) message.append(getString(R.string.alert_delete_game_text));
                else message.append(getString(R.string.alert_delete_games_text));
                message.append("\n\n");
                message.append(getString(R.string.alert_following_games_have_collection_info));
                // With BGG sync on, the text says the collection info is also deleted on BGG.
                // Ratings settings choose the more detailed wording.
                if (AppUtils.getBggCollectionSyncer().isSyncEnabled()) {
                    if (enableRatings) message.append(getString(R.string.alert_collection_info_will_be_deleted_from_bgg_as_well_including_details));
                    else message.append(getString(R.string.alert_collection_info_will_be_deleted_from_bgg_as_well));
                } else {
                    message.append(":");
                }
                message.append("\n\n");
                for (int i=0; i<gamesToDelete.size(); i++) {
                    if (i>0) message.append(", ");
                    message.append(gamesToDelete.get(i));
                }

                // Cancel, back and outside taps all report cancelled.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_deleting_collection_info_title)
                        .setMessage(message.toString())
                        .setNeutralButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .setPositiveButton(AppUtils.warningText(getString(games.size() == 1 ? R.string.alert_delete_game_and_copies_button : R.string.alert_delete_games_and_copies_button)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startDeleteGames(games, handler);
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .create().show();
            }
            else {
                // Plain confirmation when no collection data is at risk.
                StringBuilder message = new StringBuilder();
                if (games.size() == 1) message.append(getString(R.string.alert_delete_game_text));
                else message.append(getString(R.string.alert_delete_games_text));

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(games.size() == 1 ? R.string.alert_delete_game_title : R.string.alert_delete_games_title))
                        .setMessage(message.toString())
                        .setNeutralButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .setPositiveButton(AppUtils.warningText(getString(games.size() == 1 ? R.string.alert_delete_game_button : R.string.alert_delete_games_button)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startDeleteGames(games, handler);
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Selecting for a play uses its own stored group. The default is "All Games".
     */
    public String getSelectedGameCollectionGroupName() {
        return AppUtils.getSharedPreferenceString(getActivity(), isSelecting ? "SelectedGameGroupNameForPlays" : "SelectedGameGroupName", "All Games");
    }

    public boolean isCurrentlyCheckingGames() {
        return currentlyCheckingGames;
    }

    /**
     * Loads every relevant game synchronously, then schedules checkForGamesNeedingUpdatedInfo on
     * the UI thread unless a check is running. A call during a running load returns at once and
     * leaves the old list.
     */
    public void loadAllRelevantGames() {
        // Guards against a second load while one is running.
        if (!allRelevantGamesLoading) {
            allRelevantGamesLoading = true;
            Log.d(getClass().getName(), "Loading all relevant games");
            // Loads with no filter and the fixed arguments used here.
            allRelevantGames = new DataLoader(getActivity()).getFilteredGames(null, false, null);
            allRelevantGamesLoading = false;
            // The check is tested again inside the runnable, because it may have started by the
            // time it runs.
            if (!currentlyCheckingGames) {
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!currentlyCheckingGames) checkForGamesNeedingUpdatedInfo();
                        }
                    });
                }
            }
        }
    }

    /**
     * Forgets which games were checked and runs the check again, so every relevant game is looked
     * at. It expects allRelevantGames to be loaded.
     */
    public void loadProperties() {
        // Clearing the set makes every game a candidate again.
        checkedBggIds.clear();
        currentlyCheckingGames = false;
        checkForGamesNeedingUpdatedInfo();
    }

    /**
     * Applies changes for the given BGG ids through the adapter, or reloads everything through
     * onResume for null ids or another adapter. A call made while one is running is queued and
     * replayed after it. Example: [5] then [7] while busy queue [5, 7]. A null while busy queues a
     * full refresh, and later ids are dropped from the queue because the full refresh covers them.
     */
    @Override
    public void notifyOfChanges(List<Integer> bggIds) {
        // A nested call is only recorded. The outer call drains the queue when it finishes.
        if (processingNotify) {
            // Queue the notification; an empty list means everything has to be refreshed
            if (moreToNotifyReceived == null) {
                // The first queued call sets the pending list. A null means "refresh everything"
                // and is recorded as an empty list.
                moreToNotifyReceived = bggIds == null ? new ArrayList<Integer>() : new ArrayList<>(bggIds);
            }
            else if (bggIds == null) {
                moreToNotifyReceived = new ArrayList<>();
            }
            else if (moreToNotifyReceived.size() > 0) {
                // Ids are added only while the queue holds ids. An empty queue already means a
                // full refresh.
                moreToNotifyReceived.addAll(bggIds);
            }
            Log.d(getClass().getName(), "Notified of changes, but already processing.");
            return;
        }
        Log.d(getClass().getName(), "Notified of changes!");
        // Set before the update, so callbacks made during it are queued.
        processingNotify = true;
        // Updating by ids needs the games adapter. Otherwise a full reload is done.
        if (bggIds != null && mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).updateItemsWithBggIds(bggIds);
        }
        else {
            onResume();
        }
        // Cleared before the replay, so the replayed call is processed rather than queued again.
        processingNotify = false;
        // The queue is taken and cleared before the replay, so new calls during the replay start a
        // fresh queue.
        List<Integer> queued = moreToNotifyReceived;
        if (queued != null) {
            moreToNotifyReceived = null;
            // An empty queue replays as null, which means a full reload.
            notifyOfChanges(queued.isEmpty() ? null : queued);
        }
    }

    @Override
    protected void notifySideIndexVisible(boolean visible) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).notifySideIndexVisible(visible);
        }
        super.notifySideIndexVisible(visible);
    }

    /**
     * Turns popup results into a new activeFilter, persists it as the custom filter where that
     * applies, and reloads through onResume. Simple popups need the stored filterHandler. Advanced
     * results are parsed from JSON, and BGG and tag results go through the static process methods.
     * A missing intent changes nothing, and resultCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A simple popup result is ignored without a stored handler or a "selectedItems" list.
        if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER_ANYTHING) {
            if (intent != null) {
                ArrayList<String> selectedItems = intent.getStringArrayListExtra("selectedItems");
                if (selectedItems != null) {
                    String filterTitle = intent.getStringExtra("filterTitle");
                    // The handler gets the popup title and checks it against its own.
                    if (filterHandler != null) {
                        activeFilter = filterHandler.handle(filterTitle, selectedItems, null);
                        setCustomFilterIfApplicable();
                        onResume();
                    }
                }
            }
        }
        else if (requestCode == MainActivity.ACTIVITY_RESULT_ADVANCED_FILTER) {
            // The advanced editor returns the whole definition as JSON, which replaces
            // activeFilter.
            if (intent != null) {
                String definitionString = intent.getStringExtra("filterDefinition");
                if (definitionString != null) {
                    activeFilter = new FilterDefinition(getActivity(), definitionString);
                    setCustomFilterIfApplicable();
                    onResume();
                }
            }
        }
        else if (requestCode == MainActivity.ACTIVITY_RESULT_BGG_FILTER) {
            // The BGG rule from the intent is merged into the current filter.
            if (intent != null) {
                activeFilter = processBggFilterActivityResult(activeFilter, intent);
                setCustomFilterIfApplicable();
                onResume();
            }
        }
        else if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR) {
            if (intent != null) {
                // The tag selector result replaces all tag rules of the current filter.
                activeFilter = processTagSelectorActivityResult(getActivity(), activeFilter, intent);
                setCustomFilterIfApplicable();
                onResume();
            }
        }
        else {
            // Other request codes go to the parent.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Redraws with the current games after a configuration change without reloading them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // false makes displayGames rebind the adapter even while a load is running.
        displayGames(false);
    }

    /**
     * Reads the arguments and the ratings preference, and enables edit mode support.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the parent offer multi-select editing for this list.
        supportsEditing = true;
        if (getArguments() != null) {
            selectionMandatory = getArguments().getBoolean("selectionMandatory", false);
            turnOnExpansions = getArguments().getBoolean("turnOnExpansions", false);
            isSelectForScoreSheet = getArguments().getBoolean("isSelectForScoreSheet", false);
        }
        // Read once. A later preference change applies only to a new fragment.
        enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
    }

    /**
     * Inflates the games menu, hides the select item while selecting, and keeps the filter item
     * for updateFilterMenuItem.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_games, menu);
        super.onCreateOptionsMenu(menu, inflater);
        selectMenuItem = menu.findItem(R.id.action_select);
        // Editing is not offered while selecting.
        selectMenuItem.setVisible(!isSelecting);
        filterMenuItem = menu.findItem(R.id.action_toggle_filter);
        // The icon and visibility are set as soon as the item exists.
        updateFilterMenuItem();
    }

    /**
     * Inflates the list, wires the activity's add button, reads the tagging flag, builds the
     * filter bar and registers for change notifications. The observer is removed again in
     * onDetach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_list, container, false);
        // The floating button belongs to the host activity and is shared with other screens, so
        // its listener is replaced here.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // Must be read before setupFilter, which chooses its layout from this flag.
        taggingActive = AppUtils.hasTagging(getActivity());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One tap per resume: later taps do nothing until onResume enables the button
                // again.
                if (addButtonEnabled) {
                    addButtonEnabled = false;
                    if (mListener != null) {
                        ArrayList<FilterRuleCollection> filters = null;
                        // A group with exactly one non-negated, single-status collection rule
                        // passes that rule to the create flow. For example, a group showing only
                        // owned games passes that status.
                        if (selectedGroup != null && selectedGroup.getFilterDefinition(getActivity()) != null
                                && selectedGroup.getFilterDefinition(getActivity()).getCollectionRulesAnd().size() == 1) {
                            FilterRuleCollection rules = selectedGroup.getFilterDefinition(getActivity()).getCollectionRulesAnd().get(0);
                            if (!rules.isNegation() && rules.statusCount() == 1) {
                                filters = new ArrayList<>();
                                filters.add(rules);
                            }
                        }

                        // Sets the "NavSearchGameOnBgg" preference to true before the create flow
                        // starts.
                        AppUtils.setSharedPreferenceBool(getActivity(), "NavSearchGameOnBgg", true);
                        // The current search text goes along as the new game's initial name, or an
                        // empty string when there is none.
                        mListener.onSelectableListFragmentInteraction(Game.class, filters,
                                (mAdapter == null || mAdapter.getNameFilter() == null ? "" : mAdapter.getNameFilter()),
                                AppUtils.NavigationAction.CREATE);
                    }
                }
            }
        });

        // A failure loading the button image is reported to Crashlytics, and the user sees an
        // alert instead of a crash.
        try {
            fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_add));
        } catch (Throwable th) {
            FirebaseCrashlytics.getInstance().log("Caught exception in settings fab_add, displayed message to user.");
            FirebaseCrashlytics.getInstance().recordException(th);
            AppUtils.displayAlert(getActivity(), "Resource load issue",
                    "BG Stats has encountered an issue while loading a resource.\n\nPlease check if you have installed the app from the Google Play store directly, or contact us to investigate the issue.",
                    "OK", null );
        }

        // The add button is hidden while mapping.
        if (isMapping)
            fab.hide();
        else
            fab.show();

        // The bar is built each time a view is created, because it lives in the activity layout.
        setupFilter();

        // Registers for the notifyOfChanges callbacks.
        AppUtils.getMainActivity().addObserver(this);

        return view;
    }

    /**
     * Unregisters from change notifications so a detached fragment is not called.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.getMainActivity().removeObserver(this);
    }

    /**
     * Handles the menu. Select toggles edit mode. The filter item switches between All Games and
     * the custom filter. Home first leaves multi-select editing, and finishes the activity if a
     * required selection is still empty. Apart from those early returns, the item is passed on to
     * the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            setIsEditing(!isEditing);
            return true;
        }
        else if (item.getItemId() == R.id.action_toggle_filter) {
            // A loader is created for the group lookups below.
            DataLoader dl = new DataLoader(getActivity());
            // Only these two groups toggle. Any other group ignores the filter item.
            if (selectedGroup == null || selectedGroup.getDataName().equals("All Games")) {
                Group group = dl.getGroup("Custom Filter…", "Basis");
                updateSelectedGroup(group, false);
            }
            else if (selectedGroup.getDataName().equals("Custom Filter…")) {
                Group group = dl.getGroup("All Games", "Basis");
                updateSelectedGroup(group, false);
            }
        }
        else if (item.getItemId() == android.R.id.home) {
            // Home checks the latest back stack entry to see whether multi-select editing is open.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            FragmentManager.BackStackEntry backEntry = count == 0 ? null : fm.getBackStackEntryAt(count - 1);
            String tag = backEntry != null ? backEntry.getName() : null;
            // Home closes edit mode first. If edit mode was not on, handling continues.
            if ("MultipleSelect".equals(tag)) {
                boolean isEditingWas = isEditing;
                setIsEditing(false);
                if (isEditingWas) {
                    return true;
                }
            }

            // A mandatory selection that is still empty closes the activity.
            if (isSelecting && selectionMandatory && selectedIds.size() == 0) {
                getActivity().finish();
                return true;
            }
        }

        // The filter toggle and home fall through to the parent as well.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the plain action-bar title and the standard custom view for the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(R.layout.statusbar_dropdown);
        actionBar.setDisplayShowCustomEnabled(false);
    }
    /**
     * Runs a quick BGG change check when BGG sync is enabled, showing its progress in the
     * snackbar, then the cloud sync through onRefreshCloudSync. Without BGG sync the cloud sync
     * runs at once. If the fragment has detached when the check finishes, nothing more runs.
     */
    @Override
    public void onRefresh() {
        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        // Each step reports its progress in the snackbar.
        if (syncer.isSyncEnabled()) {
            updateSnackbar(getString(R.string.sync_status_syncing_with_bgg));
            syncer.quickCheckAndProcessBggChanges(new BGGCollectionSyncer.UpdateHandler() {
                @Override
                public void update(String message) {
                    updateSnackbar(message);
                }
            }, new BGGCollectionSyncer.BggChangesCheckHandler() {
                @Override
                public void completion(boolean success, boolean changesFound, List<Integer> changedBggIds) {
                    // A detached fragment stops here and skips the cloud sync too.
                    if (getActivity() == null)
                        return;

                    if (!success)
                        updateSnackbar(getString(R.string.bgg_collection_sync_problem_try_again_later));
                    else {
                        // The second message replaces the first on the same snackbar, because
                        // updateSnackbar reuses a visible one.
                        if (!changesFound) {
                            updateSnackbar(getString(R.string.sync_status_bgg_sync_done));
                            updateSnackbar(getString(R.string.sync_status_no_changes_found));
                        }
                        else {
                            // Changes applied automatically only need a done message. Otherwise
                            // the changes were found but not applied, and the list is redrawn.
                            if (syncer.shouldSyncChangesAutomatically())
                                updateSnackbar(getString(R.string.sync_status_bgg_sync_done));
                            else {
                                updateSnackbar(getString(R.string.sync_status_bgg_sync_found_changes));
                                // Redraws the list after the changes-found message.
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // The cloud sync follows the BGG check whatever its outcome.
                    onRefreshCloudSync();
                }
            });
        }
        else onRefreshCloudSync();
    }

    /**
     * Redraws the list, handles a pending properties reset and rebuilds the filter bar if tagging
     * was just switched on. It selects a game created elsewhere and then reloads through
     * updateGames. The toolbar-action branch and the new-game path outside multi-select return
     * before reloading.
     */
    @Override
    public void onResume() {
        // After a toolbar action only the parent's resume runs, once.
        if (toolbarActionActive) {
            super.onResume();
            toolbarActionActive = false;
            return;
        }
        else {
            super.onResume();
            addButtonEnabled = true;

            // The reset flag is cleared first, so it acts only once.
            if (AppUtils.getSharedPreferenceBool(getActivity(), "bggPropertiesReset", false)) {
                AppUtils.setSharedPreferenceBool(getActivity(), "bggPropertiesReset", false);
                allRelevantGames = null;
                if (mAdapter instanceof  MyGameRecyclerViewAdapter)
                    ((MyGameRecyclerViewAdapter)mAdapter).resetAllRelevantGames();
                checkedBggIds.clear();
            }

            // The current games are shown first. updateGames then loads the fresh ones.
            displayGames(true);
            updateFilterMenuItem();

            // Tagging switched on after the bar was built, so the bar is rebuilt in the two-row
            // layout.
            if (!taggingActive && AppUtils.hasTagging(getActivity())) {
                taggingActive = AppUtils.hasTagging(getActivity());
                setupFilter();
            }

            // Lets the BGG syncer check for changes whenever the list resumes.
            AppUtils.getBggCollectionSyncer().checkChangesOnBggIfApplicable();

            if (getActivity() instanceof MainActivity) {
                // A game created from this screen is selected on return.
                Long newObjectId = ((MainActivity)getActivity()).popNewCreatedObjectId();
                if (newObjectId != null) {
                    Game game = Game.getInstance(getActivity(), newObjectId);
                    mAdapter.handleSelection(game, false);
                    // Outside multi-select, this return skips the updateGames call at the end.
                    if (!isSelecting || !isMultipleSelect)
                        return;

                    moveSelectedItemsToTop();
                }
            }
        }

        // Reached on normal resumes and after a new game is selected in multi-select.
        updateGames();
    }

    /**
     * Passes a rating to the games adapter, which knows which game is being rated.
     */
    public void onSetRating(BigDecimal rating, boolean isComment) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter)
            ((MyGameRecyclerViewAdapter)mAdapter).onSetRating(rating, isComment);
    }

    /**
     * Shows a random game from the list in a dialog with its image, offering to play it, close, or
     * try another. The chosen game is removed from the passed list, so "try another" never repeats
     * a game, and the button disappears once the list is empty. The list must not be empty.
     */
    public void randomize(final List<Game> games) {
        // nextInt needs a positive bound, which is why the list must not be empty.
        final Game game = games.get(new Random().nextInt(games.size()));
        // Changes the caller's list. Each retry picks from what is left.
        games.remove(game);

        // The activity title names the current list in the dialog text, or "-" when detached.
        String filterName = getActivity() == null ? "-" : getActivity().getTitle().toString();

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setHorizontalGravity(Gravity.START);

        final ImageView dice = new ImageView(getActivity());
        dice.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dice.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.randomize_large));
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // 80 dp square image and 20/3 dp margins, converted with the system density.
        int sizeVal = (int)(80 * scale);
        final int marginSide = (int)(20 * scale);
        final int marginVert = (int)(3 * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeVal, sizeVal);
        params.setMargins(marginSide, marginVert, marginSide, marginVert);
        dice.setLayoutParams(params);
        ll.addView(dice);

        TextView label = new TextView(getActivity());
        LinearLayout.LayoutParams layoutLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutLabel.setMargins(marginSide, marginVert, marginSide, marginVert);
        label.setLayoutParams(layoutLabel);
        label.setText(String.format(getString(R.string.alert_random_game_text), filterName));
        ll.addView(label);

        // The dialog title is the chosen game's name.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(game.getName())
                .setView(ll)
                .setNegativeButton(getString(R.string.alert_play_this_game_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<Game> list = new ArrayList<>();
                        list.add(game);
                        // While selecting, the game is returned as the selection. Otherwise the
                        // game opens with a new play.
                        mListener.onSelectableListFragmentInteraction(Game.class, list, null,
                                (isSelecting ? AppUtils.NavigationAction.SELECTED : AppUtils.NavigationAction.VIEW_AND_CREATE_PLAY));
                    }
                })
                .setNeutralButton(getString(R.string.close_button), null);

        // With games left, a "try another" button calls this method again with the shorter list.
        if (games.size() > 0) {
            builder.setPositiveButton(getString(R.string.alert_try_another_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() == null)
                        return;

                    // A detached fragment ignores the retry.
                    randomize(games);
                }
            });
        }

        // The dialog is shown first. The image replaces the dice when it arrives.
        final AlertDialog alert = builder.create();
        alert.show();

        // Replace the dice with the game's image once it is loaded
        final ImageView tmp = new ImageView(getActivity());
        // The image is loaded into an unattached view and copied onto the dice only on success, so
        // a failure keeps the dice picture.
        BGSImagesHandler bgsImagesHandler = AppUtils.getBgsImagesHandler(getActivity());
        // Loads the game's image at size 80, using the loading box image as placeholder.
        bgsImagesHandler.displayImageForGame(game, tmp, null, 80, new BGSImagesHandler.ImagesHandlerCallbackHandler() {
            @Override
            public void callback(boolean success, boolean fromCache) {
                if (success)
                    dice.setImageDrawable(tmp.getDrawable());
            }
        }, false, R.drawable.gamebox_loading);

        dice.setClickable(true);
        dice.setFocusable(true);
        // Tapping the image closes the dialog and opens the game's detail view.
        dice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();

                ArrayList<Game> list = new ArrayList<>();
                list.add(game);
                mListener.onSelectableListFragmentInteraction(Game.class, list, null,
                        AppUtils.NavigationAction.VIEW);
            }
        });
    }

    /**
     * While search is open, the select item and the custom title with its dropdown are hidden.
     */
    @Override
    void searchDisplayed() {
        super.searchDisplayed();

        if (selectMenuItem != null)
            selectMenuItem.setVisible(false);

        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    /**
     * Brings back the select item (except while selecting), the custom title and its dropdown
     * arrow.
     */
    @Override
    void searchHidden() {
        super.searchHidden();

        if (selectMenuItem != null)
            selectMenuItem.setVisible(!isSelecting);

        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ImageView statusbarImage = getActivity().findViewById(R.id.statusbar_dropdown_image);
        if (statusbarImage != null)
            statusbarImage.setVisibility(View.VISIBLE);
    }

    /**
     * Selects a group from outside, the same way as the dropdown without closing it.
     */
    public void selectGroup(Group group) {
        updateSelectedGroup(group, false);
    }

    /**
     * Applies a filter from outside the same way as popup results: persist where applicable, then
     * reload.
     */
    public void setActiveFilter(FilterDefinition activeFilter) {
        this.activeFilter = activeFilter;
        setCustomFilterIfApplicable();
        onResume();
    }

    /**
     * Lets other code register the handler that onActivityResult uses for simple popup results.
     */
    public void setFilterHandler(FilterHandler filterHandler) {
        this.filterHandler = filterHandler;
    }

    /**
     * Switches edit mode in the parent and the adapter, and shows "0 selected" as the subtitle on
     * entry and none on exit.
     */
    @Override
    protected void setIsEditing(boolean isEditing) {
        super.setIsEditing(isEditing, this.selectMenuItem, false, recyclerView, true);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity)activity).getSupportActionBar();
            if (ab != null) {
                // Edit mode starts with nothing selected.
                if (isEditing)
                    ab.setSubtitle(String.format(getString(R.string.n_selected), 0));
                else
                    ab.setSubtitle(null);
            }
        }

        // The adapter also switches its rows between edit and normal mode.
        if (mAdapter instanceof MyGameRecyclerViewAdapter)
            ((MyGameRecyclerViewAdapter)mAdapter).setEditing(isEditing);
    }

    /**
     * Names the two toolbar buttons used in edit mode for collection status and bulk edit.
     */
    @Override
    protected void setupToolbar() {
        action1Button.setText(R.string.status_toolbar_button);
        action2Button.setText(R.string.edit_toolbar_button);
    }

    /**
     * The group dropdown is also offered while searching.
     */
    @Override
    boolean showDropDownInSearch() {
        return true;
    }

    /**
     * Opens game overview statistics for the games now visible. The title is built from the group
     * name with tag prefixes resolved and the ellipsis dropped, then marked when expansions are
     * hidden and again when a search text filters the list. An empty list opens nothing. A group
     * must be selected.
     */
    public void showFilterStats() {
        // Uses the adapter's visible items, so search and hidden expansions are already applied.
        List visibleItems = mAdapter.getVisibleItems();
        if (visibleItems.isEmpty())
            return;

        // Tag groups are cleaned the same way as in the action-bar title.
        String name = selectedGroup.getName();
        if (selectedGroup.getName().startsWith("tag:") && selectedGroup.getName().length() > 4)
            name = selectedGroup.getName().substring(4);
        else if (selectedGroup.getName().startsWith("tagId:") && selectedGroup.getName().length() > 6) {
            Tag tag = Tag.getInstance(getActivity(), selectedGroup.getName().substring(6));
            if (tag != null)
                name = tag.getName();
        }

        // Strip the trailing ellipsis from the custom filter name
        if (selectedGroup.getDataName().equals("Custom Filter…") && name.endsWith("…"))
            name = name.substring(0, name.length() - 1);

        // Only the games adapter can report hidden expansions. Other adapters count as none.
        int hiddenExpansions = mAdapter instanceof MyGameRecyclerViewAdapter
                ? ((MyGameRecyclerViewAdapter)mAdapter).hiddenExpansions() : 0;
        if (hiddenExpansions > 0)
            name = name + " (" + getString(R.string.game_list_result_no_expansions_lc) + ")";

        // A non-empty search text adds the "filtered" note after any expansions note.
        String title = mAdapter.getNameFilter() != null && !mAdapter.getNameFilter().isEmpty()
                ? name + " (" + getString(R.string.game_list_result_filtered_lc) + ")" : name;

        // The overview gets the ids of the visible games and the built title.
        GameGroup gameGroup = new GameGroup(title,
                (List<Long>) visibleItems.stream().map(item -> ((Game) item).getId())
                        .collect(Collectors.toList()));
        // The group goes to the overview screen as a serialized reference.
        Intent intent = new Intent(getActivity(), GameOverviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("gameGroup", gameGroup.getGameGroupRef());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Swipe-to-delete for one game uses the same checks and dialogs as bulk delete. A cancel
     * redraws the list to bring the swiped row back. A full deletion removes the row at its
     * position with animation. A partial one reloads the list.
     */
    @Override
    void tryDeletion(DataClass item, int adapterPosition, int deleteTitleResourceId, int deletePromptResourceId) {
        // The single game is wrapped in a list for the shared delete flow.
        checkGamesToDelete(Collections.singletonList((Game) item), new GameDeletionResultHandler() {
            @Override
            public void cancelled() {
                // Redrawing puts back the row the swipe moved away.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void deletionDone() {
                // Uses the position the swipe reported.
                mAdapter.removeAnimated(adapterPosition);
            }

            @Override
            public void deletionPartlyDone() {
                // A stopped deletion reloads the list so it shows which games remain.
                onResume();
            }
        });
    }

    /**
     * Passes view setting changes to the games adapter. Other adapters ignore them.
     */
    public void updateViewSettings(boolean useLargeCells, boolean useGridView, JSONObject settings, boolean forceSort) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter)
            ((MyGameRecyclerViewAdapter)mAdapter).handleUpdateViewSettings(useLargeCells, useGridView, settings, forceSort);
    }
}
