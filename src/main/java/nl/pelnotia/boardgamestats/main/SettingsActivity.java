/*
 * Opens the settings screens inside the inherited MainActivity layout and fragment host, choosing
 * which screen from boolean launch flags. onCreate turns the first flag that is set into a
 * "fragmentToView" extra and writes it back into the launching intent before the inherited setup
 * runs. It then locks the drawer closed and hides the floating action button. A drawer item chosen
 * from here starts a new MainActivity (or InsightsActivity) showing that fragment, rather than
 * swapping fragments in place.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.pelnotia.boardgamestats.R;

/**
 * Shows the settings as a fragment in the MainActivity.
 */
public class SettingsActivity extends MainActivity {

    /**
     * Checked first in onCreate, so when true it wins over every other ARG_SHOW_* flag.
     */
    public static final String ARG_SHOW_HELP_HTML = "argShowHelpHtml";
    public static final String ARG_HELP_HTML = "argHelpHtml";
    public static final String ARG_HELP_TITLE = "argHelpTitle";
    public static final String ARG_HELP_DISALLOW_DARK = "disallowDark";

    /**
     * Checked second, so collection sync wins over the BGG, image handling and import flags.
     */
    public static final String ARG_SHOW_COLLECTION_SYNC = "argShowCollectionSync";

    public static final String ARG_SHOW_BGG = "argShowBgg";
    public static final String ARG_SHOW_IMAGE_HANDLING_SETTINGS = "argShowImageHandlingSettings";

    public static final String ARG_SHOW_IMPORT = "argShowImport";

    public static final String ARG_HELP_PATH = "argHelpPath";

    @Override
    void handleNavigationItemSelected(int menuItemId) {
        // MainActivity is the default target; only the insights item replaces it.
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        Bundle extras = new Bundle();
        // Set when nothing should be started: challenges are locked, or the settings item was
        // picked while already here.
        boolean exitRoutine = false;
        // Every launched activity gets this flag, including InsightsActivity, which gets no
        // fragmentToView.
        extras.putBoolean("navigationMenuAction", true);
        if (menuItemId == R.id.nav_overview) {
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.OVERVIEW);
        } else if (menuItemId == R.id.nav_insights) {
            intent = new Intent(this, InsightsActivity.class);
        } else if (menuItemId == R.id.nav_plays) {
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
        } else if (menuItemId == R.id.nav_games) {
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.GAMES);
        } else if (menuItemId == R.id.nav_players) {
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYERS);
        } else if (menuItemId == R.id.nav_locations) {
            extras.putSerializable("fragmentToView", MainActivity.FragmentToView.LOCATIONS);
        } else if (menuItemId == R.id.nav_challenges) {
            // Challenges are gated on the "iapChallengesActive" preference, which counts as false
            // when it was never stored.
            boolean challengesAccessible = AppUtils.getSharedPreferenceBool(this, "iapChallengesActive", false);
            if (!challengesAccessible) {
                exitRoutine = true;
                final DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer != null && !AppUtils.isDrawerIsLocked()) {
                    drawer.closeDrawer(GravityCompat.START);
                }
                // When locked, the info popup is shown instead of navigating, and the drawer has
                // already been closed above.
                popupChallengesInfo();
            } else {
                extras.putSerializable("fragmentToView", MainActivity.FragmentToView.CHALLENGES);
            }
        } else if (menuItemId == R.id.nav_settings) {
            // already in the settings, nothing to do
            exitRoutine = true;
        }

        if (!exitRoutine) {
            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer != null && !AppUtils.isDrawerIsLocked()) {
                drawer.closeDrawer(GravityCompat.START);
            }
            // Extras are attached only here, so the branches that replaced the intent still
            // receive the shared bundle.
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle args = getIntent().getExtras();
        // An intent with no extras gets an empty bundle, so every flag reads false and the plain
        // SETTINGS screen is chosen.
        if (args == null) {
            args = new Bundle();
        }

        // The first true flag decides the screen; for example, with both ARG_SHOW_BGG and
        // ARG_SHOW_IMPORT true, SETTINGS_BGG is shown.
        if (args.getBoolean(ARG_SHOW_HELP_HTML)) {
            args.putSerializable("fragmentToView", FragmentToView.HELP_HTML_VIEWER);
        } else if (args.getBoolean(ARG_SHOW_COLLECTION_SYNC)) {
            args.putSerializable("fragmentToView", FragmentToView.SETTINGS_BGG_COLLECTION);
        } else if (args.getBoolean(ARG_SHOW_BGG)) {
            args.putSerializable("fragmentToView", FragmentToView.SETTINGS_BGG);
        } else if (args.getBoolean(ARG_SHOW_IMAGE_HANDLING_SETTINGS)) {
            args.putSerializable("fragmentToView", FragmentToView.SETTINGS_IMAGE_HANDLING_SETTINGS);
        } else if (args.getBoolean(ARG_SHOW_IMPORT)) {
            args.putSerializable("fragmentToView", FragmentToView.SETTINGS_EXPORT_IMPORT_BACKUP);
        } else {
            args.putSerializable("fragmentToView", FragmentToView.SETTINGS);
        }

        // Must run before super.onCreate, so that fragmentToView is already in the intent when the
        // inherited setup runs.
        getIntent().putExtras(args);

        super.onCreate(savedInstanceState);

        // disable the navigation drawer on the settings activity
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Runs after super.onCreate, so the lookup sees the views that setup created; the null
        // check covers a layout without a drawer.
        if(drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // hide the add button on the MainActivity's FAB
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if(fab != null) {
            fab.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, returning to whatever screen opened settings.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
