/*
 * Robolectric tests that drive the app's challenge, challenge-template, tag-editing and
 * purchase-gating flows through real activities and then check the outcome in the database through
 * AppUtils.getDataLoader and the models' getInstance calls. Shared helpers set up the state:
 * launchWithChallenges turns on the challenges flag, challenge seeds a saved challenge directly,
 * and launchedFromList with waitForCalculations opens a challenge's overview and gives its
 * background calculations time to finish. Activities that one screen starts are picked up and
 * created through TestApp.started and start. Their results are handed back with receiveResult, so
 * each step must come after the activity it depends on has been started.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.dialogMessage;
import static nl.pelnotia.boardgamestats.TestApp.dialogTitle;
import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.runUntil;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.startController;
import static nl.pelnotia.boardgamestats.TestApp.started;
import static nl.pelnotia.boardgamestats.TestApp.row;
import static nl.pelnotia.boardgamestats.TestApp.tapRow;
import static nl.pelnotia.boardgamestats.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.ChallengeOverviewFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateListFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeTemplateSettingsFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsEditTagsFragment;
import nl.pelnotia.boardgamestats.fragments.ShareNineFragment;
import nl.pelnotia.boardgamestats.fragments.TagSelectorFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengeEditFragment;
import nl.pelnotia.boardgamestats.fragments.ChallengesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

/**
 * Each test starts from its own launched MainActivity on a device configuration 360dp wide and
 * 2000dp tall. Tests share no state except what the TestApp helpers keep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ChallengeJobsTest {

    /**
     * Runs before every test so that each launch finds TestApp's servers already started.
     */
    @Before
    public void servers() throws Exception {
        // Any exception thrown while starting the servers fails the test before any activity is
        // launched.
        TestApp.startServers();
    }

    /** Starts the app with the challenges expansion bought, as only a test may set it. */
    static ActivityController<MainActivity> launchWithChallenges() throws Exception {
        // The launch happens first because the preference write below needs a live Context from
        // the controller's activity.
        ActivityController<MainActivity> controller = TestApp.launch();
        // Without this flag, opening the challenges drawer item starts IAPActivity instead of
        // showing ChallengesFragment, as lockedExpansionsLeadToThePurchaseScreen shows. The flag
        // has to be set before any navigation.
        AppUtils.setSharedPreferenceBool(controller.get(), "iapChallengesActive", true);
        return controller;
    }

    /**
     * Opens the floating button's popup menu and picks one entry. The caller must already be on
     * the challenges list, because the item ids are entries of that list's menu.
     */
    static void newChallengeMenu(MainActivity main, int item) {
        // The popup only exists after this click, so clickPopupItem must come second.
        main.findViewById(R.id.fab).performClick();
        clickPopupItem(item);
    }

    // Each type of the challenges menu opens the editor; the x·y challenge is saved with its games and edited again
    @Test
    public void createsAChallengeOfEachTypeWithItsGames() throws Exception {
        // Keeps the controller as well as the activity, because later steps pause and resume it to
        // make the list reload.
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        // Seeded before the loop so the x·y challenge's game picker has a row named Azul to tap.
        Game azul = seedGame(main, "Azul");
        drawer(main, R.id.nav_challenges);
        assertTrue(shown(main) instanceof ChallengesFragment);

        // The items and the names run in parallel. Index i pairs menu item items[i] with the
        // challenge name names[i], so the two arrays must stay the same length.
        int[] items = {R.id.menu_challenge_x_plays, R.id.menu_challenge_x_plays_each, R.id.menu_challenge_hindex, R.id.menu_challenge_costperplay, R.id.menu_challenge_xy};
        String[] names = {"Ten plays", "Five each", "H", "Cost", "XY"};
        for (int i = 0; i < items.length; i++) {
            newChallengeMenu(main, items[i]);
            // start picks up the EditActivity that the menu item requested and creates it. A new
            // editor is therefore opened on each pass of the loop.
            EditActivity edit = start(main, EditActivity.class);
            assertTrue(shown(edit) instanceof ChallengeEditFragment);
            ((EditText) edit.findViewById(R.id.challengeName)).setText(names[i]);
            // Only the x·y type gets a game here. The other four types are saved with no games.
            if (items[i] == R.id.menu_challenge_xy) {
                edit.findViewById(R.id.selectIncludedGamesButton).performClick();
                TestApp.idle();
                tapRow(edit, "Azul");
                // Back closes the game picker and returns to the editor. The idle call that
                // follows lets that fragment change settle before save is clicked.
                edit.onBackPressed();
                TestApp.idle();
            }
            assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
            // Waits up to five seconds for the save to finish the activity. The assertion after it
            // is what fails if saving never completes.
            runUntil(edit::isFinishing, 5000);
            assertTrue(edit.isFinishing());
        }

        List<Challenge> challenges = AppUtils.getDataLoader(main).getAllChallenges();
        // Five menu items were saved once each, so exactly five challenges must exist.
        assertEquals(5, challenges.size());
        List<Integer> types = new ArrayList<>();
        Challenge xy = null;
        for (Challenge challenge : challenges) {
            types.add(challenge.getType());
            if ("XY".equals(challenge.getName())) xy = challenge;
        }
        // containsAll checks only these four type numbers. A fifth value, or a repeat among the
        // five challenges, is not pinned down here.
        assertTrue(types.containsAll(java.util.Arrays.asList(1, 2, 3, 6)));
        assertNotNull(xy);
        assertEquals(1, xy.getGames().size());
        // The x·y challenge holds its games as instances, so the seeded game is reached through
        // getGames().get(0).getGame().
        assertEquals(azul.getId(), xy.getGames().get(0).getGame().getId());

        // back in the list, the overview's edit menu opens the saved challenge in the editor again
        controller.pause().resume();
        // The list was reloaded by the pause and resume above, which is why the saved x·y
        // challenge has a row to tap.
        launchedFromList(main, "XY");
        // The edit action belongs to the overview's menu, so it only works once launchedFromList
        // has shown the overview.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_edit));
        EditActivity edit = start(main, EditActivity.class);
        // The editor opens filled with the saved challenge, which is why its name field reads
        // "XY".
        assertEquals("XY", ((EditText) edit.findViewById(R.id.challengeName)).getText().toString());
        // the date's clear button shows a shape, not an empty square
        assertNotNull(((ImageView) edit.findViewById(R.id.startDateClearButton)).getDrawable());
        ((EditText) edit.findViewById(R.id.challengeName)).setText("XY renamed");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.menu_save));
        runUntil(edit::isFinishing, 5000);
        // Reads the challenge back from the database by the id saved earlier, so the rename was
        // stored and no second challenge was made.
        assertEquals("XY renamed", Challenge.getInstance(main, xy.getId()).getName());
        // The edit and save cycle keeps the single game chosen at creation.
        assertEquals(1, Challenge.getInstance(main, xy.getId()).getGames().size());
    }

    /**
     * Navigates to the challenges list and opens one challenge's overview. Calculations run in the
     * background, so there is one wait before tapping, so the row exists, and one after, so the
     * overview's values are filled in.
     */
    static void launchedFromList(MainActivity main, String name) throws Exception {
        drawer(main, R.id.nav_challenges);
        waitForCalculations();
        tapRow(main, name);
        waitForCalculations();
    }

    // A template from the challenges menu creates its challenge, which then shows
    @Test
    public void createsAChallengeFromATemplate() throws Exception {
        // The controller is kept because the template's result is delivered back to main and then
        // resumed.
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        drawer(main, R.id.nav_challenges);
        newChallengeMenu(main, R.id.menu_challenge_templates);
        // Captures the intent main used to open the popup. receiveResult later needs that same
        // intent to route the popup's answer back.
        Intent request = started(main, PopupActivity.class);
        PopupActivity popup = start(PopupActivity.class, request);
        assertTrue(shown(popup) instanceof ChallengeTemplateListFragment);
        // Rows are found by their visible subtitle, so the string resource picks the template
        // rather than an id.
        tapRow(popup, main.getString(R.string.challenge_template_every_day_subtitle));
        assertTrue(shown(popup) instanceof ChallengeTemplateSettingsFragment);
        // the period radios are one choice: picking the other year and back keeps the first year
        RadioButton thisYear = popup.findViewById(R.id.radioTimePeriod1), nextYear = popup.findViewById(R.id.radioTimePeriod2);
        // Whichever period radio starts checked becomes first. Clicking the other one and then
        // first again must leave first chosen, which proves the two radios act as a single choice.
        RadioButton first = thisYear.isChecked() ? thisYear : nextYear;
        (first == thisYear ? nextYear : thisYear).performClick();
        first.performClick();
        // Accepting finishes the popup at once. This template needs no player or game filter, so
        // it passes the checks seen in templatesNeedTheirPlayerAndFittingGames.
        assertTrue(shadowOf(popup).clickMenuItem(R.id.menu_accept));
        assertTrue(popup.isFinishing());

        // Robolectric does not deliver activity results by itself. The popup's result code and
        // data are passed to main by hand, using the original request.
        shadowOf(main).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        controller.pause().resume();
        TestApp.idle();
        List<Challenge> challenges = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(1, challenges.size());
        // The template's key is stored in the challenge's metadata under "challengeTemplate", and
        // the test expects "everyDay" there.
        assertEquals("everyDay", AppUtils.valueForKeyInMetaData("challengeTemplate", challenges.get(0).getMetaData()));
        assertEquals(Integer.valueOf(4), challenges.get(0).getType());
        Calendar end = Calendar.getInstance();
        end.setTime(challenges.get(0).getEndDate());
        // The end year follows the chosen radio. If radioTimePeriod1 started checked, the expected
        // year is the current year plus 0. Otherwise it is the current year plus 1.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + (first == thisYear ? 0 : 1), end.get(Calendar.YEAR));
        // After the result, main shows the new challenge's overview rather than the list.
        assertTrue(shown(main) instanceof ChallengeOverviewFragment);
    }

    // A game count picked in a template and left unsaved is the count it shows when opened again
    @Test
    public void aReopenedTemplateShowsTheGameCountItKeeps() throws Exception {
        // The popup is started directly with the CHALLENGE_TEMPLATES extra, so it is never opened
        // through the challenges menu.
        MainActivity main = launchWithChallenges().get();
        PopupActivity popup = start(PopupActivity.class, new Intent(main, PopupActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.CHALLENGE_TEMPLATES));
        tapRow(popup, main.getString(R.string.challenge_template_properties_subtitle));
        popup.findViewById(R.id.radioGameCountValue2).performClick();
        // Back leaves the template's settings without accepting, so nothing is saved. The idle
        // call lets the list come back.
        popup.onBackPressed();
        TestApp.idle();
        tapRow(popup, main.getString(R.string.challenge_template_properties_subtitle));
        // Opening the same template again must show the count picked before, not the default.
        assertTrue(((RadioButton) popup.findViewById(R.id.radioGameCountValue2)).isChecked());
        assertFalse(((RadioButton) popup.findViewById(R.id.radioGameCountValue5)).isChecked());
    }

    // A filter template's filter button lists the filters to add
    @Test
    public void aTemplatesFilterButtonListsTheFilters() throws Exception {
        MainActivity main = launchWithChallenges().get();
        PopupActivity popup = start(PopupActivity.class, new Intent(main, PopupActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.CHALLENGE_TEMPLATES));
        tapRow(popup, main.getString(R.string.challenge_template_properties_subtitle));
        popup.findViewById(R.id.filterAllButtonFrame2).performClick();
        TestApp.idle();
        // The filter picker is found as the fragment tagged "dialog", and its rows are read from
        // that fragment's RecyclerView rather than from the popup's own layout.
        RecyclerView filters = popup.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.recyclerView);
        // row returns null when no row carries the text, so a non-null result means the playing
        // time filter is offered.
        assertNotNull(row(filters, main.getString(R.string.playing_time_title)));
    }

    // Rules: a template that needs a player waits for one; a template whose filter finds no games saves nothing
    @Test
    public void templatesNeedTheirPlayerAndFittingGames() throws Exception {
        MainActivity main = launchWithChallenges().get();
        // A single player is seeded so the friend template's player picker has one row. No game is
        // seeded, on purpose, for the unplayed template.
        Player bert = seedPlayer(main, "Bert", false);
        PopupActivity popup = start(PopupActivity.class, new Intent(main, PopupActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.CHALLENGE_TEMPLATES));
        // With no games in the database, this template's filter matches nothing.
        tapRow(popup, main.getString(R.string.challenge_template_unplayed_subtitle));
        shadowOf(popup).clickMenuItem(R.id.menu_accept);
        // The popup stays open on a failed accept and shows a dialog titled no_games_found.
        assertFalse(popup.isFinishing());
        assertEquals(main.getString(R.string.no_games_found), dialogTitle());
        // Back closes that dialog and then returns to the template list, ready for the next
        // template.
        popup.onBackPressed();
        TestApp.idle();

        tapRow(popup, main.getString(R.string.challenge_template_friend_subtitle));
        shadowOf(popup).clickMenuItem(R.id.menu_accept);
        // The friend template is accepted before a player is chosen. The popup must stay open, and
        // the count on the next line confirms nothing was saved.
        assertFalse(popup.isFinishing());
        assertEquals(0, AppUtils.getDataLoader(main).getAllChallenges().size());
        popup.findViewById(R.id.templateSettingPlayer).performClick();
        TestApp.idle();
        // Picking Bert in the player selector fills in the template's player setting. Accepting
        // then succeeds and finishes the popup.
        tapRow(popup, "Bert");
        TestApp.idle();
        shadowOf(popup).clickMenuItem(R.id.menu_accept);
        assertTrue(popup.isFinishing());
        List<Challenge> challenges = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(1, challenges.size());
        // The player requirement is stored as a player filter holding exactly Bert's uuid.
        assertEquals(Collections.singletonList(bert.getUuid()), Challenge.getFilteredPlayerUuids(challenges.get(0)));
        // The saved name combines the template's count with the chosen player's name, which gives
        // "Record 5 plays with Bert".
        assertEquals("Record 5 plays with Bert", challenges.get(0).getName());

        // its overview shows the player filter in the filter bar
        launchedFromList(main, challenges.get(0).getName());
        // shown(main) must be the overview by now, because this view id is looked up in that
        // fragment's view.
        View filterBar = shown(main).getView().findViewById(R.id.filterBarChallengeOverview);
        assertTrue(filterBar.isShown());
        assertNotNull(find(filterBar, "Bert"));
    }

    /** A challenge over all dates, of the type, with value1 1 and value2 as given, and the games. */
    static Challenge challenge(Activity activity, String name, int type, int value2, boolean autofill, Game... games) {
        Challenge challenge = new Challenge();
        challenge.setName(name);
        challenge.setType(type);
        challenge.setValue1(1);
        challenge.setValue2(value2);
        challenge.setAutofill(autofill);
        // Both date bounds are set explicitly, so the challenge's window does not depend on the
        // current date.
        challenge.setStartDate(Challenge.earliestDate());
        challenge.setEndDate(Challenge.latestDate());
        for (Game game : games) {
            challenge.addGameInstance().setGame(game);
        }
        challenge.saveToDatabase(activity);
        return challenge;
    }

    /** Gives the challenges' calculations, which run in the background, a second. */
    static void waitForCalculations() throws Exception {
        // The condition is never true, so runUntil runs for the whole 1000 ms and lets queued
        // background work finish before the next step.
        runUntil(() -> false, 1000);
    }

    static String progress(MainActivity main) {
        // Reads the challengeStatus text from whatever fragment is shown, so it only works while
        // the challenge's overview is on screen.
        return text(shown(main).getView(), R.id.challengeStatus);
    }

    // The challenge's overview shows its progress, and a play that completes it brings the alert
    @Test
    public void tracksAChallengeToItsCompletion() throws Exception {
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        Game azul = seedGame(main, "Azul");
        challenge(main, "One Azul", 1, 1, false, azul);
        drawer(main, R.id.nav_challenges);
        waitForCalculations();
        tapRow(main, "One Azul");
        assertTrue(shown(main) instanceof ChallengeOverviewFragment);
        waitForCalculations();
        // The progress text doubles as the failure message. With no plays yet, it must contain a
        // 0.
        assertTrue(progress(main), progress(main).contains("0"));
        // a game of the challenge shows its plays; back on the overview the challenge shows again
        tapRow(main, "Azul");
        // Tapping the game's row inside the overview opens that game's plays, and back must return
        // to the overview.
        assertTrue(shown(main) instanceof PlaysFragment);
        main.onBackPressed();
        waitForCalculations();
        assertNotNull(find(shown(main).getView(), "One Azul"));

        // A play of the challenge's only game dated today falls inside the earliestDate to
        // latestDate window set by the helper.
        seedPlay(main, azul, new Date(), seedPlayer(main, "Anna", false));
        // Pausing and resuming makes the overview reload and recalculate, which is what produces
        // both the completed status and the alert.
        controller.pause().resume();
        waitForCalculations();
        assertTrue(progress(main), progress(main).contains(main.getString(R.string.challenge_completed_excl)));
        // The completion alert is an open dialog, checked by its title.
        assertEquals(main.getString(R.string.alert_challenge_completed_title), dialogTitle());
    }

    // The overview's menu renames, duplicates and deletes a challenge
    @Test
    public void renamesDuplicatesAndDeletesAChallenge() throws Exception {
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        Challenge challenge = challenge(main, "Old name", 1, 1, false, seedGame(main, "Azul"));
        drawer(main, R.id.nav_challenges);
        tapRow(main, "Old name");
        waitForCalculations();

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_rename));
        // The rename dialog's EditText is found by type inside the dialog's view, and the positive
        // button confirms it.
        find(dialogView(), EditText.class).setText("New name");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("New name", Challenge.getInstance(main, challenge.getId()).getName());

        // Duplicating opens the editor filled from the challenge. Saving it unchanged creates the
        // second challenge.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_duplicate));
        EditActivity copy = start(main, EditActivity.class);
        assertTrue(shadowOf(copy).clickMenuItem(R.id.menu_save));
        runUntil(copy::isFinishing, 5000);
        assertEquals(2, AppUtils.getDataLoader(main).getAllChallenges().size());
        controller.pause().resume();
        waitForCalculations();
        // Both challenges show in the list. Tapping "New name" opens the original, so the delete
        // removes the original and not the copy.
        tapRow(main, "New name");
        waitForCalculations();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_delete));
        press(AlertDialog.BUTTON_POSITIVE);
        List<Challenge> left = AppUtils.getDataLoader(main).getAllChallenges();
        assertEquals(1, left.size());
        // Only the copy is left, and its name is the original name with the copy string appended
        // after a space.
        assertEquals("New name " + main.getString(R.string.copy), left.get(0).getName());
        assertEquals(1, left.get(0).getGames().size());
    }

    // Players selected in the list get a tag through the bulk tag bar
    @Test
    public void tagsPlayersThroughTheBulkTagBar() throws Exception {
        // This test needs no challenges flag, so the plain launch is used.
        MainActivity main = TestApp.launch().get();
        // powerActive lets the bulk tag button open the tag selector. Without it, the button
        // starts IAPActivity with POWER_EXPANSION, as the gating test shows.
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        Player anna = seedPlayer(main, "Anna", false);
        Player bert = seedPlayer(main, "Bert", false);
        drawer(main, R.id.nav_players);
        // Selection mode has to be on before taps select rows instead of opening the players.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_select));
        TestApp.idle();
        tapRow(main, "Anna");
        tapRow(main, "Bert");
        shown(main).getView().findViewById(R.id.action1ToolbarButton).performClick();
        // The tag bar opens TagSelectorFragment in a PopupActivity, and the request is kept to
        // hand its result back.
        Intent request = started(main, PopupActivity.class);
        PopupActivity popup = start(PopupActivity.class, request);
        assertTrue(shown(popup) instanceof TagSelectorFragment);
        ((SearchView) popup.findViewById(R.id.searchView)).setQuery("Family", true);
        TestApp.idle();
        assertTrue(shadowOf(popup).clickMenuItem(R.id.action_filter));
        assertTrue(popup.isFinishing());

        // The tags are only applied when main receives the popup's result, so the database checks
        // must come after this call.
        shadowOf(main).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        TestApp.idle();
        // The tag is looked up by name and by its type, "Player".
        Tag family = AppUtils.getDataLoader(main).getTag("Family", "Player");
        assertNotNull(family);
        assertTrue(Player.getInstance(main, anna.getId()).getTags().contains(family));
        assertTrue(Player.getInstance(main, bert.getId()).getTags().contains(family));
    }

    // The settings' tag editor adds a tag of the chosen type
    @Test
    public void addsATagOfEachTypeInTheSettings() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        drawer(main, R.id.nav_settings);
        // A controller is used rather than start because the screen is paused and resumed later to
        // refresh the tag count.
        ActivityController<SettingsActivity> controller = startController(main, SettingsActivity.class);
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.settingsEditTags).performClick();
        TestApp.idle();
        assertTrue(shown(settings) instanceof SettingsEditTagsFragment);
        // The location tags button opens the editor in a PopupActivity, which start picks up from
        // the settings activity.
        settings.findViewById(R.id.settingsEditLocationTags).performClick();
        PopupActivity popup = start(settings, PopupActivity.class);
        popup.findViewById(R.id.fab).performClick();
        find(dialogView(), EditText.class).setText("Outdoors");
        // The dialog's negative button is the one pressed here, and the next assertion expects a
        // Location tag named Outdoors after it.
        press(AlertDialog.BUTTON_NEGATIVE);

        assertNotNull(AppUtils.getDataLoader(main).getTag("Outdoors", "Location"));
        popup.finish();
        // The count label is only refreshed when the settings screen resumes, after the popup is
        // closed.
        controller.pause().resume();
        TestApp.idle();
        assertEquals("1", text(settings, R.id.locationTagCountLabel));
    }

    // Rule: a hardcore challenge is saved only with its number of games (or one more)
    @Test
    public void hardcoreChallengeIsSavedOnlyWithItsNumberOfGames() throws Exception {
        MainActivity main = launchWithChallenges().get();
        // The editor is started directly for a new challenge of type 1, the type passed as
        // "challengeType".
        EditActivity edit = start(EditActivity.class, new Intent(main, EditActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.EDIT_CHALLENGE)
                .putExtra("challengeType", 1));
        ((EditText) edit.findViewById(R.id.challengeName)).setText("Hard");
        ((Switch) edit.findViewById(R.id.hardcoreSwitch)).setChecked(true);
        TestApp.idle();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // Here the condition is expected to stay false. runUntil then waits the full five seconds
        // before the checks below.
        runUntil(edit::isFinishing, 5000);
        assertFalse(edit.isFinishing());
        // The rejected save shows the invalid challenge dialog and writes nothing to the database.
        assertEquals(main.getString(R.string.alert_invalid_challenge_title), dialogTitle());
        assertEquals(0, AppUtils.getDataLoader(main).getAllChallenges().size());

        ((Switch) edit.findViewById(R.id.hardcoreSwitch)).setChecked(false);
        // With hardcore off, the same gameless challenge saves and the editor finishes.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        runUntil(edit::isFinishing, 5000);
        assertTrue(edit.isFinishing());
        assertEquals(1, AppUtils.getDataLoader(main).getAllChallenges().size());
    }

    // Branch: a reached h-index is announced as such and the challenge moves on to the next h-index
    @Test
    public void reachedHIndexMovesTheChallengeOn() throws Exception {
        ActivityController<MainActivity> controller = launchWithChallenges();
        MainActivity main = controller.get();
        // An h-index challenge of type 3 with autofill on and no games. value1 starts at 1 from
        // the helper.
        Challenge hIndex = challenge(main, "H", 3, 1, true);
        drawer(main, R.id.nav_challenges);
        waitForCalculations();

        // One play of one game is enough to reach the h-index of 1 that the challenge asks for.
        seedPlay(main, seedGame(main, "Azul"), new Date(), seedPlayer(main, "Anna", false));
        controller.pause().resume();
        waitForCalculations();
        // The reached alert carries the challenge's name and the reached value. Its format string
        // is filled with "H" and 1.
        assertEquals(String.format(main.getString(R.string.alert_challenge_hindex_reached_text), "H", 1), dialogMessage());
        // After being announced, value1 moves from 1 to 2, so the challenge now aims for the next
        // h-index.
        assertEquals(Integer.valueOf(2), Challenge.getInstance(main, hIndex.getId()).getValue1());
    }

    // Share: the overview copies the challenge as BBCode, hands its games to the grid picture and shares its picture
    @Test
    public void sharesAChallengeAsBBCodeGridAndPicture() throws Exception {
        MainActivity main = launchWithChallenges().get();
        Game azul = seedGame(main, "Azul");
        challenge(main, "Share me", 1, 1, false, azul);
        drawer(main, R.id.nav_challenges);
        tapRow(main, "Share me");
        waitForCalculations();

        assertTrue(shadowOf(main).clickMenuItem(R.id.share_bbcode));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The BBCode is copied to the system clipboard, and the first clip item's text must
        // include the game's name.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Azul"));

        assertTrue(shadowOf(main).clickMenuItem(R.id.share_nine));
        // Instead of creating the grid screen, the test only reads the intent main started and its
        // extras.
        Intent grid = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.FragmentToView.SHARE_NINE, grid.getSerializableExtra(MainActivity.FRAGMENT_TO_VIEW));
        // The challenge's single game is passed as a one-element long array of game ids.
        assertArrayEquals(new long[]{azul.getId()}, grid.getLongArrayExtra(ShareNineFragment.ARG_GAME_IDS));

        // The image permission is granted before the picture share, so this test only exercises
        // the path where the permission is already held.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(shadowOf(main).clickMenuItem(R.id.share_picture));
        // started picks out the chooser intent by its action. The actual send intent is the
        // chooser's EXTRA_INTENT.
        Intent chooser = started(main, next -> Intent.ACTION_CHOOSER.equals(next.getAction()));
        Intent picture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, picture.getAction());
        assertEquals("image/jpeg", picture.getType());
        // The shared JPEG is attached as an EXTRA_STREAM, so only its presence is checked here.
        assertNotNull(picture.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // gates C and P: without the purchases, challenges, the tag editor and the bulk tag bar lead to the purchase screen
    @Test
    public void lockedExpansionsLeadToThePurchaseScreen() throws Exception {
        // Neither purchase flag is set. Both expansions are locked from the start.
        MainActivity main = TestApp.launch().get();
        seedPlayer(main, "Anna", false);
        drawer(main, R.id.nav_challenges);
        // The challenges item leaves main on its current fragment and starts IAPActivity for the
        // challenges expansion instead.
        Intent iap = shadowOf(main).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), iap.getComponent().getClassName());
        assertEquals(MainActivity.FragmentToView.CHALLENGES_EXPANSION, iap.getSerializableExtra(MainActivity.FRAGMENT_TO_VIEW));
        assertFalse(shown(main) instanceof ChallengesFragment);

        drawer(main, R.id.nav_players);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_select));
        TestApp.idle();
        tapRow(main, "Anna");
        // In selection mode with one row chosen, the tag bar button starts IAPActivity for the
        // power expansion rather than the tag selector.
        shown(main).getView().findViewById(R.id.action1ToolbarButton).performClick();
        iap = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.FragmentToView.POWER_EXPANSION, iap.getSerializableExtra(MainActivity.FRAGMENT_TO_VIEW));

        drawer(main, R.id.nav_settings);
        SettingsActivity settings = start(main, SettingsActivity.class);
        // While the power expansion is locked, the tag editor entry in settings is hidden with
        // GONE.
        assertEquals(View.GONE, settings.findViewById(R.id.settingsEditTags).getVisibility());
    }

    // Rule: renaming a tag to another tag's name merges them; players and linked locations follow
    @Test
    public void renamingATagToAnothersNameMergesThem() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        // Two Player tags are created. Anna and the Home location hold only Friends, so the merge
        // has to move both references to Family.
        Tag family = Tag.createTag(main, "Family", "Player", null, false, false, false);
        Tag friends = Tag.createTag(main, "Friends", "Player", null, false, false, false);
        Player anna = seedPlayer(main, "Anna", false);
        anna.addTag(friends);
        anna.saveToDatabase(main);
        Location home = new Location();
        home.setName("Home");
        // The location links to the player tag by its name in metadata, so the merge must also
        // rewrite this string.
        home.setMetaData(AppUtils.setValueForKeyInMetaData("linkedPlayerTag", "Friends", home.getMetaData()));
        home.saveToDatabase(main);

        PopupActivity popup = start(PopupActivity.class, new Intent(main, PopupActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.TAG_SELECTOR)
                .putExtra("isEditor", true).putExtra("tagType", "Player"));
        tapRow(popup, "Friends");
        // The new name differs from "Family" only in letter case. The next lines show it still
        // counts as the same name, and the tags are merged into the existing "Family".
        find(dialogView(), EditText.class).setText("family");
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button is pressed twice: once on the rename dialog and once on the dialog
        // that follows it.
        press(AlertDialog.BUTTON_NEGATIVE);

        // After the merge, the Friends tag no longer exists, and getInstance returns null for its
        // id.
        assertNull(Tag.getInstance(main, friends.getId()));
        assertEquals(Collections.singletonList(family), Player.getInstance(main, anna.getId()).getTags());
        // The link keeps the surviving tag's own spelling, "Family", not the lowercase name that
        // was typed.
        assertEquals("Family", AppUtils.valueForKeyInMetaData("linkedPlayerTag", Location.getInstance(main, home.getId()).getMetaData()));
    }

    // Rule: typing an existing tag's exact name, accents and all, offers no second tag of that name
    @Test
    public void typingAnExistingTagsNameOffersNoNewTag() throws Exception {
        MainActivity main = TestApp.launch().get();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        // The tag's name contains an accented letter, written as a Unicode escape, so the name
        // match must keep the accent.
        Tag.createTag(main, "Caf\u00e9", "Player", null, false, false, false);
        PopupActivity popup = start(PopupActivity.class, new Intent(main, PopupActivity.class)
                .putExtra(MainActivity.FRAGMENT_TO_VIEW, MainActivity.FragmentToView.TAG_SELECTOR)
                .putExtra("isEditor", true).putExtra("tagType", "Player"));
        ((SearchView) popup.findViewById(R.id.searchView)).setQuery("Caf\u00e9", false);
        TestApp.idle();
        View list = popup.findViewById(R.id.setSelectorList);
        // The existing tag is listed under its exact name.
        assertNotNull(find(list, "Caf\u00e9"));
        // No row offers to add the typed text as a new tag, because a tag of exactly that name
        // already exists.
        assertNull(find(list, popup.getString(R.string.add_quoted_x, "Caf\u00e9")));
    }
}
