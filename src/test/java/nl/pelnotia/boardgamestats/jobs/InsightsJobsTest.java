/*
 * Exercises the insights screen and the screens it leads to: the stats rows, the games and players
 * lists, achievement levels, the custom-period dashboard, sharing, the heatmap and full-screen
 * charts. Most tests start from seededApp, which stores three plays of two games today, then call
 * openInsights, which opens the screen from the drawer and waits until its adapter stops loading
 * and the plays figure is filled in. row finds the shown list row holding a given view id, which
 * is why the class runs on a very tall screen. Locked features are switched on through the
 * "powerActive" shared preference, and started activities are taken from Robolectric's shadow and
 * handed to TestApp.start.
 */
package nl.pelnotia.boardgamestats.jobs;

import static nl.pelnotia.boardgamestats.TestApp.clickPopupItem;
import static nl.pelnotia.boardgamestats.TestApp.dialogView;
import static nl.pelnotia.boardgamestats.TestApp.drawer;
import static nl.pelnotia.boardgamestats.TestApp.find;
import static nl.pelnotia.boardgamestats.TestApp.press;
import static nl.pelnotia.boardgamestats.TestApp.seedGame;
import static nl.pelnotia.boardgamestats.TestApp.seedPlay;
import static nl.pelnotia.boardgamestats.TestApp.seedPlayer;
import static nl.pelnotia.boardgamestats.TestApp.shown;
import static nl.pelnotia.boardgamestats.TestApp.start;
import static nl.pelnotia.boardgamestats.TestApp.tap;
import static nl.pelnotia.boardgamestats.TestApp.text;
import static nl.pelnotia.boardgamestats.TestApp.touch;
import static nl.pelnotia.boardgamestats.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.TestApp;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.AchievementLevelsFragment;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.fragments.PlaysFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.ChartViewerActivity;
import nl.pelnotia.boardgamestats.main.DashboardActivity;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;
import nl.pelnotia.boardgamestats.statistics.DashboardEntries;

