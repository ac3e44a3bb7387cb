/*
 * Shows a scrolling list of board game plays and lets the user filter, select, bulk-edit, reorder,
 * share, post and import them. The list can be limited to one game, player or location, or to
 * imported, unposted, gameless or image-carrying plays. onCreate reads that mode from the
 * arguments. onResume picks the title and filter settings, loads the first batch through
 * DataLoader into the shared plays list and hands it to MyPlayRecyclerViewAdapter, and the scroll
 * listener fetches further batches as the end of the list nears. Bulk edits change and save each
 * selected Play, refresh the adapter and push the changes to cloud sync when it is on, and the
 * selectors they open report back through onActivityResult. Drag reordering rewrites same-day play
 * times in completeMove and keeps a stack of moves for undo.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import nl.pelnotia.boardgamestats.adapters.MyPlayRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.PopupMenu;
import java.util.HashSet;
import java.util.Set;
import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import androidx.activity.result.ActivityResult;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;
import android.os.AsyncTask;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;
import java.net.URL;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import org.json.JSONObject;
import android.widget.ProgressBar;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.SubMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.main.ScanQrActivity;
import android.content.Context;
import android.graphics.Typeface;
import java.text.NumberFormat;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.ImportActivity;
import android.os.Handler;
import android.view.ViewTreeObserver;
import java.util.Date;
import nl.pelnotia.boardgamestats.adapters.MyFilterDateRecyclerViewAdapter;

/**
 * Fragment listing plays, with bulk edits for a selection of plays and refresh by swiping down.
 *
 * A fragment representing a list of plays.
 *
 * Plays list screen with its filter bar, bulk edits on selected plays and sharing a text summary.
 * Bulk edits save each play, refresh the list, and push the whole selection to cloud sync when
 * syncing is on.
 *
 * A fragment representing a list of Items.
 */
