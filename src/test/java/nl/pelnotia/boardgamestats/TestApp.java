package nl.pelnotia.boardgamestats;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import standin.BgaStandIn;
import standin.BggStandIn;
import standin.CloudStandIn;
import standin.HelpdeskStandIn;
import standin.QrStandIn;
import standin.ScoreSheetStandIn;
import standin.StandInServers;
import standin.StatusStandIn;
import standin.YucataStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: starts the app as Android does and the stand-in servers it talks to, makes data as the app
 * saves it, and finds, taps and waits for what the screens show.
 */
public final class TestApp {
    private TestApp() {
    }

    /**
     * The app keeps its database, loaders and main activity in static fields, which outlive a
     * Robolectric test; each test starts from a new app, so they are cleared first.
     */
    public static void reset() throws Exception {
        clearStatics(AppUtils.class);
        clearStatics(DatabaseHelper.class);
        // The FileProvider keeps the folders of the first test's app, which later tests don't have.
        clearStatics(FileProvider.class);
        // A snackbar still showing from an earlier test would keep the next ones waiting.
        clearStatics(Class.forName("com.google.android.material.snackbar.SnackbarManager"));
        MainActivity.selectedUri = null;
        // Velocity trackers pooled by an earlier test keep the moves of its later clock, so a fling in this test
        // would measure no speed; the two the pool holds are taken out, and touches get new ones.
        VelocityTracker.obtain();
        VelocityTracker.obtain();
        // A device always has an Android id, which the app's secure preferences use as a salt; Robolectric's has
        // none. The JVM's PBE cipher takes only 8-byte salts, so the id has 8 characters.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9b");
    }

