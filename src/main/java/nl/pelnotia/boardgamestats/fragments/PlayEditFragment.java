/*
 * Drives the screen for creating or editing one board-game play. onCreate obtains the Play in one
 * of three ways: it loads it by id, builds a new one from arguments, a copied play and
 * preferences, or reads it back from a parcel cache file. onCreateView applies the players, game,
 * location or roles just returned by picker screens through mItemSelector, then builds the views
 * and listeners. onResume refreshes state that subscreens may have changed, such as score-sheet
 * scores, timer settings and the start-player button. mPlay, playTimer, gameStats and the score
 * adapter are shared by all of these steps and by the many anonymous listeners. saveChanges writes
 * the play to the database and then to the cloud and BGG; onStop writes the cache that a later
 * onCreate restores. The static forwarding methods let separate listener classes call the private
 * handlers.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.text.Spannable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayScoreRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MyShapeableImageView;
import nl.pelnotia.boardgamestats.main.NowPlayingService;
import nl.pelnotia.boardgamestats.sheet.ScoreSheet;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

public class PlayEditFragment extends EditFragment implements DatePickerDialog.OnDateSetListener,
        PlayEditScoreHelper.ScoreEditHandler, NowPlayingService.TimerToggler {
    /**
     * Argument keys written by newInstance and read back in onCreate. A Long argument that was
     * null is never stored, so onCreate reads the default 0 for it. The two restore flags make
     * onCreate read the play from a cache file instead of the database.
     */
    private static final String ARG_GAME = "gameId";
    private static final String ARG_PLAY = "playId";
    private static final String ARG_LOCATION = "locationId";
    private static final String ARG_COPY_PLAY = "copyPlayId";
    private static final String ARG_COPY_GAME = "copyGame";
    private static final String ARG_COPY_GAME_ID = "copyGameId";
    private static final String ARG_RESTORE_EDIT_PLAY = "restoreEditPlay";
    private static final String ARG_RESTORE_MINIMIZED_PLAY = "restoreMinimizedPlay";
    /**
     * The play being edited. The adapter, the subscreens (through setEditObject) and every
     * listener in this class read and change this same instance. onCreate sets it, or finishes the
     * activity when it cannot.
     */
    Play mPlay;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Set together by setFocusedScoreField. focusedPosition is the row index that goToNextField,
     * goToPrevField and the score keyboard's arrow keys step away from.
     */
    private EditText focusedScoreField;
    private int focusedPosition;
    /**
     * Score-sheet template text, loaded asynchronously in onCreateView for the game's BGG id. It
     * is reset to null when another game is picked and is passed unchanged (possibly null) to the
     * score-sheet screen.
     */
    private String scoreSheetTemplate;
    /**
     * Recomputed on every onResume from the play's stored score sheet. It changes the sheet button
     * icon, the winner icons, and whether saveChanges may turn a blank play into a no-win/lose
     * play.
     */
    private boolean playHasScoreSheetScores;
    MyPlayScoreRecyclerViewAdapter myPlayScoreRecyclerViewAdapter = null;
    /**
     * Adapter position where the current drag started (set in moveStarted) and the last target
     * passed to move. moveDone skips the adapter's moveDone when the two are equal, that is when
     * the row was dropped where it began.
     */
    private int movingPosition = 0;
    private int lastMoveToPosition = 0;
    /**
     * True once a game different from the loaded one is picked. It is stored in the play's saved
     * state so it survives a restore, and it is passed to the BGG sync on save.
     */
    private boolean gameHasChanged = false;
    private BGSGameStats gameStats = null;
    /**
     * Becomes true when the player picker, the per-player editor or the score sheet is opened.
     * After that, picking a location no longer replaces the players with that location's default
     * players.
     */
    public boolean playerSelectorOrScoreSheetOpened;
    /**
     * Set in onCreate for a new play without a game. onResume then opens the game picker once and
     * clears it. While it is set, onCreate does not auto-start the timer or the now-playing
     * service.
     */
    private boolean autoNavigateToGameSelection;
    private boolean playTaggingActive;
    private boolean taggingActive;
    /**
     * Id the screen was opened with; 0 means a new play. saveChanges reports createdPlayId to the
     * activity only in that case.
     */
    private Long mPlayId;
    private boolean enableAvatars;
    private boolean isNewPlay = false;
    /**
     * Lets the start-player button work for an existing play. It is true when the play had no
     * start player in onCreate or at some onResume, and it is never cleared again.
     */
    private boolean enableStartPlayerRandomizer = false;
    /**
     * Scores rejected with "try another" during one randomizer session. getRandomPlayerChoices
     * leaves them out and clears this list when every eligible score has been rejected. The
     * randomize button also clears it before each new session.
     */
    List<Play.PlayerScore> scoresExcludedFromRandomizing = new ArrayList<>();

    /**
     * Non-null while the play timer has a ticking TimerTask. setPlayDurationText uses this to
     * choose between the stored duration and the live counter, and the settings screens receive it
     * through setHasPlayTimer.
     */
    private Timer playTimer = null;
    /**
     * Set in onResume and cleared in onPause. It stops the timer task from posting UI updates
     * while the fragment is not shown; the counter itself keeps advancing.
     */
    private boolean fragmentVisible = false;
    private boolean enableScoreSheet;
    /**
     * Set only by the hide menu item. It makes onStop write the minimized-play cache file instead
     * of the edit-play cache and skip setting shouldRestoreEditPlay.
     */
    private boolean minimizing = false;
    private PlayEditScoreHelper scoreHelper = new PlayEditScoreHelper(this);
    /**
     * True when onCreate was asked to restore from a cache file. Defaults (copy, location,
     * players, cloud check, game-picker navigation) are then skipped, because the restored bundle
     * already holds the play's data.
     */
    private boolean restoringFromPlayCache = false;
    private static final String MINIMIZED_PLAY_CACHE_FILE_NAME = "minimizedPlayCache.bundle";
    private static final String EDIT_PLAY_CACHE_FILE_NAME = "editPlayCache.bundle";
    /**
     * Filled by checkNotificationPermission. notificationsEnabled gates setupNowPlayingService and
     * hides the notifications banner. notificationsCanBeEnabled shows the banner's enable button.
     */
    private boolean notificationsCanBeEnabled;
    private boolean notificationsEnabled;
    /**
     * Player scores removed by left swipes since the last undo or player selection. The undo
     * action puts all of them back at once, and the snackbar text counts them.
     */
    private ArrayList<Play.PlayerScore> deletedPlayerScores;
    private Snackbar snackbar;
    /**
     * Scroll offset saved in onPause and reapplied in onResume, so returning from a subscreen
     * keeps the list where it was.
     */
    private int savedScrollPosition;

    public PlayEditFragment() {
    }

    /**
     * Only Android O and later set either flag; on older versions both stay false. When
     * notifications are off, the enable button is offered only if the runtime notification
     * permission exists (Android 13+) and has not been granted yet.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    notificationsCanBeEnabled = true;
                }
            } else {
                notificationsEnabled = true;
            }
        }
    }

    /**
     * Ticks first after 1 s and then every 100 ms on the Timer's own background thread, so the
     * shown time refreshes about ten times a second. Each tick advances the play's counter through
     * updatePlayTimeCounter unless the timer is paused or the fragment is detached. UI updates are
     * posted to the main looper, because views may not be touched from the timer thread. It stores
     * the new Timer in playTimer and also returns it; callers assign the return value again.
     */
    private Timer createPlayTimer() {
        playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null || mPlay.isPlayTimerPaused()) return;
                mPlay.updatePlayTimeCounter();
                if (fragmentVisible) {
                    Handler handler = new Handler(getActivity().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPlayDurationText(getView());
                        }
                    });
                }
            }
        }, 1000, 100);
        return playTimer;
    }

    /**
     * Builds the start-player randomizer dialog in code: an 80 dp frame holding the avatar or
     * photo, a name text, and OK and "try another" buttons that stay hidden until the spin stops.
     * Sizes are converted with the screen density; at density 2.0, 80 dp becomes 160 px. The
     * dialog cannot be cancelled, so only OK closes it. updateRandomPlayerInAlert then runs the
     * animation over the choices.
     */
    private void createRandomizerDialog(final List<Play.PlayerScore> choices) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        float scale = Resources.getSystem().getDisplayMetrics().density;

        FrameLayout frameLayout = new FrameLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (80 * scale), (int) (80 * scale));
        params.setMargins((int) (20 * scale), (int) (3 * scale), (int) (20 * scale), (int) (3 * scale));
        frameLayout.setLayoutParams(params);

        ShapeableImageView imageButton = new MyShapeableImageView(getActivity());
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable imageDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.randomize_large);
        imageButton.setImageDrawable(imageDrawable);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (80 * scale), (int) (80 * scale), Gravity.CENTER);
        imageButton.setLayoutParams(params2);

        layout.addView(frameLayout);
        frameLayout.addView(imageButton);

        TextView textView = new TextView(getActivity());
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.
                LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins((int) (20 * scale), (int) (3 * scale), (int) (20 * scale), (int) (3 * scale));
        textView.setLayoutParams(params3);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(20);
        textView.setText("…\n");
        layout.addView(textView);

        final Button tryAnotherButton = new Button(getActivity());
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.
                LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params4.setMargins((int) (20 * scale), (int) (3 * scale), (int) (20 * scale), (int) (3 * scale));
        tryAnotherButton.setLayoutParams(params4);
        tryAnotherButton.setGravity(Gravity.CENTER);
        tryAnotherButton.setText(getString(R.string.alert_try_another_button));
        tryAnotherButton.setVisibility(View.GONE);
        layout.addView(tryAnotherButton);

        final Button okButton = new Button(getActivity());
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.
                LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.setMargins((int) (20 * scale), (int) (3 * scale), (int) (20 * scale), (int) (3 * scale));
        okButton.setLayoutParams(params5);
        okButton.setGravity(Gravity.CENTER);
        okButton.setText(getString(R.string.alert_OK));
        okButton.setVisibility(View.GONE);
        layout.addView(okButton);

        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.start_player) + " \uD83D\uDEA9")
                .setView(layout)
                .setCancelable(false)
                .create();
        alert.show();
        updateRandomPlayerInAlert(alert, frameLayout, imageButton, textView, okButton, tryAnotherButton, choices);
    }

    /**
     * The service reference lives on EditActivity. Under any other host activity this returns
     * null, and the code then behaves as if no service is running.
     */
    private NowPlayingService getNowPlayingService() {
        if (getActivity() instanceof EditActivity) {
            return ((EditActivity) getActivity()).getNowPlayingService();
        }

        return null;
    }

    /**
     * Builds the sequence shown by the randomizer. Every eligible score (not an NPC by its isNpc
     * metadata, not excluded) appears five times in score order, and one random pick is appended
     * last. With 3 eligible players the list has 3 × 5 + 1 = 16 entries; the dialog shows one
     * every 100 ms, and the final entry is the result. An empty list is returned only when no
     * score is eligible even after the exclusions are cleared.
     */
    List<Play.PlayerScore> getRandomPlayerChoices() {
        List<Play.PlayerScore> choices = new ArrayList<>();
        Set<Play.PlayerScore> smaller = new HashSet<>();
        Set<String> teams = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            for (Play.PlayerScore score : mPlay.getScores()) {
                Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", score.getMetaData());
                if (isNpc instanceof Integer && ((Integer) isNpc) == 1)
                    continue;
                if (!scoresExcludedFromRandomizing.contains(score)) {
                    choices.add(score);
                    smaller.add(score);
                    // For team plays, a blank or null team is stored as "0" on the score itself,
                    // so ungrouped players form one team. The same value is then matched in the
                    // team draw below.
                    if (mPlay.getUsesTeams()) {
                        if (score.getTeam() == null || score.getTeam().equals(""))
                            score.setTeam("0");
                        teams.add(score.getTeam());
                    }
                }
            }
        }
        // Nothing eligible. If exclusions caused this, every player has been rejected once, so the
        // exclusions are cleared and the build starts over. Otherwise all scores are NPCs or there
        // are none, and the empty list goes back to the caller.
        if (smaller.size() == 0) {
            if (!scoresExcludedFromRandomizing.isEmpty()) {
                scoresExcludedFromRandomizing.clear();
                choices =  getRandomPlayerChoices();
            }

            return choices;
        }
        // Team plays draw a random team first and then a random member of it, so each team has the
        // same chance whatever its size. teams holds only teams of eligible scores, and smaller2
        // applies the same filters, so the chosen team always has at least one member to draw.
        if (mPlay.getUsesTeams() && teams.size() > 0) {
            List<String> array = new ArrayList<>(teams);
            String chosen = array.get(new Random().nextInt(array.size()));
            List<Play.PlayerScore> smaller2 = new ArrayList<>();
            for (Play.PlayerScore score : mPlay.getScores()) {
                if (chosen.equals(score.getTeam()) && !scoresExcludedFromRandomizing.contains(score)) {
                    Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", score.getMetaData());
                    if (isNpc instanceof Integer && ((Integer) isNpc) == 1)
                        continue;
                    smaller2.add(score);
                }
            }
            choices.add(smaller2.get(new Random().nextInt(smaller2.size())));
        } else {
            List<Play.PlayerScore> array = new ArrayList<>(smaller);
            choices.add(array.get(new Random().nextInt(array.size())));
        }
        return choices;
    }

    /**
     * A missing play also counts as having no start player, which enables the randomizer.
     */
    private boolean hasNoStartPlayer() {
        if (mPlay == null) {
            return true;
        }

        for(Play.PlayerScore score : mPlay.getScores()) {
            if (score.getStartPlayer()) {
                return false;
            }
        }

        return true;
    }

    private boolean hasWinner() {
        return winnerCount() > 0;
    }

    /**
     * In no-win/lose mode the play first gets a scoring setting chosen from its flags. Every
     * player is then marked as asked.
     */
    private void setAllWinnersTo(boolean winner) {
        // The setting change below runs only when the play is currently no-win/lose. It picks the
        // regular setting that keeps the cooperative/competitive choice and the scoring direction:
        // no scores, highest wins, or otherwise lowest wins.
        mPlay.copyScoringSettingFromGameIfNeeded();
        mPlay.setWinnerSetAtLeastOnce(true);
        if (mPlay.isNoWinLose()) {
            if (mPlay.isNoScores()) {
                if (mPlay.isCooperative()) {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_NO_SCORES);
                } else {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_NO_SCORES);
                }
            } else if (mPlay.isHighestScoreWins()) {
                if (mPlay.isCooperative()) {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_HIGHEST_WINS);
                } else {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_HIGHEST_WINS);
                }
            } else {
                if (mPlay.isCooperative()) {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_COOPERATIVE_LOWEST_WINS);
                } else {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_COMPETITIVE_LOWEST_WINS);
                }
            }
        }
        for (Play.PlayerScore score : mPlay.getScores()) {
            score.setWin(winner);
        }
        // Marks the winners as set by hand and asks for ranks to be recomputed; saveChanges
        // assigns ranks when the AutoAssignRanks preference is on. The adapter and the scoring
        // label are refreshed because every row's win flag changed.
        mPlay.setManualWinner(true);
        mPlay.setRankShouldBeUpdated(true);
        myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
        displayScoreSetting();
    }

    /**
     * Factory that packs the ids and flags into arguments. Null ids are left out and read back as
     * 0 in onCreate, which means no play, location, game or copy source. The four booleans are
     * always stored.
     */
    public static PlayEditFragment newInstance(Long playId, Long gameId, Long locationId,
                                               Long copyPlayId, boolean copyGame, Long copyGameId, boolean restoreEditPlay, boolean restoreMinimizedPlay) {
        PlayEditFragment fragment = new PlayEditFragment();
        Bundle args = new Bundle();
        if (playId != null) {
            args.putLong(ARG_PLAY, playId);
        }
        if (gameId != null) {
            args.putLong(ARG_GAME, gameId);
        }
        if (locationId != null) {
            args.putLong(ARG_LOCATION, locationId);
        }
        if (copyPlayId != null) {
            args.putLong(ARG_COPY_PLAY, copyPlayId);
        }
        if (copyGameId != null) {
            args.putLong(ARG_COPY_GAME_ID, copyGameId);
        }
        args.putBoolean(ARG_COPY_GAME, copyGame);
        args.putBoolean(ARG_RESTORE_EDIT_PLAY, restoreEditPlay);
        args.putBoolean(ARG_RESTORE_MINIMIZED_PLAY, restoreMinimizedPlay);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the score list in the order of the new player selection. It reuses the existing
     * PlayerScore of each player still selected, so entered scores, roles and flags survive, and
     * it drops the scores of players no longer selected. Example: old scores A with 10 and B with
     * 7, new selection B, C: the result is B still holding 7, then a fresh score for C; A is
     * dropped. In team plays, players with team -1 are skipped entirely.
     */
    public static void processNewPlayerSelection(Activity activity,
                                                 Play play,
                                                 List<Player> playerSelection,
                                                 boolean isTeamPlay,
                                                 BGSGameStats gameStats) {

        // Works on a shallow copy of the list. Matched old scores are removed from the copy, so
        // each old score is reused at most once while the play's own list stays intact until
        // setScores.
        ArrayList<Play.PlayerScore> oldScores = (ArrayList<Play.PlayerScore>) play.getScores().clone();

        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        for (Player player : playerSelection) {
            if (isTeamPlay && player.getTeam() == -1)
                continue;
            boolean anonymous = player.getAnonymous();
            boolean processed = false;
            for (Iterator<Play.PlayerScore> it = oldScores.iterator(); it.hasNext(); ) {
                Play.PlayerScore oldScore = it.next();
                Player currPlayer = oldScore.getPlayer();
                // A match is the same player id, or for anonymous players any remaining anonymous
                // score. Several anonymous entries therefore take over the old anonymous scores
                // one by one, in list order.
                if ((anonymous == currPlayer.getAnonymous()) && (anonymous || currPlayer.getId().equals(player.getId()))) {
                    if (isTeamPlay) {
                        oldScore.setTeam(player.getTeam() + "");
                    }
                    scores.add(oldScore);
                    // Removing from the list during iteration is harmless here, because the loop
                    // breaks right after and the iterator is not used again.
                    oldScores.remove(oldScore);
                    processed = true;
                    break;
                }
            }
            if (!processed) {
                Play.PlayerScore score = play.createScoreInstance();
                score.setPlay(play);
                score.setPlayer(player);
                if (isTeamPlay && player.getTeam() != -1) {
                    score.setTeam(player.getTeam() + "");
                }
                // New scores get the new-player mark only once game stats have loaded and
                // MarkNewPlayers is on (default on). A player is new when they have zero recorded
                // plays of this game, limited to the "me" player when MarkNewPlayersOnlyMe is set,
                // and otherwise limited to non-anonymous players.
                if (gameStats != null && gameStats.statsLoaded() && AppUtils.getSharedPreferences(activity).getBoolean("MarkNewPlayers", true)) {
                    if (AppUtils.getSharedPreferenceBool(activity, "MarkNewPlayersOnlyMe", false)) {
                        score.setNewPlayer(player.getMe() && gameStats.getPlayCountForPlayer(player) == 0);
                    } else {
                        score.setNewPlayer(!player.getAnonymous() && gameStats.getPlayCountForPlayer(player) == 0);
                    }
                }
                scores.add(score);
            }
        }
        if (isTeamPlay) {
            // make sure every member of a team has the same score
            // if new players are added this is not always the case
            // copy score data of first team member
            HashMap<Integer, Play.PlayerScore> cache = new HashMap<>();
            for (Play.PlayerScore score : scores) {
                // The first member met in list order for each numeric team is the source for that
                // team. Example: team "1" holds X with score 12 and a win, followed by newly added
                // Y; Y receives 12, the win, X's role and rank. Team values that are not integers
                // throw inside parseInt and are left unchanged.
                if (score.getTeam() != null && !score.getTeam().equals("")) {
                    try {
                        int teamNumber = Integer.parseInt(score.getTeam());
                        if (cache.get(teamNumber) == null) {
                            cache.put(teamNumber, score);
                            continue;
                        }
                        Play.PlayerScore cachedScore = cache.get(teamNumber);
                        score.setScore(cachedScore.getScore());
                        score.setWin(cachedScore.getWin());
                        score.setRole(cachedScore.getRole());
                        score.setRank(cachedScore.getRank());
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        play.setScores(scores);
    }

    /**
     * Copies the fragment-only dirty and game-changed flags into the play before it writes itself,
     * so a restore can bring both back. DontAutoNavigateToGameAgain stops a recreated fragment
     * from opening the game picker a second time. It is used both for the system's saved state and
     * for the cache file written in onStop.
     */
    private void saveInstanceState(Bundle outState) {
        if (mPlay == null) return;
        mPlay.setDirty(isDirty());
        mPlay.setGameHasChanged(gameHasChanged);
        mPlay.saveInstanceState(outState);
        outState.putBoolean("DontAutoNavigateToGameAgain", true);
    }

    private void setNowPlayingService(NowPlayingService service) {
        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setNowPlayingService(service);
        }
    }

    /**
     * Two display modes. Without a running Timer it shows the stored duration through
     * formatTimeInterval, or a "start timer" prompt for new plays and "not set" for existing ones
     * when the duration is 0. With a Timer it formats the second counter as H:MM:SS.
     */
    private void setPlayDurationText(View view) {
        if (view == null) return;
        TextView playDurationText = view.findViewById(R.id.footerTimerText);
        ImageView playDurationImage = view.findViewById(R.id.footerTimerImage);
        View timerButton = view.findViewById(R.id.footerTimerButton);

        String durationText;
        int imageID;

        if (playTimer == null) {
            if (mPlay.getDuration() == 0) {
                durationText = getString(isNewPlay ? R.string.button_start_timer : R.string.not_set);
            } else {
                durationText = AppUtils.formatTimeInterval(mPlay.getDuration());
            }
            imageID = isNewPlay ? R.drawable.stopwatch_thin_paused : R.drawable.stopwatch_thin;
            timerButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.dark_button_background));
        } else {
            // Example: a counter of 3725 s gives hours 1, minutes (3725 % 3600) / 60 = 2, seconds
            // 5, shown as 1:02:05. The PlayTimerMarginValue preference is in minutes (default 2,
            // that is 120 s). Below that margin the text is put in parentheses unless the time was
            // set by hand, matching saveChanges, which stores a duration only from the margin on.
            int playTimeMarginInSeconds = AppUtils.getSharedPreferenceInt(getActivity(), "PlayTimerMarginValue", 2) * 60;
            int hours = mPlay.getPlayTimeCounter() / 3600;
            int minutes = (mPlay.getPlayTimeCounter() % 3600) / 60;
            int seconds = (mPlay.getPlayTimeCounter() % 3600) % 60;
            durationText = hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
            if (mPlay.getPlayTimeCounter() < playTimeMarginInSeconds && !mPlay.isPlayTimeSetManually()) {
                durationText = "(" + durationText + ")";
            }
            if (mPlay.isPlayTimerPaused()) {
                timerButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.dark_button_background));
                imageID = R.drawable.stopwatch_thin_paused;
            } else {
                timerButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.darker_button_background));
                imageID = R.drawable.stopwatch_thin_running;
            }
        }
        playDurationText.setText(durationText);
        playDurationImage.setImageResource(imageID);
    }

    /**
     * Runs only when the play has a game and SetMyCopyByDefault is on. It collects the owned
     * copies of gameForCopies() of the played game. With one owned copy, that copy's uuid is
     * recorded; with several, the play is marked as using a copy but the uuid is set to null,
     * because no single copy can be chosen. With none, the metadata is left untouched.
     */
    private void setPlayedCopyMineByDefault() {
        if (mPlay.getPlayedGame() == null || !AppUtils.getSharedPreferences(getActivity()).getBoolean("SetMyCopyByDefault", false)) {
            return;
        }

        ArrayList<GameCopy> mineCopies = new ArrayList<>();
        for (GameCopy copy : mPlay.getPlayedGame().gameForCopies().getCopies()) {
            if (copy.getStatusOwned() != null && copy.getStatusOwned()) {
                mineCopies.add(copy);
            }
        }

        if (mineCopies.size() > 0) {
            mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy", 1, mPlay.getMetaData()));
            if (mineCopies.size() == 1) {
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", mineCopies.get(0).getUuid(), mPlay.getMetaData()));
            } else {
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", null, mPlay.getMetaData()));
            }
        }
    }

    /**
     * The start-player button needs at least two players. It works for new plays always, and for
     * existing plays only while enableStartPlayerRandomizer is set. When disabled it is shown at
     * half opacity.
     */
    private void setRandomButtonEnabled() {
        View button = getView().findViewById(R.id.footerRandomizeButton);
        if (mPlay.getScores().size() > 1 && (isNewPlay || enableStartPlayerRandomizer)) {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        } else {
            button.setEnabled(false);
            button.setAlpha(0.5f);
        }
    }

    /**
     * Icon priority: a filled sheet when the play already has score-sheet scores, then a template
     * icon when a template was loaded, else the plain icon. The button is hidden when
     * enableScoreSheet is false.
     */
    private void setScoreSheetButtonIcon() {
        View view = getView();
        if (view == null || getActivity() == null) return;
        View sheetButton = view.findViewById(R.id.footerSheetButton);
        ImageView imageView = view.findViewById(R.id.footerSheetImage);
        int resourceID = R.drawable.score_sheet_icon;
        if (playHasScoreSheetScores) {
            resourceID = R.drawable.score_sheet_filled_icon;
        } else if (scoreSheetTemplate != null) {
            resourceID = R.drawable.score_sheet_template_icon;
        }
        ContextCompat.getDrawable(getActivity(), resourceID);
        imageView.setImageResource(resourceID);
        sheetButton.setVisibility(enableScoreSheet ? View.VISIBLE : View.GONE);
    }

    private void setStatsLabels(View rootView) {
        // The top-left caption uses the play's player count, for example the best score at 4
        // players. Values appear only once gameStats has loaded; the stats callbacks in
        // onCreateView call this again to fill them in.
        int playerCapacity = mPlay.getPlayerCount();

        TextView statTopLeftLabel = rootView.findViewById(R.id.statTopLeftLabel);
        if (getContext() != null) {
            statTopLeftLabel.setText(String.format(getString(R.string.best_n_player_score_label), playerCapacity));
        }

        if (gameStats != null && gameStats.statsLoaded()) {
            TextView topLeftLabel = rootView.findViewById(R.id.statTopLeftValue);
            TextView bottomLeftLabel = rootView.findViewById(R.id.statBottomLeftValue);
            TextView topRightLabel = rootView.findViewById(R.id.statTopRightValue);
            TextView bottomRightLabel = rootView.findViewById(R.id.statBottomRightValue);
            topLeftLabel.setText(gameStats.getBestScoreForPlayerCount(playerCapacity).getScoreString());
            topRightLabel.setText(gameStats.getBestScore().getScoreString());
            bottomLeftLabel.setText(gameStats.getWorstWinningScore().getScoreString());
            bottomRightLabel.setText(gameStats.getAverageScore().getScoreString());
        }
    }

    /**
     * When binding completes, the service is stored on the activity and started with the current
     * play, with this fragment as its TimerToggler, so the service can toggle the timer through
     * toggleTimer. A disconnect only clears the stored reference.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            NowPlayingService nowPlayingService = ((NowPlayingService.RunServiceBinder) service).getService();
            setNowPlayingService(nowPlayingService);
            nowPlayingService.start(mPlay, PlayEditFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            setNowPlayingService(null);
        }
    };

    /**
     * Does nothing before Android O or while notificationsEnabled is false. When the system still
     * blocks notifications, it requests the permission on Android 13+ and returns;
     * onPostNotificationPermissionGranted calls this again once permission arrives.
     */
    private void setupNowPlayingService() {
        if (!notificationsEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, EditActivity.PERMISSION_REQ_POST_NOTIFICATIONS);
                }
            }
            return;
        }

        // startService creates and keeps the service running, and bindService with flags 0 then
        // only connects to it, which triggers mConnection. Any runtime failure from either call is
        // logged, and editing continues without the service.
        if (getActivity() != null) {
            try {
                Intent intent = new Intent(getActivity(), NowPlayingService.class);
                getActivity().startService(intent);
                getActivity().bindService(intent, mConnection, 0);
            } catch (RuntimeException ex) {
                Log.d("PlayEditFragment", "Can't start NowPlaying service because: " + ex);
            }
        }
    }

    /**
     * Needs the activity's coordinatorLayout; without it the deletion stays but no undo is
     * offered. When a snackbar is still shown, its text is updated to the new total instead of
     * stacking a second one, so three quick swipes end with "3 players removed".
     */
    private void showUndoSnackbar() {
        final View coordLayout = getActivity().findViewById(R.id.coordinatorLayout);
        if (coordLayout == null) {
            Log.w(getClass().getName(),"Deleted item, but not coordLayout to attach an undo-snackbar to");
            return;
        }

        int length = deletedPlayerScores.size();
        String text = String.format(getString(length == 1 ?  R.string.n_player_removed : R.string.n_players_removed), length);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(text);
            snackbar.show();
        } else {
            snackbar = Snackbar.make(coordLayout, text, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deletedPlayerScores == null) {
                        return;
                    }

                    // Undo puts back every score deleted since the last reset, then sorts with the
                    // same call used when the view was built, so the restored rows return to their
                    // sorted places. The deleted list is replaced, so a second tap restores
                    // nothing more.
                    mPlay.getScores().addAll(deletedPlayerScores);
                    mPlay.sortScores(3, mPlay.isHighestScoreWins());
                    deletedPlayerScores = new ArrayList<>();
                    myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
                    setRandomButtonEnabled();
                }
            });
            snackbar.show();
        }
    }

    /**
     * The banner shows while notifications are not enabled and the user has not hidden it with the
     * persisted hideEnableNotificationsBanner preference. When the permission cannot be requested,
     * the enable button stays invisible but keeps its space.
     */
    private void updateNotificationsBar() {
        View rootView = getView();
        if (rootView == null) return;
        View bar = rootView.findViewById(R.id.notificationsDivider);
        View tip = rootView.findViewById(R.id.notificationsTip);
        if (!notificationsEnabled && !AppUtils.getSharedPreferenceBool(getActivity(), "hideEnableNotificationsBanner", false)) {
            bar.setVisibility(View.VISIBLE);
            tip.setVisibility(View.VISIBLE);
            Button button = rootView.findViewById(R.id.enableNotificationsButton);
            ImageView closeButton = rootView.findViewById(R.id.hideNotificationBanner);
            if (notificationsCanBeEnabled) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new PlayEditEnableNotificationsClickListener(this, bar, tip));
            } else {
                button.setVisibility(View.INVISIBLE);
            }
            closeButton.setOnClickListener(new PlayEditHideNotificationsClickListener(this, bar, tip));
        } else {
            bar.setVisibility(View.GONE);
            tip.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of setAllWinnersTo: it maps the current scoring direction and cooperative flag
     * to the matching no-win/lose setting, clears every win flag, and refreshes the list and
     * labels the same way.
     */
    private void setNoWinnersLosers(View v) {
        mPlay.copyScoringSettingFromGameIfNeeded();
        mPlay.setWinnerSetAtLeastOnce(true);
        if (mPlay.isNoScores()) {
            if (mPlay.isCooperative()) {
                mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES);
            } else {
                mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES);
            }
        } else if (mPlay.isHighestScoreWins()) {
            if (mPlay.isCooperative()) {
                mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS);
            } else {
                mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS);
            }
        } else {
            if (mPlay.isCooperative()) {
                mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS);
            } else {
                mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS);
            }
        }
        for (Play.PlayerScore score : mPlay.getScores()) {
            score.setWin(false);
        }
        mPlay.setManualWinner(true);
        mPlay.setRankShouldBeUpdated(true);
        myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
        displayScoreSetting();
    }

    /**
     * Only Android 13+ has a runtime notification permission to ask for. notificationsEnabled is
     * set before the user answers, and the banner is hidden right away.
     */
    private void enableNotifications(View bar, View tip, View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationsEnabled = true;
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, EditActivity.PERMISSION_REQ_POST_NOTIFICATIONS);
            bar.setVisibility(View.GONE);
            tip.setVisibility(View.GONE);
        }
    }

    /**
     * The preference hides the banner on every later play screen as well, not only for this play.
     */
    private void hideNotificationsBanner(View bar, View tip, View v) {
        AppUtils.setSharedPreferenceBool(getActivity(), "hideEnableNotificationsBanner", true);
        bar.setVisibility(View.GONE);
        tip.setVisibility(View.GONE);
    }

    /**
     * Hides the "everybody won / lost / no winners" row whenever displayPlayerImages is true.
     * Otherwise it lights one of the three icons from the current win flags and scoring setting,
     * and it wires the row taps to the static forwarding methods.
     */
    private void updateOtherWinnersRow(View view) {
        View otherWinnersRow = view.findViewById(R.id.winnersLosersOptions);
        if (displayPlayerImages()) {
            otherWinnersRow.setVisibility(View.GONE);
        } else {
            otherWinnersRow.setVisibility(View.VISIBLE);
            View everybodyLostRow = view.findViewById(R.id.everybodyLostRow);
            ImageView everybodyLostImage = view.findViewById(R.id.everybodyLostIcon);
            TextView everybodyLostText = view.findViewById(R.id.everybodyLostLabel);
            View noWinnersLosersRow = view.findViewById(R.id.noWinnersLosersRow);
            ImageView noWinnersLosersImage = view.findViewById(R.id.noWinnersLosersIcon);
            TextView noWinnersLosersText = view.findViewById(R.id.noWinnersLosersLabel);
            View everybodyWonRow = view.findViewById(R.id.everybodyWonRow);
            ImageView everybodyWonImage = view.findViewById(R.id.everybodyWonIcon);
            TextView everybodyWonText = view.findViewById(R.id.everybodyWonLabel);
            everybodyWonRow.setOnClickListener(new PlayEditEverybodyWonClickListener(this));
            everybodyLostText.setText(mPlay.isCooperative() ? R.string.the_game_won : R.string.everybody_lost);
            everybodyLostRow.setOnClickListener(new PlayEditEverybodyLostClickListener(this));
            noWinnersLosersRow.setOnClickListener(new PlayEditNoWinnersLosersClickListener(this));

            int winners = winnerCount();

            // At least one winner: the none and lost icons are off, and the won icon is lit only
            // when the winner count equals the number of scores, for example 4 winners out of 4.
            if (winners > 0) {
                noWinnersLosersImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_none_off));
                everybodyLostImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_lost_off));
                if (winners == mPlay.getScoresCount()) {
                    everybodyWonImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner));
                } else {
                    everybodyWonImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_off));
                }
            } else {
                // No winner, and a scoring setting was chosen at some point. The setting codes
                // listed here light the no-winners icon; any other non-zero code lights the
                // everybody-lost icon.
                if (mPlay.getScoringSetting() != null && mPlay.getScoringSetting() != 0 && mPlay.isWinnerSetAtLeastOnce()) {
                    if (mPlay.getScoringSetting() == 7 || mPlay.getScoringSetting() == 8
                            || mPlay.getScoringSetting() == 11 || mPlay.getScoringSetting() == 14
                            || mPlay.getScoringSetting() == 9 || mPlay.getScoringSetting() == 12
                            || mPlay.getScoringSetting() == 10 || mPlay.getScoringSetting() == 13) {
                        noWinnersLosersImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_none_on));
                        everybodyLostImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_lost_off));
                        everybodyWonImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_off));
                    } else {
                        noWinnersLosersImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_none_off));
                        everybodyLostImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_lost_on));
                        everybodyWonImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_off));
                    }
                } else if (mPlay.isBlankPlay() && !playHasScoreSheetScores) {
                    noWinnersLosersImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_none_on));
                    everybodyLostImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_lost_off));
                    everybodyWonImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_off));
                } else {
                    noWinnersLosersImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_none_off));
                    everybodyLostImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_lost_on));
                    everybodyWonImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_price_winner_off));
                }
            }
            // For a blank play whose winners were never set, the no-winners choice is made
            // invisible but keeps its space.
            noWinnersLosersRow.setVisibility((mPlay.isBlankPlay() && !mPlay.isWinnerSetAtLeastOnce()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void updatePlayDetailsLabels(View view) {
        TextView playBoardText = (TextView) view.findViewById(R.id.playDetailText);
        TextView expansionsLabel = (TextView) view.findViewById(R.id.playDetailText2);
        TextView playVersionText = view.findViewById(R.id.playDetailText3);

        String boardName = mPlay.getBoard();
        // An empty board shows a "no board/variant" text; otherwise the stored option string is
        // converted for display.
        boardName = (boardName != null && !boardName.equals("")) ? Play.displayStringFromOptionString(mPlay.getBoard()) : getString(R.string.no_board_variant_set);
        String versionName = mPlay.playedVersionString(getActivity());
        playBoardText.setText(boardName);
        TextView playCommentsText = (TextView) view.findViewById(R.id.playCommentsText);
        playCommentsText.setText(getString(mPlay.getComments() != null && !mPlay.getComments().equals("") ? R.string.yes : R.string.no));
        TextView playImagesText = (TextView) view.findViewById(R.id.playImagesText);
        playImagesText.setText(String.format("%d", mPlay.getPlayImages().size()));
        String expansionText = null;
        // One expansion shows its short name. Several are sorted by locale collation on names with
        // leading articles removed (articlesForSorting), then joined with ", ". Entries without an
        // expansion game show a "no game" text.
        if (mPlay.getExpansionPlays().size() == 0) {
            expansionText = getString(R.string.no_expansions_selected);
        } else if (mPlay.getExpansionPlays().size() == 1) {
            expansionText = mPlay.getExpansionPlays().get(0).getShortenedExpansionName();
        } else {
            StringBuilder builder = new StringBuilder();
            List<Play.ExpansionPlay> expansions = mPlay.getExpansionPlays();
            final Collator c = Collator.getInstance();
            final String[] articles = AppUtils.articlesForSorting(getActivity());
            Collections.sort(expansions, new Comparator<Play.ExpansionPlay>() {
                @Override
                public int compare(Play.ExpansionPlay lhs, Play.ExpansionPlay rhs) {
                    String name1 = AppUtils.sortableName(lhs.getShortenedExpansionName(), articles);
                    String name2 = AppUtils.sortableName(rhs.getShortenedExpansionName(), articles);
                    return c.compare(name1, name2);
                }
            });
            for (Play.ExpansionPlay play : expansions) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append((play.getExpansionGame() == null) ? getText(R.string.no_game) : play.getShortenedExpansionName());
            }
            expansionText = builder.toString();
        }
        if (expansionText != null) {
            expansionsLabel.setVisibility(View.VISIBLE);
            expansionsLabel.setText(expansionText);
        } else {
            // without expansions the version goes into the first detail line
            playVersionText.setVisibility(View.GONE);
            playVersionText = expansionsLabel;
        }
        // An empty version string hides whichever line currently holds the version.
        if (versionName.length() == 0) {
            playVersionText.setVisibility(View.GONE);
        } else {
            playVersionText.setVisibility(View.VISIBLE);
            playVersionText.setText(versionName);
        }
    }

    /**
     * Runs the spin one step at a time. It shows the head of choices; if more entries remain, it
     * drops the head and schedules itself again after 100 ms on the main thread. With 16 entries,
     * 15 steps give about 1.5 s of spinning. The last entry is the pick; after a further 1.5 s,
     * the OK and "try another" buttons appear.
     */
    void updateRandomPlayerInAlert(final AlertDialog alert,
                                           final FrameLayout frameLayout,
                                           final ShapeableImageView randomImage,
                                           final TextView randomText,
                                           final Button okButton,
                                           final Button tryAnotherButton,
                                           final List<Play.PlayerScore> choices) {
        if (mPlay.getUsesTeams()) {
            Play.PlayerScore firstScore = choices.get(0);
            int i = 0;
            try {
                i = Integer.parseInt(firstScore.getTeam());
            } catch (NumberFormatException ignored) {
            }
            // Team plays show a team label above the player. It is the first score's role when
            // set, otherwise the team text plus the team number plus one; team "2" becomes "Team
            // 3". A team value that is not a number counts as 0.
            String teamName = (firstScore.getRole() == null || "".equals(firstScore.getRole())) ? getActivity().getString(R.string.team) + " " + (i + 1) : firstScore.getRole();
            randomText.setText(teamName + "\n" + firstScore.getPlayer().getName() + "\n");
        } else {
            randomText.setText(choices.get(0).getPlayer().getName() + "\n");
        }
        Player player = choices.get(0).getPlayer();
        Bitmap image = null;
        // Players with an avatar skip the stored photo. A player without any usable image gets a
        // drawn avatar in the frame; otherwise the avatar is cleared and the photo is shown in
        // round form.
        if (!Avatar.hasAvatar(player)) {
            image = player.getPlayerImage(getActivity());
        }
        if (image == null) {
            Avatar avatar = Avatar.forPlayer(choices.get(0).getPlayer(), false, false);
            AvatarHelper.drawAvatar(getActivity(), null, avatar, 80, frameLayout, false, false,
                    choices.get(0).getPlayer().getUuid());
        } else {
            AvatarHelper.clearAvatar(frameLayout);
            if (image != null) {
                PlayerEditFragment.displayRoundImage(getActivity(), randomImage, image);
            } else {
                randomImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.player_default_image));
            }
        }
        if (choices.size() > 1) {
            choices.remove(0);
            // Each step uses a new one-shot Timer, cancelled inside its own task. The view update
            // is posted through a main-looper Handler, because the task runs on the timer thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Handler hand = new Handler(getActivity().getMainLooper());
                    hand.post(new Runnable() {
                        @Override
                        public void run() {
                            updateRandomPlayerInAlert(alert, frameLayout, randomImage, randomText, okButton, tryAnotherButton, choices);
                        }
                    });
                }
            }, 100);
        } else {
            final Timer timer = new Timer();
            final Handler hand = new Handler(getActivity().getMainLooper());
            // after the last pick, let the user accept the chosen start player or try another one
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hand.post(new Runnable() {
                        @Override
                        public void run() {
                            timer.cancel();
                            final Play.PlayerScore chosen = choices.get(0);
                            tryAnotherButton.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            // OK marks the drawn score as start player; earlier start-player flags
                            // were cleared when the randomize button was pressed. It marks the
                            // screen dirty, refreshes the rows and closes the dialog.
                            okButton.setOnClickListener(v -> {
                                chosen.setStartPlayer(true);
                                setDirty(true);
                                if (myPlayScoreRecyclerViewAdapter != null) {
                                    myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
                                }
                                alert.dismiss();
                            });
                            // "Try another" excludes the drawn score and spins again with a fresh
                            // sequence, in the same dialog. Once every eligible player has been
                            // excluded, getRandomPlayerChoices clears the exclusions and all
                            // players become eligible again.
                            tryAnotherButton.setOnClickListener(v -> {
                                scoresExcludedFromRandomizing.add(chosen);
                                okButton.setVisibility(View.GONE);
                                tryAnotherButton.setVisibility(View.GONE);
                                updateRandomPlayerInAlert(alert, frameLayout, randomImage, randomText, okButton, tryAnotherButton, getRandomPlayerChoices());
                            });
                        }
                    });
                }
            }, 1500L);
        }
    }

    /**
     * Rebuilds the tag chips from scratch on each call. inflate with a parent attaches the new
     * view and returns the parent, so the chip just added is taken as the last child. The box is
     * hidden unless both tagging flags are on and the play has tags.
     */
    private void updateTags(View view) {
        if (view == null) {
            return;
        }
        List<Tag> tags = mPlay.getTags();
        FlexboxLayout flexbox = view.findViewById(R.id.tagsContainer);
        flexbox.removeAllViews();
        if (!taggingActive || !playTaggingActive || tags.isEmpty()) {
            flexbox.setVisibility(View.GONE);
        } else {
            flexbox.setVisibility(View.VISIBLE);
            for (Tag tag : tags) {
                getLayoutInflater().inflate(R.layout.tag_view, flexbox);
                TextView tagText = flexbox.getChildAt(flexbox.getChildCount() - 1).findViewById(R.id.filterBarItemLabel);
                tagText.setText(tag.getDisplayName());
            }
        }
    }

    private int winnerCount() {
        int winners = 0;
        for (Play.PlayerScore score : mPlay.getScores()) {
            if (score.getWin()) {
                winners++;
            }
        }

        return winners;
    }

    /**
     * A clean screen uses the base behaviour. For a dirty screen it collects "new images": local
     * images on the edited play that the saved database copy does not have. For a blank play there
     * is no saved copy, so every local image counts. One of three confirmation texts is then
     * chosen.
     */
    @Override
    public void alertDiscardAndPopback() {
        if (!isDirty()) {
            super.alertDiscardAndPopback();
            return;
        }

        String title;
        String message;
        Spannable positiveButtonLabel;
        String neutralButtonLabel = getString(R.string.alert_stay_on_screen_button);

        ArrayList<String> playImages = mPlay.getPlayImages();
        final ArrayList<String> newImages = new ArrayList<>();
        ArrayList<String> existingImages = new ArrayList<>();

        if (!mPlay.isBlankPlay()) {
            Play savedPlay = Play.getInstance(getContext(), mPlay.getId());
            if (savedPlay != null) {
                existingImages = savedPlay.getPlayImages();
            }
        }
        for (String image : playImages) {
            if (Play.isLocalImage(getContext(), image) && !existingImages.contains(image)) {
                newImages.add(image);
            }
        }

        if (newImages.size() > 0) {
            if (mPlay.isBlankPlay()) {
                title = getString(R.string.alert_cancel_new_play_with_images_title);
                message = String.format(getString(R.string.alert_cancel_new_play_with_n_images_text), newImages.size());
                positiveButtonLabel = AppUtils.warningText(getString(R.string.alert_delete_play_and_images_button));
            } else {
                title = getString(R.string.alert_cancel_edit_play_with_new_images_title);
                message = String.format(getString(R.string.alert_cancel_edit_play_with_n_new_images_text), newImages.size());
                positiveButtonLabel = AppUtils.warningText(getString(R.string.alert_cancel_edit_and_delete_images_button));
            }
        } else {
            title = getString(R.string.alert_discard_changes_title);
            message = getString(R.string.alert_discard_changes_message);
            positiveButtonLabel = AppUtils.warningText(getString(R.string.alert_discard_button));
        }

        // The destructive choice is on the neutral button with warning styling; the negative
        // button keeps the user on the screen.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(positiveButtonLabel, new PlayEditDiscardDialogListener(this, newImages))
                .setNegativeButton(neutralButtonLabel, null)
                .create()
                .show();
    }

    /**
     * When new images exist, a second dialog asks whether to delete them; "keep" just closes it
     * and leaves the screen open. Without new images it discards at once: willDiscard sets the
     * result, dirty is cleared so the back press is not intercepted again, and onBackPressed
     * leaves.
     */
    private void discardConfirmed(ArrayList<String> newImages, DialogInterface dialog, int which) {
        if (newImages.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_deleting_images_title)
                    .setMessage(String.format(getString(R.string.alert_deleting_n_images_text), newImages.size()))
                    .setPositiveButton(AppUtils.warningText(getString(R.string.alert_delete_images_button)), new PlayEditDeleteImagesDialogListener(this, newImages))
                    .setNegativeButton(getString(R.string.alert_keep_button), null)
                    .create()
                    .show();
        } else {
            willDiscard();
            setDirty(false);
            getActivity().onBackPressed();
        }
    }

    /**
     * Deletes each new local image file through the ImageLoader before discarding, so images taken
     * only for this unsaved edit are not left on the device.
     */
    private void deleteImagesAndDiscard(ArrayList<String> newImages, DialogInterface dialog, int which) {
        ImageLoader imageLoader = AppUtils.getImageLoader(getContext());
        for (String image : newImages) {
            imageLoader.deleteLocalImage(image);
        }
        willDiscard();
        setDirty(false);
        getActivity().onBackPressed();
    }

    /**
     * Package-level bridges that let the separate listener classes in this package reach the
     * private handlers. Each one only forwards to the matching instance method.
     */
    static void discardConfirmed(PlayEditFragment fragment, ArrayList newImages, DialogInterface dialog, int which) {
        fragment.discardConfirmed(newImages, dialog, which);
    }

    static void deleteImagesAndDiscard(PlayEditFragment fragment, ArrayList newImages, DialogInterface dialog, int which) {
        fragment.deleteImagesAndDiscard(newImages, dialog, which);
    }

    static void enableNotifications(PlayEditFragment fragment, View bar, View tip, View v) {
        fragment.enableNotifications(bar, tip, v);
    }

    static void hideNotificationsBanner(PlayEditFragment fragment, View bar, View tip, View v) {
        fragment.hideNotificationsBanner(bar, tip, v);
    }

    /**
     * "Everybody won" and "everybody lost" are the same operation with the win flag set to true or
     * false.
     */
    static void setEverybodyWon(PlayEditFragment fragment, View v) {
        fragment.setAllWinnersTo(true);
    }

    static void setEverybodyLost(PlayEditFragment fragment, View v) {
        fragment.setAllWinnersTo(false);
    }

    static void setNoWinnersLosers(PlayEditFragment fragment, View v) {
        fragment.setNoWinnersLosers(v);
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_could_not_save_text;
    }

    /**
     * Fails when there is no play or the database delete returns null. After a successful delete,
     * the deleted objects are pushed to the cloud when cloud sync is active.
     */
    @Override
    boolean deleteSelf() {
        if (mPlay == null || mPlay.deleteFromDatabase(getActivity(), null) == null) {
            return false;
        }
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
        }
        return true;
    }

    /**
     * True when the play is no-win/lose and started that way, or when the game's minimum points to
     * win is -1 and no scoring setting is chosen (null or 0). While true, the win header is
     * invisible and the other-winners row is hidden.
     */
    public boolean displayPlayerImages() {
        boolean pointsTowinUnset = (mPlay.getPlayedGame() != null) &&
                (mPlay.getPlayedGame().getMinPointsToWin() != null) &&
                (mPlay.getPlayedGame().getMinPointsToWin() == -1);

        return (mPlay.isNoWinLose() && mPlay.isStartedWithNoWinLose())
                || (pointsTowinUnset && (mPlay.getScoringSetting() == null || mPlay.getScoringSetting() == 0));

    }

    public void displayScoreSetting() {
        if (getView() == null) {
            return;
        }
        TextView playScoreSettingsText = (TextView) getView().findViewById(R.id.playScoreSettingsText);
        // Only the first matching state is shown, in this order: ignored for statistics, no
        // winners, cooperative, no points, highest wins, and lowest wins as the fallback.
        String settingsText = (mPlay.getIgnoreStats()) ?
                getString(R.string.ignored_for_statistics) :
                mPlay.isNoWinLose() ?
                        getString(R.string.no_winners_slash_losers) :
                        mPlay.isCooperative() ?
                                getString(R.string.cooperative_game) :
                                mPlay.isNoScores() ?
                                        getString(R.string.no_points_awarded) :
                                        mPlay.isHighestScoreWins() ?
                                                getString(R.string.highest_score_wins) :
                                                getString(R.string.lowest_score_wins);

        playScoreSettingsText.setText(settingsText);
        View winHeader = getView().findViewById(R.id.winHeader);
        winHeader.setVisibility(displayPlayerImages() ? View.INVISIBLE : View.VISIBLE);
        updateOtherWinnersRow(getView());
    }

    @Override
    public void doneButton() {
        hideScoreKeyboard(getView().findViewById(R.id.scoreKeyboard));
    }

    @Override
    DataClass getDataClass() {
        return mPlay;
    }

    @Override
    public EditText getFocusedScoreField() {
        return focusedScoreField;
    }

    public BGSGameStats getGameStats() {
        return gameStats;
    }

    @Override
    public Context getKeyboardContext() {
        return getActivity();
    }

    public boolean getPlayHasScoreSheetScores() {
        return playHasScoreSheetScores;
    }

    /**
     * Asks the adapter for the score field one row below focusedPosition. At the last row there is
     * none, so focus is cleared and the score keyboard is hidden.
     */
    @Override
    public void goToNextField(View currentView) {
        EditText nextField = myPlayScoreRecyclerViewAdapter.scoreFieldForPosition(focusedPosition + 1);
        if (nextField == null) {
            currentView.clearFocus();
            hideScoreKeyboard(getView().findViewById(R.id.scoreKeyboard));
        } else {
            nextField.requestFocus();
        }
    }

    /**
     * At the first row there is no previous field, and nothing happens.
     */
    @Override
    public void goToPrevField(View currentView) {
        EditText prevField = myPlayScoreRecyclerViewAdapter.scoreFieldForPosition(focusedPosition - 1);
        if (prevField != null) {
            prevField.requestFocus();
        }
    }

    /**
     * When the base class does not handle the back press itself, the screen is left, so
     * willDiscard sets the cancelled result for a new play first.
     */
    @Override
    public boolean handleBackPressed() {
        boolean overridden = super.handleBackPressed();
        if (!overridden) {
            willDiscard();
        }

        return overridden;
    }

    @Override
    protected void hideScoreKeyboard(View keyboard) {
        scoreHelper.hideScoreKeyboard(getActivity(), keyboard);
    }

    /**
     * mItemSelector must be set once the base onAttach has run; the host must provide it, or the
     * attach fails with this exception.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mItemSelector == null) {
            throw new RuntimeException(context.toString() + " must implement GameSelector");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either restore flag switches onCreate to the cache path; the minimized flag also selects
        // which cache file is read.
        restoringFromPlayCache = getArguments().getBoolean(ARG_RESTORE_EDIT_PLAY) || getArguments().getBoolean(ARG_RESTORE_MINIMIZED_PLAY);

        enableAvatars = true;
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;

        // The saved instance state is the default source; a readable cache file replaces it.
        Bundle bundle = savedInstanceState;
        if (restoringFromPlayCache) {
            Log.d(this.getClass().getName(), "Reading editPlayCache.bundle");
            Parcel parcel = Parcel.obtain();
            try
            {
                boolean restoreMinimizedPlay = getArguments().getBoolean(ARG_RESTORE_MINIMIZED_PLAY);
                String cacheFile =
                        restoreMinimizedPlay ?
                                MINIMIZED_PLAY_CACHE_FILE_NAME :
                                EDIT_PLAY_CACHE_FILE_NAME;
                // Reads the whole cache file into a byte array sized from the file channel,
                // unmarshalls it into a Parcel, rewinds to position 0 and reads the Bundle back.
                // The Parcel is recycled in every case by the finally block.
                FileInputStream instream = getActivity().openFileInput(cacheFile);
                int bytesize = (int)instream.getChannel().size();
                byte[] bytes = new byte[bytesize];
                instream.read(bytes, 0, bytesize);
                instream.close();
                parcel.unmarshall(bytes, 0, bytesize);
                parcel.setDataPosition(0);
                bundle = parcel.readBundle();
            }
            catch (FileNotFoundException e)
            {
                // no cache file, keep the saved instance state
            }
            catch (Throwable t)
            {
                t.getLocalizedMessage();
            }
            finally
            {
                parcel.recycle();
            }
            if (bundle != null)
            {
                try
                {
                    // A play that was never saved has no savedPlayId, and getLong then returns 0,
                    // which sends it down the new-play path. The restore preferences are cleared
                    // so the same cache is not restored again on the next start.
                    mPlayId = bundle.getLong("savedPlayId");
                    AppUtils.setSharedPreferenceBool(getActivity(), "shouldRestoreEditPlay", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "RestorePlayIfNotRestoredBySystem", false);
                    AppUtils.setSharedPreferenceBool(getActivity(), "HasMinimizedPlay", false);
                }
                catch (Throwable t)
                {
                    t.getLocalizedMessage();
                    bundle = null;
                }
            }

            // Restoring failed. An empty Play keeps mPlay non-null for onCreateView, and a
            // non-cancellable dialog offers to close and retry later or to close and give up.
            // onCreate returns here, so loading and defaults are skipped.
            if (bundle == null)
            {
                // could not load the data, give error message
                Log.d(this.getClass().getName(), "Could not read editPlayCache.bundle");
                mPlayId = 0L;
                this.mPlay = new Play();
                AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", true);
                final Activity activity = getActivity();
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_could_not_restore_play_title)
                        .setMessage(getString(R.string.alert_could_not_restore_play_text) + "\n\n" +
                                getString(R.string.alert_reason_not_restoring_play))
                        .setPositiveButton(R.string.alert_close_and_try_again_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //temp files are still intact, we can try again after restart
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(R.string.alert_close_dont_try_again_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //don't try to restore next time
                                AppUtils.setSharedPreferenceBool(activity, "HasMinimizedPlay", false);
                                AppUtils.setSharedPreferenceBool(activity, "shouldRestoreEditPlay", false);
                                AppUtils.setSharedPreferenceBool(activity, "RestorePlayIfNotRestoredBySystem", false);
                                getActivity().finish();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return;
            }
        } else {
            // Normal open: the play id comes from the arguments, and 0 means a new play.
            mPlayId = getArguments() != null ? getArguments().getLong(ARG_PLAY, 0) : 0;
            if (AppUtils.getSharedPreferenceBool(getActivity(), "HasMinimizedPlay", false))
            {
                AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", true);
            }
        }
        // Existing play: the activity finishes when the id no longer exists. Winners count as
        // already set, the original no-win/lose state is remembered for displayPlayerImages, and
        // the play is not blank.
        if (mPlayId != 0) {
            mPlay = Play.getInstance(getActivity(), mPlayId);
            if (mPlay == null) {
                getActivity().finish();
                return;
            }
            mPlay.setWinnerSetAtLeastOnce(true);
            mPlay.setStartedWithNoWinLose(mPlay.isNoWinLose());
            mPlay.setBlankPlay(false);
            // check if play has a winner or any score
            boolean validData = false;
            for (Play.PlayerScore score : mPlay.getScores()) {
                if (score.getWin() || (score.getScore() != null && score.getScore().length() > 0)) {
                    validData = true;
                    break;
                }
            }
            // A no-win/lose play with no win and no score entered is reopened as a blank play:
            // no-win/lose is removed and the winner-set flag is cleared. This does not happen when
            // the game's minimum points to win is -1.
            boolean pointsTowinUnset = (mPlay.getPlayedGame() != null) &&
                    (mPlay.getPlayedGame().getMinPointsToWin() != null) &&
                    (mPlay.getPlayedGame().getMinPointsToWin() == -1);
            if (!validData && mPlay.isNoWinLose() && !pointsTowinUnset) {
                mPlay.removeNoWinLose();
                mPlay.setWinnerSetAtLeastOnce(false);
                mPlay.setBlankPlay(true);
            }
            if (!restoringFromPlayCache) {
                // Checks whether the cloud copy was deleted or updated; restored edits skip this
                // check.
                checkUpdateInCloud(mPlay, R.string.alert_cloud_play_deleted_text, R.string.alert_cloud_play_update_available_text);
            }
        } else {
            // new play
            isNewPlay = true;
            mPlay = new Play(getActivity());
            mPlay.setBlankPlay(true);
            // check what default data can be used to create the dataset
            long locationArgument = getArguments().getLong(ARG_LOCATION, 0);
            if (locationArgument != 0) {
                Location loc = Location.getInstance(getActivity(), locationArgument);
                mPlay.setPlayLocation(loc);
            }
            long gameArgument = getArguments().getLong(PlayEditFragment.ARG_GAME, 0);
            if (gameArgument != 0) {
                Game game = Game.getInstance(getActivity(), gameArgument);
                mPlay.setPlayedGame(game);
                mPlay.setUsesTeams(game.getUsesTeams());
                mPlay.setStartedWithNoWinLose(mPlay.isNoWinLose());
            }
            long copyPlayId = getArguments().getLong(ARG_COPY_PLAY, 0);
            boolean copyGame = getArguments().getBoolean(ARG_COPY_GAME);
            // Copying an earlier play. Teams and player seat orders are always copied, and the
            // location only when none is set yet. With copyGame, the game (if none is set), board,
            // expansions, roles, team roles, start positions and the game-copy metadata are copied
            // too.
            if (copyPlayId != 0) {
                Play copyPlay = Play.getInstance(getActivity(), copyPlayId);
                mPlay.setUsesTeams(copyPlay.getUsesTeams());
                if (mPlay.getPlayLocation() == null) {
                    mPlay.setPlayLocation(copyPlay.getPlayLocation());
                }
                if (copyGame && mPlay.getPlayedGame() == null) {
                    mPlay.setPlayedGame(copyPlay.getPlayedGame());
                }
                if (copyGame) {
                    mPlay.setBoard(copyPlay.getBoard());
                    mPlay.setStartedWithNoWinLose(mPlay.isNoWinLose());
                    for (Play.ExpansionPlay play : copyPlay.getExpansionPlays()) {
                        Play.ExpansionPlay newPlay = mPlay.addExpansionPlayInstance();
                        newPlay.setExpansionGame(play.getExpansionGame());
                    }
                }
                // With UseDateOfSelectedPlay the copied date is used, moved to just after the last
                // play already on that day.
                if (AppUtils.getSharedPreferences(getActivity()).getBoolean("UseDateOfSelectedPlay", false)) {
                    mPlay.setPlayDateTime(copyPlay.getPlayDateTime());
                    updatePlayDateTimeToLastOnDay(mPlay);
                }
                for (Play.PlayerScore score : copyPlay.getScores()) {
                    Play.PlayerScore newScore = mPlay.addScoreInstance();
                    newScore.setPlayer(score.getPlayer());
                    newScore.setTeam(score.getTeam());
                    // Team plays need a team on every score, so a missing team becomes "0".
                    if (mPlay.getUsesTeams() && newScore.getTeam() == null) {
                        newScore.setTeam("0");
                    }
                    if (copyGame) {
                        newScore.setRole(score.getRole());
                        newScore.setTeamRole(score.getTeamRole());
                        newScore.setStartPosition(score.getStartPosition());
                    }
                    newScore.setSeatOrder(score.getSeatOrder());
                    Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", score.getMetaData());
                    if (isNpc instanceof Integer && (Integer) isNpc == 1) {
                        newScore.setMetaData(AppUtils.setValueForKeyInMetaData("isNpc", 1, newScore.getMetaData()));
                    }
                    if (score.getPlayer() != null) {
                        score.getPlayer().getMe().booleanValue();
                    }
                }
                // Tags are kept as temporary tags on the play; saveChanges stores them with
                // saveTempTags.
                if (taggingActive && playTaggingActive) {
                    for (Tag tag : copyPlay.getTags()) {
                        mPlay.addTempTag(tag);
                    }
                }
                mPlay.setPlayerCount();
                if (copyGame && copyPlay.getPlayedGame() != null) {
                    mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy", AppUtils.valueForKeyInMetaData("playUsedGameCopy", copyPlay.getMetaData()), mPlay.getMetaData()));
                    mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", AppUtils.valueForKeyInMetaData("playGameCopyUuid", copyPlay.getMetaData()), mPlay.getMetaData()));
                    mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameBggVersion", AppUtils.valueForKeyInMetaData("playGameBggVersion", copyPlay.getMetaData()), mPlay.getMetaData()));
                    mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid", AppUtils.valueForKeyInMetaData("playGameOwnerUuid", copyPlay.getMetaData()), mPlay.getMetaData()));
                }
            } else if (copyGame) {
                // copyGame without a play to copy takes only the game, from copyGameId.
                Long copyGameId = getArguments().getLong(ARG_COPY_GAME_ID, 0);
                if (copyGameId != 0) {
                    Game game = Game.getInstance(getActivity(), copyGameId);
                    if (game != null) {
                        mPlay.setPlayedGame(game);
                        mPlay.setStartedWithNoWinLose(mPlay.isNoWinLose());
                    }
                }
            }
            // The default owned copy is applied only when no copy use was carried over, that is
            // when the key is missing or 0.
            Integer usedCopy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", mPlay.getMetaData());
            if (!restoringFromPlayCache && (usedCopy == null || usedCopy == 0)) {
                setPlayedCopyMineByDefault();
            }
            // Falls back to the location stored in the DefaultLocationUuid preference.
            if (!restoringFromPlayCache && mPlay.getPlayLocation() == null) {
                String uuid = AppUtils.getSharedPreferenceString(getContext(), "DefaultLocationUuid", null);
                if (uuid != null) {
                    Location loc = Location.getInstance(getContext(), uuid);
                    mPlay.setPlayLocation(loc);
                }
            }
            // Default players for an empty new play. The first source is the location's
            // defaultPlayers metadata, a list of player uuids; it passes through a HashSet to drop
            // duplicates, so the order is not kept. The second source is the DefaultPlayerUuids
            // preference. Only when that preference is absent (null, not an empty set) and
            // AlwaysAddMyself is on is the "me" player added.
            if (!restoringFromPlayCache && mPlay.getScores().isEmpty()) {
                List<Player> defaultPlayers = new ArrayList<>();
                if (mPlay.getPlayLocation() != null) {
                    Object players = AppUtils.valueForKeyInMetaData("defaultPlayers", mPlay.getPlayLocation().getMetaData());
                    if (players instanceof List) {
                        List<Object> defaultPlayerIds = (List) players;
                        if (!defaultPlayerIds.isEmpty()) {
                            Set<Object> seen = new HashSet<>(defaultPlayerIds);
                            for (Object playerId : seen) {
                                if (playerId instanceof String) {
                                    String uuid = (String)playerId;
                                    Player player = Player.getInstance(getActivity(), uuid);
                                    if (player != null) {
                                        defaultPlayers.add(player);
                                    }
                                }
                            }
                        }
                    }
                }
                if (defaultPlayers.isEmpty()) {
                    Set<String> playerUuids =
                            AppUtils.getSharedPreferenceStringSet(getActivity(),
                                    "DefaultPlayerUuids", null);
                    if (playerUuids != null && !playerUuids.isEmpty()) {
                        for (String uuid : playerUuids) {
                            Player player = Player.getInstance(getActivity(), uuid);
                            if (player != null) {
                                defaultPlayers.add(player);
                            }
                        }
                    } else if (playerUuids == null
                            && AppUtils.getSharedPreferenceBool(getActivity(), "AlwaysAddMyself", false)) {
                            Player me = Player.getMeInstance(getActivity());
                            if (me != null) {
                                defaultPlayers.add(me);
                            }
                    }
                }
                if (!defaultPlayers.isEmpty()) {
                    for (Player player : defaultPlayers) {
                        Play.PlayerScore score = mPlay.addScoreInstance();
                        score.setPlayer(player);
                    }
                }
            }
            // Opens the game picker on first display of a new play without a game. The saved-state
            // flag prevents a second trip after recreation.
            if (!restoringFromPlayCache && (mPlay.getPlayedGame() == null) && (savedInstanceState == null || !savedInstanceState.getBoolean("DontAutoNavigateToGameAgain"))) {
                autoNavigateToGameSelection = true;
            }
        }
        // Applies the saved or cached state to mPlay. When restoring creates the expansion games,
        // the callback refreshes the detail labels if the view exists. The dirty and game-changed
        // flags come back from the play, a running timer is restarted, and the play is registered
        // as the activity's edit object. A restored play that already has a game cancels the trip
        // to the game picker.
        if (bundle != null && mPlay != null) {
            Log.d(this.getClass().getName(), "Restoring saved instance state");
            mPlay.restoreInstanceState(getActivity(), bundle, new Play.CreateGamesForExpansionsCallback() {
                @Override
                public void gamesCreated() {
                    if (getView() == null) {
                        return;
                    }
                    updatePlayDetailsLabels(getView());
                }
            });
            setDirty(mPlay.isDirty());
            gameHasChanged = mPlay.isGameHasChanged();
            if (mPlay.isHasPlayTimer()) {
                playTimer = createPlayTimer();
            }
            if (getActivity() instanceof EditActivity) {
                ((EditActivity) getActivity()).setEditObject(mPlay);
            }
            if (autoNavigateToGameSelection && mPlay.getPlayedGameId() != null && mPlay.getPlayedGameId() > 0) {
                autoNavigateToGameSelection = false;
            }
        } else {
            // Fresh state only. PlayAutoStartTimer starts the timer for a new play right away,
            // unless the game picker is about to open; onCreateView then starts it once the first
            // game is chosen.
            enableStartPlayerRandomizer = hasNoStartPlayer();

            if (AppUtils.getSharedPreferenceBool(getActivity(), "PlayAutoStartTimer", false)) {
                if (isNewPlay && playTimer == null && !autoNavigateToGameSelection) {
                    if (mPlay.toggleTimer(playTimer)) {
                        playTimer = createPlayTimer();
                    }
                }
            }
        }

        if (mPlay != null) {
            mPlay.checkManualWinnerSettings();
        }

        if (mPlay == null) {
            getActivity().finish();
        }

        // The flags are read before setupNowPlayingService, which depends on notificationsEnabled.
        // The service is not started while the game picker is still pending; a game pick in
        // onCreateView starts it.
        checkNotificationPermission();

        if (isNewPlay && !autoNavigateToGameSelection) {
            setupNowPlayingService();
        }
    }

    /**
     * Saved plays (non-null id) hide the minimize item, so only new plays can be minimized.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_play_menu, menu);
        if (mPlay.getId() != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == R.id.menu_hide) {
                    menuItem.setVisible(false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_edit, container, false);

        // Without a play there is nothing to show. The inflated view is still returned while the
        // activity finishes.
        if (mPlay == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return view;
        }

        // Applies results left by picker screens. Each non-null pop is handled once here, before
        // the views are filled, so the labels below already show the new data.
        if (mItemSelector != null) {
            AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", false);

            ArrayList<Player> players = mItemSelector.popSelectedPlayers();
            boolean teamPlay = mPlay.getUsesTeams() != null && mPlay.getUsesTeams();
            if (players != null) {
                // A new selection resets the undo list, so players swiped away before it cannot be
                // restored afterwards.
                deletedPlayerScores = new ArrayList<>();
                processNewPlayerSelection(getActivity(), mPlay, players, teamPlay, gameStats);
                setDirty(true);
            }

            ArrayList<Game> games = mItemSelector.popSelectedGames();
            Game oldGame = mPlay.getPlayedGame();
            // Only a game with a different id counts as a change. Edition-specific metadata (copy
            // uuid, BGG version) is cleared. For new plays the copy use and owner are reset and
            // the default copy re-applied, and the board, expansions and roles are cleared as
            // well, because they belonged to the old game.
            if (games != null && games.size() > 0 && (oldGame == null || !games.get(0).getId().equals(oldGame.getId()))) {
                gameHasChanged = true;
                scoreSheetTemplate = null;

                Game game = games.get(0);
                mPlay.setPlayedGame(game);
                mPlay.setUsesTeams(game.getUsesTeams());
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", null, mPlay.getMetaData()));
                mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameBggVersion", null, mPlay.getMetaData()));
                if (isNewPlay) {
                    mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy", 0, mPlay.getMetaData()));
                    mPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid", null, mPlay.getMetaData()));
                    setPlayedCopyMineByDefault();

                    mPlay.setBoard("");
                    Play.updatePlayWithExpansions(getActivity(), mPlay, new SelectableSet(), null);
                    // reset roles for the newly selected game
                    List<Play.PlayerScore> scores = mPlay.getScores();
                    for (Play.PlayerScore score : scores) {
                        score.setRole("");
                    }
                }

                TextView gameName = (TextView) view.findViewById(R.id.gameName);
                gameName.setText(game.getName());
                // Stats for the new game load asynchronously. When they arrive, new-player marks
                // are recomputed, the rows and stat labels refresh, and the stats are attached to
                // the play.
                gameStats = new BGSGameStats(mPlay.getPlayedGame(), new BGSGameStats.GameStatsCallback() {
                    @Override
                    public void gameStatsLoaded(BGSGameStats stats) {
                        setIsNewOnPlayers();
                        if (myPlayScoreRecyclerViewAdapter != null) {
                            myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        setStatsLabels(view);
                        mPlay.setGameStats(stats);
                    }
                });

                setDirty(true);
                if (getNowPlayingService() != null) {
                    getNowPlayingService().update(mPlay, PlayEditFragment.this);
                }
                else if (isNewPlay){
                    setupNowPlayingService();
                }
                // The auto-start timer starts here only when a first game is picked for a new
                // play, completing the start that onCreate skipped while navigating to the picker.
                boolean hadPlayTimer = (oldGame == null) && AppUtils.getSharedPreferenceBool(getActivity(), "PlayAutoStartTimer", false);
                if (isNewPlay && hadPlayTimer && playTimer == null) {
                    if (mPlay.toggleTimer(playTimer)) {
                        playTimer = createPlayTimer();
                    }
                }
            }

            // A different location updates its label. For a new play whose players were never
            // edited, the location's default players also rework the list: existing scores are
            // kept when they have a score entered or belong to a default player, and missing
            // default players are appended. Example: A (no score), B ("5"), defaults A and C: the
            // result is A, B, C.
            ArrayList<Location> locations = mItemSelector.popSelectedLocations();
            if (locations != null && locations.size() > 0) {
                if (!locations.get(0).equals(mPlay.getPlayLocation())) {
                    mPlay.setPlayLocation(locations.get(0));
                    TextView locationText = (TextView) view.findViewById(R.id.locationName);
                    if (mPlay.getPlayLocation() != null) {
                        locationText.setText(mPlay.getPlayLocation().getName());
                        // only apply default players if current players are unaltered
                        if (isNewPlay && !playerSelectorOrScoreSheetOpened) {
                            Object defaultPlayersValue = AppUtils.valueForKeyInMetaData("defaultPlayers", mPlay.getPlayLocation().getMetaData());
                            List<Player> defaultPlayers = new ArrayList<>();
                            if (defaultPlayersValue instanceof List) {
                                List<Object> defaultPlayerIds = (List) defaultPlayersValue;
                                if (!defaultPlayerIds.isEmpty()) {
                                    for (Object playerId : defaultPlayerIds) {
                                        if (playerId instanceof String) {
                                            String uuid = (String)playerId;
                                            Player player = Player.getInstance(getActivity(), uuid);
                                            if (player != null) {
                                                defaultPlayers.add(player);
                                            }
                                        }
                                    }
                                }
                            }
                            Activity activity = getActivity();
                            if (!defaultPlayers.isEmpty() && activity != null) {
                                ArrayList<Play.PlayerScore> scores = new ArrayList<>();
                                ArrayList<Play.PlayerScore> myScores = (ArrayList<Play.PlayerScore>) mPlay.getScores().clone();
                                for (Play.PlayerScore score : myScores) {
                                    if (score.getScore() != null && !score.getScore().isEmpty()) {
                                        scores.add(score);
                                    } else {
                                        for (Player player : defaultPlayers) {
                                            if (score.getPlayer() != null && score.getPlayer().getUuid().equals(player.getUuid())) {
                                                scores.add(score);
                                                break;
                                            }
                                        }
                                    }
                                }
                                for (Player player : defaultPlayers) {
                                    boolean playerIsPresent = false;
                                    for (Play.PlayerScore score : myScores) {
                                        if (score.getPlayer() != null && player.getUuid().equals(score.getPlayer().getUuid())) {
                                            playerIsPresent = true;
                                            break;
                                        }
                                    }
                                    if (!playerIsPresent) {
                                        Play.PlayerScore score = mPlay.createScoreInstance();
                                        score.setPlay(mPlay);
                                        score.setPlayer(player);
                                        if (gameStats != null && gameStats.statsLoaded() && AppUtils.getSharedPreferences(activity).getBoolean("MarkNewPlayers", true)) {
                                            if (AppUtils.getSharedPreferenceBool(activity, "MarkNewPlayersOnlyMe", false)) {
                                                score.setNewPlayer(player.getMe() && gameStats.getPlayCountForPlayer(player) == 0);
                                            } else {
                                                score.setNewPlayer(!player.getAnonymous() && gameStats.getPlayCountForPlayer(player) == 0);
                                            }
                                        }
                                        scores.add(score);
                                    }
                                }
                                // Same team normalization as in processNewPlayerSelection: later
                                // members of each numeric team copy the first member's score, win,
                                // role and rank.
                                if (teamPlay) {
                                    // make sure every member of a team has the same score
                                    // if new players are added this is not always the case
                                    // copy score data of first team member
                                    HashMap<Integer, Play.PlayerScore> cache = new HashMap<>();
                                    for (Play.PlayerScore score : scores) {
                                        if (score.getTeam() != null && !score.getTeam().equals("")) {
                                            try {
                                                int teamNumber = Integer.parseInt(score.getTeam());
                                                if (cache.get(teamNumber) == null) {
                                                    cache.put(teamNumber, score);
                                                    continue;
                                                }
                                                Play.PlayerScore cachedScore = cache.get(teamNumber);
                                                score.setScore(cachedScore.getScore());
                                                score.setWin(cachedScore.getWin());
                                                score.setRole(cachedScore.getRole());
                                                score.setRank(cachedScore.getRank());
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }
                                mPlay.setScores(scores);
                            }
                        }
                    }
                    setDirty(true);
                }
            }

            // Role results target the score at getPopReference. An index outside the list is
            // ignored. Team plays store the option string as team role, others as role.
            ArrayList<String> roles = mItemSelector.popSelectedOptions();
            if (roles != null) {
                int position = mItemSelector.getPopReference();
                if (mPlay.getScores().size() > position) {
                    Play.PlayerScore score = mPlay.getScores().get(position);
                    String selectedRole = Play.optionStringFromList(roles);
                    if (mPlay.getUsesTeams()) {
                        score.setTeamRole(selectedRole);
                    } else {
                        score.setRole(selectedRole);
                    }
                }
            }
            // Same as above for a SelectableSet result; items named "*NONE SELECTED*", in any
            // letter case, are left out of the option string.
            SelectableSet roles2 = mItemSelector.popSelectedSet();
            if (roles2 != null) {
                int position = mItemSelector.getPopReference();
                if (mPlay.getScores().size() > position) {
                    Play.PlayerScore score = mPlay.getScores().get(position);
                    ArrayList<String> roleIds = new ArrayList<>();
                    for (SelectableItem item : roles2.getSingleItems()) {
                        if (item.getName().equalsIgnoreCase("*NONE SELECTED*")) {
                            continue;
                        }
                        roleIds.add(item.getName());
                    }
                    String selectedRole = Play.optionStringFromList(roleIds);
                    if (mPlay.getUsesTeams()) {
                        score.setTeamRole(selectedRole);
                    } else {
                        score.setRole(selectedRole);
                    }
                }
            }
        }

        TextView gameName = (TextView) view.findViewById(R.id.gameName);
        if (mPlay.getPlayedGame() != null) {
            gameName.setText(mPlay.getPlayedGame().getName());
        }

        // Opens the game picker with the current game preselected; the result comes back through
        // popSelectedGames on the next onCreateView.
        view.findViewById(R.id.gameNameRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Long> gameIds = new ArrayList<>();
                if (mPlay.getPlayedGame() != null) {
                    gameIds.add(mPlay.getPlayedGame().getId());
                }
                GamesFragment frag = GamesFragment.newInstance(new GamesFragment(), gameIds, false, null);
                pushViewController(frag, true, true, false, mPlay, false);
            }
        });

        TextView playDate = (TextView) view.findViewById(R.id.playDate);
        View playDateRow = view.findViewById(R.id.playDateRow);
        if (mPlay.getPlayDateTime() != null) {
            playDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(mPlay.getPlayDateTime()));
        }
        // The picker starts at the play's date, or today. Only year, month and day are replaced in
        // a Calendar seeded with the existing date-time, so the time of day is kept before the
        // bump to the end of that day's plays.
        playDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar theDate = Calendar.getInstance();
                theDate.setTime(mPlay.getPlayDateTime() == null ? new Date() : mPlay.getPlayDateTime());
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker dpview, int year, int month, int dayOfMonth) {
                                theDate.set(Calendar.YEAR, year);
                                theDate.set(Calendar.MONTH, month);
                                theDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                mPlay.setPlayDateTime(theDate.getTime());
                                updatePlayDateTimeToLastOnDay(mPlay);
                                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                                playDate.setText(dateFormat.format(mPlay.getPlayDateTime()));
                            }
                        },
                        theDate.get(Calendar.YEAR),
                        theDate.get(Calendar.MONTH),
                        theDate.get(Calendar.DAY_OF_MONTH));

                datePicker.show();
            }
        });

        TextView locationName = (TextView) view.findViewById(R.id.locationName);
        if (mPlay.getPlayLocation() != null) {
            locationName.setText(mPlay.getPlayLocation().getName());
        }

        // Location picker with the current location preselected; the result is handled through
        // popSelectedLocations.
        view.findViewById(R.id.locationRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Long> locations = new ArrayList<>();
                if (mPlay.getPlayLocation() != null) {
                    locations.add(mPlay.getPlayLocation().getId());
                }
                LocationsFragment frag = LocationsFragment.newInstance(new LocationsFragment(), locations, false, null);
                pushViewController(frag, true, true, false, mPlay, false);
            }
        });

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                Menu menu = popupMenu.getMenu();
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.context_play_edit_location, menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Clearing the location marks the play dirty and shows the "no location"
                        // text.
                        if (item.getItemId() == R.id.menu_clear_location) {
                            PlayEditFragment.this.setDirty(true);
                            mPlay.setPlayLocation(null);
                            locationName.setText(getString(R.string.no_location));
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Opens the player picker with the non-anonymous players preselected; anonymous entries
        // have no id to pass. A pending undo snackbar is dismissed first, and the flag blocks
        // location default players from then on.
        view.findViewById(R.id.selectPlayersRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }

                ArrayList<Long> playerIds = new ArrayList<>();
                for (Play.PlayerScore score : mPlay.getScores()) {
                    if (score.getPlayer() != null && !score.getPlayer().getAnonymous()) {
                        playerIds.add(score.getPlayer().getId());
                    }
                }
                Bundle arguments = new Bundle();
                arguments.putBoolean("showTeamAnonymous", true);
                PlayersFragment frag = PlayersFragment.newInstance(new PlayersFragment(), playerIds, true, arguments);
                pushViewController(frag, true, true, true, mPlay, false);
                playerSelectorOrScoreSheetOpened = true;
            }
        });

        // Sorts with mode 3 and the play's scoring direction before the adapter is built. The undo
        // action uses the same call, so restored rows land in the same order.
        mPlay.sortScores(3, mPlay.isHighestScoreWins());

        view.findViewById(R.id.playDetailRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen edits the same play object through setEditObject, so the
                // screen is marked dirty before it opens.
                setDirty();
                if (getActivity() instanceof EditActivity) {
                    ((EditActivity) getActivity()).setEditObject(mPlay);
                }
                pushViewController(new PlayEditDetailFragment(), true, true, false, mPlay, false);
            }
        });
        updatePlayDetailsLabels(view);
        view.findViewById(R.id.playSettingsRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings need a game. The current timer state is copied into the play so the
                // settings screen shows it.
                if (mPlay.getPlayedGame() == null) {
                    Snackbar.make(PlayEditFragment.this.getView(), getString(R.string.select_a_game_first), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                setDirty();
                mPlay.setHasPlayTimer(playTimer != null);
                if (getActivity() instanceof EditActivity) {
                    ((EditActivity) getActivity()).setEditObject(mPlay);
                }
                pushViewController(new PlayEditSettingsFragment(), true, true, false, mPlay, false);
            }
        });
        final TextView playRoundsText = (TextView) view.findViewById(R.id.playRoundsText);
        // Rounds show "-" while 0. A tap on any of the four round views adds one; there is no way
        // to count down on this screen.
        playRoundsText.setText(mPlay.getRounds() == 0 ? "-" : String.format("%d", mPlay.getRounds()));
        setPlayDurationText(view);

        Button addRoundButton = (Button) view.findViewById(R.id.add_round_button);

        final View roundsLayout = view.findViewById(R.id.roundsLayout);
        final TextView playRoundsHeader = (TextView) view.findViewById(R.id.playRoundsHeader);
        View.OnClickListener roundsHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.provideHapticFeedback(view, false);
                mPlay.setRounds(mPlay.getRounds() + 1);
                playRoundsText.setText(mPlay.getRounds() == 0 ? "-" : String.format("%d", mPlay.getRounds()));
            }
        };
        playRoundsText.setOnClickListener(roundsHandler);
        addRoundButton.setOnClickListener(roundsHandler);
        playRoundsHeader.setOnClickListener(roundsHandler);
        roundsLayout.setOnClickListener(roundsHandler);

        View timerButton = view.findViewById(R.id.footerTimerButton);
        TextView timerText = view.findViewById(R.id.footerTimerText);
        ImageView timerImage = view.findViewById(R.id.footerTimerImage);
        View randomizeButton = view.findViewById(R.id.footerRandomizeButton);
        TextView randomizeText = view.findViewById(R.id.footerRandomizeText);
        View sheetButton = view.findViewById(R.id.footerSheetButton);

        timerImage.setImageResource(R.drawable.stopwatch_thin);
        timerButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.dark_button_background));
        // On detail widths of 320 or less the randomize button uses the shorter label.
        randomizeText.setText(getString(AppUtils.getDetailScreenWidth(getActivity(), false) <= 320 ? R.string.player : R.string.start_player));

        // Long press on the timer button opens settings in timer-edit mode (a game is required); a
        // single tap toggles the timer with haptic feedback.
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                if (mPlay.getPlayedGame() == null) {
                    Snackbar.make(view, getString(R.string.select_a_game_first), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                setDirty();
                mPlay.setHasPlayTimer(playTimer != null);
                mPlay.setEditPlayTimer(true);
                if (getActivity() instanceof EditActivity) {
                    ((EditActivity) getActivity()).setEditObject(mPlay);
                }
                pushViewController(new PlayEditSettingsFragment(), true, true, false, mPlay, false);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                AppUtils.provideHapticFeedback(view, false);
                toggleTimer();
                return true;
            }
        });

        timerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Keeps stats already created by a game change above. Otherwise new stats are loaded for
        // the played game, unless the play already carries stats, which are reused. The load
        // callback recomputes new-player marks only for unsaved plays that were not restored.
        if (gameStats == null) {
            if (mPlay.getPlayedGame() != null && mPlay.getGameStats() == null) {
                gameStats = new BGSGameStats(mPlay.getPlayedGame(), new BGSGameStats.GameStatsCallback() {
                    @Override
                    public void gameStatsLoaded(BGSGameStats stats) {
                        if (mPlay.getId() == null && !restoringFromPlayCache) {
                            setIsNewOnPlayers();
                        }
                        if (myPlayScoreRecyclerViewAdapter != null) {
                            myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        setStatsLabels(view);
                    }
                });
                mPlay.setGameStats(gameStats);
            } else {
                // use stats from loaded game if available
                gameStats = mPlay.getGameStats();
            }
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.playersList);
        // Nested scrolling is turned off for the player list.
        recyclerView.setNestedScrollingEnabled(false);
        // Set the adapter
        Context context = recyclerView.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        myPlayScoreRecyclerViewAdapter = new MyPlayScoreRecyclerViewAdapter(getActivity(), mPlay, this);
        recyclerView.setAdapter(myPlayScoreRecyclerViewAdapter);

        updateOtherWinnersRow(view);

        // Team plays get no swipe actions (null listener), but row dragging works for all plays. A
        // left swipe removes the score, keeps it for undo, and updates the snackbar and the
        // randomize button. A right swipe opens the per-player editor for that score.
        mItemTouchHelper = AppUtils.addSwipeListenerToRecyclerView(getActivity(),
                recyclerView,
                0,
                R.color.swipe_delete_background,
                R.drawable.ic_delete_white,
                R.color.swipe_edit_background,
                R.drawable.ic_edit_white,
                mPlay.getUsesTeams() ? null : new AppUtils.SwipeActionListener() {
                    @Override
                    public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                        return true;
                    }

                    @Override
                    public void swipedLeft(int position) {
                        if (deletedPlayerScores == null) {
                            deletedPlayerScores = new ArrayList<>();
                        }

                        Play.PlayerScore score = mPlay.getScores().remove(position);
                        deletedPlayerScores.add(score);
                        setDirty(true);
                        myPlayScoreRecyclerViewAdapter.notifyItemRemoved(position);
                        showUndoSnackbar();
                        setRandomButtonEnabled();
                    }

                    @Override
                    public void swipedRight(int position) {
                        setDirty();
                        if (getActivity() instanceof EditActivity) {
                            ((EditActivity) getActivity()).setEditObject(mPlay);
                        }
                        mPlay.setEditScoreObject(mPlay.getScores().get(position));
                        pushViewController(new PlayEditPlayerFragment(), true, true, false, null, false);
                        playerSelectorOrScoreSheetOpened = true;
                    }
                },
                new AppUtils.MoveActionsListener() {
                    // move reorders rows live during the drag; moveDone commits the order through
                    // the adapter only when the drop position differs from the start.
                    @Override
                    public void move(int fromPosition, int targetPosition) {
                        lastMoveToPosition = targetPosition;
                        myPlayScoreRecyclerViewAdapter.moveItem(fromPosition, targetPosition);
                    }

                    @Override
                    public void moveDone(RecyclerView.ViewHolder viewHolder) {
                        if (movingPosition == lastMoveToPosition) {
                            return;
                        }

                        myPlayScoreRecyclerViewAdapter.moveDone();
                    }

                    @Override
                    public void moveStarted(RecyclerView.ViewHolder viewHolder) {
                        movingPosition = viewHolder.getAdapterPosition();
                    }

                    @Override
                    public boolean moveWithLongPressAllowed() {
                        return true;
                    }
                });
        setStatsLabels(view);
        enableScoreSheet = true;
        // Loads a score-sheet template for the game's BGG id, or for the SheetAltBggId from the
        // game metadata when that is positive. Games without a positive id get none. Loading is
        // asynchronous, and the sheet icon is updated when it finishes and the view still exists.
        if (scoreSheetTemplate == null && mPlay != null && mPlay.getPlayedGame() != null) {
            Integer bggId = mPlay.getPlayedGame().getBggId();
            Integer altSheetBggId = (Integer) AppUtils.valueForKeyInMetaData("SheetAltBggId", mPlay.getPlayedGame().getMetaData());
            if (altSheetBggId != null && altSheetBggId > 0) {
                bggId = altSheetBggId;
            }
            if (bggId != null && bggId > 0) {
                AppUtils.ScoreSheetResult result = new AppUtils.ScoreSheetResult() {

                    @Override
                    public void loadFailed() {
                        // no action
                    }

                    @Override
                    public void loadFinished(String sheetTemplate) {
                        scoreSheetTemplate = sheetTemplate;
                        if (getView() != null) {
                            setScoreSheetButtonIcon();
                        }
                    }
                };
                AppUtils.loadScoreSheet(getActivity(), bggId, result, false);
            }
        }
        AppUtils.setSharedPreferenceBool(getActivity(), "RestorePlayIfNotRestoredBySystem", false);

        return view;
    }

    /**
     * Unlike the row's own picker, this sets the date on a Calendar taken at the current moment,
     * so the current time of day is kept before the same-day bump.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        mPlay.setPlayDateTime(c.getTime());
        updatePlayDateTimeToLastOnDay(mPlay);
        setDirty();

        TextView playDate = (TextView) getView().findViewById(R.id.playDate);
        if (mPlay.getPlayDateTime() != null) {
            playDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(mPlay.getPlayDateTime()));
        }
    }

    /**
     * Stops the tick task and the now-playing service, then unbinds, since the connection belongs
     * to this fragment's mConnection.
     */
    @Override
    public void onDestroy() {
        if (playTimer != null) {
            playTimer.cancel();
        }
        if (getNowPlayingService() != null) {
            getNowPlayingService().stop();
            if (getActivity() != null) {
                getActivity().unbindService(mConnection);
            }
            setNowPlayingService(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mItemSelector = null;
    }

    /**
     * Delete asks for confirmation; after deletion the play must not be restored, and the screen
     * goes back. Hide records a minimized play and finishes; minimizing makes onStop write the
     * minimized cache file.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_delete) {
            AppUtils.DeleteDialogResult result = new AppUtils.DeleteDialogResult() {
                @Override
                public void deletionCancelled() {
                }

                @Override
                public void dialogCancelled() {
                }

                @Override
                public void objectDeleted() {
                    //no need to restore a deleted play
                    AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", true);
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            };
            AppUtils.askAndDeletePlay(getActivity(), mPlay, result);
            return true;
        }
        if (id == R.id.menu_hide) {
            AppUtils.setSharedPreferenceBool(getActivity(), "HasMinimizedPlay", true);
            minimizing = true;
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides hiding the keyboard and saving the scroll offset, clearing fragmentVisible stops the
     * timer's UI posts; the timer keeps counting.
     */
    @Override
    public void onPause() {
        super.onPause();
        fragmentVisible = false;
        hideScoreKeyboard(getView().findViewById(R.id.scoreKeyboard));
        NestedScrollView scrollView = getView().findViewById(R.id.scrollView);
        savedScrollPosition = scrollView != null ? scrollView.getScrollY() : 0;
    }

    /**
     * Called after the notification permission is granted. It starts the service for new plays or
     * plays with a timer when none is running yet.
     */
    public void onPostNotificationPermissionGranted() {
        if ((mPlay.isHasPlayTimer() || isNewPlay) && getNowPlayingService() == null) {
            setupNowPlayingService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentVisible = true;

        // A play that has lost its start player (for example after players changed) unlocks the
        // randomizer.
        if (hasNoStartPlayer()) {
            enableStartPlayerRandomizer = true;
        }

        if (myPlayScoreRecyclerViewAdapter != null) {
            myPlayScoreRecyclerViewAdapter.setIsOrdering(false);
        }

        // Opens the game picker once with selection mandatory, and sets the
        // shouldNotSetRestoreEditPlay preference. Otherwise the activity's floating button is
        // hidden.
        if (autoNavigateToGameSelection) {
            autoNavigateToGameSelection = false;
            ArrayList<Long> gameIds = new ArrayList<>();
            Bundle arguments = new Bundle();
            arguments.putBoolean("selectionMandatory", true);
            GamesFragment frag = GamesFragment.newInstance(new GamesFragment(), gameIds, false, arguments);
            pushViewController(frag, true, true, false, mPlay, false);
            AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", true);
        } else {
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
            if (fab != null) {
                fab.hide();
            }
        }
        if (mPlay.getId() == null) {
            getActivity().setTitle(getString(R.string.title_new_play));
        } else {
            getActivity().setTitle(getText(R.string.title_edit_play));
        }
        if (mPlay.isDirty()) {
            setDirty(true);
        }
        // Score-sheet scores count only when the play has a non-empty sheet and a game, and the
        // sheet model reports scores for it.
        playHasScoreSheetScores = false;
        if (mPlay.getScoresheet() != null &&
                mPlay.getScoresheet().length() > 0 &&
                mPlay.getPlayedGame() != null) {
            ScoreSheet model = ScoreSheet.getInstance(mPlay, mPlay.getScoresheet(), mPlay.isHighestScoreWins());
            if (model != null && model.hasScores(mPlay)) {
                playHasScoreSheetScores = true;
            }
        }
        displayScoreSetting();
        updateNotificationsBar();
        View sheetButton = getView().findViewById(R.id.footerSheetButton);
        sheetButton.setVisibility(enableScoreSheet ? View.VISIBLE : View.GONE);
        setScoreSheetButtonIcon();
        sheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScoreSheet();
            }
        });
        View randomizeButton = getView().findViewById(R.id.footerRandomizeButton);
        setRandomButtonEnabled();
        // Starting a draw clears every current start player and all exclusions. With no eligible
        // players, no dialog opens.
        randomizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlay.getScores().size() < 1) {
                    return;
                }
                for (Play.PlayerScore score : mPlay.getScores()) {
                    score.setStartPlayer(false);
                }
                myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
                scoresExcludedFromRandomizing.clear();
                List<Play.PlayerScore> choices = getRandomPlayerChoices();
                if (choices.isEmpty()) {
                    return;
                }
                createRandomizerDialog(choices);
            }
        });
        final ImageView reorderButton = (ImageView) getView().findViewById(R.id.reorderButton);
        final TextView playersHeader = (TextView) getView().findViewById(R.id.playersHeader);
        int newScoresSize = mPlay.getScoresCount();
        // The player count appears only above four players, for example "Players (5)". The reorder
        // control is hidden when there are no players; tapping the header acts like the reorder
        // button.
        playersHeader.setText(getString(R.string.players_header) + (newScoresSize > 4 ? " (" + newScoresSize + ")" : ""));

        if (newScoresSize == 0) {
            reorderButton.setVisibility(View.GONE);
        } else {
            reorderButton.setVisibility(View.VISIBLE);
            reorderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myPlayScoreRecyclerViewAdapter != null) {
                        myPlayScoreRecyclerViewAdapter.toggleIsOrdering();
                    }
                }
            });
            playersHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reorderButton.callOnClick();
                }
            });
        }
        // The notes icon is gray when the game has no notes and invisible without a game.
        ImageView gameNotesIcon = (ImageView) getView().findViewById(R.id.gameNotesIcon);
        if (mPlay.getPlayedGame() == null) {
            gameNotesIcon.setVisibility(View.INVISIBLE);
        } else {
            gameNotesIcon.setVisibility(View.VISIBLE);
            gameNotesIcon.setImageResource(mPlay.getPlayedGame().hasNotes() ?
                    R.drawable.icon_notes : R.drawable.icon_notes_gray);
            gameNotesIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameNotesFragment frag = GameNotesFragment.newInstance(mPlay.getPlayedGameId(), 0L, 0L);
                    pushViewController(frag, true, true, false, mPlay, false);
                }
            });
        }
        updateTags(getView());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Applies timer changes made on the settings screen once, via a flag the play carries: a
        // timer is created or cancelled to match hasPlayTimer, and the service is started or
        // updated.
        if (mPlay.isShouldUpdatePlayTimer()) {
            mPlay.setShouldUpdatePlayTimer(false);
            if (mPlay.isHasPlayTimer()) {
                if (playTimer == null) {
                    playTimer = createPlayTimer();
                }
            } else if (playTimer != null) {
                playTimer.cancel();
                playTimer = null;
            }
            if (getNowPlayingService() == null) {
                setupNowPlayingService();
            } else {
                getNowPlayingService().update(mPlay, this);
            }
            setPlayDurationText(getView());
        }
        NestedScrollView scrollView = getView().findViewById(R.id.scrollView);
        if (scrollView != null) {
            scrollView.scrollTo(0, savedScrollPosition);
        }
        // Cleared on every resume, so onStop writes a cache only when this preference has been set
        // to true after this point.
        AppUtils.setSharedPreferenceBool(getActivity(), "shouldSaveEditPlay", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    /**
     * Writes the same bundle as onSaveInstanceState, plus savedPlayId for saved plays, to the
     * minimized or edit cache file as a marshalled Parcel. A normal edit cache sets
     * shouldRestoreEditPlay; a failure clears it. shouldSaveEditPlay is cleared in all cases, so
     * each request produces at most one write.
     */
    @Override
    public void onStop() {
        if (AppUtils.getSharedPreferenceBool(getActivity(), "shouldSaveEditPlay", false))
        {
            // save data in a cache file so the play can be restored
            Bundle savedInstanceState = new Bundle();
            saveInstanceState(savedInstanceState);
            if (mPlay != null && mPlay.getId() != null && mPlay.getId() != 0)
            {
                savedInstanceState.putLong("savedPlayId", mPlay.getId());
            }
            Log.d(this.getClass().getName(), "Writing editPlayCache bundle");
            FileOutputStream outstream = null;
            try
            {
                outstream = getActivity().openFileOutput(minimizing ?
                                MINIMIZED_PLAY_CACHE_FILE_NAME :
                                EDIT_PLAY_CACHE_FILE_NAME,
                        Context.MODE_PRIVATE);
                Parcel parcel = Parcel.obtain();
                savedInstanceState.writeToParcel(parcel, 0);
                outstream.write(parcel.marshall());
                outstream.flush();
                outstream.close();
                if (!minimizing) {
                    AppUtils.setSharedPreferenceBool(getActivity(), "shouldRestoreEditPlay", true);
                }
            }
            catch (Exception ex)
            {
                Log.d(this.getClass().getName(), "Failed to write temp play bundle to temp file: " + ex);
                AppUtils.setSharedPreferenceBool(getActivity(), "shouldRestoreEditPlay", false);
            }
            finally
            {
                if (outstream != null)
                {
                    try
                    {
                        outstream.close();
                    }
                    catch (Exception ex2)
                    {

                    }
                }
                AppUtils.setSharedPreferenceBool(getActivity(), "shouldSaveEditPlay", false);
                Log.d(this.getClass().getName(), "ShouldRestoreEditPlay = " + AppUtils.getSharedPreferenceBool(getActivity(), "shouldRestoreEditPlay", false));
            }
        }
        super.onStop();
    }

    /**
     * Clears RestorePlayIfNotRestoredBySystem whenever the system restores this view, as well as
     * in onCreateView.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        //indicate the screen was at least seen by user in case system restored state from saveInstanceState()
        AppUtils.setSharedPreferenceBool(getActivity(), "RestorePlayIfNotRestoredBySystem", false);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    boolean saveChanges() {
        if (mPlay == null) {
            // nothing to save
            return true;
        }
        // A play cannot be saved without a game; the snackbar explains why and the screen stays.
        if (mPlay.getPlayedGame() == null) {
            Snackbar.make(getView(), getActivity().getString(R.string.error_no_game_selected), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }

        // A blank play with no winner ever set, no winner and no score-sheet scores is stored as
        // the no-win/lose variant of its scoring direction and cooperative flag.
        if (mPlay.isBlankPlay() && !mPlay.isWinnerSetAtLeastOnce() && !hasWinner() && !playHasScoreSheetScores) {
            if (mPlay.isNoScores()) {
                if (mPlay.isCooperative()) {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_NO_SCORES);
                } else {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_NO_SCORES);
                }
            } else if (mPlay.isHighestScoreWins()) {
                if (mPlay.isCooperative()) {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_HIGHEST_WINS);
                } else {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_HIGHEST_WINS);
                }
            } else {
                if (mPlay.isCooperative()) {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COOP_LOWEST_WINS);
                } else {
                    mPlay.setScoringSetting(Play.SCORING_SETTING_NO_WIN_LOSE_COMP_LOWEST_WINS);
                }
            }
        }
        if (mPlay.isRankShouldBeUpdated()) {
            if (AppUtils.getSharedPreferenceBool(getActivity(), "AutoAssignRanks", false)) {
                mPlay.assignRanks();
            }
        }
        // Finalizes the timer: a running counter is brought up to date, and the timer is paused
        // for good. A duration is stored only for a non-zero counter at or above the margin
        // (default 120 s), or when the time was set by hand.
        mPlay.setPlayerCount();
        if(!mPlay.isPlayTimerPaused()) {
            mPlay.updatePlayTimeCounter();
        }
        mPlay.setPlayTimerPaused(true);
        int playTimerMargin = AppUtils.getSharedPreferenceInt(getActivity(), "PlayTimerMarginValue", 2) * 60;
        if ((mPlay.getPlayTimeCounter() > 0 && mPlay.getPlayTimeCounter() >= playTimerMargin) || mPlay.isPlayTimeSetManually()) {
            int seconds = mPlay.getPlayTimeCounter();
            // Up to 60 s becomes 1 minute. Longer counts round to the nearest minute with half up:
            // 149 s gives 2 + 0 = 2 minutes, 150 s gives 2 + 1 = 3 minutes.
            if (seconds > 0 && seconds <= 60) {
                mPlay.setDuration(1);
            } else {
                int minutes = (seconds / 60) + ((seconds % 60) >= 30 ? 1 : 0);
                mPlay.setDuration(minutes);
            }
        }
        // A play without a date gets the current date and time.
        if (mPlay.getPlayDateTime() == null) {
            mPlay.setPlayDateTime(new Date());
        }
        mPlay.saveToDatabase(getActivity());
        mPlay.saveTempTags();
        // Cloud and BGG saves run asynchronously. If BGG posts the play and gives it a new id
        // while cloud sync is not allowed at that moment, the flag is set. When the cloud save
        // callback later finds the flag set and sync allowed, it sends the play again, so the
        // cloud copy also receives the BGG id.
        final boolean[] shouldUpdateCloudAgain = new boolean[] {false};
        final Activity postActivity = AppUtils.getMainActivity() == null ?
                getActivity() :
                AppUtils.getMainActivity();
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            ArrayList<Play> dcList = new ArrayList<Play>(Collections.singletonList(mPlay));
            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(dcList, true, new Date(), new BGStatsAppComSyncer.SyncCallbackHandler() {
                @Override
                public void syncDone(boolean successful, int totalItemCountToSync, int itemCountSynced, String exceptionDescription) {
                    if (shouldUpdateCloudAgain[0] && AppUtils.getCloudSyncer(postActivity).shouldDoSync()) {
                        AppUtils.getCloudSyncer(postActivity).savePlayToCloud(mPlay, false);
                    }
                }
            });
        }
        if (AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false)) {
            BGGPlaySyncActor bggActor = new BGGPlaySyncActor();
            Integer oldId = mPlay.getBggId();
            bggActor.doSyncToBgg(postActivity, mPlay, gameHasChanged, false, new BGGPlaySyncActor.BggSyncCompletionHandler() {
                @Override
                public void bggSyncStatusUpdate(Play play, boolean newPostDone, boolean dbUpdated) {
                    // Counts as changed when the play had no BGG id before, or now has a different
                    // one.
                    boolean bggIdChanged = (oldId != null) && oldId.equals(play.getBggId()) ? false :true;
                    if (newPostDone && dbUpdated && bggIdChanged) {
                        if (AppUtils.getCloudSyncer(postActivity).shouldDoSync()) {
                            AppUtils.getCloudSyncer(postActivity).savePlayToCloud(mPlay, false);
                        } else {
                            shouldUpdateCloudAgain[0] = true;
                        }
                    }
                }
            });
        }

        Intent intent = new Intent();
        // New plays return their created id to the calling activity as an OK result.
        if (mPlayId == 0) {
            intent.putExtra("createdPlayId", mPlay.getId());
            getActivity().setResult(Activity.RESULT_OK, intent);
        }

        AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", true);

        return true;
    }

    public void setDirty() {
        setDirty(true);
    }

    public void setFocusedScoreField(EditText focusedScoreField, int focusedPosition) {
        this.focusedScoreField = focusedScoreField;
        this.focusedPosition = focusedPosition;
    }

    /**
     * Works only with MarkNewPlayers on and stats present. Anonymous players are skipped, as are
     * all but "me" with MarkNewPlayersOnlyMe. "me" is never new when the game is marked played. A
     * player is new at zero plays, or at one play when this play is already saved and so is
     * counted in the stats. Example: a saved play with count 1 is new; an unsaved one with count 1
     * is not.
     */
    public void setIsNewOnPlayers() {
        if (getActivity() == null || !AppUtils.getSharedPreferences(getActivity()).getBoolean("MarkNewPlayers", true) || gameStats == null) {
            return;
        }
        boolean onlyMePlayers = AppUtils.getSharedPreferenceBool(getActivity(), "MarkNewPlayersOnlyMe", false);
        int extraPlays = (mPlay.getId() == null) ? 1 : 0;
        for (Play.PlayerScore score : mPlay.getScores()) {
            if (score.getPlayer().getAnonymous() || (onlyMePlayers && !score.getPlayer().getMe())) {
                continue;
            }
            if (score.getPlayer().getMe() && mPlay.getPlayedGame().markedPlayed()) {
                score.setNewPlayer(false);
                continue;
            }
            int playCount = gameStats.getPlayCountForPlayer(score.getPlayer());
            score.setNewPlayer((playCount == 0) || ((playCount == 1) && (extraPlays == 0)));
        }
    }

    /**
     * Uses the custom score keyboard when the layout has one. The previous key is disabled on the
     * first row, and the next key turns into "done" on the last row. Without it the system soft
     * keyboard is shown or hidden.
     */
    public void setScoreKeyboardVisible(boolean visible) {
        if (getView() == null) {
            return;
        }
        View numberKeyboard = getView().findViewById(R.id.scoreKeyboard);
        if (numberKeyboard != null) {
            if (visible) {
                scoreHelper.showScoreKeyboard(numberKeyboard, mPlay.getPlayedGame() == null ? null : mPlay.getPlayedGame().getUuid());
                EditText prevField = myPlayScoreRecyclerViewAdapter.scoreFieldForPosition(focusedPosition - 1);
                EditText nextField = myPlayScoreRecyclerViewAdapter.scoreFieldForPosition(focusedPosition + 1);
                ImageButton prevKey = (ImageButton)getView().findViewById(R.id.button_prev);
                prevKey.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                        prevField != null ? R.drawable.keyboard_prev : R.drawable.keyboard_prev_disabled));
                getView().findViewById(R.id.button_prev).setEnabled(prevField != null);
                ImageButton nextKey = (ImageButton)getView().findViewById(R.id.button_next);
                nextKey.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                        nextField == null ? R.drawable.keyboard_done : R.drawable.keyboard_next));
            } else {
                hideScoreKeyboard(numberKeyboard);
            }
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Marks the play dirty before opening the sheet with the loaded template (possibly null).
     * Opening the sheet also blocks location default players from replacing the player list.
     */
    public void showScoreSheet() {
        mPlay.setDirty(true);
        if (getActivity() instanceof EditActivity) {
            ((EditActivity) getActivity()).setEditObject(mPlay);
        }
        pushViewController(PlayEditScoreSheetFragment.newInstance(scoreSheetTemplate, false, false, true, 0L), true, true, false, null, false);
        playerSelectorOrScoreSheetOpened = true;
    }

    public void startReorderDrag(RecyclerView.ViewHolder holder) {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(holder);
        }
    }

    /**
     * When the play asks for a new Timer, one is created. If no service runs yet, setting it up
     * starts it with the current play, so the extra update is skipped. The text refreshes either
     * way.
     */
    @Override
    public void toggleTimer() {
        setDirty();
        boolean updateService = true;
        if (mPlay.toggleTimer(playTimer)) {
            playTimer = createPlayTimer();
            if (getNowPlayingService() == null) {
                setupNowPlayingService();
                updateService = false;
            }
        }
        setPlayDurationText(getView());
        if (getNowPlayingService() != null && updateService) {
            getNowPlayingService().update(mPlay, this);
        }
    }

    /**
     * Keeps the play order within a day. It finds the latest other play on the same calendar day
     * (compared as yyyyMMdd), and when this play's time is earlier, moves it to one minute after
     * that play. Example: plays at 14:00 and 20:30 and a new time of 12:00 give 20:31. A latest
     * play at 23:59 would move it past midnight, so the time is then left as it was.
     */
    public void updatePlayDateTimeToLastOnDay(Play toPlay) {
        DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
        List<Play> plays = dataLoader.getPlaysOnDate(toPlay.getPlayDateTime(), null, null);
        if (plays.size() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String dateString = format.format(toPlay.getPlayDateTime());
            Date maxDate = null;
            for (Play play : plays) {
                // Skips this play itself, plays on other days, and plays not later than the
                // current maximum.
                if (play.getId().equals(toPlay.getId()) || !dateString.equals(format.format(play.getPlayDateTime())) || (maxDate != null && !maxDate.before(play.getPlayDateTime()))) {
                    continue;
                }
                maxDate = play.getPlayDateTime();
            }
            if ((maxDate != null) && toPlay.getPlayDateTime().before(maxDate)) {
                Calendar adjustedCalendar = Calendar.getInstance();
                adjustedCalendar.setTime(maxDate);
                adjustedCalendar.add(Calendar.MINUTE, 1);
                // only add 1 minute if that still happens on the same day
                if (dateString.equals(format.format(adjustedCalendar.getTime()))) {
                    toPlay.setPlayDateTime(adjustedCalendar.getTime());
                }
            }
        }
    }

    /**
     * Unsaved plays report RESULT_CANCELED with createdPlayId -1 before the base discard runs.
     */
    @Override
    public void willDiscard() {
        if (mPlay.getId() == null || mPlay.getId() == 0) {
            Intent intent = new Intent();
            intent.putExtra("createdPlayId", -1L);
            getActivity().setResult(Activity.RESULT_CANCELED, intent);
        }

        AppUtils.setSharedPreferenceBool(getActivity(), "shouldNotSetRestoreEditPlay", true);

        super.willDiscard();
    }
}
