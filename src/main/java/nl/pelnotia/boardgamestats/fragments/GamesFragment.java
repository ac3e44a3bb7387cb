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

public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {
    public static final String PREF_BGG_PROPERTIES_RESET = "bggPropertiesReset";
    public static final String ARG_SELECTION_MANDATORY = "selectionMandatory";
    public static final String ARG_IS_SELECT_FOR_SCORE_SHEET = "isSelectForScoreSheet";
    public static final String ARG_TURN_ON_EXPANSIONS = "turnOnExpansions";
    private boolean addButtonEnabled = true;
    private boolean selectionMandatory = false;
    private Group selectedGroup = null;
    private boolean isSelectForScoreSheet = false;
    private Snackbar snackbar = null;
    private MenuItem selectMenuItem = null;

    ImageButton filterResetButton, filterDeleteButton;
    Button filterStatsButton, filterSaveButton, filterRenameButton, filterAdvancedButton;
    private View filterBar, filterBarButtons, statusFilter, designerFilter, ratingFilter, ageFilter,
            gameTypeFilter, playerCountFilter, playCountFilter, playTimeFilter, tagFilter;
    private View savedFilterHeader = null;
    private FilterHandler filterHandler;
    private FilterDefinition activeFilter;
    private boolean editingSavedFilter = false;
    private MenuItem filterMenuItem;
    boolean toolbarActionActive;

    private boolean enableRatings;
    private boolean taggingActive = false;

    private ArrayList<Game> games = new ArrayList<>();
    private ArrayList<DataClass> editingItems = null;
    private HashMap<Long, Game.GameDetailCache> cachePerGameId = new HashMap<>();

    private boolean turnOnExpansions = false;
    private List<Integer> moreToNotifyReceived;
    private boolean isLoading;

    private BGGXmlQueuer propertyReader;
    private int totalToLoadCount;
    private List<Game> allRelevantGames;
    private boolean allRelevantGamesLoading;
    private HashSet<Integer> checkedBggIds = new HashSet<>();
    private boolean currentlyCheckingGames;
    private boolean processingNotify;

    /**
     * Reports how a delete ended: fully done, partly done, or cancelled.
     */
    interface GameDeletionResultHandler {
        void deletionDone();

        void deletionPartlyDone();

        void cancelled();
    }

    /**
     * Builds a FilterDefinition from the free text, the selected items and the filter settings
     * chosen in a popup.
     */
    public interface FilterHandler {
        FilterDefinition handle(String freeTextFilter, ArrayList<String> selectedItems, FilterSettings settings);
    }

    /**
     * Describes the tag filter chip: its title, whether it is AND-based, negated, or active, and
     * the selected tag ids. The list passed in is stored as is, not copied.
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
     * Adds the collection status chip and its click handler. If the active filter uses the
     * advanced status form, the advanced editor opens instead of the simple collection popup.
     */
    private void addCollectionFilter(LinearLayout filterBar, String collectionStatusTitle, String filterType) {
        statusFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_collectionstatus, collectionStatusTitle, false, true, true);
        statusFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive when the fragment has no activity, and nothing can be shown
                // then.
                if(getActivity()==null)
                    return;

                if(activeFilter!=null && activeFilter.isAdvancedStatusFilter()) {
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                } else
                    filterHandler = displayCollectionFilter(getActivity(), GamesFragment.this, activeFilter, filterType);
            }
        });

    }

    private void addPlayerCountFilter(LinearLayout filterBar, String title, final String filterType) {
        playerCountFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_playercount, title, false, true, true);
        playerCountFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An advanced player count rule opens the advanced editor. Otherwise the combined
                // player count popup is shown.
                if(activeFilter!=null && activeFilter.isAdvancedPlayerCountFilter())
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                else
                    showFilterPopup(getActivity(), GamesFragment.this, activeFilter, FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED);
            }
        });
    }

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

    private void addDesignerFilter(LinearLayout filterBar, String title, final String filterType) {
        designerFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_lightbulb, title, false, true, true);
        designerFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than one AND designer rule is shown in the advanced editor rather than the
                // single-designer popup.
                if(activeFilter!=null && activeFilter.getDesignerRulesAnd().size() > 1)
                    displayAdvancedFilter(getActivity(), GamesFragment.this, activeFilter);
                else
                    filterHandler = showFilterPopup(getActivity(), GamesFragment.this, activeFilter, FilterRule.FilterType.BGG_FILTER_DESIGNER);
            }
        });
    }

    private void addRatingFilter(LinearLayout filterBar, String title, final String filterType) {
        ratingFilter = AppUtils.addFilterToBar(getActivity(), filterBar, R.drawable.small_rating, title, false, true, true);
        ratingFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPopup(getActivity(), GamesFragment.this, activeFilter, FilterRule.FilterType.BGG_FILTER_BGG_RATING);
            }
        });
    }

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
     * The icon and title come from the filter that is active when the bar is built. They are not
     * recalculated when the tag filter is clicked.
     */
    private void addTagFilter(LinearLayout filterBar, String admittedTag) {
        TagFilterInfo tagFilterInfo = getTagFilterInfo(getActivity(), activeFilter, false);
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
     * Copies detail caches into cachePerGameId, keyed by game id. A later game with the same id
     * replaces the earlier entry. A null list does nothing.
     */
    private void cacheDetailsFromGames(ArrayList<Game> games) {
        // Loops over a copy, so changes to the passed list do not affect this loop.
        if(games!=null)
            for (Game game : new ArrayList<>(games))
                cachePerGameId.put(game.getId(), game.getDetailCache());
    }

    /**
     * Returns early while a check is already running or while the list is in selection mode.
     * allRelevantGames must be non-null here, because it is iterated without a null check.
     */
    private void checkForGamesNeedingUpdatedInfo() {
        if(currentlyCheckingGames || isSelecting)
            return;

        currentlyCheckingGames = true;
        Log.d("GamesFragment", "Checking for games that might need loading more details");
        List<Game> gameList = new ArrayList<>();
        // Only games with a positive BGG id that this fragment has not checked before are
        // considered. Games without a BGG id are never queued.
        for(Game game : allRelevantGames)
            if(game.getBggId() != null && game.getBggId() > 0 && !checkedBggIds.contains(game.getBggId()))
                gameList.add(game);

        if(!gameList.isEmpty()) {
            Log.d("GamesFragment", "Collection games that need loading more details");
            List<Integer> collectionGames = new ArrayList<>();
            List<Integer> propertyOnlyGames = new ArrayList<>();

            // Current time in whole seconds, so bgg_lastUpdateDateTime is compared as seconds too.
            long currentTime = (new Date().getTime()) / 1000;
            for (Game game : gameList) {
                // Games with known base/expansion info only need their properties refreshed after 30 days
                if(game.getBaseGame()!=null && game.getExpansion() != null) {
                    // 60 * 60 * 24 * 30 = 2,592,000 seconds (30 days). A game updated 2,592,001
                    // seconds ago is refreshed, and one with no update time is always refreshed.
                    if(game.getBgg_lastUpdateDateTime()==null || currentTime - game.getBgg_lastUpdateDateTime() > 60 * 60 * 24 * 30)
                        propertyOnlyGames.add(game.getBggId());
                } else
                    collectionGames.add(game.getBggId());
                // The id is marked as checked even when it was too recent to queue, so it is not
                // looked at again by this fragment.
                checkedBggIds.add(game.getBggId());
            }
            // Counts only the ids queued in this pass. Earlier passes do not add to it.
            totalToLoadCount = 0;
            if (!collectionGames.isEmpty()) {
                Log.d("GamesFragment", "Adding " + collectionGames.size() + " to updateQueue for details");
                totalToLoadCount += collectionGames.size();
                // Games missing base or expansion info go through the shared queuer for full
                // details.
                AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(collectionGames, null);
            }
            if (!propertyOnlyGames.isEmpty()) {
                // The properties-only reader is created on first need and reused for later passes.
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

        currentlyCheckingGames = false;
    }
}