/** A tall screen, so that the insights list shows all its rows as a user scrolling through it sees them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h5000dp")
public class InsightsJobsTest {

    // Insights sum up the year's plays, games and players and list the games by plays
    @Test
    public void insightsShowThePeriodsStatsAndGames() throws Exception {
        MainActivity main = seededApp();
        InsightsActivity insights = openInsights(main);
        View stats = row(insights, R.id.valuePlays);
        // Three plays of two games with two players, exactly what seededApp stores.
        assertEquals("3", text(stats, R.id.valuePlays));
        assertEquals("2", text(stats, R.id.valueGames));
        assertEquals("2", text(stats, R.id.valuePlayers));
        assertNotNull(find((View) stats.findViewById(R.id.valuePlays).getParent(), "Plays")); // each figure has its caption beside it
        assertNotNull(find(list(insights), "Dice Tower"));
        tap(list(insights), "Lantern Harbor");
        Intent game = shadowOf(insights).getNextStartedActivity();
        assertEquals(GameOverviewActivity.class.getName(), game.getComponent().getClassName());
        // Tapping a game row must open its overview with that game's database id; the default of 0
        // makes a missing extra fail the comparison.
        assertEquals(AppUtils.getDataLoader(main).getGameByName("Lantern Harbor").getId().longValue(), game.getLongExtra("gameId", 0));
    }

    // Time and days played and the heatmap need gate P; without it they point to the expansion
    @Test
    public void deepInsightsNeedThePowerExpansion() throws Exception {
        MainActivity main = seededApp();
        InsightsActivity locked = openInsights(main);
        View stats = row(locked, R.id.valuePlays);
        // While locked, the time figure shows an ellipsis character in place of a value, and
        // tapping it leads to the in-app purchase screen.
        assertEquals("\u2026", text(stats, R.id.valueTime));
        assertEquals(View.GONE, row(locked, R.id.heatmapButton).findViewById(R.id.heatmapButton).getVisibility());
        stats.findViewById(R.id.valueTime).performClick();
        TestApp.idle();
        Intent offer = shadowOf(locked).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), offer.getComponent().getClassName());

        // A fresh insights screen is opened after setting the preference rather than checking the
        // locked one again.
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        InsightsActivity open = openInsights(main);
        // All three seeded plays fall on today, so the days-played figure is 1.
        assertEquals("1", text(row(open, R.id.valuePlays), R.id.valueDays));
        assertEquals(View.VISIBLE, row(open, R.id.heatmapButton).findViewById(R.id.heatmapButton).getVisibility());
    }

    // On a small screen the players list puts the rank before the name, in place of its own column
    @Test
    @Config(qualifiers = "w320dp-h5000dp")
    public void smallScreenPlayersListRanksInTheName() throws Exception {
        InsightsActivity insights = openInsights(seededApp());
        ((TabLayout) insights.findViewById(R.id.listSwitchTabLayout)).getTabAt(1).select();
        TestApp.idle();
        // Alice and Bob both take part in all three plays, so either may rank first; the test
        // accepts both orders.
        assertTrue(find(list(insights), "1. Alice") != null || find(list(insights), "1. Bob") != null);
        // Whichever player is not ranked 1 must be ranked 2, so the tie still gives two distinct
        // ranks.
        assertNotNull(find(list(insights), "2. " + (find(list(insights), "1. Alice") != null ? "Bob" : "Alice")));
    }

    // A game counts once, at the highest achievement level it reaches, in the legend and in its row's colour
    @Test
    public void aGameCountsAtItsHighestAchievementLevel() throws Exception {
        MainActivity main = seededApp();
        Game tower = AppUtils.getDataLoader(main).getGameByName("Dice Tower");
        // Together with the seeded play this makes 12 Dice Tower plays, past the level of 10,
        // while Lantern Harbor stays at 2.
        for (int i = 0; i < 11; i++) {
            seedPlay(main, tower, new Date(), seedPlayer(main, "Alice", true));
        }
        InsightsActivity insights = openInsights(main);
        View legend = row(insights, R.id.achievementLevelLegends).findViewById(R.id.achievementLevelLegends);
        // The legend entry captioned "10+" is found by its text and its count is read from the
        // same parent; only Dice Tower reaches that level, so the count is 1.
        View tenPlus = (View) find(legend, "10+").getParent();
        assertEquals("1", text(tenPlus, R.id.levelValue));
        View towerRow = find(list(insights), "Dice Tower");
        // Climbs from the matched text view up to the list's direct child, whose row view carries
        // the level colour.
        while (towerRow.getParent() != list(insights)) {
            towerRow = (View) towerRow.getParent();
        }
        int tenColor = 0;
        // Keeps the colour of the level whose value is 10; it stays 0 if no such level is loaded.
        for (AchievementLevel level : AchievementLevelsFragment.loadAchievementLevels(main, false)) {
            tenColor = level.level == 10 ? level.color : tenColor;
        }
        assertEquals(tenColor, ((ColorDrawable) towerRow.findViewById(R.id.row).getBackground()).getColor());
    }

    // A custom period within one month gives the dashboard a bar a day, the 31st's plays included
    @Test
    public void aCustomMonthCountsThePlaysOfThe31st() throws Exception {
        MainActivity main = TestApp.launch().get();
        Calendar day = Calendar.getInstance();
        // The play is set at 20:00 on the month's last day, the day whose bar is checked below.
        day.set(2025, Calendar.JANUARY, 31, 20, 0);
        seedPlay(main, seedGame(main, "Lantern Harbor"), day.getTime(), seedPlayer(main, "Alice", true));
        InsightsActivity insights = openInsights(main);
        row(insights, R.id.timePeriodButton).findViewById(R.id.timePeriodButton).performClick();
        clickPopupItem(R.id.period_custom);
        // The custom choice opens a period selector for a result; its FilterSettings extra is
        // edited here and returned as if the user had chosen it.
        Intent selector = shadowOf(insights).getNextStartedActivityForResult().intent;
        FilterSettings period = (FilterSettings) selector.getSerializableExtra("filterSettings");
        // The period runs from the first day at 00:00 to the last day at 23:00, so the 20:00 play
        // lies inside it.
        day.set(2025, Calendar.JANUARY, 1, 0, 0);
        period.setFilterFromDate(day.getTime());
        day.set(2025, Calendar.JANUARY, 31, 23, 0);
        period.setFilterToDate(day.getTime());
        period.setUpdated(true);
        shadowOf(insights).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("filterSettings", period));
        TestApp.idle();
        waitFor(() -> !AppUtils.getInsightsRecyclerViewAdapter().isLoading());
        shadowOf(insights).clickMenuItem(R.id.action_share);
        // Sharing passes the dashboard one bar value per day; a 31-day month gives 31 bars, and
        // the last day sits at index 30, which must hold the single play.
        Integer[] bars = (Integer[]) shadowOf(insights).getNextStartedActivity().getSerializableExtra(DashboardActivity.ARG_DASHBOARD_BAR_VALUES);
        assertEquals(31, bars.length);
        assertEquals(1, bars[30].intValue());
    }

    // Sharing insights opens the dashboard picture with the period's games, which is shared as an image
    @Test
    public void insightsShareTheDashboardPicture() throws Exception {
        MainActivity main = seededApp();
        InsightsActivity insights = openInsights(main);
        shadowOf(insights).clickMenuItem(R.id.action_share);
        Intent intent = shadowOf(insights).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        DashboardEntries entries = (DashboardEntries) intent.getSerializableExtra(DashboardActivity.ARG_DASHBOARD_ENTRIES);
        assertEquals(2, entries.entries.size());
        // Lantern Harbor has two plays and Dice Tower one, so Lantern Harbor comes first.
        assertEquals("Lantern Harbor", entries.entries.get(0).name);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The dashboard loads in the background; the progress bar going away marks it as ready for
        // the badge clicks.
        waitFor(() -> dashboard.findViewById(R.id.dashboardProgressBar).getVisibility() == View.GONE);
        // the badge choices are one choice: no badge, then the play count badge again
        dashboard.findViewById(R.id.badgeChoiceNone).performClick();
        waitFor(() -> dashboard.findViewById(R.id.mainBadgeView).getVisibility() == View.GONE);
        dashboard.findViewById(R.id.badgeChoicePlays).performClick();
        waitFor(() -> dashboard.findViewById(R.id.mainBadgeView).getVisibility() == View.VISIBLE);
        // The image read permission is granted up front so that sharing goes on without a
        // permission request.
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(dashboard).clickMenuItem(R.id.action_share);
        // The share intent is started only after background work, so the test waits for it to
        // appear.
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // The started intent is a chooser; the actual send intent is the one it carries in
        // EXTRA_INTENT, with the picture as its stream.
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // The year-stats request (settings row, overview banner) goes straight on to the year's dashboard
    @Test
    public void yearStatsGoStraightToTheYearsDashboard() throws Exception {
        MainActivity main = TestApp.launch().get();
        Calendar day = Calendar.getInstance();
        // A single play in the same year that the period extra is checked against below.
        day.set(2025, Calendar.MARCH, 14, 20, 0);
        seedPlay(main, seedGame(main, "Lantern Harbor"), day.getTime(), seedPlayer(main, "Alice", true));
        Intent yearStats = new Intent(main, InsightsActivity.class).putExtra("loadYearStats", true);
        InsightsActivity insights = Robolectric.buildActivity(InsightsActivity.class, yearStats).setup().get();
        // With loadYearStats set, the screen starts the dashboard by itself, so the test waits for
        // that start instead of clicking anything.
        waitFor(() -> shadowOf(insights).peekNextStartedActivity() != null);
        Intent intent = shadowOf(insights).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(DashboardActivity.ARG_IS_YEAR_STATS, false));
        assertEquals("2025", intent.getStringExtra(DashboardActivity.ARG_DASHBOARD_PERIOD));
        // One play of one game gives a single dashboard entry.
        assertEquals(1, ((DashboardEntries) intent.getSerializableExtra(DashboardActivity.ARG_DASHBOARD_ENTRIES)).entries.size());
        // After the start, the activity no longer reports that it is going to the dashboard.
        assertFalse(insights.isGoingToDashboard());
    }

    // The heatmap shows plays per day; tapping a day opens that day's plays
    @Test
    public void heatmapDayOpensThatDaysPlays() throws Exception {
        MainActivity main = seededApp();
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        InsightsActivity insights = openInsights(main);
        row(insights, R.id.heatmapButton).findViewById(R.id.heatmapButton).performClick();
        PopupActivity popup = start(insights, PopupActivity.class);
        assertTrue(shown(popup) instanceof HeatmapFragment);

        Calendar today = Calendar.getInstance();
        // Child 0 of the heatmap container is the header holding the year, so Calendar's month
        // index, which starts at 0, is shifted by one: month index 2 is child 3. The day cell is
        // then taken at the index of its day of the month, so day 5 is child 5.
        LinearLayout month = (LinearLayout) ((ViewGroup) popup.findViewById(R.id.heatmapContainer)).getChildAt(today.get(Calendar.MONTH) + 1);
        touch(month.getChildAt(today.get(Calendar.DAY_OF_MONTH)));
        MainActivity plays = start(popup, MainActivity.class);
        // The tapped day opens the plays list, which must show both games played today.
        assertTrue(shown(plays) instanceof PlaysFragment);
        RecyclerView list = shown(plays).getView().findViewById(R.id.plays_list);
        waitFor(() -> find(list, "Dice Tower") != null);
        assertNotNull(find(list, "Lantern Harbor"));
    }

    // Swiped to a quieter year, the heatmap's colour scale and legend run to that year's own busiest day
    @Test
    public void heatmapScalesEachYearToItsOwnPlays() throws Exception {
        MainActivity main = seededApp();
        Calendar lastYear = Calendar.getInstance();
        // One Dice Tower play a year ago, so last year's busiest day has only 1 play.
        lastYear.add(Calendar.YEAR, -1);
        seedPlay(main, AppUtils.getDataLoader(main).getGameByName("Dice Tower"), lastYear.getTime());
        AppUtils.setSharedPreferenceBool(main, "powerActive", true);
        InsightsActivity insights = openInsights(main);
        row(insights, R.id.heatmapButton).findViewById(R.id.heatmapButton).performClick();
        PopupActivity popup = start(insights, PopupActivity.class);
        LinearLayout hints = popup.findViewById(R.id.heatmapPlaysLegendTitles);
        assertEquals(1f, hints.getChildAt(3).getAlpha(), 0f); // this year's busiest day has 3 plays

        ViewGroup container = popup.findViewById(R.id.heatmapContainer);
        // The first day cell of the first month is where the swipe starts.
        View day = ((ViewGroup) container.getChildAt(1)).getChildAt(1);
        long time = SystemClock.uptimeMillis();
        // A down, move and up at the same height, from x 10 to x 310 within 40 ms, make a
        // rightward swipe, which takes the heatmap to the year before.
        day.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 160, 10, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 310, 10, 0));
        // The header's year label changing to last year shows that the swipe has been handled.
        waitFor(() -> String.valueOf(lastYear.get(Calendar.YEAR)).equals(((TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getText().toString()));
        // With a busiest day of 1 play, the legend shows hint 1 fully and hides hint 2.
        assertEquals(1f, hints.getChildAt(1).getAlpha(), 0f);
        assertEquals(0f, hints.getChildAt(2).getAlpha(), 0f);
    }

    // Achievement levels, opened from the insights legend, are switched off and saved
    @Test
    public void achievementLevelsAreEditedAndSaved() throws Exception {
        MainActivity main = seededApp();
        InsightsActivity insights = openInsights(main);
        row(insights, R.id.levelLegendContainer).findViewById(R.id.levelLegendContainer).performClick();
        PopupActivity popup = start(insights, PopupActivity.class);
        assertTrue(shown(popup) instanceof AchievementLevelsFragment);

        // The first switch belongs to the first level; it starts switched on, and clicking it
        // switches it off, which the final check sees as level 5 missing.
        SwitchCompat firstLevel = (SwitchCompat) find(shown(popup).getView(), SwitchCompat.class);
        assertTrue(firstLevel.isChecked());
        firstLevel.performClick();
        // a custom level, added with the FAB, opens its value dialog again from its row
        popup.findViewById(R.id.fab).performClick();
        find(dialogView(), EditText.class).setText("7");
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits for a row showing 7, then clicks that row's levelContainer to reopen its value
        // dialog.
        waitFor(shown(popup).getView(), "7");
        find(shown(popup).getView(), v -> v.getId() == R.id.levelContainer && find(v, "7") != null).performClick();
        assertEquals("7", find(dialogView(), EditText.class).getText().toString());
        // Cancelling leaves the level at 7; the save menu action then writes the levels and closes
        // the popup.
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(popup).clickMenuItem(R.id.action_save_and_close);
        assertTrue(popup.isFinishing());
        ArrayList<Integer> levels = new ArrayList<>();
        // Levels are read back through loadAchievementLevels rather than from the fragment, so
        // this checks what was saved.
        for (AchievementLevel level : AchievementLevelsFragment.loadAchievementLevels(main, false)) {
            levels.add(level.level);
        }
        assertFalse(levels.contains(5));
        assertTrue(levels.contains(10));
    }

    // Tapping a chart opens it full screen; tapping it there closes it again
    @Test
    public void chartsOpenFullScreen() throws Exception {
        MainActivity main = seededApp();
        // A second main screen, launched after the plays are seeded, supplies the day-of-week pie
        // chart.
        MainActivity again = TestApp.launch().get();
        // The chart is drawn once before the click, as a user would see it.
        drawn(again.findViewById(R.id.pieDaysOfWeek)).performClick();
        ChartViewerActivity pie = start(again, ChartViewerActivity.class);
        assertEquals(View.VISIBLE, pie.findViewById(R.id.pieChart).getVisibility());
        // The viewer receives the chart's labels as a string list extra, which must not be empty.
        assertFalse(pie.getIntent().getStringArrayListExtra("labels").isEmpty());
        pie.findViewById(R.id.pieChart).performClick();
        assertTrue(pie.isFinishing());

        InsightsActivity insights = openInsights(main);
        View bars = row(insights, R.id.barChartLayout).findViewById(R.id.barChartLayout);
        // Bob took part in all three plays, so his bar is labelled "Bob (3)"; waiting for that
        // label makes sure the chart has data before it is opened.
        waitFor(() -> find(bars, "Bob (3)") != null);
        bars.performClick();
        ChartViewerActivity barChart = start(insights, ChartViewerActivity.class);
        // The barChart extra tells the viewer which chart to show, and for a bar chart it hides
        // the pie chart.
        assertTrue(barChart.getIntent().getBooleanExtra("barChart", false));
        assertEquals(View.GONE, barChart.findViewById(R.id.pieChart).getVisibility());
        assertNotNull(find(barChart.findViewById(R.id.barChart), "Bob (3)"));
    }

    // ---- helpers ----

    /** The app with three plays of two games today, by Alice (me) and Bob. */
    static MainActivity seededApp() throws Exception {
        MainActivity main = TestApp.launch().get();
        Game harbor = seedGame(main, "Lantern Harbor");
        Game tower = seedGame(main, "Dice Tower");
        Player alice = seedPlayer(main, "Alice", true);
        Player bob = seedPlayer(main, "Bob", false);
        Date now = new Date();
        seedPlay(main, harbor, now, alice, bob);
        seedPlay(main, harbor, now, alice, bob);
        seedPlay(main, tower, now, alice, bob);
        return main;
    }

    /** Opens insights from the drawer and waits for every game of the period to be loaded. */
    static InsightsActivity openInsights(MainActivity main) throws Exception {
        // Clears earlier started activities so that start picks up the insights screen rather than
        // one left over from before.
        shadowOf(main).clearNextStartedActivities();
        drawer(main, R.id.nav_insights);
        InsightsActivity insights = start(main, InsightsActivity.class);
        // Waits first for the list adapter to finish loading, then for the plays figure to leave
        // its "..." placeholder.
        waitFor(() -> !AppUtils.getInsightsRecyclerViewAdapter().isLoading());
        waitFor(() -> !"...".equals(text(row(insights, R.id.valuePlays), R.id.valuePlays)));
        return insights;
    }

    static RecyclerView list(InsightsActivity insights) {
        return insights.findViewById(R.id.list);
    }

    /** The shown row of the insights list that holds a view with the given id. */
    static View row(InsightsActivity insights, int id) {
        // Only rows laid out on screen are children of the RecyclerView, hence the tall screen
        // qualifier on the class.
        RecyclerView list = list(insights);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        // Names the missing id by its resource name so a failing test shows which row was not
        // found.
        throw new AssertionError("no row shows " + insights.getResources().getResourceEntryName(id));
    }

    /** The view after it has been drawn on the screen, as a user sees it before tapping it. */
    static View drawn(View view) {
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // yet still gets a 1 by 1 canvas.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view;
    }
}
