package nl.pelnotia.boardgamestats;

import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import standin.BgaStandIn;
import standin.BggStandIn;
import standin.CloudStandIn;
import standin.HelpdeskStandIn;
import standin.QrStandIn;
import standin.ScoreSheetStandIn;
import standin.StandInServers;
import standin.StatusStandIn;
import standin.YucataStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Test support: starts the app as Android does and the stand-in servers it talks to. */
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
}
