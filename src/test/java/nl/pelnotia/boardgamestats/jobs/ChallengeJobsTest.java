package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.drawer;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.game;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.play;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.popupItem;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.player;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.shown;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.started;
import static nl.pelnotia.boardgamestats.jobs.PeopleJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.ChallengeOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateListFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateSettingsFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsEditTagsFragment;
import nl.pelnotia.boardgamestats.fragments.TagSelectorFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeEditFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ChallengeJobsTest {

    @Before
    public void servers() throws Exception {
        TestApp.startServers();
    }

    /** Starts the app with the challenges expansion bought, as only a test may set it. */
    static ActivityController<MainActivity> launchWithChallenges() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        AppUtils.setSharedPreferenceBool(controller.get(), "iapChallengesActive", true);
        return controller;
    }

    static void newChallengeMenu(MainActivity main, int item) {
        main.findViewById(R.id.fab).performClick();
        popupItem(item);
    }

    static void waitFor(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
    }

    // J57: each type of the challenges menu opens the editor; the x·y challenge is saved with its games
    @Test
    public void createsAChallengeOfEachTypeWithItsGames() throws Exception {
        MainActivity main = launchWithChallenges().get();
        Game azul = game(main, "Azul");
        drawer(main, R.id.nav_challenges);
        assertTrue(shown(main) instanceof ChallengesFragment);

        int[] items = {R.id.menu_challenge_x_plays, R.id.menu_challenge_x_plays_each, R.id.menu_challenge_hindex, R.id.menu_challenge_costperplay, R.id.menu_challenge_xy};
        String[] names = {"Ten plays", "Five each", "H", "Cost", "XY"};
        for (int i = 0; i < items.length; i++) {
            newChallengeMenu(main, items[i]);
            EditActivity edit = started(main, EditActivity.class);
            assertTrue(shown(edit) instanceof ChallengeEditFragment);
            ((EditText) edit.findViewById(R.id.challengeName)).setText(names[i]);
            if (items[i] == R.id.menu_challenge_xy) {
                edit.findViewById(R.id.selectIncludedGamesButton).performClick();
                TestApp.idle();
                tapRow(edit, "Azul");
                edit.onBackPressed();
                TestApp.idle();
            }
            assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
            waitFor(edit);
            assertTrue(edit.isFinishing());
        }

        List<Challenge> challenges = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(5, challenges.size());
        List<Integer> types = new ArrayList<>();
        Challenge xy = null;
        for (Challenge challenge : challenges) {
            types.add(challenge.getType());
            if ("XY".equals(challenge.getName())) xy = challenge;
        }
        assertTrue(types.containsAll(java.util.Arrays.asList(1, 2, 3, 6)));
        assertNotNull(xy);
        assertEquals(1, xy.getGames().size());
        assertEquals(azul.getId(), xy.getGames().get(0).getGame().getId());
    }

    // J58: a template from the challenges menu creates its challenge, which then shows
    @Test
    public void createsAChallengeFromATemplate() throws Exception {
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        drawer(main, R.id.nav_challenges);
        newChallengeMenu(main, R.id.menu_challenge_templates);
        Intent request = shadowOf(main).getNextStartedActivity();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, request).setup().get();
        TestApp.idle();
        assertTrue(shown(popup) instanceof ChallengeTemplateListFragment);
        tapRow(popup, main.getString(R.string.challenge_template_every_day_subtitle));
        assertTrue(shown(popup) instanceof ChallengeTemplateSettingsFragment);
        assertTrue(shadowOf(popup).clickMenuItem(R.id.menu_accept));
        assertTrue(popup.isFinishing());

        shadowOf(main).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        controller.pause().resume();
        TestApp.idle();
        List<Challenge> challenges = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(1, challenges.size());
        assertEquals("everyDay", AppUtils.valueForKeyInMetaData("challengeTemplate", challenges.get(0).getMetaData()));
        assertEquals(Integer.valueOf(4), challenges.get(0).getType());
        assertTrue(shown(main) instanceof ChallengeOverviewFragment);
    }

    static Challenge xyChallenge(Activity activity, String name, Game game) {
        Challenge challenge = new Challenge();
        challenge.setName(name);
        challenge.setType(1);
        challenge.setValue1(1);
        challenge.setValue2(1);
        challenge.setStartDate(Challenge.earliestDate());
        challenge.setEndDate(Challenge.latestDate());
        challenge.addGameInstance().setGame(game);
        challenge.saveToDatabase(activity);
        return challenge;
    }

    static void waitForCalculations() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
    }

    static String progress(MainActivity main) {
        return ((TextView) shown(main).getView().findViewById(R.id.challengeStatus)).getText().toString();
    }

    // J59: the challenge's overview shows its progress, and a play that completes it brings the alert
    @Test
    public void tracksAChallengeToItsCompletion() throws Exception {
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        Game azul = game(main, "Azul");
        xyChallenge(main, "One Azul", azul);
        drawer(main, R.id.nav_challenges);
        waitForCalculations();
        tapRow(main, "One Azul");
        assertTrue(shown(main) instanceof ChallengeOverviewFragment);
        waitForCalculations();
        assertTrue(progress(main), progress(main).contains("0"));

        play(main, azul, player(main, "Anna"));
        controller.pause().resume();
        waitForCalculations();
        assertTrue(progress(main), progress(main).contains(main.getString(R.string.challenge_completed_excl)));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_challenge_completed_title), ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    // J60: the overview's menu renames, duplicates and deletes a challenge
    @Test
    public void renamesDuplicatesAndDeletesAChallenge() throws Exception {
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        Challenge challenge = xyChallenge(main, "Old name", game(main, "Azul"));
        drawer(main, R.id.nav_challenges);
        tapRow(main, "Old name");
        waitForCalculations();

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) PeopleJobsTest.findView(rename.getWindow().getDecorView(), EditText.class)).setText("New name");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("New name", Challenge.getInstance(main, challenge.getId()).getName());

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_duplicate));
        EditActivity copy = started(main, EditActivity.class);
        assertTrue(shadowOf(copy).clickMenuItem(R.id.menu_save));
        waitFor(copy);
        assertEquals(2, AppUtils.getDataLoader(main).getAllChallenges().size());
        controller.pause().resume();
        waitForCalculations();
        tapRow(main, "New name");
        waitForCalculations();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        List<Challenge> left = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(1, left.size());
        assertEquals("New name " + main.getString(R.string.copy), left.get(0).getName());
        assertEquals(1, left.get(0).getGames().size());
    }

    // J61: players selected in the list get a tag through the bulk tag bar
    @Test
    public void tagsPlayersThroughTheBulkTagBar() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Player anna = player(main, "Anna");
        Player bert = player(main, "Bert");
        drawer(main, R.id.nav_players);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_select));
        TestApp.idle();
        tapRow(main, "Anna");
        tapRow(main, "Bert");
        shown(main).getView().findViewById(R.id.action1ToolbarButton).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, request).setup().get();
        TestApp.idle();
        assertTrue(shown(popup) instanceof TagSelectorFragment);
        ((SearchView) popup.findViewById(R.id.searchView)).setQuery("Family", true);
        TestApp.idle();
        assertTrue(shadowOf(popup).clickMenuItem(R.id.action_filter));
        assertTrue(popup.isFinishing());

        shadowOf(main).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        TestApp.idle();
        Tag family = AppUtils.getDataLoader(main).getTag("Family", "Player");
        assertNotNull(family);
        assertTrue(Player.getInstance(main, anna.getId()).getTags().contains(family));
        assertTrue(Player.getInstance(main, bert.getId()).getTags().contains(family));
    }

    // J62: the settings' tag editor adds a tag of the chosen type
    @Test
    public void addsATagOfEachTypeInTheSettings() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        drawer(main, R.id.nav_settings);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        TestApp.idle();
        settings.findViewById(R.id.settingsEditTags).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsEditTagsFragment);
        settings.findViewById(R.id.settingsEditLocationTags).performClick();
        PopupActivity popup = started(settings, PopupActivity.class);
        popup.findViewById(R.id.fab).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) PeopleJobsTest.findView(add.getWindow().getDecorView(), EditText.class)).setText("Outdoors");
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();

        assertNotNull(AppUtils.getDataLoader(main).getTag("Outdoors", "Location"));
        popup.finish();
        controller.pause().resume();
        TestApp.idle();
        assertEquals("1", ((TextView) settings.findViewById(R.id.locationTagCountLabel)).getText().toString());
    }
}
