package nl.pelnotia.boardgamestats.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.SettingsBggFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsBggImportPlaysFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

/** The BGG jobs: account, play import and posting, collection and tag sync, against BggStandIn. */
@RunWith(RobolectricTestRunner.class)
public class BggJobsTest {
    private SettingsActivity settings;

    @Before
    public void startServers() throws Exception {
        TestApp.startServers();
    }

    // J64: log in to BGG (a wrong password is refused), then log out.
    @Test
    public void logsInToBggAndOut() throws Exception {
        SettingsBggFragment bgg = openBggSettings();
        logIn("alice", "wrong");
        assertEquals(settings.getString(R.string.login_failed), text(R.id.bggLoggedInStatus));
        assertNull(AppUtils.getBggAuthorizer().getLoggedInUser());

        logIn("alice", "lantern-42");
        assertEquals(settings.getString(R.string.logged_in), text(R.id.bggLoggedInStatus));
        assertEquals("alice", AppUtils.getBggAuthorizer().getLoggedInUser());
        assertEquals(1.0f, settings.findViewById(R.id.playPostingSettingsRow).getAlpha(), 0);

        settings.findViewById(R.id.logoutFromBggButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(settings.getString(R.string.no_username_set), text(R.id.usernameValue));
        assertNull(AppUtils.getSharedPreferenceStringSecure(settings, "BGGUserName", null));
        assertNull(AppUtils.getBggAuthorizer().getLoggedInUser());
    }

    // J27: import alice's plays of March 2024 from BGG, remove their BGG links, then delete them.
    @Test
    public void importsPlaysFromBggInADateRangeAndDeletesThem() throws Exception {
        openBggSettings();
        settings.findViewById(R.id.settingsImportPlaysFromBgg).performClick();
        TestApp.idle();
        assertTrue(shown() instanceof SettingsBggImportPlaysFragment);
        ((EditText) settings.findViewById(R.id.bggUsernameText)).setText("alice");
        pickDate(R.id.fromDateRow, 2024, 2, 1);
        pickDate(R.id.toDateRow, 2024, 2, 31);

        settings.findViewById(R.id.importPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> latestDialogHasButton(DialogInterface.BUTTON_NEGATIVE, R.string.alert_import_button));
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> plays().size() == 2);
        for (Play play : plays()) {
            assertTrue(play.getBggId() == 5500001 || play.getBggId() == 5500002);
        }

        settings.findViewById(R.id.removeBggLinkFromPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        for (Play play : plays()) {
            assertTrue(play.getBggId() == null || play.getBggId() == 0);
        }

        settings.findViewById(R.id.deleteImportedPlaysButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> plays().isEmpty());
    }

    // region helpers

    private SettingsBggFragment openBggSettings() throws Exception {
        MainActivity main = TestApp.launch().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        TestApp.idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        TestApp.idle();
        settings.findViewById(R.id.settingsBoardGameGeek).performClick();
        TestApp.idle();
        return (SettingsBggFragment) shown();
    }

    private Fragment shown() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void logIn(String username, String password) throws Exception {
        settings.findViewById(R.id.loginToBggButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.usernameText)).setText(username);
        ((EditText) dialog.findViewById(R.id.passwordText)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !AppUtils.getBggAuthorizer().isBusy());
    }

    private void pickDate(int rowId, int year, int month, int day) {
        settings.findViewById(rowId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static boolean latestDialogHasButton(int which, int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(which) != null
                && dialog.getContext().getString(textId).contentEquals(((AlertDialog) dialog).getButton(which).getText());
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle();
    }

    private List<Play> plays() {
        return AppUtils.getDataLoader(settings).getAllPlays(0, 0, null, null);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        TestApp.idle();
        assertTrue(condition.getAsBoolean());
    }

    /** What the BGG stand-in answers now to a GET of the given URL. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    // endregion
}
