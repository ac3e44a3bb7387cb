/*
 * Drives the settings screen's image backup and import end to end under Robolectric. Each test
 * seeds games, players and plays with bitmaps through the app's own save calls, opens the export
 * and backup section, taps a row, and answers the folder picker and permission request by hand.
 * pickFolder turns a local temp folder under target into a tree URI of the kind the system picker
 * returns, so the app writes real files that the test then checks on disk. Completion and error
 * outcomes are read from the text of the latest dialog.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.openSettings;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

/**
 * Each test launches its own MainActivity and creates its own temp folder under target.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageBackupJobsTest {

    @Test
    public void backsUpTheImagesToAPickedFolderAndRestoresThem() throws Exception {
        MainActivity main = TestApp.launch().get();
        // A small 40 by 30 bitmap is enough; the same picture is saved for the game, the player
        // and the play.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Game game = seedGame(main, "Harbor Lights");
        game.setLocalImageFileName(game.saveGameImage(picture).toString());
        game.setPreferredImage(2);
        game.saveToDatabase(main);
        Player player = seedPlayer(main, "Anna", false);
        player.savePlayerImage(main, picture);
        Play play = seedPlay(main, game, new Date());
        play.addImageUrl(play.savePlayImage(picture).toString());
        play.saveToDatabase(main);
        // The picked folder lives under the working directory's target folder, an absolute path
        // that pickFolder can split into the root and document id it needs.
        File picked = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "images").toFile();

        SettingsActivity settings = openExportSettings(main);
        settings.findViewById(R.id.backupImagesRow).performClick();
        pickFolder(settings, picked);
        // The backup is written into a subfolder named with today's date in year, month, day form,
        // so this path only matches when the test and the backup run on the same day.
        File backup = new File(picked, "BG Stats Images " + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        // The backup runs in the background; waiting for the completion dialog makes the file
        // checks below see the finished output.
        waitFor(() -> latestDialogShows(settings.getString(R.string.alert_text_completed_images_backup)));
        // Backup layout as asserted here: play images sit in a folder per play uuid with numbered
        // files, while game and player images are one file each, named by uuid.
        assertTrue(new File(backup, "PlayImages/" + play.getUuid() + "/0.jpg").exists());
        assertTrue(new File(backup, "GameImages/" + game.getUuid() + ".jpg").exists());
        assertTrue(new File(backup, "PlayerImages/" + player.getUuid() + ".jpg").exists());

        // The app's own image folders use different names from the backup's, such as "Game images"
        // against "GameImages"; emptying them means the import below must restore each file.
        for (String folder : new String[]{"Game images", "Player images", "PlayImages/" + play.getUuid()}) {
            for (File file : new File(main.getFilesDir(), folder).listFiles()) {
                assertTrue(file.delete());
            }
        }
        settings.findViewById(R.id.importImageBackupRow).performClick();
        pickFolder(settings, backup);
        // Unlike the backup, the import asks for the image read permission and goes on only once
        // it is granted.
        answerPermission(settings, PackageManager.PERMISSION_GRANTED);
        waitFor(() -> latestDialogShows(settings.getString(R.string.alert_text_completed_images_import)));
        // Stored image names are URI strings, so they are parsed back to a file path before
        // checking that the file exists.
        assertTrue(new File(Uri.parse(Game.getInstance(main, game.getUuid()).getLocalImageFileName()).getPath()).exists());
        assertTrue(Player.getInstance(main, player.getUuid()).getPlayerImage(main) != null);
        String playImage = Play.getInstance(main, play.getUuid()).getPlayImages().get(0);
        // A restored play image must point at a local file that exists, not just keep its old URL.
        assertTrue(Play.isLocalImage(main, playImage) && new File(Uri.parse(playImage).getPath()).exists());
    }

    // A second backup on the same day numbers each play's images from 0 again, as the first one does.
    @Test
    public void aSecondBackupOnTheSameDayNumbersEachPlaysImagesFromZero() throws Exception {
        MainActivity main = TestApp.launch().get();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Game game = seedGame(main, "Harbor Lights");
        Play first = seedPlay(main, game, new Date());
        first.addImageUrl(first.savePlayImage(picture).toString());
        first.addImageUrl(first.savePlayImage(picture).toString());
        first.saveToDatabase(main);
        Play second = seedPlay(main, game, new Date());
        second.addImageUrl(second.savePlayImage(picture).toString());
        second.saveToDatabase(main);
        File picked = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "images").toFile();

        SettingsActivity settings = openExportSettings(main);
        // Both backups go into the same picked folder and so into the same dated subfolder.
        for (int backups = 0; backups < 2; backups++) {
            settings.findViewById(R.id.backupImagesRow).performClick();
            pickFolder(settings, picked);
            waitFor(() -> latestDialogShows(settings.getString(R.string.alert_text_completed_images_backup)));
        }
        File playImages = new File(picked, "BG Stats Images " + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "/PlayImages");
        // The first play has two images, so its folder must hold exactly 0.jpg and 1.jpg;
        // numbering that carried on from the first run would add names such as 2.jpg and 3.jpg.
        assertEquals(new TreeSet<>(Arrays.asList("0.jpg", "1.jpg")), new TreeSet<>(Arrays.asList(new File(playImages, first.getUuid()).list())));
        // Numbering is per play: the second play's single image is 0.jpg, not 2.jpg after the
        // first play's two.
        assertEquals(new TreeSet<>(Arrays.asList("0.jpg")), new TreeSet<>(Arrays.asList(new File(playImages, second.getUuid()).list())));
    }

    // Branches: nothing to back up; a folder that holds no backup; the storage permission refused
    @Test
    public void tellsWhenThereIsNothingToBackUpNoBackupInTheFolderOrNoPermission() throws Exception {
        MainActivity main = TestApp.launch().get();
        File picked = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "images").toFile();
        SettingsActivity settings = openExportSettings(main);
        settings.findViewById(R.id.backupImagesRow).performClick();
        pickFolder(settings, picked);
        // This is checked straight after pickFolder's idle, with no waitFor, so the dialog must
        // already be up by then.
        assertTrue(latestDialogShows(settings.getString(R.string.alert_text_no_images_found_to_backup)));

        settings.findViewById(R.id.importImageBackupRow).performClick();
        pickFolder(settings, picked);
        // The freshly made temp folder holds no backup, so the import stops before asking for any
        // permission.
        assertTrue(latestDialogShows(settings.getString(R.string.alert_text_location_does_not_contain_backup)));

        settings.findViewById(R.id.importImageBackupRow).performClick();
        // By now picked holds at least one entry, left by the steps above; picking it gets the
        // import as far as the permission request, which is then refused.
        pickFolder(settings, picked.listFiles()[0]);
        answerPermission(settings, PackageManager.PERMISSION_DENIED);
        assertTrue(latestDialogShows(settings.getString(R.string.alert_title_not_enough_permissions)));
    }

    /**
     * Opens settings and then the export and backup section, idling so that its rows exist before
     * the tests click them.
     */
    private static SettingsActivity openExportSettings(MainActivity main) throws Exception {
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.settingsExportAndBackup).performClick();
        TestApp.idle();
        return settings;
    }

    /** OK in the row's dialog, then the folder in the system's folder picker, as its documents provider names it. */
    private static void pickFolder(SettingsActivity settings, File folder) {
        press(DialogInterface.BUTTON_POSITIVE);
        // Drops the leading slash and splits at the next one into a root and a rest, joined as
        // "root:rest"; for example /work/target/images1 gives the document id work:target/images1
        // under the external storage documents authority.
        String path = folder.getAbsolutePath().substring(1);
        int slash = path.indexOf('/');
        Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                path.substring(0, slash) + ":" + path.substring(slash + 1)));
        // Pops the intent the row started; asserting its action makes sure the app really asked
        // for a folder tree before a result is handed back.
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, result);
        // Runs the work that the result handler posted, so callers can assert on dialogs straight
        // away.
        TestApp.idle();
    }

    /** The user's answer to the storage permission the app asked for. */
    private static void answerPermission(SettingsActivity settings, int answer) {
        // Reuses the request code of the app's last permission request so the activity takes this
        // as the answer to its own request.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{answer});
        TestApp.idle();
    }

    /** Whether the title, message or a button of the dialog on top shows the text. */
    private static boolean latestDialogShows(String text) {
        // Walks the whole decor view of the newest dialog and matches with contains, so a message
        // that embeds the text among other words still counts.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text)) != null;
    }
}
