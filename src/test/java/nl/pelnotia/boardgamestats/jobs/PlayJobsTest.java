package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.dialogMessage;
import static nl.pelnotia.boardgamestats.TestApp.dialogShowing;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.startController;
import static nl.pelnotia.boardgamestats.TestApp.started;
import static nl.pelnotia.boardgamestats.TestApp.tap;
import static nl.pelnotia.boardgamestats.TestApp.touch;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GameNotesFragment;
import nl.pelnotia.boardgamestats.fragments.PlayEditFragment;
import nl.pelnotia.boardgamestats.fragments.PlayOverviewFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.ImageViewerActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.NowPlayingService;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import standin.HelpdeskStandIn;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp") // a tall screen lays out every row of the short lists
public class PlayJobsTest {

    private NowPlayingService nowPlaying;

    /**
     * Android creates the play editor's NowPlayingService and hands its binder to bindService.
     */
    @Before
    public void deliverTheServiceBinder() throws Exception {
        nowPlaying = Robolectric.buildService(NowPlayingService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NowPlayingService.class), nowPlaying.onBind(null));
    }

    // The overview's FAB opens the play editor; a game, two players and their scores are saved as a play
    @Test
    public void recordsAPlayFromTheOverview() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        EditActivity edit = newPlayOfAliceAndBob(main);
        enterScore(edit, "Alice", "42");
        enterScore(edit, "Bob", "17");
        Play play = save(edit);
        assertEquals(game.getId(), play.getPlayedGameId());
        List<Play.PlayerScore> scores = play.getScores(edit);
        assertEquals(2, scores.size());
        assertEquals("42", scores.get(0).getScore());
        assertTrue(scores.get(0).getWin());
        assertEquals("17", scores.get(1).getScore());
        assertFalse(scores.get(1).getWin());
        assertTrue(edit.isFinishing());
    }

    // The comment row of a viewed play opens the notes screen; the saved note becomes the play's comments
    @Test
    public void keepsNotesOnAPlay() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = seedPlay(main, seedGame(main, "Lantern Harbor"), seedPlayer(main, "Alice", true), "30", daysAgo(1));
        viewPlay(main, "Lantern Harbor");

        shown(main).getView().findViewById(R.id.commentRow).performClick();
        TestApp.idle();
        saveNote(main, "Close game, rematch soon");
        assertEquals("Close game, rematch soon", Play.getInstance(main, play.getId()).getComments());
    }

    // A photo picked for a viewed play is copied into the app, listed with the play and opens in the image viewer
    @Test
    public void addsAndViewsAPlayPhoto() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = seedPlay(main, seedGame(main, "Lantern Harbor"), seedPlayer(main, "Alice", true), "30", daysAgo(1));
        Intent picker = imageChooser(main);
        File photo = new File(main.getCacheDir(), "table.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestApp.idle();

        List<String> images = Play.getInstance(main, play.getId()).getPlayImages();
        assertEquals(1, images.size());
        assertTrue(Play.isLocalImage(main, images.get(0)));
        RecyclerView list = shown(main).getView().findViewById(R.id.imageRecyclerView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get());
    }

    // Branch: a camera photo is kept with the play and, with "save a copy to the gallery" on, also saved
    // to the gallery through saveImageToLocalStorage
    @Test
    public void aCameraPhotoIsAlsoSavedToTheGallery() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = seedPlay(main, seedGame(main, "Lantern Harbor"), seedPlayer(main, "Alice", true), "30", daysAgo(1));
        AppUtils.setSharedPreferenceBool(main, "SaveCopyOfNewPhotosToGallery", true);
        Intent chooser = imageChooser(main);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri cameraFile = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(new File(main.getFilesDir(), "images"), cameraFile.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ByteArrayOutputStream galleryFile = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), galleryFile);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        TestApp.idle();

        assertEquals(1, Play.getInstance(main, play.getId()).getPlayImages().size());
        assertTrue(galleryFile.size() > 0);
        ContentValues gallery = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(gallery.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpg"));
        assertEquals("Pictures/" + main.getString(R.string.app_name), gallery.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    // The timer runs with a live notification whose action pauses it; the saved play keeps the time in minutes
    @Test
    public void timesAPlayWithTheNowPlayingNotification() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor");
        AppUtils.setSharedPreferenceInt(main, "PlayTimerMarginValue", 0);
        main.findViewById(R.id.fab).performClick();
        EditActivity edit = startedEditActivity(main);
        tap(shown(edit).getView(), "Lantern Harbor");

        touch(edit.findViewById(R.id.footerTimerButton));
        Notification notification = shadowOf(nowPlaying).getLastForegroundNotification();
        assertEquals("Playing Lantern Harbor", shadowOf(notification).getContentTitle().toString());
        Thread.sleep(1100);
        Notification running = shadowOf(edit.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Pause timer", running.actions[0].title.toString());
        running.actions[0].actionIntent.send();
        TestApp.idle();
        Notification paused = shadowOf(edit.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Continue timer", paused.actions[0].title.toString());

        assertEquals(1, (int) save(edit).getDuration());
    }

    // A tap in the plays list opens the play; a swipe to the left shows the next (older) play of that list
    @Test
    public void viewsAPlayAndSwipesToTheNextOne() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        Player alice = seedPlayer(main, "Alice", true);
        Play older = seedPlay(main, game, alice, "30", daysAgo(2));
        Play newer = seedPlay(main, game, alice, "55", daysAgo(1));

        viewPlay(main, "Lantern Harbor");
        assertEquals((long) newer.getId(), shownPlayId(main));
        swipeLeft(shown(main).getView());
        assertEquals((long) older.getId(), shownPlayId(main));
        waitFor(shown(main).getView(), "30");
        // the previous and next buttons show shapes told apart
        assertNotEquals(((GradientDrawable) ((ImageView) shown(main).getView().findViewById(R.id.prevPlay)).getDrawable()).getShape(),
                ((GradientDrawable) ((ImageView) shown(main).getView().findViewById(R.id.nextPlay)).getDrawable()).getShape());
        // without the Power expansion the play shows no tags row
        assertFalse(shown(main).getView().findViewById(R.id.noTagsText).isShown());
    }

    // A viewed play is edited through the play editor and then deleted from its menu
    @Test
    public void editsAndDeletesAPlay() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        Player alice = seedPlayer(main, "Alice", true);
        Play play = seedPlay(main, game, alice, "30", daysAgo(1));
        viewPlay(main, "Lantern Harbor");

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_edit));
        EditActivity edit = startedEditActivity(main);
        enterScore(edit, "Alice", "31");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();
        assertEquals("31", Play.getInstance(main, play.getId()).getScores(main).get(0).getScore());

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_delete));
        dialogShowing(main.getString(R.string.alert_deleting_play_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNull(Play.getInstance(main, play.getId()));
        assertEquals(0, AppUtils.getDataLoader(main).getAllPlays(10, 0, null, null).size());
    }

    // With teams: in the editor's player picker, moving a scored player to a team whose player has a score asks first
    @Test
    public void movingAScoredPlayerToAScoredTeamAsksFirst() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = lanternHarborPlayOfYesterday(main, true);
        addScore(play, seedPlayer(main, "Alice", true), "42", true, 1, "0", null);
        addScore(play, seedPlayer(main, "Carol", false), "42", false, 1, "0", null);
        addScore(play, seedPlayer(main, "Bob", false), "17", false, 2, "1", null);
        EditActivity edit = saveAndEdit(main, play);
        tap(shown(edit).getView(), "Select players");
        shown(edit).getView().findViewById(R.id.teamSelector2).performClick();
        TestApp.idle();
        tap(shown(edit).getView(), "Alice");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(R.string.alert_moving_player_to_team_title)));
        assertEquals(edit.getString(R.string.alert_moving_player_to_team_text, "Alice", "42", 1, "17"), dialogMessage());
    }

    // With teams: a long press on the first team row of the play editor drags that team below the next one
    @Test
    public void dragsATeamBelowTheNextInThePlayEditor() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = lanternHarborPlayOfYesterday(main, true);
        addScore(play, seedPlayer(main, "Alice", true), "42", true, 1, "1", null);
        addScore(play, seedPlayer(main, "Bob", false), "17", false, 2, "2", null);
        addScore(play, seedPlayer(main, "Carol", false), "9", false, 3, "3", null);
        EditActivity edit = saveAndEdit(main, play);
        RecyclerView teams = shown(edit).getView().findViewById(R.id.playersList);
        long t = SystemClock.uptimeMillis();
        float x = teams.getWidth() / 3f, y = teams.getChildAt(0).getHeight() / 2f, dy = teams.getChildAt(0).getHeight() * 1.3f;
        teams.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); // held still: a long press
        for (int i = 1; i <= 20; i++) {
            teams.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        teams.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();
        List<Play.PlayerScore> scores = Play.getInstance(main, play.getId()).getScores(main);
        assertEquals(Integer.valueOf(1), scores.stream().filter(score -> "2".equals(score.getTeam())).findFirst().get().getSeatOrder());
        assertEquals(Integer.valueOf(2), scores.stream().filter(score -> "1".equals(score.getTeam())).findFirst().get().getSeatOrder());
    }

    // With teams: a score typed for a team reaches all its members before the winner is worked out
    @Test
    public void aTeamsNewScoreDecidesTheWinner() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = lanternHarborPlayOfYesterday(main, true);
        addScore(play, seedPlayer(main, "Alice", true), "42", true, 1, "1", null);
        addScore(play, seedPlayer(main, "Carol", false), "42", true, 1, "1", null);
        addScore(play, seedPlayer(main, "Bob", false), "17", false, 2, "2", null);
        EditActivity edit = saveAndEdit(main, play);
        RecyclerView teams = shown(edit).getView().findViewById(R.id.playersList);
        teams.getChildAt(0).findViewById(R.id.playerScore).performClick();
        TestApp.idle();
        ((EditText) shown(edit).getView().findViewById(R.id.scoreField)).setText("5");
        for (Play.PlayerScore score : ((Play) edit.getEditObject()).getScores()) {
            assertEquals(score.getPlayer().getName(), "2".equals(score.getTeam()), score.getWin());
        }
    }

    // Rule: a first score that can't be read wins nothing, and the best readable score wins alone
    @Test
    public void anUnreadableFirstScoreDoesNotWin() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor");
        EditActivity edit = newPlayOfAliceAndBob(main);
        enterScore(edit, "Alice", "4..2");
        enterScore(edit, "Bob", "17");
        enterScore(edit, "Alice", "4..2"); // back to Alice's field, so Bob's score is taken in
        List<Play.PlayerScore> scores = save(edit).getScores(edit);
        assertFalse(scores.get(0).getWin());
        assertTrue(scores.get(1).getWin());
    }

    // Rule: in a team play, a team and a player without a team who tie share the rank
    @Test
    public void ranksATieBetweenATeamAndAPlayerWithoutOne() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = lanternHarborPlayOfYesterday(main, true);
        addScore(play, seedPlayer(main, "Alice", true), "10", true, 0, "1", null);
        addScore(play, seedPlayer(main, "Bob", false), "10", true, 0, null, null);
        play.assignRanks();
        assertEquals(1, (int) play.getScores().get(0).getRank());
        assertEquals(1, (int) play.getScores().get(1).getRank());
    }

    static Play seedPlay(MainActivity activity, Game game, Player player, String score, Date date) {
        Play play = new Play();
        play.setPlayedGame(game);
        play.setPlayDateTime(date);
        Play.PlayerScore playerScore = play.addScoreInstance();
        playerScore.setPlayer(player);
        playerScore.setScore(score);
        play.saveToDatabase(activity);
        return play;
    }

    /** A new play of Lantern Harbor, seeded as a game, yesterday; not saved yet. */
    private static Play lanternHarborPlayOfYesterday(MainActivity main, boolean usesTeams) {
        Play play = new Play();
        play.setPlayedGame(seedGame(main, "Lantern Harbor"));
        play.setPlayDateTime(daysAgo(1));
        play.setUsesTeams(usesTeams);
        return play;
    }

    /** Saves the play, opens it from the plays list and starts its play editor. */
    private static EditActivity saveAndEdit(MainActivity main, Play play) throws Exception {
        play.saveToDatabase(main);
        viewPlay(main, "Lantern Harbor");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_edit));
        return startedEditActivity(main);
    }

    static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    /** Opens the plays list from the drawer and taps the play of the game. */
    static void viewPlay(MainActivity main, String game) throws Exception {
        tap(drawer(main, R.id.nav_plays).getView(), game);
    }

    static long shownPlayId(MainActivity activity) {
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof PlayOverviewFragment);
        return fragment.getArguments().getLong(PlayOverviewFragment.ARG_PARAM_PLAY_ID);
    }

    /** A fast fling from right to left, starting on the screen's edge (its padding), as a finger gives it. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 150, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 300, 2, 0));
        TestApp.idle();
    }

    /** The chooser the add-image row of a viewed play opens, once the picture library is picked as its source. */
    static Intent imageChooser(MainActivity main) throws Exception {
        viewPlay(main, "Lantern Harbor");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shown(main).getView().findViewById(R.id.addImageImageRow).performClick();
        TestApp.idle();
        dialogShowing(main.getString(R.string.select_image_source)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        return started(main, intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
    }

    /** Types the note into the notes screen the app opened and saves it from the toolbar, whose save item it shows. */
    static void saveNote(MainActivity notesScreen, String note) {
        assertTrue(shown(notesScreen) instanceof GameNotesFragment);
        EditText notes = notesScreen.findViewById(R.id.gameNotesText);
        notes.requestFocus();
        notes.setText(note);
        Toolbar toolbar = notesScreen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_save_game_notes).isVisible());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_save_game_notes, 0));
    }

    /** Types a score into the player's row and closes the score keyboard with Done. */
    static void enterScore(EditActivity edit, String player, String score) throws Exception {
        View row = waitFor(shown(edit).getView(), player);
        while (row.findViewById(R.id.scoreField) == null) {
            row = (View) row.getParent();
        }
        EditText field = row.findViewById(R.id.scoreField);
        field.requestFocus();
        field.setText(score);
        tap(edit.findViewById(R.id.scoreKeyboard), "Done");
    }

    // The start-player draw flips through the players and the accepted pick is saved as start player
    @Test
    public void picksARandomStartPlayer() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor");
        EditActivity edit = newPlayOfAliceAndBob(main);

        edit.findViewById(R.id.footerRandomizeButton).performClick();
        TestApp.idle();
        AlertDialog dialog = dialogShowing(edit.getString(R.string.start_player) + " \uD83D\uDEA9");
        tap(dialog.getWindow().getDecorView(), edit.getString(R.string.alert_OK));
        assertFalse(dialog.isShowing());

        Play play = save(edit);
        int startPlayers = 0;
        for (Play.PlayerScore score : play.getScores(edit)) {
            startPlayers += score.getStartPlayer() ? 1 : 0;
        }
        assertEquals(1, startPlayers);
    }

    // Rule: in a play of non-players only there is no one to draw, so no draw opens
    @Test
    public void drawsNoStartPlayerAmongNonPlayersOnly() throws Exception {
        MainActivity main = TestApp.launch().get();
        Play play = lanternHarborPlayOfYesterday(main, false);
        addScore(play, seedPlayer(main, "Automa", false), "30", false, 1, null, null);
        addScore(play, seedPlayer(main, "Timer", false), "20", false, 2, null, null);
        for (Play.PlayerScore score : play.getScores()) {
            score.setMetaData(AppUtils.setValueForKeyInMetaData("isNpc", 1, score.getMetaData()));
        }
        EditActivity edit = saveAndEdit(main, play);

        edit.findViewById(R.id.footerRandomizeButton).performClick();
        TestApp.idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Rule: "everybody won" after "no winners or losers" marks every player as a winner
    @Test
    public void everybodyWonAfterNoWinnersMarksEveryoneAWinner() throws Exception {
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor");
        EditActivity edit = newPlayOfAliceAndBob(main);
        edit.findViewById(R.id.noWinnersLosersRow).performClick();
        edit.findViewById(R.id.everybodyWonRow).performClick();

        Play play = save(edit);
        assertFalse(play.isNoWinLose());
        for (Play.PlayerScore score : play.getScores(edit)) {
            assertTrue(score.getWin());
        }
    }

    // A play left unsaved when the app stops is brought back in the editor on the next start, and can then be saved
    @Test
    public void resumesAnUnsavedPlayOnTheNextStart() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        EditActivity edit = newPlayOfAliceAndBob(main);
        enterScore(edit, "Alice", "42");
        editor.pause().stop();

        MainActivity restarted = TestApp.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditActivity restored = startedEditActivity(restarted);
        waitFor(shown(restored).getView(), "Lantern Harbor");
        Play play = save(restored);
        assertEquals(game.getId(), play.getPlayedGameId());
        assertEquals("42", play.getScores(restored).get(0).getScore());
        assertEquals(2, play.getScores(restored).size());
    }

    // Error path: an unsaved play whose expansion game was deleted meanwhile comes back, without it, when BGG can't be reached
    @Test
    public void resumesAPlayWhoseExpansionCantBeFetched() throws Exception {
        TestApp.startServers();
        AtomicInteger asked = new AtomicInteger();
        StandInServers.register("boardgamegeek.com", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
        });
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor", 1101);
        Game fogBanks = seedGame(main, "Fog Banks", 1102);
        EditActivity edit = newPlayOfAliceAndBob(main);
        ((Play) TestApp.field(shown(edit), "mPlay")).addExpansionPlayInstance().setExpansionGame(fogBanks);
        editor.pause().stop();
        fogBanks.deleteFromDatabase(main, null);

        MainActivity restarted = TestApp.launch().get();
        EditActivity restored = startedEditActivity(restarted);
        waitFor(() -> asked.get() > 0);
        TestApp.runUntil(() -> false, 500);
        Play play = save(restored);
        assertEquals(2, play.getScores(restored).size());
        assertTrue(play.getExpansionPlays().isEmpty());
    }

    // The game's template from the score-sheet server becomes a sheet; its totals and winner are saved with the play
    @Test
    public void scoresWithTheGamesScoreSheet() throws Exception {
        TestApp.startServers();
        ActivityController<MainActivity> app = TestApp.launch();
        MainActivity main = app.get();
        seedGame(main, "Lantern Harbor", 1101);
        EditActivity edit = newPlayOfAliceAndBob(main);

        edit.findViewById(R.id.footerSheetButton).performClick();
        TestApp.idle();
        View shipsRow = waitFor(shown(edit).getView(), "Ships in port");
        TableRow row = (TableRow) shipsRow.getParent();
        ((EditText) row.getChildAt(1)).setText("5");
        ((EditText) row.getChildAt(2)).setText("3");
        // The Harbor group's subtotal row follows its three rows.
        TableRow subtotals = (TableRow) ((TableLayout) row.getParent()).getChildAt(((TableLayout) row.getParent()).indexOfChild(row) + 3);
        assertEquals("5", ((TextView) subtotals.getChildAt(1)).getText().toString());
        assertEquals("3", ((TextView) subtotals.getChildAt(2)).getText().toString());
        edit.onBackPressed();
        TestApp.idle();

        Play play = save(edit);
        assertNotNull(play.getScoresheet());
        assertEquals("5", play.getScores(edit).get(0).getScore());
        assertTrue(play.getScores(edit).get(0).getWin());
        assertEquals("3", play.getScores(edit).get(1).getScore());

        // A sheet loaded once is there while the score-sheet server doesn't answer.
        StandInServers.register("api.scoresheets.example", exchange -> exchange.sendResponseHeaders(503, -1));
        app.pause().resume();
        main.findViewById(R.id.fab).performClick();
        EditActivity next = startedEditActivity(main);
        tap(shown(next).getView(), "Lantern Harbor");
        next.findViewById(R.id.footerSheetButton).performClick();
        TestApp.idle();
        waitFor(shown(next).getView(), "Ships in port");
    }

    // Sheet totals of equal value, one summed from decimals (2.5 + 2.5) and one whole (5), share the win
    @Test
    public void equalSheetTotalsShareTheWin() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor", 1101);
        EditActivity edit = newPlayOfAliceAndBob(main);

        edit.findViewById(R.id.footerSheetButton).performClick();
        TestApp.idle();
        TableRow ships = (TableRow) waitFor(shown(edit).getView(), "Ships in port").getParent();
        TableRow lanterns = (TableRow) waitFor(shown(edit).getView(), "Lit lanterns").getParent();
        ((EditText) ships.getChildAt(1)).setText("2.5");
        ((EditText) lanterns.getChildAt(1)).setText("2.5");
        ((EditText) ships.getChildAt(2)).setText("5");
        edit.onBackPressed();
        TestApp.idle();

        Play play = save(edit);
        assertTrue(play.getScores(edit).get(0).getWin());
        assertTrue(play.getScores(edit).get(1).getWin());
    }

    // A game without a template opens the request from the score-sheet button; with details it becomes a helpdesk ticket
    @Test
    public void requestsAScoreSheetTemplate() throws Exception {
        EditActivity edit = openSheetRequest();
        PopupActivity popup = start(edit, PopupActivity.class);
        tap(shown(popup).getView(), popup.getString(R.string.request_sheet_add_details_button));
        View details = shown(popup).getView();
        assertFalse(details.findViewById(R.id.submitButton).isEnabled());
        ((RadioButton) details.findViewById(R.id.scoreSheetInBoxRadioYes)).setChecked(true);
        ((EditText) details.findViewById(R.id.emailAddressField)).setText("alice@example.org");
        details.findViewById(R.id.submitButton).performClick();
        waitFor(() -> !HelpdeskStandIn.tickets().isEmpty());

        Map<String, Object> ticket = HelpdeskStandIn.tickets().get(0);
        assertEquals("alice@example.org", ticket.get("email"));
        assertEquals("Scoresheet Template request 4242 Lantern Harbor [details]", ticket.get("subject"));
        assertTrue(ticket.get("description").toString().contains("Player count: 2"));
        waitFor(popup.findViewById(R.id.container), "Request #1");
    }

    // Branch: a request sent without details whose answer comes after the user closed the screen is dropped quietly
    @Test
    public void aRequestAnsweredAfterTheScreenClosedIsDropped() throws Exception {
        EditActivity edit = openSheetRequest();
        ActivityController<PopupActivity> popup = startController(edit, PopupActivity.class);
        answeredAfterLeaving(() -> shown(popup.get()).getView().findViewById(R.id.submitWithoutDetailsButton).performClick(),
                () -> popup.pause().stop().destroy());
    }

    // Branch: a request with details whose answer comes after the user went back is dropped quietly
    @Test
    public void aRequestWithDetailsAnsweredAfterGoingBackIsDropped() throws Exception {
        EditActivity edit = openSheetRequest();
        PopupActivity popup = start(edit, PopupActivity.class);
        tap(shown(popup).getView(), popup.getString(R.string.request_sheet_add_details_button));
        View details = shown(popup).getView();
        ((RadioButton) details.findViewById(R.id.scoreSheetInBoxRadioNo)).setChecked(true);
        answeredAfterLeaving(() -> details.findViewById(R.id.submitButton).performClick(), () -> {
            popup.onBackPressed();
            TestApp.idle();
        });
    }

    /** From the app's start, a new play of Lantern Harbor (no template) by Alice and Bob, whose score-sheet button opens the request. */
    private static EditActivity openSheetRequest() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        seedGame(main, "Lantern Harbor", 4242);
        EditActivity edit = newPlayOfAliceAndBob(main);
        edit.findViewById(R.id.footerSheetButton).performClick();
        return edit;
    }

    /** Sends the request while the helpdesk holds its answer and leaves; the answer must then crash nothing. */
    private static void answeredAfterLeaving(Runnable send, Runnable leave) throws Exception {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (HelpdeskStandIn.class) {
                send.run();
                leave.run();
            }
            waitFor(() -> !HelpdeskStandIn.tickets().isEmpty());
            TestApp.runUntil(() -> !crashes.isEmpty(), 3000);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // Rules: PlayHelper reads back what it stored (scores, winners, ranks, roles, teams, expansions),
    // a resave replaces the score rows, and a list that was never loaded keeps its rows
    @Test
    public void playHelperRoundTripsAPlay() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        Game expansion = seedGame(main, "Lantern Harbor: Tides");
        Play play = new Play();
        play.setPlayedGame(game);
        play.setPlayDateTime(daysAgo(3));
        play.setUsesTeams(true);
        play.setDuration(75);
        play.setComments("Stormy");
        addScore(play, seedPlayer(main, "Alice", true), "12", true, 1, "1", "Captain");
        addScore(play, seedPlayer(main, "Bob", false), "9", false, 2, "2", null);
        play.addExpansionPlayInstance().setExpansionGame(expansion);
        play.saveToDatabase(main);

        Play read = reread(main, play.getId());
        assertEquals(game.getId(), read.getPlayedGameId());
        assertEquals(75, (int) read.getDuration());
        assertEquals("Stormy", read.getComments());
        assertTrue(read.getUsesTeams());
        Play.PlayerScore alice = read.getScores(main).get(0);
        assertEquals("Alice", alice.getPlayer().getName());
        assertEquals("12", alice.getScore());
        assertTrue(alice.getWin());
        assertEquals(1, (int) alice.getRank());
        assertEquals("1", alice.getTeam());
        assertEquals("Captain", alice.getRole());
        assertTrue(alice.getStartPlayer());
        Play.PlayerScore bob = read.getScores(main).get(1);
        assertFalse(bob.getWin());
        assertEquals(2, (int) bob.getRank());
        assertEquals(expansion.getId(), read.getExpansionPlays().get(0).getExpansionGameId());

        read.getScores(main).remove(1);
        read.saveToDatabase(main);
        Play resaved = reread(main, play.getId());
        assertEquals(1, resaved.getScores(main).size());
        resaved.setComments("Calm");
        resaved.saveToDatabase(main);
        assertEquals(1, reread(main, play.getId()).getExpansionPlays().size());
        assertEquals(1, AppUtils.getDataLoader(main).getAllPlays(10, 0, null, null).size());
    }

    // Branch: "add play like this" on a viewed play starts a new play with its game and players, without their scores
    @Test
    public void addsAPlayLikeAViewedOne() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game game = seedGame(main, "Lantern Harbor");
        Play first = seedPlay(main, game, seedPlayer(main, "Alice", true), "30", daysAgo(1));
        viewPlay(main, "Lantern Harbor");

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add_play_like_this));
        EditActivity edit = startedEditActivity(main);
        Play copy = save(edit);
        assertTrue(copy.getId() != first.getId());
        assertEquals(game.getId(), copy.getPlayedGameId());
        assertEquals("Alice", copy.getScores(edit).get(0).getPlayer().getName());
        assertTrue(copy.getScores(edit).get(0).getScore() == null || copy.getScores(edit).get(0).getScore().isEmpty());
    }

    // Error path: a play without a game is not saved, the editor stays open with its message
    @Test
    public void aPlayWithoutAGameIsNotSaved() throws Exception {
        MainActivity main = TestApp.launch().get();
        main.findViewById(R.id.fab).performClick();
        EditActivity edit = startedEditActivity(main);
        edit.onBackPressed();
        TestApp.idle();
        assertTrue(shown(edit) instanceof PlayEditFragment);

        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();
        assertFalse(edit.isFinishing());
        waitFor(edit.findViewById(R.id.coordinatorLayout), edit.getString(R.string.error_no_game_selected));
        assertEquals(0, AppUtils.getDataLoader(edit).getAllPlays(10, 0, null, null).size());
    }

    static void addScore(Play play, Player player, String score, boolean win, int rank, String team, String role) {
        Play.PlayerScore playerScore = play.addScoreInstance();
        playerScore.setPlayer(player);
        playerScore.setScore(score);
        playerScore.setWin(win);
        playerScore.setRank(rank);
        playerScore.setTeam(team);
        playerScore.setRole(role);
        playerScore.setStartPlayer(win);
    }

    /** The play as a new start of the app reads it from the database, with no cached objects. */
    static Play reread(MainActivity main, long playId) throws Exception {
        TestApp.reset();
        return Play.getInstance(main, playId);
    }

    /** The overview's FAB opens the play editor, which asks for the game first; Alice and Bob are picked as players. */
    static EditActivity newPlayOfAliceAndBob(MainActivity main) throws Exception {
        seedPlayer(main, "Alice", true);
        seedPlayer(main, "Bob", false);
        main.findViewById(R.id.fab).performClick();
        EditActivity edit = startedEditActivity(main);
        tap(shown(edit).getView(), "Lantern Harbor");
        tap(shown(edit).getView(), "Select players");
        tap(shown(edit).getView(), "Alice");
        tap(shown(edit).getView(), "Bob");
        edit.onBackPressed();
        TestApp.idle();
        return edit;
    }

    /** The last EditActivity the app started, as Android starts it; tests stop it through this controller. */
    static ActivityController<EditActivity> editor;

    static EditActivity startedEditActivity(MainActivity from) throws Exception {
        editor = startController(from, EditActivity.class);
        return editor.get();
    }

    /** Saves the play from the editor's menu; the play it created, as the database holds it. */
    static Play save(EditActivity edit) {
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        TestApp.idle();
        return Play.getInstance(edit, shadowOf(edit).getResultIntent().getLongExtra("createdPlayId", -1));
    }
}