    private static void clearStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive() || field.getType() == String.class) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (!Modifier.isFinal(modifiers) && !(value instanceof java.text.Format)) {
                field.set(null, null);
            }
        }
    }

    /** Launches MainActivity, the launcher, and lets its first work finish. */
    public static ActivityController<MainActivity> launch() throws Exception {
        reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts every stand-in server, each with its data as shipped. */
    public static void startServers() throws Exception {
        BggStandIn.register();
        CloudStandIn.register();
        CloudStandIn.reset();
        QrStandIn.register();
        HelpdeskStandIn.register();
        StatusStandIn.register();
        ScoreSheetStandIn.register();
        BgaStandIn.register();
        YucataStandIn.register();
        StandInServers.start();
    }

    // ---- waiting for the app's background work ----

    /** A state a test waits for; it may read the database or a server. */
    public interface Condition {
        boolean met() throws Exception;
    }

    /** Lets background work and the main looper (with its clock) run until the condition holds, for at most 20 seconds. */
    public static void waitFor(Condition condition) throws Exception {
        assertTrue("condition not met in time", runUntil(condition, 20000));
    }

    /** Lets background work and the main looper (with its clock) run until the condition holds or the time is up; whether it holds. */
    public static boolean runUntil(Condition condition, long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            idle();
            if (condition.met()) {
                return true;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return condition.met();
    }

    /** Waits for the app's background loading to show the text below the root, and returns the view that shows it. */
    public static View waitFor(View root, String text) throws Exception {
        View[] found = new View[1];
        waitFor(() -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    // ---- data as the app saves it ----

    public static Game seedGame(Context context, String name) {
        return seedGame(context, name, null);
    }

    public static Game seedGame(Context context, String name, Integer bggId) {
        Game game = new Game();
        game.setName(name);
        game.setBggId(bggId);
        game.saveToDatabase(context);
        return game;
    }

    public static Player seedPlayer(Context context, String name, boolean me) {
        Player player = new Player();
        player.setName(name);
        player.setMe(me);
        player.saveToDatabase(context);
        return player;
    }

    public static Location seedLocation(Context context, String name) {
        Location location = new Location();
        location.setName(name);
        location.saveToDatabase(context);
        return location;
    }

    /** A play of 30 minutes of the game on that date, with a score row (no score) for each player. */
    public static Play seedPlay(Context context, Game game, Date date, Player... players) {
        Play play = new Play(context);
        play.setPlayedGame(game);
        play.setPlayDateTime(date);
        play.setDuration(30);
        for (Player player : players) {
            play.addScoreInstance().setPlayer(player);
        }
        play.saveToDatabase(context);
        return play;
    }

    // ---- the screens the app shows and starts ----

    /** The fragment the activity shows in its container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses the item of the main screen's drawer, and returns the fragment shown then. */
    public static Fragment drawer(MainActivity main, int item) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
        idle();
        return shown(main);
    }

    /** Opens Settings from the drawer. */
    public static SettingsActivity openSettings(MainActivity main) throws Exception {
        drawer(main, R.id.nav_settings);
        return start(main, SettingsActivity.class);
    }

    /** Waits for the app to start an activity that matches, passing by the others it started (such as the first-run introduction). */
    public static Intent started(Activity from, Predicate<Intent> wanted) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = wanted.test(next) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The intent with which the app started the activity of that type. */
    public static Intent started(Activity from, Class<?> type) throws Exception {
        return started(from, intent -> intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()));
    }

    /** Starts the activity of that type that the app started, with the app's own intent, as Android does. */
    public static <T extends Activity> T start(Activity from, Class<T> type) throws Exception {
        return startController(from, type).get();
    }

    public static <T extends Activity> ActivityController<T> startController(Activity from, Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, started(from, type)).setup();
        idle();
        return controller;
    }

    /** Starts the activity with the intent, as Android does, and lets its first work finish. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // ---- views ----

    /** The first view below the root, the root itself included, that matches, or null. */
    public static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view below the root with the text, else one whose text goes on after a space (a player's name may carry a bubble), or null. */
    public static View find(View root, String text) {
        View exact = find(root, view -> shows(view, text));
        return exact != null ? exact : find(root, view -> view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text + " "));
    }

    private static boolean shows(View view, String text) {
        return view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText());
    }

    public static <V> V find(View root, Class<V> type) {
        return type.cast(find(root, type::isInstance));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view that shows the text, or its nearest clickable parent, as a finger would. */
    public static void tap(View root, String text) throws Exception {
        View view = waitFor(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** A short tap as a finger gives it on the screen, at the middle of the view, for controls that read touches. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The shown row of the list that shows the text, or null. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), view -> shows(view, text)) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the row of the list that holds the text, and taps it. */
    public static void tapRow(RecyclerView list, String text) throws Exception {
        waitFor(() -> row(list, text) != null);
        row(list, text).performClick();
        idle();
    }

    /** Waits for the row that holds the text in the list of the fragment the activity shows, and taps it. */
    public static void tapRow(FragmentActivity activity, String text) throws Exception {
        tapRow(find(shown(activity).getView(), RecyclerView.class), text);
    }

    /** Picks an item of the popup menu that is showing, as a tap on it does. */
    public static void clickPopupItem(int itemId) {
        idle();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    // ---- dialogs ----

    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** The app's dialog that shows the text; the first-run intro may show its own dialogs beside it. */
    public static AlertDialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && find(dialog.getWindow().getDecorView(), text) != null) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** A button of the dialog shown last, whether an AndroidX or a platform AlertDialog. */
    public static Button button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            return ((AlertDialog) dialog).getButton(which);
        }
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : null;
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int which) {
        button(which).performClick();
        idle();
    }

    /** Fills in the login dialog shown last and presses its login button. */
    public static void enterLogin(String username, String password) {
        ((TextView) dialogView().findViewById(R.id.usernameText)).setText(username);
        ((TextView) dialogView().findViewById(R.id.passwordText)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the dialog shown last, or "" while none shows. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    public static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** What a stand-in server answers now to a GET of the URL, sent with the cookie unless it is null. */
    public static String fetch(String url, String cookie) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Reads a field the object keeps, where the screen shows it only through other screens. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
