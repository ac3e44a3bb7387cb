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

public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {
    ArrayList<Play> plays;
    private int batchSize = 100;
    MenuItem reorderItem;
    Button filterStats2Button;
    private Long mSourceGameId;
    private String mSourceGameName;

    private View tagFilter;

    private boolean addButtonEnabled = true;

    private long mGameId;
    private long mPlayerId;
    private long mLocationId;
    private String selectedRole;
    private int selectedPlayerCount = -1;

    private boolean onlyUnposted;
    private boolean onlyImported;
    private boolean showingAllPlays;
    private boolean deepstatsActive;
    private boolean playTaggingActive;
    private boolean nowLoadingPlays;
    private boolean onlyWithoutGame;
    private boolean taggingActive;

    public static final String ARG_PARAM_ONLY_WITH_IMAGES_TYPE = "onlyWithImagesType";
    boolean hasFixedFilter = false;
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

    public static final String ARG_PARAM_ADD_PLAY = "addPlay";

    private PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private MyPlayRecyclerViewAdapter myPlayRecyclerViewAdapter;
    private FilterSettings filterSettings;
    private GamesFragment.FilterHandler filterHandler;
    private Player player;
    private Game game;
    private Location location;
    private boolean filterIsActive;
    private View mStickyHeader;
    private TextView stickyLeftView;
    private TextView stickyRightView;
    private String titleWithoutTags;
    private int loadedPlayCount;
    private int lastLoadedPlayCount;
    private Tag selectedTag;
    private boolean lastTaggingActive;
    private AlertDialog alertDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int browseIndex;

    private SelectableSet selectedExpansions;
    private SelectableSet selectedBaseGames;
    private SelectableSet selectedBoards;

    private RecyclerView.OnScrollListener scrolListener;
    private ItemTouchHelper mItemTouchHelper;

    Integer playCount = 0;
    private int lastAvatarDisplayMode;
    private ActivityResultLauncher<Intent> selectImportFile; // file picker
    boolean cancelPostingToBgg = false;
    private boolean enableAvatars;
    private final AvatarHelper.ImageCache imageCache = new AvatarHelper.ImageCache();
    private ActivityResultLauncher<Intent> scanQRLauncher; // QR code scanner

    private DataLoader dataLoader;

    private boolean selectingBaseGame;
    Integer lastSelectedCount;

    private MenuItem toggleFilter;
    private MenuItem scrollToTop;

    private long[] fixedPlayIdList;

    private boolean defaultPlayerFilterSet;

    private boolean isMoving = false;
    private int movingPosition = 0;
    private int lastMoveToPosition = 0;

    private List<Pair<Integer, Integer>> lastMoves = new ArrayList<>();

    private boolean wasAutoAddPlay;
    private boolean addPlay;

    /**
     * Finishes a drag-reorder of plays. Play times are rewritten so that sorting by time
     * reproduces the new order. A start of -1 or an unchanged position saves nothing and only
     * clears the moving flag.
     */
    private void completeMove() {
        isMoving = false;
        Play mp;
        if(movingPosition != lastMoveToPosition && movingPosition != -1) {
            mp = plays.get(movingPosition);
            // Moved upward, the play takes the day of the entry above its target, or of the top
            // entry when dropped at index 0. Moved downward, it takes the day of the entry at the
            // target.
            if(lastMoveToPosition < movingPosition) {
                if(lastMoveToPosition == 0) {
                    mp.setPlayDateTime(plays.get(0).getPlayDateTime());
                } else {
                    mp.setPlayDateTime(plays.get(lastMoveToPosition - 1).getPlayDateTime());
                }
            } else {
                mp.setPlayDateTime(plays.get(lastMoveToPosition).getPlayDateTime());
            }

            // The times below are read from getReorderedPlays(), so the adapter is told the move
            // is done before they are read.
            myPlayRecyclerViewAdapter.moveDone();

            SimpleDateFormat dp = new SimpleDateFormat("yyyyMMdd", Locale.US);

            String currentDate = dp.format(mp.getPlayDateTime());
            int len = myPlayRecyclerViewAdapter.getReorderedPlays().size();
            int until = lastMoveToPosition;
            // Finds the last index, from the drop target down, that is still on the moved play's
            // day.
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

            DatabaseHelper dh = AppUtils.getDatabaseHelper(getActivity());

            ArrayList<Play> updatedPlays = new ArrayList<>();
            // Walks upward through that day's run and numbers the plays from midnight in
            // one-second steps. With the day at indexes 2..4, index 4 gets 00:00:00, 3 gets
            // 00:00:01 and 2 gets 00:00:02, so higher rows get later times.
            for(int i = until; i >= 0; --i) {
                Play p = myPlayRecyclerViewAdapter.getReorderedPlays().get(i);
                String pcurrentDate = dp.format(p.getPlayDateTime());
                if(!pcurrentDate.equals(currentDate)) {
                    break;
                }
                else {
                    // Read before saving, because saving updates the modification time.
                    boolean modifiedSinceSync = p.isModifiedSinceLastBggSync();
                    p.setPlayDateTime(cal.getTime());
                    p.saveToDatabase(getActivity());
                    // A play that was in sync stays in sync, so the time change alone is not
                    // flagged as unsynced.
                    if(!modifiedSinceSync) {
                        // ignore the saved modification date for this play
                        p.setLastBggSync(p.getModificationDateTime());
                        dh.update(p);
                    }
                    updatedPlays.add(p);

                    cal.add(Calendar.SECOND, 1);
                }
            }
            // lastMoves acts as an undo stack of (from, to) pairs. A move that exactly reverses
            // the last entry pops it instead of pushing a new one.
            Pair<Integer, Integer> lastMove;
            lastMove = lastMoves.size() == 0 ? null : lastMoves.get(lastMoves.size() - 1);

            if(lastMove == null ||
                    lastMove.second != movingPosition ||
                    lastMove.first!= lastMoveToPosition) {
                lastMoves.add(new Pair<>(movingPosition, lastMoveToPosition));
            }
            else {
                lastMoves.remove(lastMoves.size() - 1);
            }
            // Undo is enabled and fully opaque only while moves remain on the stack.
            undoButton.setEnabled(lastMoves.size() > 0);
            undoButton.setAlpha(lastMoves.size() > 0 ? 1.0f : 0.5f);

            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(updatedPlays, true);
            }

            // Reloads from the database so the list shows the rewritten times.
            reloadLoadedPlays();

        }
    }

    /**
     * Counts the tags in the positive tag lists, or in the negative lists when there is no
     * positive one. The result is never a mix of both. Positive lists [[a, b], [c]] give 3, and a
     * null pair gives 0.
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

}