public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared list of loaded plays in display order. doLoadPlays adds batches to this same list in
     * place, while reloadLoadedPlays puts a new list object here and passes it to the adapter, so
     * a reference taken before a reload no longer follows later loads.
     */
    ArrayList<Play> plays;

    /**
     * Number of plays asked for per scroll batch. A batch that returns fewer rows than this marks
     * the end of the data for the scroll listener, and reloadLoadedPlays always asks for at least
     * this many rows.
     */
    private int batchSize = 100;
    /**
     * Reorder item of the options menu, looked up in onCreateOptionsMenu and handed to the base
     * class each time editing mode is switched.
     */
    MenuItem reorderItem;
    /**
     * Stats button inside the filter bar, looked up each time setFilterVisibility shows the bar.
     * It stays null until then, which updateFilterStats2Button checks before touching it.
     */
    Button filterStats2Button;
    /**
     * Filled only when the arguments carry a non-zero sourceGameId; together with mSourceGameName
     * it is passed unchanged to the adapter when onResume builds it.
     */
    private Long mSourceGameId;
    private String mSourceGameName;

    /**
     * Tag chip added to the filter bar while tagging is on, kept so updateTagFilterLabel can
     * refresh its label without rebuilding the whole bar.
     */
    private View tagFilter;

    /**
     * Guard against starting play creation twice: the add button clears it on its first tap and
     * onResume sets it again when the screen returns.
     */
    private boolean addButtonEnabled = true;

    // Set by caller
    private long mGameId;
    /**
     * A zero id means no restriction, as for mGameId and mLocationId; every query method checks
     * game first, then player, then location, so a game id wins when several are set.
     */
    private long mPlayerId;
    private long mLocationId;
    /**
     * A non-null role narrows a game's plays and is passed to the game query; while it is set each
     * load replaces the list instead of adding to it.
     */
    private String selectedRole;
    /**
     * -1 means no player count restriction; 0 or more is passed to the game query and, for a game
     * list, put into the title.
     */
    private int selectedPlayerCount = -1;

    /**
     * Mode flags read from the arguments. The query methods test onlyImported, onlyUnposted,
     * onlyWithoutGame and then onlyWithImagesType in that order, so the first one set decides the
     * query, and any of them hides the add button.
     */
    private boolean onlyUnposted;
    private boolean onlyImported;
    /**
     * True only for the unrestricted list chosen in onResume's last branch. Only then are filter
     * changes saved under the "Plays" context name and does the nav drawer highlight its plays
     * item.
     */
    private boolean showingAllPlays;
    /**
     * Refreshed in onResume from AppUtils.hasDeepStats. Without it the filter toggle opens
     * IAPActivity instead of toggling, and the full list's saved filter is switched off, except in
     * the imported and unposted lists.
     */
    private boolean deepstatsActive;
    /**
     * Always set to true in onCreateView and onResume; together with taggingActive it decides
     * whether the tag chip, the tag title dropdown, the tag toggle and tag editing appear.
     */
    private boolean playTaggingActive;
    /**
     * Set while a load runs so the scroll listener does not start another batch meanwhile; the
     * background reload clears it only in onPostExecute, after the new rows arrived.
     */
    private boolean nowLoadingPlays;
    private boolean onlyWithoutGame;
    /**
     * Whether the app has tagging, read from AppUtils.hasTagging in onCreateView and again in
     * onResume; onResume also compares it with lastTaggingActive.
     */
    private boolean taggingActive;

    /**
     * Argument keys for callers. onCreate and newInstance read and write the same literal strings
     * rather than these constants, so a key renamed here must be renamed there as well.
     */
    public static final String ARG_PARAM_ONLY_WITH_IMAGES_TYPE = "onlyWithImagesType";
    /**
     * Set while setFilterVisibility builds the bar, when it adds a location, game, player count or
     * location chip; titleForTagFilter then shows only a short count instead of the full tag
     * label.
     */
    boolean hasFixedFilter = false;
    /**
     * 0 means no image restriction; onResume gives 1, 2 and any other positive value three
     * different titles, and the value is passed unchanged to the queries.
     */
    private int onlyWithImagesType;

    public static final String ARG_PARAM_GAME_ID = "gameId";
    public static final String ARG_PARAM_SOURCE_GAME_ID = "sourceGameId";
    public static final String ARG_PARAM_SOURCE_GAME_NAME = "sourceGameName";
    public static final String ARG_PARAM_PLAYER_ID = "playerId";
    public static final String ARG_PARAM_FIXED_PLAY_ID_LIST = "fixedPlayIdList";

    public static final String ARG_PARAM_ONLY_UNPOSTED = "onlyUnposted";
    public static final String ARG_PARAM_ONLY_IMPORTED = "onlyImported";
    private static final String ARG_PARAM_LOCATION_ID = "locationId";
    public static final String ARG_PARAM_SELECTED_ROLE = "selectedRole";
    public static final String ARG_PARAM_SELECTED_PLAYER_COUNT = "selectedPlayerCount";
    public static final String ARG_PARAM_SELECTED_EXPANSIONS = "selectedExpansions";
    public static final String ARG_PARAM_SELECTED_BASE_GAMES = "selectedBaseGames";
    public static final String ARG_PARAM_SELECTED_BOARDS = "selectedBoards";

    public static final String ARG_PARAM_ONLY_WITHOUT_GAME = "onlyWithoutGame";

    /**
     * When this argument is true, onResume starts play creation once, 100 ms after the screen is
     * shown.
     */
    public static final String ARG_PARAM_ADD_PLAY = "addPlay";

    /**
     * The host activity, which onAttach requires to implement this interface; it receives the
     * create, edit and view requests for plays.
     */
    private PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private MyPlayRecyclerViewAdapter myPlayRecyclerViewAdapter;
    /**
     * Filter of this list: passed in by the caller, loaded from the "Plays" context for the full
     * list, or a new instance. onResume makes sure it is non-null before anything loads, and most
     * methods rely on that.
     */
    private FilterSettings filterSettings;
    /**
     * Handler returned by GamesFragment.displayTagFilter when the tag chip is tapped.
     */
    private GamesFragment.FilterHandler filterHandler;
    private Player player;
    private Game game;
    private Location location;
    /**
     * Cleared in onResume only for the full list without an active and set filter; with a positive
     * play count it enables the stats button.
     */
    private boolean filterIsActive;
    /**
     * Overlay header that copies the day and date of the top visible row; the scroll listener
     * moves it up when the next day's header pushes against it.
     */
    private View mStickyHeader;
    private TextView stickyLeftView;
    private TextView stickyRightView;
    /**
     * Title as chosen before a selected tag replaces it; passed to the tag dropdown so it can
     * offer it back.
     */
    private String titleWithoutTags;
    /**
     * Size of plays after the last load; the scroll listener compares the last visible row against
     * it to decide when to fetch more.
     */
    private int loadedPlayCount;
    /**
     * Size of the last batch returned. Once it falls below batchSize no further batches are
     * requested; batches of 100, 100 and 37 stop loading after the third.
     */
    private int lastLoadedPlayCount;
    /**
     * Tag picked in the title dropdown; its id narrows every query, and its name replaces the
     * title in onResume.
     */
    private Tag selectedTag;
    /**
     * Tagging state seen at the previous resume; when taggingActive differs from it, onResume
     * makes the adapter update its rows.
     */
    private boolean lastTaggingActive;
    /**
     * Progress dialog of the BGG posting in progress; the progress callback writes into it and
     * recreates it when it is missing.
     */
    private AlertDialog alertDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Position used by the browse methods; browseSetCurrentIndex sets it, and the step methods
     * keep it between 0 and plays.size() - 1.
     */
    private int browseIndex;

    /**
     * Optional sets from the arguments that narrow a game's plays; while one of them is active
     * each load replaces the list rather than adding to it.
     */
    private SelectableSet selectedExpansions;
    private SelectableSet selectedBaseGames;
    private SelectableSet selectedBoards;

    /**
     * Kept so the item animator and onResume can call onScrolled directly to place the sticky
     * header without a real scroll.
     */
    private RecyclerView.OnScrollListener scrolListener;
    /**
     * Swipe and drag helper created in onResume only when plays are present; startReorderDrag
     * starts a drag through it and does nothing while it is null.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * A null playCount means the status text is shown empty.
     *
     * Null means the count is still being loaded; see updatePlaysCount.
     */
    Integer playCount = 0;
    /**
     * Avatar display mode seen last; onResume compares it with the stored preference and updates
     * the adapter when it was changed somewhere else.
     */
    private int lastAvatarDisplayMode;
    private ActivityResultLauncher<Intent> selectImportFile; // file picker

    /**
     * Set by the abort button of the posting dialog and polled by the sync actor through
     * shouldStop; reset to false at the start of each post.
     */
    boolean cancelPostingToBgg = false;
    /**
     * Set to true on each resume; it shows the avatar mode choices in the settings menu and limits
     * the images marker toggle to the no-avatar mode.
     */
    private boolean enableAvatars;
    /**
     * Image cache shared with the adapter and cleared in onPause.
     */
    private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();
    private ActivityResultLauncher<Intent> scanQRLauncher; // QR code scanner

    /**
     * Created anew each time onResume rebuilds the adapter; the background reload and the count
     * task read it through this field.
     */
    private DataLoader dataLoader;

    /**
     * Tells onActivityResult what a chosen game means: false makes it the played game of each
     * selected play, true makes it the new base game with the old one turned into an expansion.
     */
    private boolean selectingBaseGame;
    /**
     * Selection count shown in the status text; null hides the selection part.
     */
    Integer lastSelectedCount;

    /**
     * Filter item of the options menu whose icon setFilterIcon changes; null until
     * onCreateOptionsMenu has run, which setFilterIcon checks.
     */
    private MenuItem toggleFilter;
    private MenuItem scrollToTop;

    /**
     * Optional fixed set of play ids from the arguments; when it is non-empty each load replaces
     * the list and the title says the plays are filtered.
     */
    private long[] fixedPlayIdList;

    /**
     * Ensures the player's own id is put into the player filter only on the first resume of a
     * player list, so later filter changes by the user are kept.
     */
    private boolean defaultPlayerFilterSet;

    /**
     * Drag state: isMoving marks a drag in progress, movingPosition is its start row and
     * lastMoveToPosition the latest target reported by move(); completeMove reads both positions.
     */
    private boolean isMoving = false;
    private int movingPosition = 0;
    private int lastMoveToPosition = 0;

    /**
     * Undo stack of (from, to) row pairs; completeMove pushes each move, or pops the top entry
     * when the move exactly reverses it.
     */
    private List<Pair<Integer, Integer>> lastMoves = new ArrayList<>();

    /**
     * Set when play creation was started automatically from the addPlay argument; if creation then
     * reports -1, onResume goes back instead of staying on this list.
     */
    private boolean wasAutoAddPlay;
    private boolean addPlay;

    /**
     * Runs when a drag ends or an undo replays a move. It gives the moved play the date of its new
     * neighbour, renumbers the times of all plays on that day so their order matches the rows,
     * saves them and records the move for undo.
     */
    private void completeMove() {
        isMoving = false;
        Play mp;
        // Nothing happens when the play was dropped where it started, or when the start is -1, the
        // position RecyclerView reports for a holder without one.
        if(movingPosition != lastMoveToPosition && movingPosition != -1) {
            mp = plays.get(movingPosition);
            // Moving up takes the date of the play just above the new spot, or of the top play
            // when dropped at row 0; moving down takes the date of the play at the target row. A
            // play dragged from row 7 to row 3 gets the date of row 2.
            if(lastMoveToPosition < movingPosition) {
                if(lastMoveToPosition == 0) {
                    mp.setPlayDateTime(plays.get(0).getPlayDateTime());
                } else {
                    mp.setPlayDateTime(plays.get(lastMoveToPosition - 1).getPlayDateTime());
                }
            } else {
                mp.setPlayDateTime(plays.get(lastMoveToPosition).getPlayDateTime());
            }

            // The adapter commits the reordered list here; everything below reads
            // getReorderedPlays rather than plays.
            myPlayRecyclerViewAdapter.moveDone();

            // Days are compared as yyyyMMdd text, so only the calendar day counts and the time of
            // day is ignored.
            SimpleDateFormat dp = new SimpleDateFormat("yyyyMMdd", Locale.US);

            String currentDate = dp.format(mp.getPlayDateTime());
            int len = myPlayRecyclerViewAdapter.getReorderedPlays().size();
            // Finds the last row at or below the target that shares the moved play's day, so the
            // renumbering below starts at the bottom of that day.
            int until = lastMoveToPosition;
            for(int i = lastMoveToPosition; i < len; ++i) {
                if(dp.format(myPlayRecyclerViewAdapter.getReorderedPlays().get(i).getPlayDateTime()).equals(currentDate)) {
                    until = i;
                }
                else {
                    break;
                }
            }

            Calendar cal = Calendar.getInstance();
            // adjust with offset. always set to 00:00 of that day, and increase in seconds
            cal.setTime(AppUtils.cleanDate(mp.getPlayDateTime()));

            // Used only to store the kept BGG sync time after a save.
            DatabaseHelper dh = AppUtils.getDatabaseHelper(getActivity());

            ArrayList<Play> updatedPlays = new ArrayList<>();
            // Walks up from the bottom of the day, giving each play midnight plus one more second.
            // Same-day plays in rows 4, 5 and 6 get 00:00:02, 00:00:01 and 00:00:00, so the top
            // row is the latest; the walk stops at the first row of another day.
            for(int i = until; i >= 0; --i) {
                Play p = myPlayRecyclerViewAdapter.getReorderedPlays().get(i);
                String pcurrentDate = dp.format(p.getPlayDateTime());
                if(!pcurrentDate.equals(currentDate)) {
                    break;
                }
                else {
                    // Read before the save, because saving moves the modification time; a play
                    // that was in sync with BGG stays marked as in sync after this time-only
                    // change.
                    boolean modifiedSinceSync = p.isModifiedSinceLastBggSync();
                    p.setPlayDateTime(cal.getTime());
                    p.saveToDatabase(getActivity());
                    if(!modifiedSinceSync) {
                        // ignore the saved modification date for this play
                        p.setLastBggSync(p.getModificationDateTime());
                        dh.update(p);
                    }
                    updatedPlays.add(p);

                    cal.add(Calendar.SECOND, 1);
                }
            }
            Pair<Integer, Integer> lastMove;
            // A move that exactly reverses the last recorded one, as undoButtonAction replays it,
            // pops that entry; any other move is pushed. After (5, 2) is recorded, a move from 2
            // to 5 removes it.
            lastMove = lastMoves.size() == 0 ? null : lastMoves.get(lastMoves.size() - 1);

            if(lastMove == null ||
                    lastMove.second != movingPosition ||
                    lastMove.first!= lastMoveToPosition) {
                lastMoves.add(new Pair<>(movingPosition, lastMoveToPosition));
            }
            else {
                lastMoves.remove(lastMoves.size() - 1);
            }
            // The undo button is disabled and drawn at half opacity while the stack is empty.
            undoButton.setEnabled(lastMoves.size() > 0);
            undoButton.setAlpha(lastMoves.size() > 0 ? 1.0f : 0.5f);

            // Only the plays whose times were rewritten are pushed to cloud sync.
            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(updatedPlays, true);
            }

            // Reloads from the database so the rows show the saved times.
            reloadLoadedPlays();

        }
    }

    /**
     * Counts the tag ids in the positive tag rules, or in the negative ones when the positive list
     * is null or empty. Each rule is a list of ids, so positive rules [[3, 7], [9]] count 3;
     * without any rules the result is 0.
     */
    private int countForTagFilter() {
        Pair<?, ?> lists = filterSettings.getPositiveNegativeTagIdsList();
        int tagCount = 0;
        if (lists != null) {
            List<?> firstList = (List<?>) lists.first;
            List<?> list2 = (firstList != null && !firstList.isEmpty()) ? firstList : (List<?>) lists.second;
            if (list2 != null) {
                for (Object tags : list2) {
                    tagCount += ((List<?>) tags).size();
                }
            }
        }
        return tagCount;
    }

    /**
     * Asks for confirmation through AppUtils and, only once plays were deleted, leaves editing
     * mode and reloads; an empty selection returns at once, and cancelling leaves everything as it
     * is.
     */
    private void deletePlaysButtonAction(List<DataClass> interactibleObjects){
        ArrayList<Play> playsToDelete = toPlaysList(interactibleObjects);
        if (playsToDelete.size() == 0){
            return;
        }

        AppUtils.askAndDeletePlays(getActivity(), playsToDelete, false, new AppUtils.DeleteDialogResult() {
            @Override
            public void objectDeleted() {
            setIsEditing(false);
            myPlayRecyclerViewAdapter.setEditing(isEditing);
            reloadLoadedPlays();
            }

            @Override
            public void deletionCancelled() {

            }

            @Override
            public void dialogCancelled() {

            }

        });
    }

    /**
     * Loads plays synchronously on the calling thread with the query the fragment's mode selects,
     * then adds them to plays or, for the filters listed below, replaces its content.
     */
    private void doLoadPlays(boolean firstExecution){
        nowLoadingPlays = true;
        // The count passed is batchSize for a scroll batch, and 0 for a first execution
        // (loadAllPlays) or for any game list; loadedPlayCount goes in the argument after it.
        int playsToLoad = batchSize;
        ArrayList<Play> newPlays = null;

        if (firstExecution || mGameId != 0){
            playsToLoad = 0;
        }

        // Branch order matters: a game id wins over everything, and the player query is used only
        // when no filter is active or the filter holds exactly this one player without the exact
        // flag; otherwise the later branches run.
        if (mGameId != 0) {
            newPlays = dataLoader.getPlaysForGameId(mGameId, playsToLoad, loadedPlayCount, filterSettings, selectedPlayerCount, selectedBoards, selectedBaseGames, selectedExpansions, selectedTag == null ? null : selectedTag.getId(), selectedRole, mPlayerId > 0 ? mPlayerId : null, fixedPlayIdList);
        } else if (mPlayerId != 0 && (!filterSettings.isFilterActive() || filterSettings.getFilteredPlayerIds().size() == 1 && filterSettings.getFilteredPlayerIds().get(0).equals(mPlayerId) && !filterSettings.isExactPlayerFilter())){
            newPlays = dataLoader.getPlaysForPlayerId(mPlayerId, playsToLoad, loadedPlayCount, filterSettings, selectedTag == null ? null : selectedTag.getId());
        } else if (mLocationId != 0){
            newPlays = dataLoader.getPlaysForLocationId(mLocationId, playsToLoad, loadedPlayCount, filterSettings, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyImported){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, onlyImported, false, 0, false, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyUnposted){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, false, false, 0, onlyUnposted, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyWithoutGame){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, false, onlyWithoutGame, 0, false, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyWithImagesType > 0){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, false, false, onlyWithImagesType, false, selectedTag == null ? null : selectedTag.getId());
        } else {
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, selectedTag == null ? null : selectedTag.getId());
        }

        // A game list's total is known locally as the rows already loaded plus this batch; other
        // lists count in the background, which blanks the status text until the count arrives.
        if (mGameId != 0 ) {
            int oldPlaysCount = loadedPlayCount;
            playCount = oldPlaysCount + newPlays.size();
        } else {
            updatePlaysCount();
        }
        // Remembered for the scroll listener's end-of-data check.
        lastLoadedPlayCount = newPlays.size();

        // With board, base game, expansion, role or fixed-id filters the query result replaces the
        // list instead of being added to it.
        if (selectedBoards != null && selectedBoards.isFilterActive()){
            plays.clear();
        } else if (selectedBaseGames != null && selectedBaseGames.isFilterActive()){
            plays.clear();
        } else if (selectedExpansions != null && selectedExpansions.isFilterActive()){
            plays.clear();
        } else if (selectedRole != null){
            plays.clear();
        } else if (fixedPlayIdList != null && fixedPlayIdList.length > 0){
            plays.clear();
        }

        plays.addAll(newPlays);
        loadedPlayCount = plays.size();
        nowLoadingPlays = false;
    }


    /**
     * Shows a multi-line input in a dialog. On save the text is appended as a new line to each
     * play's comments, or becomes the comment when there was none; each play is saved, then the
     * rows refresh, cloud sync gets the plays and they are auto-posted. An empty entry changes
     * nothing.
     */
    private void editPlaysAddComment(ArrayList<Play> interactibleObjects){
        LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins of 20 dp at the sides and 3 dp above and below, converted with the system
        // density; at density 2 that is 40 and 6 pixels.
        int margin = (int)(Resources.getSystem().getDisplayMetrics().density * 20);
        int topMargin = (int)(Resources.getSystem().getDisplayMetrics().density * 3);
        lp1.setMargins(margin, topMargin, margin, topMargin);
        input.setLayoutParams(lp1);
        layout.addView(input);
        input.setVerticalScrollBarEnabled(true);
        input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        input.setHint(getString(R.string.the_comment_will_be_added_to_existing_comments));
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_add_comment_title))
                .setView(layout)
                .setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newComment = input.getText().toString();
                        if (newComment.length() == 0){
                            return;
                        }

                        for (Play play : interactibleObjects) {
                            if (AppUtils.isEmpty(play.getComments())){
                                play.setComments(newComment);
                            } else {
                                play.setComments(play.getComments() + "\n" + newComment);
                            }
                            play.saveToDatabase(getActivity());
                        }
                        myPlayRecyclerViewAdapter.notifyDataSetChanged();

                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()){
                            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(interactibleObjects, true);
                        }

                        Play.autoPostToBgg(getActivity(), interactibleObjects, null, myPlayRecyclerViewAdapter);
                    }
                })
                .setNegativeButton(getString(R.string.alert_cancel_button), null)
                .create()
                .show();
    }

    /**
     * Opens the edit popup for the selection after counting plays ignored for stats and the
     * distinct played games; these counts decide which entries show and are handed to the chosen
     * edit.
     */
    private void editPlaysButtonAction(ArrayList<DataClass> interactibleObjects){
        ArrayList<Play> playsToEdit = toPlaysList(interactibleObjects);
        if (playsToEdit.size() == 0){
            return;
        }

        int ignoreForStatsSet = 0;
        Set<Game> games = new HashSet<>();
        for (Play play : playsToEdit) {
            if (play.getIgnoreStats()){
                ignoreForStatsSet++;
            }
            if (play.getPlayedGame() != null) {
                games.add(play.getPlayedGame());
            }
        }
        final int nGames = games.size();

        PopupMenu popup = new PopupMenu(getActivity(), action1Button);
        popup.getMenuInflater().inflate(R.menu.plays_edit_menu, popup.getMenu());

        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem menuItem = popup.getMenu().getItem(i);

            // Merging into one play needs more than one game, and editing expansions or boards
            // needs exactly one, because those editors take the single game from the set. Plays of
            // two different games show the merge entry and hide both editors.
            if (menuItem.getItemId() == R.id.menu_make_one_play_with_expansions) {
                menuItem.setVisible(nGames > 1);
            }

            if (menuItem.getItemId() == R.id.menu_edit_expansions) {
                menuItem.setVisible(nGames == 1);
            }

            if (menuItem.getItemId() == R.id.menu_edit_boards_variants) {
                menuItem.setVisible(nGames == 1);
            }
        }

        // Tag editing is hidden unless both tagging flags are on.
        if (!taggingActive || !playTaggingActive){
            final MenuItem editTagsMenuItem = popup.getMenu().findItem(R.id.menu_edit_tags);
            if (editTagsMenuItem != null) {
                editTagsMenuItem.setVisible(false);
            }
        }

        final int finalIgnoreForStatsSet = ignoreForStatsSet;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_set_game) {
                    editPlaysSetGame(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_set_location) {
                    editPlaysSetLocation(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_add_comment) {
                    editPlaysAddComment(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_change_ignored) {
                    editPlaysChangeIgnoreForStats(playsToEdit, finalIgnoreForStatsSet);
                }
                if (item.getItemId() == R.id.menu_change_scoring_settings) {
                    editPlaysChangeScoringSettings(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_set_played_copy) {
                    editPlaysSetPlayedCopy(nGames, playsToEdit);
                }
                if (item.getItemId() == R.id.menu_make_one_play_with_expansions) {
                    editPlaysMakeOnePlay(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_change_to_expansion_plays) {
                    editPlaysChangeToExpansionPlays(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_edit_expansions) {
                    // The set holds exactly one game here, because this entry is only visible when
                    // nGames is 1.
                    editPlaysEditExpansions(playsToEdit, games.iterator().next());
                }
                if (item.getItemId() == R.id.menu_edit_boards_variants) {
                    editPlaysEditBoardsVariants(playsToEdit, games.iterator().next());
                }
                if (item.getItemId() == R.id.menu_edit_tags) {
                    editTags(getEditingItems());
                }
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                PlaysFragment.this.action1Button.setPressed(false);
            }
        });

        popup.show();
        // The toolbar button is shown pressed 70 ms after the popup opens and released again when
        // the popup is dismissed.
        action1Button.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaysFragment.this.action1Button.setPressed(true);
            }
        }, 70);
    }

    /**
     * Offers only changes that alter something: removing the flag when any play has it, setting it
     * when any play lacks it. With 5 plays of which 2 are ignored the message reports 5 and 2 and
     * both buttons show; with all 5 ignored only the remove button remains.
     */
    private void editPlaysChangeIgnoreForStats(ArrayList<Play> playsToEdit, int ignoreForStatsSet) {
        final int nTotal = playsToEdit.size();
        String msg = ignoreForStatsSet == nTotal ? getString(R.string.all_these_plays_are_ignored_for_stats) : ignoreForStatsSet == 0 ? getString(R.string.all_these_plays_are_not_ignored) : String.format(getString(R.string.of_these_x_plays_y_are_set_to_ignored), nTotal, ignoreForStatsSet);
        View.OnClickListener onClickSetToIgnored = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIgnoredForPlays(true, playsToEdit);
            }
        };

        List<String> strings = new ArrayList<>();
        List<View.OnClickListener> onClicks = new ArrayList<>();
        if (ignoreForStatsSet > 0){
            strings.add(getString(R.string.alert_remove_ignore_for_stats_from_all));
            onClicks.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIgnoredForPlays(false, playsToEdit);
                }
            });
            if (ignoreForStatsSet < nTotal){
                strings.add(getString(R.string.alert_set_all_to_ignore_for_stats));
                onClicks.add(onClickSetToIgnored);
            }
        } else {
            if (ignoreForStatsSet < nTotal){
                strings.add(getString(R.string.alert_set_all_to_ignore_for_stats));
                onClicks.add(onClickSetToIgnored);
            }
        }

        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.alert_change_ignore_for_stats_title), msg, strings.toArray(new String[0]), onClicks.toArray(new View.OnClickListener[0]), true, null, null);
    }

    /**
     * Counts each scoring property over the selection, then shows a dialog with three topics. Each
     * topic opens a second dialog whose message describes the current mix and whose buttons apply
     * one value to every selected play.
     */
    private void editPlaysChangeScoringSettings(ArrayList<Play> selectedPlays) {
        int cntNoScores = 0;
        int cntNoWinLose = 0;
        int cntScoreTypeHighest = 0;
        int cntScoreTypeLowest = 0;
        int cntCooperative = 0;
        for (Play play : selectedPlays) {
            if (play.isNoScores()) cntNoScores++;
            if (play.isNoWinLose()) cntNoWinLose++;
            // Every play not set to highest wins is counted as lowest wins, so a no-score play can
            // be counted there as well.
            if (play.isHighestScoreWins()) cntScoreTypeHighest++;
            else cntScoreTypeLowest++;
            if (play.isCooperative()) cntCooperative++;
        }

        // This local shadows the playCount field inside the method; the dialogs below use it as
        // the selection total.
        int playCount = selectedPlays.size();
        final int totalCount = playCount;

        String[] headers = new String[]{getString(R.string.change_no_winners_slash_losers_menu_item), getString(R.string.change_soring_type_menu_item),
                getString(R.string.change_cooperative_menu_item)};

        final int finalscoringTypeNoneCount = cntNoScores;
        final int finalScoringTypeHighestCount = cntScoreTypeHighest;
        final int finalScoringTypeLowestCount = cntScoreTypeLowest;

        final int finalCooperativeCount = cntCooperative;
        final int finalNoWinLoseCount = cntNoWinLose;

        View.OnClickListener[] functions = new View.OnClickListener[]{new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                int fullCount = finalNoWinLoseCount;

                if (fullCount == playCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_no_winners_slash_losers);
                } else if (fullCount == 0) {
                    text = getString(R.string.none_of_these_plays_are_currently_set_to_no_winners_slash_losers);
                } else {
                    // The format receives the total, the number set and the number not set; 5
                    // plays with 2 set pass 5, 2 and 3.
                    text = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_no_winners_slash_losers), playCount, finalNoWinLoseCount, playCount - finalNoWinLoseCount);
                }

                String[] labels = new String[]{getString(R.string.set_all_to_no_winners_slash_losers_button), getString(R.string
                        .remove_no_winners_slash_losers_from_all_button)};
                View.OnClickListener[] functions = new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setNoWinnersLosers(true, selectedPlays);
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setNoWinnersLosers(false, selectedPlays);
                    }
                }};
                AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_no_winners_slash_losers_title), text, labels, functions, true, null,
                        null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                int fullCount = finalscoringTypeNoneCount;
                // A mixed selection is reported with the total followed by the no-score, highest
                // and lowest counts.
                if (fullCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_no_scores);
                } else if (finalScoringTypeHighestCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_highest_wins);
                } else if (finalScoringTypeLowestCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_lowest_wins);
                } else {
                    text = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_scoring_type), totalCount,
                            finalscoringTypeNoneCount, finalScoringTypeHighestCount, finalScoringTypeLowestCount);
                }

                String[] labels = new String[]{getString(R.string.set_all_to_no_scores_button), getString(R.string.set_all_to_highest_wins_button),
                        getString(R.string.set_all_to_lowest_wins_button)};
                View.OnClickListener[] functions = new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // setScoreType arguments: (true, false) sets no scores, (false,
                                // true) highest wins and (false, false) lowest wins.
                                setScoreType(true, false, selectedPlays);
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setScoreType(false, true, selectedPlays);
                    }
                }
                        , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setScoreType(false, false, selectedPlays);
                    }
                }};

                AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_scoring_type_title), text, labels, functions, true, null,
                        null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text;
                int fullCount = finalCooperativeCount;
                if (fullCount == totalCount) {
                    text = getString(R.string.all_these_plays_are_currently_set_to_cooperative);
                } else if (fullCount == 0) {
                    text = getString(R.string.all_these_plays_are_currently_not_set_to_cooperative);
                } else {
                    text = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_cooperative), totalCount, finalCooperativeCount
                            , totalCount - finalCooperativeCount);
                }

                String[] labels = new String[]{getString(R.string.set_all_to_cooperative_button), getString(R.string.set_all_to_no_cooperative_button)};
                View.OnClickListener[] functions = new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setCooperative(true, selectedPlays);
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setCooperative(false, selectedPlays);
                    }
                }};

                AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_cooperative_title), text, labels, functions, true, null, null);
            }
        }};
        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.scoring_header), null, headers, functions, true, null, null);
    }

    /**
     * Opens the game selector with nothing preselected and sets selectingBaseGame, so the answer
     * in onActivityResult makes the chosen game the new base game of each selected play.
     */
    private void editPlaysChangeToExpansionPlays(List<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allGameIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayedGameId() != null) {
                allGameIds.add(play.getPlayedGameId());
            }
        }
        ArrayList<Long> initialSelection = new ArrayList<>();

        selectingBaseGame = true;
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.GAMES, null, null, initialSelection, null, false, false, false);
    }

    /**
     * Waits for the game's stats to load, then opens the set selector popup with all boards the
     * game's plays use as options and the boards used by the selection as the initial choice.
     */
    private void editPlaysEditBoardsVariants(List<Play> selectedPlays, final Game mGame) {

        new BGSGameStats(mGame, new BGSGameStats.GameStatsCallback() {
            @Override
            public void gameStatsLoaded(BGSGameStats gameStats) {
                final int totalCount = selectedPlays.size();
                toolbarActionActive = true;
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                args.putLong("gameId", mGame.getId());
                args.putString("title", getString(R.string.titel_boards_variants));
                args.putString("nameForItem", getString(R.string.item_board_variant));
                args.putString("nameForNoneSelected", getString(R.string.no_board_variant));
                args.putString("nameForNewItem", getString(R.string.new_board_variant));
                args.putBoolean("isBoardVariant", true);
                args.putBoolean("isSelector", true);
                args.putBoolean("showSelectButton", true);

                SelectableSet allBoards = gameStats.getPlayDataBase()
                        .getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board);
                SelectableSet initialSet = new SelectableSet();
                HashMap<String, Integer> selectionCounts = new HashMap<>();
                // Counts, per board name, how many selected plays use it. With 4 plays and a board
                // used in 3 of them that board is marked partly selected; a board used in all 4 is
                // fully selected.
                for (Play play : selectedPlays) {
                    for (String aDescription : Play.listFromOptionsString(play.getBoard())) {
                        Integer current = selectionCounts.get(aDescription);
                        if (current == null) {
                            current = 0;
                        }
                        current++;
                        selectionCounts.put(aDescription, current);
                    }
                }

                for (String aDescription : selectionCounts.keySet()) {
                    Integer count = selectionCounts.get(aDescription);
                    SelectableItem item = new SelectableItem(aDescription, 0, 0, 0);
                    // Only some of the selected plays use this board
                    item.setPartlySelected(count != null && count != totalCount);
                    initialSet.getSingleItems().add(item);
                }
                args.putSerializable("options", allBoards);
                args.putSerializable("selectedOptions", initialSet);
                args.putBoolean("isFilterPopup", true);
                intent.putExtras(args);
                // The board and expansion popups both use request code ACTIVITY_RESULT_SET_SELECTOR and pass the same
                // "options" and "selectedOptions" keys.
                startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);
            }
        });
    }

    /**
     * Works like the board editor, but lists the game's expansions sorted by name without leading
     * articles and counts use by expansion uuid, so an expansion used by only part of the
     * selection is marked partly selected.
     */
    private void editPlaysEditExpansions(List<Play> selectedPlays, final Game mGame) {
        new BGSGameStats(mGame, new BGSGameStats.GameStatsCallback() {
            @Override
            public void gameStatsLoaded(BGSGameStats gameStats) {
                toolbarActionActive = true;
                Intent intent = new Intent(getActivity(), PopupActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                args.putLong("gameId", mGame.getId());
                args.putString("title", getString(R.string.title_expansions));
                args.putString("nameForItem", getString(R.string.expansion));
                args.putString("nameForNoneSelected", getString(R.string.no_expansions));
                args.putString("nameForNewItem", "");
                args.putBoolean("isExpansion", true);
                args.putBoolean("isSelector", true);
                args.putBoolean("showSelectButton", true);

                SelectableSet allExpansions = gameStats.getPlayDataBase()
                        .getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion);

                // The collator compares by locale rules; the top-level items and each set's
                // sub-items are sorted with the same comparison.
                final Collator collator = Collator.getInstance();
                final String[] articles = AppUtils.articlesForSorting(getActivity());
                Collections.sort(allExpansions.getSingleItems(), new Comparator<SelectableItem>() {
                    @Override
                    public int compare(SelectableItem x, SelectableItem y) {
                        return collator.compare(AppUtils.sortableName(x.getName(), articles), AppUtils.sortableName(y.getName(), articles));
                    }
                });
                for (SelectableItem set : allExpansions.getSets()) {
                    if (set.getSubItems() != null) {
                        Collections.sort(set.getSubItems(), new Comparator<SelectableItem>() {
                            @Override
                            public int compare(SelectableItem x, SelectableItem y) {
                                return collator.compare(AppUtils.sortableName(x.getName(), articles), AppUtils.sortableName(y.getName(), articles));
                            }
                        });
                    }
                }

                SelectableSet initialSet = new SelectableSet();
                HashMap<String, Integer> selectionCounts = new HashMap<>();
                HashMap<String, Game> foundGames = new HashMap<>();

                // foundGames keeps one Game per uuid so each expansion becomes a single item,
                // which carries that game's name and id.
                for (Play aPlay : selectedPlays) {
                    for (Play.ExpansionPlay aExpPlay : aPlay.getExpansionPlays()) {
                        Game aGame = aExpPlay.getExpansionGame();
                        foundGames.put(aGame.getUuid(), aGame);
                        Integer current = selectionCounts.get(aGame.getUuid());
                        if (current == null) {
                            current = 0;
                        }
                        current++;
                        selectionCounts.put(aGame.getUuid(), current);
                    }
                }

                int totalCount = selectedPlays.size();
                for (String aUid : selectionCounts.keySet()) {
                    Game aGame = foundGames.get(aUid);
                    Integer count = selectionCounts.get(aUid);
                    SelectableItem item = new SelectableItem(aGame.getName(), aGame.getId(), 0, 0, 0, null);
                    item.setPartlySelected(count != null && count != totalCount);
                    initialSet.getSingleItems().add(item);
                }

                args.putSerializable("options", allExpansions);
                args.putSerializable("selectedOptions", initialSet);
                args.putBoolean("isFilterPopup", true);
                intent.putExtras(args);

                startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);
            }
        });
    }


    /**
     * Gathers the game and expansion ids of all selected plays, then offers one button per play
     * with a game, labelled with its game name. The play picked becomes the one the others are merged into, and
     * it receives the collected ids.
     */
    private void editPlaysMakeOnePlay(final List<Play> selectedPlays) {
        // Collects the ids of the played games and of their expansions; makePlaysOnePlay later
        // leaves out the base play's own game.
        final HashSet<Long> allGameIds = new HashSet<>();
        for (Play aPlay : selectedPlays) {
            if (aPlay.getPlayedGameId() != null) {
                allGameIds.add(aPlay.getPlayedGameId());
            }

            for (Play.ExpansionPlay aExp : aPlay.getExpansionPlays()) {
                allGameIds.add(aExp.getExpansionGameId());
            }
        }

        List<String> buttonTitles = new ArrayList<>();
        List<View.OnClickListener> clickListeners = new ArrayList<>();
        // Plays without a game get no button, so they cannot become the base play.
        for (final Play play : selectedPlays) {
            if (play.getPlayedGame() == null) {
                continue;
            }
            String gameName = play.getPlayedGame().getName();
            buttonTitles.add(gameName);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makePlaysOnePlay(selectedPlays, play, allGameIds);
                }
            };
            clickListeners.add(listener);
        }

        String[] buttonStringArray = buttonTitles.toArray(new String[0]);
        View.OnClickListener[] listenerArray = clickListeners.toArray(new View.OnClickListener[0]);
        String title = getString(R.string.alert_title_select_base_play);

        AppUtils.displayMultiButtonAlert(getActivity(), title, null, buttonStringArray, listenerArray, true, null, null);

    }

    /**
     * Opens the game selector, preselecting the game only when all plays with a game share the
     * same one; the answer arrives in onActivityResult with selectingBaseGame false, which
     * replaces the played game.
     */
    private void editPlaysSetGame(List<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allGameIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayedGameId() != null) {
                allGameIds.add(play.getPlayedGameId());
            }
        }
        ArrayList<Long> initialSelection = new ArrayList<>();
        if (allGameIds.size() == 1) {
            initialSelection.addAll(allGameIds);
        }

        selectingBaseGame = false;
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.GAMES, null, null, initialSelection, null, false, false, false);
    }

    /**
     * Opens the location selector, preselecting the location only when all plays with a location
     * share it; onActivityResult applies the chosen location to the edit selection.
     */
    private void editPlaysSetLocation(List<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allLocationIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayLocationId() != null) {
                allLocationIds.add(play.getPlayLocationId());
            }
        }
        ArrayList<Long> initialSelection = new ArrayList<>();
        if (allLocationIds.size() == 1) {
            initialSelection.addAll(allLocationIds);
        }

        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.LOCATIONS, null, null, initialSelection, null, false, false, false);
    }

    /**
     * Builds the played-copy dialog from how many plays have no copy, their own copy or another's
     * copy. Only buttons that change something are offered, plus follow-ups to pick a specific
     * copy, an owner or a version when a single game is involved.
     */
    private void editPlaysSetPlayedCopy(final int playedGameCount, final ArrayList<Play> selectedPlays) {

        int playCount = selectedPlays.size();

        final int noCopyCount;

        String sectionHeader;
        String buttonString;

        int cntNoSpec = 0;
        int cntOwn = 0;
        int cntOther = 0;

        // Used copy: 0 or missing = not specified, 1 = own copy, 2 = other copy
        for (Play play : selectedPlays) {
            Integer copy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", play.getMetaData());
            if (copy == null || copy == 0) {
                cntNoSpec++;
            } else if (copy == 1) {
                cntOwn++;
            } else if (copy == 2) {
                cntOther++;
            }
        }
        noCopyCount = cntNoSpec;

        final int copyOwnCountFinal = cntOwn;
        buttonString = getString(R.string.set_all_to_my_copy_button);

        // With 4 plays all on the own copy the header says so and the own-copy button is
        // relabelled to pick the exact copy; a mixed selection gets a header with the total, own
        // and other counts.
        if (noCopyCount == playCount) {
            sectionHeader = getString(R.string.these_plays_have_currently_no_copy_set);
        } else if (copyOwnCountFinal == playCount) {
            sectionHeader = getString(R.string.all_these_plays_are_currently_set_to_my_copy);
            buttonString = getString(R.string.select_the_played_copy_button);
        } else if (cntOther == playCount) {
            sectionHeader = getString(R.string.all_these_plays_are_currently_set_to_other_copy);
        } else {
            sectionHeader = String.format(getString(R.string.of_these_x_plays_y_are_currently_set_to_my_copy_and_z_are_set_to_other_copy),
                    playCount, copyOwnCountFinal, cntOther);
        }

        List<String> buttonTitles = new ArrayList<>();
        List<View.OnClickListener> clickListeners = new ArrayList<>();

        List<Play> copyablePlays = new ArrayList<>();

        // The not-specified button appears only when at least one play has a copy set.
        if (noCopyCount < playCount) {
            buttonTitles.add(getString(R.string.set_all_to_no_specified_button));
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPlayedCopyForPlays(0, selectedPlays);
                }
            });
        }
        // The own-copy button is left out only when all plays already use the own copy and more
        // than one game is involved; with one game it opens the copy picker instead of setting the
        // value again.
        if (copyOwnCountFinal != playCount || playedGameCount == 1) {
            buttonTitles.add(buttonString);
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (copyOwnCountFinal == playCount) {
                        selectSpecificCopyForPlays(selectedPlays);
                    } else {
                        setPlayedCopyForPlays(1, selectedPlays);
                        // After setting the own copy for a single game, a follow-up dialog offers
                        // to pick the exact copy.
                        if (playedGameCount == 1) {
                            String title = getString(R.string.alert_set_specific_copy_title);
                            String message = getString(R.string.alert_set_specific_copy_text);

                            String[] buttonStrings = new String[]{getString(R.string.alert_select_specific_copy_button)};
                            View.OnClickListener[] listeners = new View.OnClickListener[]{new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    selectSpecificCopyForPlays(selectedPlays);
                                }
                            }};

                            AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttonStrings, listeners, true, null, null);
                        }
                    }
                }
            });
        }
        // When all plays already use another's copy the buttons pick the owner and, for one game,
        // the version; otherwise a single button sets the other copy and then asks for the owner.
        if (cntOther == playCount) {
            buttonTitles.add(getString(R.string.set_other_copys_owner_button));
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectOwnerForPlays(selectedPlays);
                }
            });
            if (playedGameCount == 1) {
                buttonTitles.add(getString(R.string.set_other_copys_version_button));
                clickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectVersionForPlays(selectedPlays);
                    }
                });
            }
        } else {
            buttonTitles.add(getString(R.string.set_all_to_other_copy_button));
            clickListeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPlayedCopyForPlays(2, selectedPlays);

                    String title = getString(R.string.alert_set_owner_title);
                    String message = getString(R.string.alert_set_owner_text);

                    String[] buttonStrings;
                    if (playedGameCount == 1) {
                        buttonStrings = new String[]{getString(R.string.alert_select_owner_button),
                                getString(R.string.alert_select_version_button)};
                    } else {
                        buttonStrings = new String[]{getString(R.string.alert_select_owner_button)};
                    }

                    View.OnClickListener[] listeners = new View.OnClickListener[]{new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOwnerForPlays(selectedPlays);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectVersionForPlays(selectedPlays);
                        }
                    }};

                    AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttonStrings, listeners, true, null, null);
                }
            });
        }


        String[] buttonTitlesArray = buttonTitles.toArray(new String[0]);
        View.OnClickListener[] onClickArray = clickListeners.toArray(new View.OnClickListener[0]);

        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.alert_set_played_copy_title), sectionHeader, buttonTitlesArray, onClickArray, true, null,
                null);
    }

    // Handles the file picked for importing plays; only .bgsplay files are accepted
    private void onImportFileResult(ActivityResult result) {
        // A cancelled pick does nothing; an OK result without data or with a file name not ending
        // in bgsplay shows the file type alert instead of opening the receive screen.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri fileUri = data.getData();
                if (AppUtils.getContentName(getActivity().getContentResolver(), fileUri).endsWith("bgsplay")) {
                    pushViewController(ReceivePlaysFragment.newInstance(fileUri, true), true, true, true, null, false);
                    return;
                }
            }
            new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_title_json_file)
                    .setMessage(R.string.alert_text_json_file).setPositiveButton(R.string.alert_cancel_button, null)
                    .create().show();
        }
    }

    /**
     * Hands the downloaded bytes to MainActivity.handleQrData and opens ReceivePlaysFragment with
     * the resulting JSON; a null result opens nothing.
     */
    private void processQrCode(String qrText, boolean success, byte[] bytes, MainActivity mainActivity) {
        Log.d(getClass().getName(), "Read QR code " + qrText + ", processing");
        // Only a successful read with data opens the receive screen. Any other result is ignored;
        // qrText is only logged.
        if (success && bytes != null) {
            JSONObject inputJSON = mainActivity.handleQrData(bytes);
            if (inputJSON != null) {
                NavFragment newFragment = ReceivePlaysFragment.newInstance(inputJSON.toString(), true);
                pushViewController(newFragment, true, true, true,
                        null, false);
            }
        }
    }

    /**
     * Moves the QR result to the UI thread before it can push a fragment; failureMessage and
     * errorCode are not passed on.
     */
    private void processQrCodeOnUiThread(String qrText, MainActivity mainActivity, boolean success, String failureMessage,
                                         byte[] bytes, int errorCode) {
        getActivity().runOnUiThread(() -> processQrCode(qrText, success, bytes, mainActivity));
    }

    /**
     * Expects the scanner to return a URL whose path starts with /qr/; the last path segment is
     * the code fetched through QRHelper, so a path of /qr/abc loads code abc. Other results and
     * other activities are ignored.
     */
    private void onQrScanResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent intent = result.getData();
            if (intent != null && intent.hasExtra("resultQrCode")) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    try {
                        String qrText = intent.getStringExtra("resultQrCode");
                        // A text that is not a valid URL throws here; the exception is printed and
                        // the scan is dropped without a message.
                        URL url = new URL(qrText);
                        String path = url.getPath();
                        if (path.startsWith("/qr/")) {
                            String qrCode = path.substring(path.lastIndexOf('/') + 1);
                            Log.d(getClass().getName(), "Loading QR code " + qrCode);
                            QRHelper.readQR(mainActivity, qrCode, (success, failureMessage, bytes, errorCode) ->
                                    processQrCodeOnUiThread(qrCode, mainActivity, success, failureMessage, bytes, errorCode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Loads all remaining plays, so the game group covers the whole filtered list and not just the
     * batches scrolled to, then opens GameOverviewActivity with those game ids and every active
     * restriction.
     */
    private void showPlayStatsOverview(View menuItemView) {
        loadAllPlays();

        myPlayRecyclerViewAdapter.setPlays(plays);

        HashSet<Long> gameIdsForPlays = new HashSet<>();
        for (Play play : plays) {
            if (play.getPlayedGameId() != null) {
                gameIdsForPlays.add(play.getPlayedGameId());
            }
        }

        String gameGroupTitle;
        // With exactly one tag id in the rules the tag's label becomes the title; otherwise a
        // generic title is used.
        if (countForTagFilter() == 1) {
            gameGroupTitle = FilterRuleTag.labelForRules(getActivity(),
                    FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()), null, true);
        } else {
            gameGroupTitle = getString(R.string.title_play_stats);
        }

        GameGroup tempPlayGameGroup = new GameGroup(gameGroupTitle, gameIdsForPlays);
        Intent intent = new Intent(getActivity(), GameOverviewActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("gameGroup", tempPlayGameGroup.getGameGroupRef());
        bundle.putBoolean("isPlayStatsOverview", true);
        if (filterSettings != null) {
            bundle.putSerializable("filterSettings", filterSettings);
        }
        if (selectedBoards != null) {
            bundle.putSerializable("selectedBoards", selectedBoards);
        }
        if (selectedExpansions != null) {
            bundle.putSerializable("selectedExpansions", selectedExpansions);
        }
        if (selectedBaseGames != null) {
            bundle.putSerializable("selectedBaseGames", selectedBaseGames);
        }
        if (selectedRole != null) {
            bundle.putString("selectedRole", selectedRole);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Casts and adds; any object that is not a Play throws ClassCastException.
     */
    static void addPlay(ArrayList list, DataClass dataObject) {
        list.add((Play) dataObject);
    }

    /**
     * First-execution mode of doLoadPlays, which passes a count of 0 instead of batchSize; the
     * whole-list actions call it before using plays.
     */
    private void loadAllPlays() {
        doLoadPlays(true);
    }

    /**
     * Scroll-batch mode of doLoadPlays, asking for batchSize plays after those loaded; game lists
     * still pass 0.
     */
    private void loadPlays() {
        doLoadPlays(false);
    }

    /**
     * Adds every collected game except the base play's own game as an expansion of the base play,
     * skipping those it already has. After confirmation the base play is saved and the other
     * selected plays are offered for deletion.
     */
    private void makePlaysOnePlay(List<Play> selectedPlays, Play basePlay, HashSet<Long> expansionIds) {
        ArrayList<Game> expansions = new ArrayList<>();
        for (Long expansionId : expansionIds) {
            expansions.add(Game.getInstance(getActivity(), expansionId));
        }
        Collator collator = Collator.getInstance();
        String[] articles = AppUtils.articlesForSorting(getContext());
        // Sorted by name without leading articles; a null game or name compares as equal.
        Collections.sort(expansions, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                if (lhs != null && rhs != null) {
                    String lhsName = lhs.getSortableName(articles);
                    String rhsName = rhs.getSortableName(articles);
                    if (lhsName != null && rhsName != null) {
                        return collator.compare(lhsName, rhsName);
                    }
                }
                return 0;
            }
        });
        final Game playedBaseGame = basePlay.getPlayedGame();
        final List<Game> newExpansionGames = new ArrayList<>();

        StringBuilder stringBuilder = new StringBuilder();
        for (Game newGame : expansions) {
            // The base game is skipped by uuid; names of expansions the base play already has
            // still appear in the confirmation text, but only new ones are added.
            if (newGame.getUuid().equals(playedBaseGame.getUuid())) {
                continue;
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(newGame.getName());
            boolean exists = false;
            for (Play.ExpansionPlay oldExpPlay : basePlay.getExpansionPlays()) {
                if (newGame.getId().equals(oldExpPlay.getExpansionGameId())) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                continue;
            }
            newExpansionGames.add(newGame);
        }

        String message = String.format(getString(R.string.make_one_play_with_expansions_confirmation_text),
                basePlay.getPlayedGame().getName(),
                stringBuilder.toString());
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_confirm_changes))
                .setMessage(message)
                .setPositiveButton(getString(R.string.alert_merge_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes button clicked
                        List<Play> playsToDelete = new ArrayList<>(selectedPlays);
                        // List.remove uses equals, so the base play must be part of the selection;
                        // otherwise the sizes stay equal and the merge stops without changes.
                        playsToDelete.remove(basePlay);
                        if (playsToDelete.size() == selectedPlays.size()) {
                            return; // Base play was not among the selected plays
                        }
                        for (Game newExpansion : newExpansionGames) {
                            Play.ExpansionPlay expansionPlay = basePlay.addExpansionPlayInstance();
                            expansionPlay.setExpansionGame(newExpansion);
                        }
                        basePlay.saveToDatabase(getActivity());
                        PlaysFragment.getMyPlayRecyclerViewAdapter(PlaysFragment.this).notifyDataSetChanged();
                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).savePlayToCloud(basePlay, false);
                        }
                        Play.autoPostToBgg(getActivity(), new ArrayList<Play>(Collections.singletonList(basePlay)), null,
                                PlaysFragment.getMyPlayRecyclerViewAdapter(PlaysFragment.this));
                        setIsEditing(false);
                        PlaysFragment.getMyPlayRecyclerViewAdapter(PlaysFragment.this).setEditing(isEditing);
                        // The other plays are offered for deletion only after the base play is
                        // saved, so refusing keeps them next to the merged play.
                        AppUtils.askAndDeletePlays(getActivity(), playsToDelete, true, new AppUtils.DeleteDialogResult() {
                            @Override
                            public void dialogCancelled() {

                            }

                            @Override
                            public void objectDeleted() {
                                PlaysFragment.reloadLoadedPlays(PlaysFragment.this);
                            }

                            @Override
                            public void deletionCancelled() {

                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.alert_cancel_button), null)
                .create().show();
    }

    /**
     * Builds the fragment for a game, player or location list. Null arguments are left out, so
     * onCreate reads 0 for them, and filterSettings stays null until onResume creates one.
     */
    public static PlaysFragment newInstance(Long gameId, Long playerId, Long locationId,
                                     FilterSettings filterSettings) {
        PlaysFragment fragment = new PlaysFragment();
        Bundle args = new Bundle();
        if (gameId != null) {
            args.putLong("gameId", gameId);
        }
        if (playerId != null) {
            args.putLong("playerId", playerId);
        }
        if (locationId != null) {
            args.putLong("locationId", locationId);
        }
        if (filterSettings != null) {
            args.putSerializable("filterSettings", filterSettings);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts a copy of the given plays to BGG behind a progress dialog that cannot be cancelled by
     * touch; its abort button sets cancelPostingToBgg. Progress rewrites the dialog text, and on
     * completion the dialog closes, failures are reported and posted plays go to cloud sync.
     */
    private void postPlays(List<Play> plays) {
        ArrayList<Play> playsToPush = new ArrayList<>(plays);
        BGGPlaySyncActor updateActor = new BGGPlaySyncActor();
        updateActor.setAutoSync(false);
        final int countToPost = plays.size();
        cancelPostingToBgg = false;
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.posting_plays_to_bgg))
                .setMessage(String.format(getString(R.string.posting_x_plays_to_boardgamegeek_progress), countToPost, 0))
                .setPositiveButton(getString(R.string.alert_abort_button), (dialog, which) -> cancelPostingToBgg = true)
                .setCancelable(false)
                .create();
        alertDialog.show();
        AppUtils.setSharedPreferenceBool(getActivity(), "playSyncPostAllAsNewPlay", false);
        updateActor.syncAllPlaysToBgg(getActivity(), playsToPush, null, new BGGPlaySyncActor.BggSyncMultipleCompletionHandler() {
            @Override
            public void bggSyncStatusUpdate(ArrayList<Play> playsProgressUpdate,
                                            float progress, boolean completed,
                                            boolean success, int numSkippedDueToError) {
                // Progress is a fraction, so 0.42 is shown as 42 percent; skipped plays add a
                // second line with their count.
                String message = String.format(getString(R.string.posting_x_plays_to_boardgamegeek_progress), countToPost, (int) (progress * 100));
                if (numSkippedDueToError > 0) {
                    message += "\n";
                    message += String.format(getString(R.string.plays_skipped_due_to_error_n), numSkippedDueToError);
                }
                if (PlaysFragment.getAlertDialog(PlaysFragment.this) != null) {
                    PlaysFragment.getAlertDialog(PlaysFragment.this).setMessage(message);
                } else {
                    PlaysFragment.setAlertDialog(PlaysFragment.this,
                            AppUtils.displayAlert(getActivity(), getString(R.string.posting_plays_to_bgg),
                            String.format(getString(R.string.posting_x_plays_to_boardgamegeek_progress), countToPost, 0),
                            null, null));
                }
                if (completed) {
                    if (PlaysFragment.getAlertDialog(PlaysFragment.this) != null) {
                        PlaysFragment.getAlertDialog(PlaysFragment.this).dismiss();
                    }
                    if (!success) {
                        AppUtils.displayAlert(getActivity(), getString(R.string.posting_plays_to_bgg),
                                getString(R.string.alert_not_all_plays_could_be_posted_text),
                                getString(R.string.alert_OK), null);
                    }
                    if (playsProgressUpdate.size() > 0 &&
                            AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                        AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(playsProgressUpdate, true);
                    }
                } else {
                    Log.d(getClass().getName(), "Posting plays to BGG at " + (int) (progress * 100) + "%");
                }
                // Rows are redrawn on every update so their posted state follows the progress.
                PlaysFragment.getMyPlayRecyclerViewAdapter(PlaysFragment.this).notifyDataSetChanged();
            }

            @Override
            public boolean shouldStop() {
                return cancelPostingToBgg;
            }
        });
    }

    /**
     * Rebuilds the list in the background from the start, asking for at least as many rows as are
     * already loaded, then replaces plays, the loaded count and the adapter's data on the UI
     * thread.
     */
    private void reloadLoadedPlays() {
        nowLoadingPlays = true;
        new AsyncTask<Integer, Float, ArrayList<Play>>() {
            @Override
            protected ArrayList<Play> doInBackground(Integer... params) {
                // params[0] is Math.max(batchSize, loadedPlayCount) and params[1] is 0; they fill
                // the same argument positions as playsToLoad and loadedPlayCount in doLoadPlays,
                // whatever the local names say. With 250 rows loaded the reload asks for 250 rows
                // from 0.
                int offset = params[0];
                int limit = params[1];
                ArrayList<Play> playArrayList;

                // Same branch order as doLoadPlays, so a reload queries the same set of plays as
                // the first load.
                if (PlaysFragment.getGameId(PlaysFragment.this) != 0) {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getPlaysForGameId(
                            PlaysFragment.getGameId(PlaysFragment.this), offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this),
                            PlaysFragment.getSelectedPlayerCount(PlaysFragment.this),
                            PlaysFragment.getSelectedBoards(PlaysFragment.this),
                            PlaysFragment.getSelectedBaseGames(PlaysFragment.this),
                            PlaysFragment.getSelectedExpansions(PlaysFragment.this),
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null,
                            PlaysFragment.getSelectedRole(PlaysFragment.this),
                            PlaysFragment.getPlayerId(PlaysFragment.this) > 0 ? PlaysFragment.getPlayerId(PlaysFragment.this) : null,
                            PlaysFragment.getFixedPlayIdList(PlaysFragment.this));
                } else if (PlaysFragment.getPlayerId(PlaysFragment.this) != 0
                        && (!PlaysFragment.getFilterSettings(PlaysFragment.this).isFilterActive()
                        || (PlaysFragment.getFilterSettings(PlaysFragment.this).getFilteredPlayerIds().size() == 1
                        && PlaysFragment.getFilterSettings(PlaysFragment.this).getFilteredPlayerIds().get(0)
                        == PlaysFragment.getPlayerId(PlaysFragment.this)
                        && !PlaysFragment.getFilterSettings(PlaysFragment.this).isExactPlayerFilter()))) {
                    // allow for locking for player id and still accepting additional filters
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getPlaysForPlayerId(
                            PlaysFragment.getPlayerId(PlaysFragment.this),
                            PlaysFragment.getFilterSettings(PlaysFragment.this),
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment.getLocationId(PlaysFragment.this) != 0) {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getPlaysForLocationId(
                            PlaysFragment.getLocationId(PlaysFragment.this), offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this),
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment.getOnlyImported(PlaysFragment.this)) {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this),
                            PlaysFragment.getOnlyImported(PlaysFragment.this), false, 0, false,
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment.getOnlyUnposted(PlaysFragment.this)) {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this), false, false, 0,
                            PlaysFragment.getOnlyUnposted(PlaysFragment.this),
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment.getOnlyWithoutGame(PlaysFragment.this)) {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this), false,
                            PlaysFragment.getOnlyWithoutGame(PlaysFragment.this), 0, false,
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment.getOnlyWithImagesType(PlaysFragment.this) > 0) {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this), false, false,
                            PlaysFragment.getOnlyWithImagesType(PlaysFragment.this), false,
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                } else {
                    playArrayList = PlaysFragment.getDataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment.getFilterSettings(PlaysFragment.this),
                            PlaysFragment.getSelectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment.getSelectedTag(PlaysFragment.this).getId() : null);
                }

                return playArrayList;
            }

            @Override
            protected void onPostExecute(ArrayList<Play> dataObjects) {
                // A new list object replaces plays here; the adapter receives the same object
                // below.
                plays = dataObjects;
                PlaysFragment.setLoadedPlayCount(PlaysFragment.this, plays.size());
                // Game lists count rows locally; other lists start the background count.
                if (PlaysFragment.getGameId(PlaysFragment.this) != 0) {
                    playCount = dataObjects.size();
                } else {
                    PlaysFragment.updatePlaysCount(PlaysFragment.this);
                }
                PlaysFragment.setNowLoadingPlays(PlaysFragment.this, false);
                PlaysFragment.getMyPlayRecyclerViewAdapter(PlaysFragment.this).setPlays(plays);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Math.max(batchSize, loadedPlayCount), 0);
    }

    /**
     * Opens the player selector; the chosen player's uuid is stored on the plays in
     * onActivityResult, which reads the edit selection again at that point.
     */
    private void selectOwnerForPlays(ArrayList<Play> selectedPlays) {
        toolbarActionActive = true;
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.PLAYERS, null,
                null, new ArrayList<>(), null,
                false, false, false);
    }

    /**
     * Only proceeds when all selected plays map to the same game for copies; otherwise it returns
     * without a message.
     */
    private void selectSpecificCopyForPlays(ArrayList<Play> selectedPlays) {
        toolbarActionActive = true;
        HashSet<Long> allGameIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayedGame() != null) {
                allGameIds.add(play.getPlayedGame().gameForCopies().getId());
            }
        }
        if (allGameIds.size() != 1) {
            return;
        }
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.GAME_COPIES,
                allGameIds.iterator().next(),
                null, new ArrayList<>(), null,
                false, false, false);
    }

    /**
     * Enters editing, loads every remaining play so none is missed, then lets the adapter select
     * the unposted ones.
     */
    private void selectUnpostedPlays() {
        setIsEditing(true);
        loadAllPlays();
        myPlayRecyclerViewAdapter.setPlays(plays);
        myPlayRecyclerViewAdapter.selectAllUnpostedPlays();
    }

    /**
     * Saves the flag on each play as a normal modification, then refreshes the rows, pushes to
     * cloud sync and auto-posts to BGG.
     */
    private void setIgnoredForPlays (boolean ignore, ArrayList<Play> plays) {
        for (Play play : plays) {
            play.setIgnoreStats(ignore);
            play.saveToDatabase(getActivity());
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
        Play.autoPostToBgg (getActivity(), plays, null, myPlayRecyclerViewAdapter);
    }

    /**
     * Writes copyId into each play's playUsedGameCopy metadata; a play that was in sync with BGG
     * stays marked as in sync, and the plays go to cloud sync but are not auto-posted.
     */
    private void setPlayedCopyForPlays (int copyId, ArrayList<Play> plays) {
        DatabaseHelper dbh = AppUtils.getDatabaseHelper(getActivity());
        for (Play play : plays) {
            play.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy", copyId, play.getMetaData()));
            boolean wasModified = play.isModifiedSinceLastBggSync();
            play.saveToDatabase(getActivity());
            if (!wasModified) {
                // don't consider this as a play-modification
                play.setLastBggSync(play.getModificationDateTime());
                dbh.update(play);
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
    }

    private void selectVersionForPlays (ArrayList<Play> plays) {
        toolbarActionActive = true;
        HashSet<Long> gameIds = new HashSet<>();
        for (Play play : plays) {
            if (play.getPlayedGameId() != null) {
                gameIds.add(play.getPlayedGameId());
            }
        }
        Long playedGameId;
        if (gameIds.size() == 1) {
            playedGameId = gameIds.iterator().next();
        } else {
            return;
        }
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.VERSIONS, playedGameId, null, new ArrayList<Long>(), null, false, false, false);
    }

    /**
     * The icon is filled while the bar is visible and outlined otherwise; without deep stats,
     * outside the imported and unposted lists, the faded icon replaces either.
     */
    private void setFilterIcon(boolean configurationChanged) {
        final MenuItem filter = toggleFilter;
        if (filter != null) {
            filter.setIcon(configurationChanged ? R.drawable.icon_filter_filled : R.drawable.icon_filter);
            if (!deepstatsActive && !onlyImported && !onlyUnposted) {
                filter.setIcon(R.drawable.icon_filter_trans);
            }
        }
    }

    /**
     * Shows or hides the filter bar; when shown it rebuilds every chip from filterSettings and the
     * fragment's fixed restriction, then updates the menu icon.
     */
    private void setFilterVisibility(boolean visible) {
        View view = getActivity().findViewById(R.id.filterBar);
        if (view != null) {

            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                int tagIdsCountPos = countForTagFilter();
                // A tag picked in the dropdown becomes the only positive tag rule when there are
                // no tag rules yet; if the rules already count more than one tag id, the dropdown
                // tag is dropped.
                if (selectedTag != null) {
                    if (tagIdsCountPos == 0) {
                        List<List<Long>> positiveTags = new ArrayList<>();
                        if (selectedTag != null) {
                            List<Long> child = new ArrayList<>();
                            child.add(selectedTag.getId());
                            positiveTags.add(child);
                        }
                        Pair<List<List<Long>>, List<List<Long>>> pair = new Pair<>(positiveTags, null);
                        filterSettings.setPositiveNegativeTagIdsList(pair);
                    } else if (tagIdsCountPos > 1) {
                        selectedTag = null;
                    }
                }
                final LinearLayout filterBarContainer1 = view.findViewById(R.id.filterBarContainer);
                final LinearLayout filterBarContainer2 = view.findViewById(R.id.filterBarContainer2);
                final View filterHeader = getActivity().findViewById(R.id.filterHeader);
                final View filterBarButtons = view.findViewById(R.id.filterBarButtons);
                final View filterAllButton = view.findViewById(R.id.filterAllButton);
                filterStats2Button = view.findViewById(R.id.filterStats2Button);
                filterAllButton.setVisibility(View.GONE);
                if (playTaggingActive) {
                    filterStats2Button.setVisibility(View.VISIBLE);
                    updateFilterStats2Button();
                    filterStats2Button.setOnClickListener(new PlaysStatsOverviewClickListener(PlaysFragment.this));
                } else {
                    filterStats2Button.setVisibility(View.GONE);
                }
                filterBarButtons.setVisibility(View.GONE);
                // the bar's settings button (hidden again in onPause) opens the list's display settings
                final ImageButton listSettingsButton = view.findViewById(R.id.settingsButton);
                listSettingsButton.setVisibility(View.VISIBLE);
                listSettingsButton.setOnClickListener(this::showSettingsMenu);
                filterBarContainer1.removeAllViews();
                filterBarContainer2.removeAllViews();
                filterHeader.setVisibility(View.GONE);

                // Player icon: the and-filter picks the exact or the all icon, otherwise the exact
                // flag picks the only icon; without filtered players the plain icon stays.
                int iconId = R.drawable.small_players;
                if (filterSettings.getFilteredPlayerIds().size() > 0) {
                    if (filterSettings.isAndPlayerFilter()) {
                        iconId = filterSettings.isExactPlayerFilter() ? R.drawable.small_players_exact : R.drawable.small_players_all;
                    } else if (filterSettings.isExactPlayerFilter()) {
                        iconId = R.drawable.small_players_only;
                    }
                }
                String name = AppUtils.filterName(getActivity(), filterSettings.getFilteredPlayerIds(), R.string.anybody, Player.class);
                // A leading + marks a filter of several players that leaves out the base player.
                if (filterSettings.getFilteredPlayerIds().size() > 1 && filterSettings.getBasePlayerIdFilter() != null && !filterSettings.getFilteredPlayerIds().contains(filterSettings.getBasePlayerIdFilter())) {
                    name = "+" + name;
                }
                AppUtils.addFilterToBar(getActivity(), filterBarContainer1, iconId, name, false, filterSettings.getFilteredPlayerIds().size() > 0, deepstatsActive || onlyImported || onlyUnposted).
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<Long> selectedIds = new ArrayList<Long>();
                                selectedIds.addAll(filterSettings.getFilteredPlayerIds());
                                AppUtils.showSelector(getActivity(), PlaysFragment.this, AppUtils.SelectorType.PLAYERS, null, null, selectedIds, filterSettings, true, true, false);
                            }
                        });

                AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_date, filterSettings.getPeriodSelectionTitle() == null ? getString(R.string.anytime) : filterSettings.getPeriodSelectionTitle(), false, filterSettings.getPeriodSelectionFilter() > 0, deepstatsActive || onlyImported || onlyUnposted).
                        setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.showSelector(getActivity(), PlaysFragment.this, AppUtils.SelectorType.PERIODS, null, null, null, filterSettings, true, true, false);
                            }
                        });

                //tag filter
                if (taggingActive && playTaggingActive) {
                    // With no positive tag ids counted, or with an and-rule, the tag chip shows
                    // the and icon.
                    boolean isAndTagFilter = tagIdsCountPos == 0 || filterSettings.hasAndTagFilter();
                    tagFilter
                            = AppUtils.addFilterToBar(getActivity(), filterBarContainer1, isAndTagFilter
                            ? R.drawable.small_tags_and : R.drawable.small_tags, titleForTagFilter(tagIdsCountPos, filterSettings.hasNegativeTagFilter()), false, tagIdsCountPos > 0, true);
                    tagFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            FilterDefinition fd = new FilterDefinition();
                            if (filterSettings.hasTagFilter()) {
                                fd.setTagRulesAnd(FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()));
                            }
                            filterHandler = GamesFragment.displayTagFilter(getActivity(), null, fd, "Play");
                        }
                    });
                }
                // A location list shows a fixed location chip; a game list shows either its
                // filtered locations or a game chip that opens the game's overview; other lists
                // show their player counts and locations together as one chip.
                hasFixedFilter = false;
                if (location != null) {
                    AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_locations, location.getName(), false, true, false, true);
                    hasFixedFilter = true;
                } else if (game != null) {
                    if (filterSettings.getFilteredLocationIds().size() > 0) {
                        AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_locations, AppUtils.filterName(getActivity(), filterSettings.getFilteredLocationIds(), R.string.anywhere, Location.class), false, true, false);
                        hasFixedFilter = true;
                    } else {
                        final View gameFilterView = AppUtils.addFilterToBar(getActivity(), filterBarContainer1, R.drawable.small_games, game.getName() + " ➡️", false, true, true, true);
                        hasFixedFilter = true;
                        gameFilterView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent details = new Intent(getActivity(), GameOverviewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putLong("gameId", game.getId());
                                if (deepstatsActive) {
                                    bundle.putSerializable("filterSettings", filterSettings);
                                }
                                details.putExtras(bundle);
                                getActivity().startActivity(details);
                            }
                        });
                    }
                } else {
                    StringBuilder builder = new StringBuilder();
                    int fixedFilterIconId = 0;
                    // Player counts [3, 4] and one location build "3, 4p, " followed by the
                    // location's name; several locations use the plural count label instead of a
                    // name.
                    if (filterSettings.getFilteredPlayerCounts().size() > 0) {
                        for (int i = 0; i < filterSettings.getFilteredPlayerCounts().size(); i++) {
                            if (i > 0) {
                                builder.append(", ");
                            }
                            builder.append("" + filterSettings.getFilteredPlayerCounts().get(i));
                        }
                        builder.append("p");
                        fixedFilterIconId = R.drawable.small_playercount;
                    }
                    if (filterSettings.getFilteredLocationIds().size() > 0) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        if (filterSettings.getFilteredLocationIds().size() == 1) {
                            builder.append(Location.getInstance(getActivity(), filterSettings.getFilteredLocationIds().get(0)).getName());
                        } else {
                            builder.append(String.format(getString(R.string.label_count_location_plural), filterSettings.getFilteredLocationIds().size()));
                        }
                        fixedFilterIconId = R.drawable.small_locations;
                    }
                    if (builder.length() > 0) {
                        hasFixedFilter = true;
                        View fixedFilter = AppUtils.addFilterToBar(getActivity(), filterBarContainer1, fixedFilterIconId, builder.toString(), false, false, false);
                        // In the full list this chip can be tapped to clear the player counts and
                        // locations, after which onResume applies the change.
                        if (showingAllPlays) {
                            fixedFilter.setEnabled(true);
                            fixedFilter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    filterSettings.setFilteredLocationIds(new ArrayList<Long>());
                                    filterSettings.setFilteredPlayerCounts(new ArrayList<Integer>());
                                    onResume();
                                }
                            });
                        }
                    }
                }

                updateTagFilterLabel();
            }
        }
        setFilterIcon(visible);
    }

    /**
     * Delegates to MainActivity with the list's progress bar; under another host activity nothing
     * happens.
     */
    private void sendPlays(List<Play> plays) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).sendPlays(plays, (ProgressBar) getView().findViewById(R.id.playsProgressBar));
        }
    }

    /**
     * Only plays whose cooperative flag differs are changed. The new scoring setting is picked
     * from the play's no-scores and highest-wins state, using the same numbers setNoWinnersLosers
     * uses when it clears the no-winners flag; in-sync plays stay marked as in sync.
     */
    private void setCooperative(boolean isCooperative, ArrayList<Play> plays) {
        DatabaseHelper dbh = AppUtils.getDatabaseHelper(getActivity());
        for (Play play : plays) {
            if (play.isCooperative() != isCooperative) {
                if (isCooperative) {
                    if (play.isNoScores()) {
                        play.setScoringSetting(6);
                    } else if (play.isHighestScoreWins()) {
                        play.setScoringSetting(4);
                    } else {
                        play.setScoringSetting(5);
                    }
                } else {
                    if (play.isNoScores()) {
                        play.setScoringSetting(3);
                    } else if (play.isHighestScoreWins()) {
                        play.setScoringSetting(1);
                    } else {
                        play.setScoringSetting(2);
                    }
                }
                boolean wasModified = play.isModifiedSinceLastBggSync();
                play.saveToDatabase(getActivity());
                if (!wasModified) {
                    // don't consider this as a play-modification
                    play.setLastBggSync(play.getModificationDateTime());
                    dbh.update(play);
                }
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
    }

    /**
     * Picks one of twelve scoring settings from the requested value and the play's cooperative,
     * no-scores and highest-wins state, skipping plays that already match. Plays are saved as
     * normal modifications and auto-posted to BGG after the cloud push.
     */
    private void setNoWinnersLosers(boolean noWinnersLosers, ArrayList<Play> plays) {
        for (Play play : plays) {
            if (play.isNoWinLose() != noWinnersLosers) {
                if (noWinnersLosers) {
                    if (play.isCooperative()) {
                        if (play.isNoScores()) {
                            play.setScoringSetting(14);
                        } else if (play.isHighestScoreWins()) {
                            play.setScoringSetting(12);
                        } else {
                            play.setScoringSetting(13);
                        }

                    } else {
                        if (play.isNoScores()) {
                            play.setScoringSetting(11);
                        } else if (play.isHighestScoreWins()) {
                            play.setScoringSetting(9);
                        } else {
                            play.setScoringSetting(10);
                        }
                    }
                } else {
                    if (play.isCooperative()) {
                        if (play.isNoScores()) {
                            play.setScoringSetting(6);
                        } else if (play.isHighestScoreWins()) {
                            play.setScoringSetting(4);
                        } else {
                            play.setScoringSetting(5);
                        }

                    } else {
                        if (play.isNoScores()) {
                            play.setScoringSetting(3);
                        } else if (play.isHighestScoreWins()) {
                            play.setScoringSetting(1);
                        } else {
                            play.setScoringSetting(2);
                        }
                    }
                }

                play.saveToDatabase(getActivity());
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
        Play.autoPostToBgg (getActivity(), plays, null, myPlayRecyclerViewAdapter);
    }

    /**
     * noScores true sets no scores; otherwise highestScoreWins picks highest or lowest wins. Each
     * play keeps its no-winners and cooperative state, plays already matching are skipped, and a
     * cooperative lowest-wins play asked for highest wins gets the setting setCooperative gives a
     * cooperative highest-wins play.
     */
    private void setScoreType(boolean noScores, boolean highestScoreWins, ArrayList<Play> plays) {
        DatabaseHelper dbh = AppUtils.getDatabaseHelper(getActivity());
        for (Play play : plays) {
            if (noScores) {
                if (play.isNoScores() != noScores) {
                    if (play.isNoWinLose()) {
                        if (play.isCooperative()) {
                            play.setScoringSetting(14);
                        } else {
                            play.setScoringSetting(11);
                        }
                    } else {
                        if (play.isCooperative()) {
                            play.setScoringSetting(6);
                        } else {
                            play.setScoringSetting(3);
                        }
                    }
                    boolean wasModified = play.isModifiedSinceLastBggSync();
                    play.saveToDatabase(getActivity());
                    if (!wasModified) {
                        // don't consider this as a play-modification
                        play.setLastBggSync(play.getModificationDateTime());
                        dbh.update(play);
                    }
                }
            } else {
                // A no-score play is always changed here, since giving it scores is part of the
                // requested change.
                if (play.isNoScores() || play.isHighestScoreWins() != highestScoreWins) {
                    if (play.isNoWinLose()) {
                        if (highestScoreWins) {
                            if (play.isCooperative()) {
                                play.setScoringSetting(12);
                            } else {
                                play.setScoringSetting(9);
                            }
                        } else {
                            if (play.isCooperative()) {
                                play.setScoringSetting(13);
                            } else {
                                play.setScoringSetting(10);
                            }
                        }
                    } else {
                        if (highestScoreWins) {
                            if (play.isCooperative()) {
                                play.setScoringSetting(4);
                            } else {
                                play.setScoringSetting(1);
                            }
                        } else {
                            if (play.isCooperative()) {
                                play.setScoringSetting(5);
                            } else {
                                play.setScoringSetting(2);
                            }
                        }
                    }
                    boolean wasModified = play.isModifiedSinceLastBggSync();
                    play.saveToDatabase(getActivity());
                    if (!wasModified) {
                        // don't consider this as a play-modification
                        play.setLastBggSync(play.getModificationDateTime());
                        dbh.update(play);
                    }
                }
            }
        }
        myPlayRecyclerViewAdapter.notifyDataSetChanged();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
        }
    }

    /**
     * Builds a short summary of the plays and opens the share chooser with it. The list is sorted
     * by date in place first, so the caller's list order changes too.
     */
    private void sharePlays(List<Play> plays) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        List<Game> sharePlayGames = new ArrayList<>();
        Set<String> sharePlayDates = new HashSet<>();
        Set<Player> sharePlayers = new HashSet<>();

        Collections.sort(plays, new Comparator<Play>() {
            @Override
            public int compare(Play o1, Play o2) {
                return o1.getPlayDateTime().compareTo(o2.getPlayDateTime());
            }
        });

        // Games are kept in first-played order; players flagged with isNpc = 1 in their own or in
        // the score's metadata are left out of the player count.
        for (Play play : plays) {
            if (play.getPlayedGame() != null && !sharePlayGames.contains(play.getPlayedGame())) {
                sharePlayGames.add(play.getPlayedGame());
            }
            sharePlayDates.add(sdf.format(play.getPlayDateTime()));
            for (Play.PlayerScore ps : play.getScores()) {
                if (ps.getPlayer() != null) {
                    Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", ps.getPlayer().getMetaData());
                    boolean playerNpc = isNpc instanceof Integer && ((Integer) isNpc).intValue() == 1;
                    isNpc = AppUtils.valueForKeyInMetaData("isNpc", ps.getMetaData());
                    boolean npc = isNpc instanceof Integer && ((Integer) isNpc).intValue() == 1;
                    if (!playerNpc && !npc) {
                        sharePlayers.add(ps.getPlayer());
                    }
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        StringBuilder buffer = new StringBuilder();
        // Up to three games are named as hashtags joined by commas and the localized "and", as in
        // "#A, #B and #C"; with four or more games only the counts are used.
        if (sharePlayGames.size() <= 3) {
            for (int i = 0; i < sharePlayGames.size(); i++) {
                Game game = sharePlayGames.get(i);
                if (i > 0) {
                    if (i == sharePlayGames.size() - 1) {
                        buffer.append(" ");
                        buffer.append(getString(R.string.last_list_item_and));
                        buffer.append(" ");
                    } else {
                        buffer.append(", ");
                    }
                }
                buffer.append(String.format("#%1$s", AppUtils.hashTagCompatibleName(game.getName())));
            }
        }
        // When there are more plays than distinct games the text also gives the play count.
        if (plays.size() != sharePlayGames.size()) {
            if (sharePlayGames.size() > 3) {
                builder.append(String.format(getString(R.string.share_string_played_m_plays_of_n_games), plays.size(), sharePlayGames.size()));
            } else {
                builder.append(String.format(getString(R.string.share_string_played_m_plays_of_x), plays.size(), buffer.toString()));
            }
        } else {
            if (sharePlayGames.size() > 3) {
                builder.append(String.format(getString(R.string.share_string_played_n_games), sharePlayGames.size()));
            } else {
                builder.append(String.format(getString(R.string.share_string_played_x), buffer.toString()));
            }
        }
        builder.append(" ");
        // The dates come from a HashSet, so with two dates their order in the text is not fixed;
        // three or more dates are given as a day count.
        if (sharePlayDates.size() == 1) {
            String nameDate = sharePlayDates.iterator().next();
            builder.append(String.format(getString(R.string.share_string_on_datex), nameDate));
        } else if (sharePlayDates.size() == 2) {
            List<String> dates = new ArrayList<>(sharePlayDates);
            builder.append(String.format(getString(R.string.share_string_on_datex_and_datey), dates.get(0), dates.get(1)));
        } else {
            builder.append(String.format(getString(R.string.share_string_on_x_days), sharePlayDates.size()));
        }

        // One remaining player gives the solo phrase, several give a count, and none adds nothing.
        if (sharePlayers.size() == 1) {
            builder.append(", ");
            builder.append(getString(R.string.share_string_solo));
        } else if (sharePlayers.size() > 1) {
            builder.append(", ");
            builder.append(String.format(getString(R.string.share_text_with_n_players), sharePlayers.size()));
        }
        builder.append(" #bgstats");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        startActivity(Intent.createChooser(shareIntent, builder.toString()));
    }
    /**
     * Opens the share popup for the selection, offering the social share text, a play file, a BGG
     * post and a QR code; an empty selection does nothing.
     */
    private void sharePlaysButtonAction(List<DataClass> selectedPlays) {
        final ArrayList<Play> selectedPlaysFinal = toPlaysList(selectedPlays);
        if (selectedPlaysFinal.size() == 0)
            return;


        final PopupMenu menu = new PopupMenu(getActivity(), action2Button);
        menu.getMenuInflater().inflate(R.menu.plays_share_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem item) {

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
        action2Button.postDelayed(new Runnable() {
            @Override
            public void run() {
                action2Button.setPressed(true);
            }
        }, 70);

    }
    /**
     * Asks the BGG authorizer for the logged-in user first and builds the list settings popup in
     * the callback, which returns early if the activity is gone or finishing.
     */
    private void showSettingsMenu(final View settingsButton) {
        AppUtils.getBggAuthorizer().getLoggedInUserId(getActivity(), new BGGAuthorizer.BGGLoginUserIdResultHandler()  {
            @Override
            public void handleResult(String loggedInUserId, String loggedInUserName, BGGAuthorizer.BGGAuthorizationStatus status) {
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

                // Import entries only appear in the unrestricted full list.
                boolean displayImport = mGameId == 0 && mPlayerId == 0 && mLocationId == 0 && !onlyImported && !onlyUnposted && !onlyWithoutGame && onlyWithImagesType == 0;
                // 0 = winners, 1 = none, 2 = all players
                int avatarDisplayMode = AppUtils.getSharedPreferenceInt(PlaysFragment.this.getActivity(), "playsListAvatarDisplayMode", 0);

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
                                // The images marker can only be toggled while avatars are off or
                                // set to show none.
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
                            menuItem.setVisible(deepstatsActive && filterSettings.isFilterActive());
                        }
                        else if (menuItem.getItemId() == R.id.menu_selection_header || menuItem.getItemId() == R.id.menu_select_unposted_plays) {
                            // Selecting unposted plays needs a logged-in BGG user.
                            menuItem.setVisible(loggedInUserId != null);
                        }
                        else if (menuItem.getItemId() == R.id.menu_import_header || menuItem.getItemId() == R.id.menu_import_board_game_arena || menuItem.getItemId() == R.id.menu_import_yucata ||
                                menuItem.getItemId() == R.id.menu_import_boardgamegeek || menuItem.getItemId() == R.id.menu_import_file) {
                            menuItem.setVisible(displayImport);
                        }
                        else if (menuItem.getItemId() == R.id.menu_scan_qr) {
                            PackageManager packageManager = getActivity().getPackageManager();
                            // The QR scan entry stays hidden on devices without any camera feature.
                            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                                menuItem.setVisible(false);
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

                // The avatar mode group is shown only while avatars are enabled.
                menu.getMenu().setGroupVisible(R.id.avatarDisplayChoice, enableAvatars);

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Each toggle stores the opposite of the value read when the menu was
                        // built, then redraws the rows.
                        if (item.getItemId() == R.id.menu_toggle_new_and_start_icons) {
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

                            // Resetting keeps the imported or unposted restriction and leaves the
                            // filter active; only the full list saves the reset filter.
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
                            // The picked file goes to the selectImportFile callback registered in
                            // onCreate.
                            selectImportFile.launch(intent);
                        }
                        else if (item.getItemId() == R.id.menu_scan_qr) {
                            scanQRLauncher.launch(new Intent(PlaysFragment.this.getActivity(), ScanQrActivity.class));
                        }
                        else if (item.getItemId() == R.id.avatar_display_none) {
                            // The stored value follows the mode numbering above;
                            // lastAvatarDisplayMode is updated too, so onResume does not update
                            // the adapter a second time.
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

    /**
     * Shows the tag dropdown as a dialog, replacing any fragment already tagged "dialog". It is
     * put on the back stack so tagSelected can close it with popBackStack, and pending
     * transactions run at once.
     */
    private void showTagsDropdown(View view) {
        CollectionDropdownContainer newFragment = CollectionDropdownContainer.newInstance(selectedTag, "Play", null, null, titleWithoutTags);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Create and show the dialog.
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack("dialog");

        newFragment.show(transaction, "dialog");
        getActivity().getSupportFragmentManager().executePendingTransactions();

    }

    /**
     * With a fixed filter the chip shows just the count, prefixed with ≠ when multiplePlays is
     * true and empty for 0, so 2 with a negative filter shows ≠2. Otherwise the label of the tag
     * rules is used, or the generic tag title when there is none.
     */
    private String titleForTagFilter(int playCount,boolean multiplePlays) {
        if (hasFixedFilter) {
            if (playCount == 0) {
                return "";
            }
            else
                return (multiplePlays ? "\u2260" : "") + ""+String.valueOf(playCount);
        }

        String title = FilterRuleTag.labelForRules(getActivity(), FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()), null, true);

        if (title != null)
            return title;
        else
            return getString(R.string.filter_tag);
    }


    /**
     * Copies the selection into a new list of plays; every element must be a Play.
     */
    private ArrayList<Play> toPlaysList(List<DataClass> selectedPlays) {
        ArrayList<Play> selectedPlaysFinal = new ArrayList<Play>();
        selectedPlays.forEach(dataClass -> selectedPlaysFinal.add((Play)dataClass));
        return selectedPlaysFinal;
    }




    /**
     * Enables the stats button only while filtering with at least one play; a null count, while
     * the background count runs, disables it.
     */
    private void updateFilterStats2Button() {

        if (filterStats2Button == null)
            return;
        boolean filterActive = filterIsActive && playCount != null && playCount > 0;
        Drawable d = ContextCompat.getDrawable(getActivity(), filterActive ? R.drawable.menu_show_detail_white : R.drawable.menu_show_detail_grey);
        // The icon is drawn at 13% of its natural size, so a 200-pixel drawable becomes 26 pixels.
        double sizeFraction = 0.13;
        d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * sizeFraction), (int)(d.getIntrinsicHeight() * sizeFraction));

        filterStats2Button.setCompoundDrawables(null, null, d, null);
        filterStats2Button.setEnabled(filterActive);
    }

    /**
     * Blanks the count, counts the matching plays in the background with the player, location or
     * general query, then shows the result; game lists never call this.
     */
    private void updatePlaysCount() {
        playCount = null;
        new AsyncTask<Integer, Float, Integer>() {
            protected Integer doInBackground(Integer... params) {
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

            protected void onPostExecute(Integer result) {
                playCount = result;
                // -1 keeps the stored selection count.
                updateStatusText(-1);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null clears the selection count, 0 or more stores it, and a negative value keeps the
     * previous one. With 12 plays and 3 selected the text is the plays text followed by ", 3
     * selected".
     */
    private void updateStatusText(Integer selectedCount) {
        if (getView() == null) return;

        if (selectedCount == null || selectedCount >= 0) {
            this.lastSelectedCount = selectedCount;
        }

        updateFilterStats2Button();

        TextView statusText = getView().findViewById(R.id.statusText);
        if (statusText != null) {
            if (playCount == null) {
                statusText.setText("");
            } else {
                try {
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    // Exactly 1 uses the singular text; other counts are formatted with the
                    // locale's grouping.
                    statusText.setText(playCount != 1 ? String.format(getString(R.string.xp_plays), nf.format(playCount)) : String.format(getString(R.string.n_play), playCount));
                    if (this.lastSelectedCount != null) {
                        statusText.setText(statusText.getText() + ", " + String.format(getString(R.string.x_selected), nf.format(this.lastSelectedCount)));
                    }
                } catch (Exception e) {
                    statusText.setText("");
                }
            }
        }
    }

    /**
     * Refreshes the tag chip's label, bold when tag ids are counted and italic when there are
     * none.
     */
    private void updateTagFilterLabel() {
        if (tagFilter == null) return;
        TextView filterLabel = tagFilter.findViewById(R.id.filter_bar_item_label);
        if (filterLabel != null) {
            int tagPlaysCount = countForTagFilter();
            filterLabel.setText(titleForTagFilter(tagPlaysCount, filterSettings.hasNegativeTagFilter()));
            filterLabel.setTypeface(filterLabel.getTypeface(), tagPlaysCount >0 ? Typeface.BOLD : Typeface.ITALIC);
        }
    }

    /**
     * The toolbar buttons act only in editing mode, on the current selection.
     */
    @Override
    protected void action1ButtonAction(View view) {
        if (isEditing) {
            editPlaysButtonAction(getEditingItems());
        }
    }

    @Override
    protected void action2ButtonAction(View view) {
        if (isEditing) {
            sharePlaysButtonAction(getEditingItems());
        }
    }

    @Override
    protected void deleteButtonAction(View view) {
        if (isEditing) {
            deletePlaysButtonAction(getEditingItems());
        }
    }

    /**
     * Loads every remaining play before the base class selects all, so the selection also covers
     * rows not yet scrolled to.
     */
    @Override
    protected void allButtonAction(View view) {
        if (isEditing && myPlayRecyclerViewAdapter != null) {
            loadAllPlays();
            myPlayRecyclerViewAdapter.setPlays(plays);
            super.allButtonAction(view);
        }
    }
    @Override
    protected MultipleSelectableAdapter getAdapter() {
        return myPlayRecyclerViewAdapter;
    }

    /**
     * Keeps the status text's selection count in step with the selection.
     */
    @Override
    public void editSelectionChanged(List<DataClass> selectedItems) {
        super.editSelectionChanged(selectedItems);
        updateStatusText(selectedItems.size());
    }

    /**
     * The plays drawer item is highlighted only for the full list; restricted lists keep the base
     * class choice.
     */
    @Override
    public int getNavDrawerItemId() {
        if (showingAllPlays) {
            return R.id.nav_plays;
        }
        return super.getNavDrawerItemId();
    }

    /**
     * The host activity must implement the plays interaction interface; otherwise attaching fails
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayOverviewFragment.OnPlaysFragmentInteractionListener) {
            mListener = (PlayOverviewFragment.OnPlaysFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    public int browseGetCurrentIndex() {
        return browseIndex;
    }

    /**
     * At the last play the index stays put and the same play is returned again;
     * browseGetPreviousItem does the same at index 0.
     */
    public Play browseGetNextItem() {
        if (browseHasNextItem()) {
            ++browseIndex;
        }
        return plays.get(browseIndex);
    }

    public Play browseGetPreviousItem() {
        if (browseHasPreviousItem()) {
            --browseIndex;
        }
        return plays.get(browseIndex);
    }

    public boolean browseHasNextItem() {
        return browseIndex < plays.size() - 1;
    }

    public boolean browseHasPreviousItem() {
        return browseIndex > 0;
    }

    public void browseSetCurrentIndex(int index) {
        browseIndex = index;
    }

    public boolean isFiltering() {
        return filterSettings != null && filterSettings.isFilterActive();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request ACTIVITY_RESULT_FILTER returns either an object selection, with result ACTIVITY_RESULT_OBJECT_SELECTED, or updated filter settings,
        // with any other result.
        if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER) {
            // Every object selection applies to the current edit selection, read again here; an
            // empty selection, a missing type or a zero id does nothing.
            if (data != null) {
                if (resultCode == MainActivity.ACTIVITY_RESULT_OBJECT_SELECTED) {
                    final long selectedObjectId = data.getLongExtra("selectedObjectId", 0l);
                    String selectedObjectType = data.getStringExtra("selectedObjectType");
                    final ArrayList<Play> selectedPlays = toPlaysList(getEditingItems());
                    if (selectedObjectType != null && selectedPlays != null && selectedPlays.size() > 0) {
                        if (selectedObjectType.equals("Game") && selectedObjectId != 0) {
                            Log.d(getClass().getName(), "Selected objectId: " + selectedObjectId + ", selectedPlaysCount: " + getEditingItems().size());
                            // selectingBaseGame, set by the menu entry that opened the selector,
                            // decides between replacing the game and making it the new base game.
                            if (!selectingBaseGame) {
                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.alert_changing_game_title))
                                        .setMessage(getString(R.string.alert_changing_game_text))
                                        .setPositiveButton(getString(R.string.alert_change_game_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The BGG id of the first play's new game is passed
                                                // to the auto-post; all plays get the same game, so
                                                // one id serves them all.
                                                Integer bggId = null;
                                                for (Play play : selectedPlays) {
                                                    play.setPlayedGameId(selectedObjectId);
                                                    play.saveToDatabase(getActivity());
                                                    if (bggId == null) bggId = play.getPlayedGame().getBggId();
                                                }

                                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                                                }

                                                Play.autoPostToBgg(getActivity(), selectedPlays, bggId, myPlayRecyclerViewAdapter);
                                                AppUtils.notifyDataUpdated();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.alert_cancel_button), null)
                                        .create();
                                dialog.show();
                            } else {
                                final Game selectedGame = Game.getInstance(getActivity(), selectedObjectId);
                                if (selectedGame != null) {
                                    String format = getString(R.string.change_to_expansion_plays_confirmation_text);
                                    final String confirmationText = String.format(format, selectedPlays.size(), selectedGame.getName());
                                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.alert_title_confirm_changes))
                                            .setMessage(confirmationText)
                                            .setPositiveButton(getString(R.string.alert_change_game_button), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // For each play not already on the chosen game: the
                                                    // chosen game becomes the base game, a matching
                                                    // expansion entry is removed, and the old base game
                                                    // is added as an expansion unless it is one already.
                                                    for (Play play : selectedPlays) {
                                                        // should only proceed if base game is already different...
                                                        if (selectedGame.getId().equals(play.getPlayedGameId())) {
                                                            continue;
                                                        }

                                                        Game originalGame = play.getPlayedGame();
                                                        play.setPlayedGame(selectedGame);

                                                        boolean existing = false;
                                                        Play.ExpansionPlay expansionPlayToDelete = null;
                                                        for (Play.ExpansionPlay existingExpPlay : play.getExpansionPlays()) {
                                                            if (originalGame != null && existingExpPlay.getExpansionGameId().equals(originalGame.getId())) {
                                                                existing = true;
                                                            }
                                                            if (existingExpPlay.getExpansionGameId().equals(selectedGame.getId())) {
                                                                expansionPlayToDelete = existingExpPlay;
                                                            }
                                                        }

                                                        if (expansionPlayToDelete != null) {
                                                            // A removed expansion entry with a BGG id has that
                                                            // id added to playExpBggIdsToDelete, merged with ids
                                                            // already there. A play of A with expansions B (BGG
                                                            // id 55) and C, changed to base B, ends with
                                                            // expansions C and A and 55 in that list.
                                                            if (expansionPlayToDelete.getBggId() != null && expansionPlayToDelete.getBggId() > 0) {
                                                                Object existingValueObj = AppUtils.valueForKeyInMetaData("playExpBggIdsToDelete", play.getMetaData());
                                                                HashSet<Integer> deletedIds = new HashSet<>();
                                                                if (existingValueObj instanceof List) {
                                                                    deletedIds.addAll((List<Integer>) existingValueObj);
                                                                }
                                                                deletedIds.add(expansionPlayToDelete.getBggId());
                                                                play.setMetaData(AppUtils.setValueForKeyInMetaData("playExpBggIdsToDelete", new ArrayList<>(deletedIds), play.getMetaData()));
                                                            }
                                                            play.getExpansionPlays().remove(expansionPlayToDelete);
                                                        }

                                                        if (!existing && originalGame != null) {
                                                            Play.ExpansionPlay expPlay = play.addExpansionPlayInstance();
                                                            expPlay.setExpansionGame(originalGame);
                                                        }
                                                        play.saveToDatabase(getActivity());
                                                    }

                                                    myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                                    if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                        AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(new ArrayList<Play>(selectedPlays), true);
                                                    }

                                                    Play.autoPostToBgg(getActivity(), selectedPlays, selectedGame.getBggId(), myPlayRecyclerViewAdapter);
                                                    AppUtils.notifyDataUpdated();

                                                    setIsEditing(false);
                                                    myPlayRecyclerViewAdapter.setEditing(isEditing);
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.alert_cancel_button), null)
                                            .create();
                                    dialog.show();
                                }
                            }
                        } else if (selectedObjectType.equals("Location") && selectedObjectId != 0) {
                            // Location changes are saved as normal modifications and auto-posted
                            // to BGG.
                            for (Play play : selectedPlays) {
                                play.setPlayLocationId(selectedObjectId);
                                play.saveToDatabase(getActivity());
                            }

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();

                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                            }

                            Play.autoPostToBgg(getActivity(), selectedPlays, null, myPlayRecyclerViewAdapter);
                            AppUtils.notifyDataUpdated();
                        } else if (selectedObjectType.equals("Player") && selectedObjectId != 0) {
                            // The owner is stored as the player's uuid; an unknown player changes
                            // nothing.
                            Player selectedPlayer = Player.getInstance(getActivity(), selectedObjectId);
                            String playerUuid = selectedPlayer != null ? selectedPlayer.getUuid() : null;
                            if (playerUuid != null) {
                                DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                                for (Play play : selectedPlays) {
                                    play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid",  playerUuid, play.getMetaData()));
                                    boolean alreadyModified = play.isModifiedSinceLastBggSync();  // a play that was in sync with BGG before this change stays marked as in sync
                                    play.saveToDatabase(getActivity());
                                    if (!alreadyModified) {
                                        play.setLastBggSync(play.getModificationDateTime());
                                        databaseHelper.update(play);
                                    }
                                }

                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                                }
                            }
                        } else if (selectedObjectType.equals("GameCopy") && selectedObjectId != 0) {
                            // The copy is stored as its uuid; an unknown copy changes nothing.
                            GameCopy selectedGameCopy = GameCopy.getInstance(getActivity(), selectedObjectId);
                            if (selectedGameCopy != null) {
                                DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                                for (Play play : selectedPlays) {
                                    play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", selectedGameCopy.getUuid(), play.getMetaData()));
                                    boolean alreadyModified = play.isModifiedSinceLastBggSync();  // a play that was in sync with BGG before this change stays marked as in sync
                                    play.saveToDatabase(getActivity());
                                    if (!alreadyModified) {
                                        play.setLastBggSync(play.getModificationDateTime());
                                        databaseHelper.update(play);
                                    }
                                }

                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                                }
                            }
                        } else if (selectedObjectType.equals("Version")) {
                            DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                            for (Play play : selectedPlays) {
                                // The version arrives as the selectedObject string extra and is
                                // stored as given.
                                play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameBggVersion", data.getStringExtra("selectedObject"), play.getMetaData()));
                                boolean alreadyModified = play.isModifiedSinceLastBggSync();  // a play that was in sync with BGG before this change stays marked as in sync
                                play.saveToDatabase(getActivity());
                                if (!alreadyModified) {
                                    play.setLastBggSync(play.getModificationDateTime());
                                    databaseHelper.update(play);
                                }
                            }

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();

                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                            }
                        }
                    }
                } else {
                    // Any other result carries filter settings; a missing extra keeps the current
                    // ones, and the full list saves updated settings at once.
                    FilterSettings fs = (FilterSettings) data.getSerializableExtra("filterSettings");
                    if (fs != null) {
                        filterSettings = fs;
                    }
                    if (filterSettings.isUpdated() && showingAllPlays) {
                        filterSettings.saveForContextName(getActivity(), "Plays");
                        filterSettings.setUpdated(false);
                    }
                }
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_SET_SELECTOR) { // board variant and expansion options editor
            if (data != null) {
                final SelectableSet selectedOptions = (SelectableSet) data.getSerializableExtra("selectedOptions");
                final ArrayList<Play> selectedPlays = toPlaysList(getEditingItems());
                if (selectedOptions != null) {
                    // The extras say whether the popup edited boards or expansions.
                    boolean boardVariants = data.getBooleanExtra("isBoardVariant", false);
                    boolean baseGameExpansions = data.getBooleanExtra("isExpansion", false);

                    if (boardVariants) {
                        for (Play play : selectedPlays) {
                            ArrayList<String> newValues = new ArrayList<>();
                            // For each play, names it already uses are kept while still listed,
                            // fully selected names are added, and partly selected names stay only
                            // on plays that had them; names no longer listed are dropped.
                            List<String> optionsIn = Play.listFromOptionsString(play.getBoard());

                            for (SelectableItem out : selectedOptions.getSingleItems()) {
                                if (out.getName().equalsIgnoreCase("*NONE SELECTED*")) {
                                    continue;
                                }
                                if (optionsIn.contains(out.getName())) {
                                    newValues.add(out.getName());
                                } else {
                                    if (!out.isPartlySelected()) {
                                        newValues.add(out.getName());
                                    }
                                }
                            }

                            String optionValue = Play.optionStringFromList(newValues);
                            play.setBoard(optionValue);
                            play.saveToDatabase(getActivity());
                        }

                        myPlayRecyclerViewAdapter.notifyDataSetChanged();

                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(new ArrayList<Play>(selectedPlays), true);
                        }

                        Play.autoPostToBgg(getActivity(), selectedPlays, null, myPlayRecyclerViewAdapter);
                        AppUtils.notifyDataUpdated();

                        setIsEditing(false);
                        myPlayRecyclerViewAdapter.setEditing(isEditing);
                    }

                    if (baseGameExpansions) {
                        // Games for newly entered expansions are created first, and the plays are
                        // only updated in the callback.
                        Play.createNewGamesForExpansions(getActivity(), selectedOptions, new Play.CreateGamesForExpansionsCallback() {
                            @Override
                            public void gamesCreated() {
                                for (Play play : selectedPlays) {
                                    Play.updatePlayWithExpansions(getActivity(), play, selectedOptions, null);
                                    play.saveToDatabase(getActivity());
                                }

                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    // sync the games first, then save the plays
                                    AppUtils.getCloudSyncer(getActivity()).syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                        @Override
                                        public void syncCompleted(int errors) {
                                            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(new ArrayList<Play>(selectedPlays), true);
                                        }
                                    });
                                }

                                Play.autoPostToBgg(getActivity(), selectedPlays, null, myPlayRecyclerViewAdapter);
                                AppUtils.notifyDataUpdated();

                                setIsEditing(false);
                                myPlayRecyclerViewAdapter.setEditing(isEditing);
                            }
                        });
                    }
                }
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR) { //tag filter
            if (data != null) {
                // The tag selector result replaces the tag rules, is saved under the "Plays"
                // context and clears the dropdown tag.
                Pair<List<List<Long>>,List<List<Long>>> positiveNegativeTagIdList = FilterRuleTag.getPositiveNegativeTagIdList(
                        GamesFragment.processTagSelectorActivityResult(getActivity(), null, data).getTagRulesAnd());
                filterSettings.setPositiveNegativeTagIdsList(positiveNegativeTagIdList);
                filterSettings.saveForContextName(getActivity(), "Plays");

                selectedTag = null;
                filterSettings.setUpdated(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the list mode from the arguments and registers both activity result launchers;
     * registerForActivityResult must be called before the fragment starts, which is why it happens
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportsEditing = true;
        lastAvatarDisplayMode = AppUtils.getSharedPreferenceInt(getActivity(), "playsListAvatarDisplayMode", 0);
        if (getArguments() != null) {
            mGameId = getArguments().getLong("gameId", 0L);
            mPlayerId = getArguments().getLong("playerId", 0L);
            mLocationId = getArguments().getLong("locationId", 0L);
            addPlay = getArguments().getBoolean("addPlay", false);
            filterSettings = (FilterSettings) getArguments().getSerializable("filterSettings");
            selectedPlayerCount = getArguments().getInt("selectedPlayerCount", -1);
            onlyImported = getArguments().getBoolean("onlyImported", false);
            onlyUnposted = getArguments().getBoolean("onlyUnposted", false);
            onlyWithoutGame = getArguments().getBoolean("onlyWithoutGame", false);
            onlyWithImagesType = getArguments().getInt("onlyWithImagesType", 0);
            selectedBoards = (SelectableSet) getArguments().getSerializable("selectedBoards");
            selectedBaseGames = (SelectableSet) getArguments().getSerializable("selectedBaseGames");
            selectedExpansions = (SelectableSet) getArguments().getSerializable("selectedExpansions");
            selectedRole = getArguments().getString("selectedRole", null);
            fixedPlayIdList = getArguments().getLongArray("fixedPlayIdList");
            long sourceId = getArguments().getLong("sourceGameId", 0L);
            if (sourceId != 0L) {
                mSourceGameId = sourceId;
                mSourceGameName = getArguments().getString("sourceGameName", "");
            }
        }
        this.selectImportFile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    // Get the Uri and start the import activity
                    Uri uri = data.getData();
                    // The chosen file's Uri is handed over through the static
                    // MainActivity.selectedUri before ImportActivity starts.
                    MainActivity.selectedUri = uri;
                    Intent importIntent = new Intent(getActivity(), ImportActivity.class);
                    startActivity(importIntent);
                }
            }
        });
        // The scanner returns its code in the resultQrCode extra, not as data, so the scan result
        // is read here (onQrScanResult) rather than handed to ImportActivity.
        this.scanQRLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onQrScanResult);

        setHasOptionsMenu(true);
    }

    /**
     * The select item is hidden, scroll to top waits for the scroll listener to show it, and the
     * filter icon reflects whether a filter is active.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_plays, menu);
        scrollToTop = menu.findItem(R.id.action_scroll_top);
        if (scrollToTop != null) scrollToTop.setVisible(false);
        toggleFilter = menu.findItem(R.id.action_toggle_filter);
        MenuItem select = menu.findItem(R.id.action_select);
        if (select != null) select.setVisible(false);
        reorderItem = menu.findItem(R.id.action_reorder);
        reorderItem.setVisible(true);
        setFilterIcon(filterSettings != null && filterSettings.isFilterActive());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plays_list, container, false);


        mStickyHeader = view.findViewById(R.id.stickyHeader);
        if (mStickyHeader != null) {
            stickyLeftView = mStickyHeader.findViewById(R.id.dayOfWeek);
            stickyRightView = mStickyHeader.findViewById(R.id.date);
        }

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored before the first load and until onResume re-enables it. The first listed
                // play is passed along; an empty game list passes a new play of that game, and any
                // other empty list passes null.
                if (null == plays || !addButtonEnabled) return;
                addButtonEnabled = false;
                Play play = null;
                if (plays.size() == 0) {
                    if (null != game) {
                        play = new Play();
                        play.setPlayedGameId(mGameId);
                    }
                } else play = plays.get(0);
                mListener.onPlaysFragmentInteraction(play, mGameId != 0L, AppUtils.NavigationAction.CREATE, null, 0);
            }
        });
        fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));
        if (!onlyImported && !onlyUnposted && !onlyWithoutGame && onlyWithImagesType <= 0) fab.show();
        else fab.hide();

        recyclerView = view.findViewById(R.id.plays_list);
        // Layout manager whose smooth scroll speed depends on the distance, so jumping to the top
        // takes about 200 ms; getOuter gives the inner scroller access to this manager.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false) {
            public LinearLayoutManager getOuter() {
                return this;
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    private static final float MAX_SPEED_PER_PIXEL = 0.07f; // how fast we want to move at most (kind of a max scroll speed)
                    private static final float AVERAGE_ITEM_HEIGHT = 60f; // the average height of a list item in dp
                    private static final float SCROLL_TIME_MS = 200f; // take roughly this much time to scroll in total

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        int numberOfItems = getOuter().findFirstVisibleItemPosition() - position;
                        float average = (float) (numberOfItems) * AVERAGE_ITEM_HEIGHT * displayMetrics.density;
                        return Math.min(MAX_SPEED_PER_PIXEL, SCROLL_TIME_MS / average);
                    }

                    @Nullable
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return getOuter().computeScrollVectorForPosition(targetPosition);
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

        };
        recyclerView.setLayoutManager(layoutManager);
        scrolListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The sticky header copies the day and date shown by the top visible row.
                View v = layoutManager.getChildAt(0);
                if (v != null && v instanceof ViewGroup) {
                    TextView stickyLeft = v.findViewById(R.id.dayOfWeek);
                    TextView stickyRight = v.findViewById(R.id.date);
                    if (stickyLeft != null) stickyLeftView.setText(stickyLeft.getText());
                    if (stickyRight != null) stickyRightView.setText(stickyRight.getText());
                }
                View next = layoutManager.getChildAt(1);
                boolean nextIsView = next != null && next instanceof ViewGroup;
                // When the next row starts a new day (its first child, the header, is visible) and
                // reaches the sticky header, the header is pushed up by the overlap; with no plays
                // it sits just above the list.
                boolean nextHasHeader = nextIsView && ((ViewGroup) next).getChildAt(0).getVisibility() == View.VISIBLE;
                if (next != null && next.getTop() < mStickyHeader.getHeight() && nextHasHeader) {
                    mStickyHeader.setY(next.getTop() - mStickyHeader.getHeight() + recyclerView.getTop());
                } else if (plays.size() == 0) {
                    mStickyHeader.setY(-1 * mStickyHeader.getHeight() + recyclerView.getTop());
                } else {
                    mStickyHeader.setY(recyclerView.getTop());
                }
                // Scroll to top appears once the first row is out of view.
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    if (scrollToTop != null)
                        scrollToTop.setVisible(true);
                } else if (scrollToTop != null) {
                    scrollToTop.setVisible(false);
                }
                int lastVIsible = layoutManager.findLastVisibleItemPosition();
                // Loads the next batch synchronously when the last visible row is within 10 rows
                // of the end and the last batch was full. With 100 rows loaded and row 91 visible
                // a full last batch loads more; a last batch of 37 stops.
                if (!nowLoadingPlays && lastVIsible > loadedPlayCount - 10 && lastLoadedPlayCount >= batchSize) {
                    loadPlays();
                    if (myPlayRecyclerViewAdapter != null) {
                        myPlayRecyclerViewAdapter.setPlays(plays);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        recyclerView.addOnScrollListener(scrolListener);
        // After each item animation the scroll logic runs once so the sticky header matches the
        // new rows.
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                PlaysFragment.this.scrolListener.onScrolled(recyclerView, 0, 0);
            }
        });
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Home first ends multiple selection when it is on top of the back stack, consuming the tap
     * only if editing was on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            int backStackSize = fm.getBackStackEntryCount();
            String fragmentTag = null;
            if (backStackSize != 0)
                fragmentTag = fm.getBackStackEntryAt(backStackSize - 1).getName();
            if ("MultipleSelect".equals(fragmentTag)) {
                boolean wasEditing = isEditing;
                setIsEditing(false);
                if (wasEditing)
                    return true;
            }
        }
        if (item.getItemId() == R.id.action_scroll_top) {
            recyclerView.smoothScrollToPosition(0);
            return true;
        } else if (item.getItemId() == R.id.action_toggle_filter) {
            // Without deep stats the filter toggle opens IAPActivity for POWER_EXPANSION, except
            // in the imported and unposted lists.
            if (!deepstatsActive && !onlyImported && !onlyUnposted) {
                Intent intent = new Intent(getActivity(), IAPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
                bundle.putBoolean("isIapPopup", true);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                // Toggling flips the active flag, shows or hides the bar, saves the filter in the
                // full list and applies it through onResume.
                filterSettings.setFilterActive(!filterSettings.isFilterActive());
                setFilterVisibility(filterSettings.isFilterActive());
                if (showingAllPlays)
                    filterSettings.saveForContextName(getActivity(), "Plays");
                onResume();
            }
            return true;
        } else if (item.getItemId() == R.id.action_reorder) {
            setIsEditing(!isEditing);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Undoes what onResume set on shared activity views: the subtitle, the status text, the filter
     * bar's settings button and the custom title; cached images are freed too.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        updateStatusText(null);
        View v = getActivity().findViewById(R.id.filterBar);
        if (v != null) {
            ImageButton settingsButton = v.findViewById(R.id.settingsButton);
            if (settingsButton != null)
                settingsButton.setVisibility(View.GONE);
        }
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(R.layout.statusbar_dropdown);
        actionBar.setDisplayShowCustomEnabled(false);

        imageCache.clearCache();
    }

    /**
     * With cloud sync on, reloads after the library sync completes, whatever its code; otherwise
     * reloads at once. Either way the spinner stops once the reload has started, not when it
     * finished.
     */
    @Override
    public void onRefresh() {
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
        if (cloudSyncer.shouldDoSync())
            cloudSyncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int code) {
                    reloadLoadedPlays();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        else {
            reloadLoadedPlays();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sets the screen up each time it is shown: picks the title and filter for the mode, rebuilds
     * or reloads the list, adds swipe actions, starts an automatic add when asked and opens a play
     * just created. Filter changes also call it directly to apply themselves.
     */
    @Override
    public void onResume() {
        if (getView() != null) {
            swipeRefreshLayout = getView().findViewById(R.id.swipeContainer);
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setOnRefreshListener(this);
        }
        if (swipeRefreshLayout != null) {
            BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
            // Pull to refresh only works while cloud sync is on.
            swipeRefreshLayout.setEnabled(cloudSyncer.shouldDoSync());
        }
        deepstatsActive = AppUtils.hasDeepStats(getActivity());
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;

        enableAvatars = true;

        addButtonEnabled = true;
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));
        }
        String title = getString(R.string.title_all_plays);
        showingAllPlays = false;
        filterIsActive = true;
        // Title and filter are chosen per mode in the order game, player, location, imported,
        // unposted, images, with the full list last.
        if (mGameId != 0) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            game = Game.getInstance(getActivity(), mGameId);
            if (game != null) {
                if ((selectedBoards != null && selectedBoards.isFilterActive())
                        || (selectedBaseGames != null && selectedBaseGames.isFilterActive())
                        || (selectedExpansions != null && selectedExpansions.isFilterActive())
                        || selectedRole != null
                        || (fixedPlayIdList != null && fixedPlayIdList.length > 0)
                ) {
                        title = getString(R.string.filtered_plays);
                } else {
                    if (selectedPlayerCount >= 0) {
                        title = String.format(getString(R.string.xp_title_plays_of), selectedPlayerCount, game.getName());
                    } else {
                        title = String.format(getString(R.string.title_plays_of), game.getName());
                    }
                }
            }

        } else if (mPlayerId != 0) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            player = Player.getInstance(getActivity(), mPlayerId);
            // On the first resume of a player list without a base player filter, the filtered
            // players are reduced to this player.
            if (!defaultPlayerFilterSet) {
                if (filterSettings.getBasePlayerIdFilter() == null) {
                    filterSettings.getFilteredPlayerIds().clear();
                    filterSettings.getFilteredPlayerIds().add(player.getId());
                }
                defaultPlayerFilterSet = true;
            }
            // The title says filtered only when the active filter is not just this player and the
            // base player filter is not this player either.
            if (filterSettings.isFilterActive()
                    && (filterSettings.getFilteredPlayerIds().size() != 1
                            || !filterSettings.getFilteredPlayerIds().get(0).equals(player.getId()))
                    && (filterSettings.getBasePlayerIdFilter() == null
                            || !filterSettings.getBasePlayerIdFilter().equals(player.getId()))) {
                title = getString(R.string.filtered_plays);
            } else if (player != null) {
                title = String.format(getString(R.string.title_plays_of_playerx), player.getName());
            }
        } else if (mLocationId != 0 && Location.getInstance(getActivity(), mLocationId) != null) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            location = Location.getInstance(getActivity(), mLocationId);
            title = String.format(getString(R.string.title_plays_at), location.getName());
        } else if (onlyImported) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            filterSettings.setOnlyImported(true);
            title = getString(R.string.title_imported_plays);
        } else if (onlyUnposted) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            filterSettings.setOnlyUnposted(true);
            title = getString(R.string.title_unposted_plays);
        } else if (onlyWithImagesType > 0) {
            if (filterSettings == null)
                filterSettings = new FilterSettings();
            title = getString(onlyWithImagesType == 1 ? R.string.title_plays_with_images
                        : onlyWithImagesType == 2 ? R.string.title_plays_with_local_images
                        : R.string.title_plays_with_linked_images);
        } else {
            showingAllPlays = true;
            // The full list loads its saved filter once; without deep stats that filter is
            // switched off and, if anything was set, replaced by an empty one that is saved.
            if (filterSettings == null) {
                filterSettings = FilterSettings.loadForContextName(getActivity(), "Plays");
                if (!playTaggingActive) {
                    filterSettings.setPositiveNegativeTagIdsList(null);
                }
                if (!deepstatsActive) {
                    filterSettings.setFilterActive(false);
                    if (filterSettings.isFilterSet()) {
                        filterSettings = new FilterSettings();
                        filterSettings.saveForContextName(getActivity(), "Plays");
                    }
                }
                filterSettings.setUpdated(false);
            }
            if (filterSettings.isFilterActive() && filterSettings.isFilterSet()) {
                title = getString(R.string.filtered_plays);
            } else {
                filterIsActive = false;
            }
        }
        updateFilterStats2Button();
        titleWithoutTags = title;
        // A selected tag replaces the title with its name after a label prefix; titleWithoutTags
        // keeps the plain title.
        if (selectedTag != null) {
            title = "\uD83C\uDFF7 " + selectedTag.getName();
        }
        getActivity().setTitle(title);
        // With tagging on, the title becomes a dropdown whose text and arrow both open the tag
        // list.
        if (taggingActive && playTaggingActive) {
            ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.statusbar_dropdown);
            actionBar.setDisplayShowCustomEnabled(true);
            TextView titleView = getActivity().findViewById(R.id.statusbar_dropdown_text);
            titleView.setText(title);
            titleView.setOnClickListener(new PlaysTagsDropdownClickListener(this));
            getActivity().findViewById(R.id.statusbar_dropdown_image).setOnClickListener(new PlaysTagsDropdownClickListener(this));
        }
        super.onResume();
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.plays_list);

        if (filterSettings.isFilterActive() && filterSettings.getFilterFromDate() != null
                && !filterSettings.isUpdated()) {
            // check if the filter date range has changed
            Date filterFromDate = filterSettings.getFilterFromDate();
            Date filterToDate = filterSettings.getFilterToDate();
            // Relative periods are recomputed here; if either end moved the filter is marked
            // updated, so the list is rebuilt below.
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
            if (filterFromDate != null && filterToDate != null &&
                    (!filterFromDate.equals(filterSettings.getFilterFromDate())
                            || !filterToDate.equals(filterSettings.getFilterToDate()))) {
                filterSettings.setUpdated(true);
            } else {
                filterSettings.setUpdated(false);
            }
        }
        boolean needsFullReload = false;
        int avatarDisplayMode = AppUtils.getSharedPreferenceInt(getActivity(), "playsListAvatarDisplayMode", 0);
        if (avatarDisplayMode != lastAvatarDisplayMode) {
            lastAvatarDisplayMode = avatarDisplayMode;
            needsFullReload = true;
        }
        boolean tagChange = taggingActive != lastTaggingActive;
        lastTaggingActive = taggingActive;
        // A missing adapter or an updated filter rebuilds everything: new loader, empty list,
        // first batch loaded synchronously, new adapter. Otherwise the existing rows are reloaded
        // in the background.
        if (myPlayRecyclerViewAdapter == null || filterSettings.isUpdated()) {
            if (filterSettings.isUpdated() && showingAllPlays) {
                filterSettings.setUpdated(false);
                filterSettings.saveForContextName(getActivity(), "Plays");
            }
            dataLoader = new DataLoader(getActivity());
            plays = new ArrayList<>();
            loadedPlayCount = 0;
            lastLoadedPlayCount = 0;
            loadPlays();
            myPlayRecyclerViewAdapter = new MyPlayRecyclerViewAdapter(getActivity(),
                    imageCache,
                    plays, dataLoader, mListener, this, onlyImported,
                    onlyImported || onlyUnposted || onlyWithoutGame || onlyWithImagesType > 0,
                    mSourceGameId, mSourceGameName);
        } else {
            // A changed avatar mode or tagging state makes the adapter update its rows.
            if (needsFullReload || tagChange) {
                myPlayRecyclerViewAdapter.update();
            }
            // Load additional plays?
            reloadLoadedPlays();
        }
        recyclerView.setAdapter(myPlayRecyclerViewAdapter);
        // Runs once after the next layout, then again 20 ms later, so the sticky header is set
        // from the final rows.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove the listener so it only runs once
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // add little timeout to of this to make sure scroll is not overwritten
                if (getView() == null) return;
                getView().postDelayed(new Runnable() {
                    public void run() {
                        scrolListener.onScrolled(recyclerView, 0, 0);
                    }
                }, 20);
            }
        });

        // This settings button in the fragment's own view opens FilterFragment with every current
        // restriction.
        ImageButton settingsButton = getView().findViewById(R.id.settingsButton);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(view -> {
                FilterFragment filterFragment = FilterFragment.makePlaysInstance(filterSettings, selectedExpansions,
                        selectedBoards, selectedBaseGames, selectedRole, selectedTag,
                        fixedPlayIdList);

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_main, filterFragment)
                        .addToBackStack(null)
                        .commit();

            });
        }

        updateStatusText(null);
        // Swipe and drag are attached only when plays were present at this resume; an empty list
        // gets neither until a later resume.
        if (plays.size() > 0)
            mItemTouchHelper = AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView, 0,
                    R.color.swipe_delete_background, R.drawable.ic_delete_white,
                    R.color.swipe_edit_background, R.drawable.ic_edit_white,
                    new AppUtils.SwipeActionListener() {
                        @Override
                        public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                            return true;
                        }

                        @Override
                        public void swipedLeft(final int i) {
                            // Rows match plays indices, so the swiped index addresses the play
                            // directly; cancelling redraws the rows to undo the swipe, and
                            // deleting removes just that row.
                            Play play = plays.get(i);
                            AppUtils.askAndDeletePlay(getActivity(), play, new AppUtils.DeleteDialogResult() {
                                @Override
                                public void deletionCancelled() {
                                    myPlayRecyclerViewAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void dialogCancelled() {
                                    myPlayRecyclerViewAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void objectDeleted() {
                                    plays.remove(i);
                                    myPlayRecyclerViewAdapter.notifyItemRemoved(i);
                                }
                            });
                        }

                        @Override
                        public void swipedRight(int i) {
                            Play play = plays.get(i);
                            mListener.onPlaysFragmentInteraction(play, false,
                                    AppUtils.NavigationAction.EDIT, null, 0);
                        }
                    }, new AppUtils.MoveActionsListener() {
                        @Override
                        public void move(int from, int to) {
                            // Only the latest target is kept; completeMove reads it when the drag
                            // ends.
                            lastMoveToPosition = to;
                            myPlayRecyclerViewAdapter.moveItem(from, to);
                        }

                        @Override
                        public void moveDone(RecyclerView.ViewHolder viewHolder) {
                            View headerView = viewHolder.itemView.findViewById(R.id.listHeader);
                            if (headerView != null) headerView.setAlpha(1);
                            completeMove();
                        }

                        @Override
                        public void moveStarted(RecyclerView.ViewHolder viewHolder) {
                            // The row's day header is hidden while dragging and shown again on
                            // drop.
                            isMoving = true;
                            movingPosition = viewHolder.getAdapterPosition();
                            View headerView = viewHolder.itemView.findViewById(R.id.listHeader);
                            if (headerView != null) headerView.setAlpha(0);
                        }

                        @Override
                        public boolean moveWithLongPressAllowed() {
                            return false;
                        }
                    });
        // The argument triggers creation only once; 100 ms later the first play, or a new play of
        // the game, is sent with a create request.
        if (addPlay) {
            addPlay = false;
            wasAutoAddPlay = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Play play = (plays.size() == 0) ? null : plays.get(0);
                    if (play == null && mGameId != 0) {
                        play = new Play();
                        play.setPlayedGameId(mGameId);
                    }
                    mListener.onPlaysFragmentInteraction(play, mGameId != 0, AppUtils.NavigationAction.CREATE, null,
                        0);
                }
            }, 100);
        }

        // check if new play is created, then edit:
        if (getActivity() instanceof MainActivity) {
            // -1 sends the user back when creation was started automatically; any other id opens
            // that play for viewing. Either way the automatic flag is cleared.
            Long newPlayId = ((MainActivity) getActivity()).popNewCreatedPlayId();
            if (newPlayId != null) {
                if (newPlayId == -1) {
                    if (wasAutoAddPlay) {
                        getActivity().onBackPressed();
                    }
                } else {
                    mListener.onPlaysFragmentInteraction(Play.getInstance(getActivity(), newPlayId), false, AppUtils.NavigationAction.VIEW, this, 0);
                }
                wasAutoAddPlay = false;
            }
        }
        // The filter bar is rebuilt last, after filter and title are settled.
        setFilterVisibility(filterSettings.isFilterActive());
    }

    /**
     * Passes the reorder item and whether reordering applies (not in imported, unposted, gameless
     * or image lists) to the base class, turns pull to refresh off while editing, and resets the
     * selection count to 0.
     */
    @Override
    protected void setIsEditing(boolean isEditing) {
        super.setIsEditing(isEditing, reorderItem, true, recyclerView, !onlyImported && !onlyUnposted
                && !onlyWithoutGame && onlyWithImagesType == 0);
        if (isEditing) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(AppUtils.getCloudSyncer(getActivity()).shouldDoSync());
        }
        if (isEditing) {
            updateStatusText(0);
        } else {
            updateStatusText(null);
        }

        if (myPlayRecyclerViewAdapter != null) myPlayRecyclerViewAdapter.setEditing(isEditing);
    }

    @Override
    protected void setupToolbar() {
        // The two toolbar actions are labelled edit and share, and undo is shown for reordering.
        action1Button.setText(getString(R.string.edit_toolbar_button));
        action2Button.setText(getString(R.string.share_toolbar_button));
        undoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a drag only once onResume has created the touch helper.
     */
    public void startReorderDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemTouchHelper != null) mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The dropdown item's name is looked up as a Play tag, and a null item or id clears the tag.
     * With an active filter the tag becomes the only positive rule; then the list is refreshed and
     * the dropdown popped.
     */
    public void tagSelected(CollectionDropdownFragment.CollectionDropDownItem item) {
        if (item == null || item.getId() == null) {
            selectedTag = null;
        } else {
            String id = item.getName();
            DataLoader dataLoader = new DataLoader(getActivity());
            selectedTag = dataLoader.getTag(id, "Play");
            if (filterSettings.isFilterActive()) {
                List<List<Long>> positiveTagIds = new ArrayList<>();
                if (selectedTag != null) {
                    List<Long> positiveTagIdList = new ArrayList<>();
                    positiveTagIdList.add(selectedTag.getId());
                    positiveTagIds.add(positiveTagIdList);
                }
                filterSettings.setPositiveNegativeTagIdsList(new Pair<>(positiveTagIds, null));
                updateTagFilterLabel();
            }
        }
        onResume();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Replays the top move in reverse: the recorded target becomes the start and the start the
     * target, so completeMove recognizes it and pops it.
     */
    @Override
    protected void undoButtonAction(View v) {
        if (isEditing && lastMoves.size() > 0) {
            Pair<Integer, Integer> lastMove = lastMoves.get(lastMoves.size() - 1);
            movingPosition = lastMove.second;
            lastMoveToPosition = lastMove.first;
            myPlayRecyclerViewAdapter.moveItem(movingPosition, lastMoveToPosition);
            completeMove();
        }
    }

    /**
     * Package-level static accessors and wrappers that give the anonymous classes above and other
     * classes in this package access to private state and methods.
     */
    static Tag getSelectedTag(PlaysFragment fragment) {
        return fragment.selectedTag;
    }

    static FilterSettings getFilterSettings(PlaysFragment fragment) {
        return fragment.filterSettings;
    }

    static DataLoader getDataLoader(PlaysFragment fragment) {
        return fragment.dataLoader;
    }

    static MyPlayRecyclerViewAdapter getMyPlayRecyclerViewAdapter(PlaysFragment fragment) {
        return fragment.myPlayRecyclerViewAdapter;
    }

    static AlertDialog getAlertDialog(PlaysFragment fragment) {
        return fragment.alertDialog;
    }

    static long getPlayerId(PlaysFragment fragment) {
        return fragment.mPlayerId;
    }

    static long getGameId(PlaysFragment fragment) {
        return fragment.mGameId;
    }

    static boolean getOnlyWithoutGame(PlaysFragment fragment) {
        return fragment.onlyWithoutGame;
    }

    static int getOnlyWithImagesType(PlaysFragment fragment) {
        return fragment.onlyWithImagesType;
    }

    static boolean getOnlyUnposted(PlaysFragment fragment) {
        return fragment.onlyUnposted;
    }

    static boolean getOnlyImported(PlaysFragment fragment) {
        return fragment.onlyImported;
    }

    static long getLocationId(PlaysFragment fragment) {
        return fragment.mLocationId;
    }

    static String getSelectedRole(PlaysFragment fragment) {
        return fragment.selectedRole;
    }

    static int getSelectedPlayerCount(PlaysFragment fragment) {
        return fragment.selectedPlayerCount;
    }

    static SelectableSet getSelectedExpansions(PlaysFragment fragment) {
        return fragment.selectedExpansions;
    }

    static SelectableSet getSelectedBoards(PlaysFragment fragment) {
        return fragment.selectedBoards;
    }

    static SelectableSet getSelectedBaseGames(PlaysFragment fragment) {
        return fragment.selectedBaseGames;
    }

    static long[] getFixedPlayIdList(PlaysFragment fragment) {
        return fragment.fixedPlayIdList;
    }

    static void setAlertDialog(PlaysFragment fragment, AlertDialog value) {
        fragment.alertDialog = value;
    }

    static void setNowLoadingPlays(PlaysFragment fragment, boolean value) {
        fragment.nowLoadingPlays = value;
    }

    static void setLoadedPlayCount(PlaysFragment fragment, int value) {
        fragment.loadedPlayCount = value;
    }

    static void reloadLoadedPlays(PlaysFragment fragment) {
        fragment.reloadLoadedPlays();
    }

    static void updatePlaysCount(PlaysFragment fragment) {
        fragment.updatePlaysCount();
    }

    static void showPlayStatsOverview(PlaysFragment fragment, View view) {
        fragment.showPlayStatsOverview(view);
    }

    static void showTagsDropdown(PlaysFragment fragment, View view) {
        fragment.showTagsDropdown(view);
    }

    /**
     * Casts and adds like addPlay; an object that is not a Play throws ClassCastException.
     */
    static void addToPlaysList(ArrayList list, DataClass dataClass) {
        list.add((Play) dataClass);
    }

    static void processQrCode(PlaysFragment fragment, String qrText, boolean success, byte[] bytes, MainActivity mainActivity) {
        fragment.processQrCode(qrText, success, bytes, mainActivity);
    }

    static void processQrCodeOnUiThread(PlaysFragment fragment, String qrText, MainActivity mainActivity, boolean success, String failureMessage, byte[] bytes, int errorCode) {
        fragment.processQrCodeOnUiThread(qrText, mainActivity, success, failureMessage, bytes, errorCode);
    }

    static void onImportFileResult(PlaysFragment fragment, ActivityResult result) {
        fragment.onImportFileResult(result);
    }

    static void onQrScanResult(PlaysFragment fragment, ActivityResult result) {
        fragment.onQrScanResult(result);
    }
}
