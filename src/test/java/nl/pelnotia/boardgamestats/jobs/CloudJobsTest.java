package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsCloudSyncActivity;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    // J69
    @Test
    public void createsACloudAccountFromTheSettings() throws Exception {
        TestApp.startServers();
        MainActivity main = TestApp.launch().get();
        SettingsCloudSyncActivity cloud = openCloudSettings(main);

        cloud.findViewById(R.id.cloud_create_account_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(dialog)).setText("ann@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> AppUtils.getCloudSyncer(cloud).isAuthorized());

        assertTrue(new File(cloud.getFilesDir(), "AutoBackup.json").exists());
        assertEquals("ann@example.com", AppUtils.getCloudSyncer(cloud).getSubscriptionEmail());
    }

    static SettingsCloudSyncActivity openCloudSettings(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = Robolectric.buildActivity(Activity.class.cast(null) == null ? nl.pelnotia.boardgamestats.main.SettingsActivity.class : null,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.idle();
        settings.findViewById(R.id.settingsCloudSync).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsCloudSyncActivity.class, next).setup().get();
    }

    static android.view.View findEditText(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    static android.view.View find(android.view.View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        TestApp.idle();
        assertTrue(condition.getAsBoolean());
    }
}
