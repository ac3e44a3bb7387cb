/*
 * An abstract base for activities that have a collapsing toolbar and a navigation drawer. onCreate
 * installs the toolbar with an up arrow, may lock the drawer, listens to the navigation view and
 * registers for cloud sync status, which onDestroy unregisters. Drawer selections become intents,
 * mostly to MainActivity with a fragmentToView extra, and the challenges item depends on a
 * purchase flag. On each resume, the drawer is refreshed and the item matching getNavDrawerItemId
 * is checked. Subclasses must set their content view before calling super.onCreate, as
 * PlayerOverviewActivity does, because onCreate looks up views at once.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;

import nl.pelnotia.boardgamestats.R;

public abstract class OverviewActivity
        extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, AppUtils.StatusListener {

    protected CollapsingToolbarLayout   mCollapsingToolbarLayout;

    /**
     * Every intent carries navigationMenuAction set to true. The insights and settings activities
     * receive only that flag, and an id that matches no branch still opens MainActivity with only
     * the flag.
     */
    private void handleNavigationItemSelected(int id) {

        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("navigationMenuAction", true);
        if (id == R.id.nav_overview) {

            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.OVERVIEW);
        } else if (id == R.id.nav_insights) {

            intent = new Intent(this, InsightsActivity.class);
        } else if (id == R.id.nav_plays) {

            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
        } else if (id == R.id.nav_games) {

            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.GAMES);
        } else if (id == R.id.nav_players) {

            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYERS);
        } else if (id == R.id.nav_locations) {

            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.LOCATIONS);
        } else if (id == R.id.nav_challenges) {

            // Without the iapChallengesActive preference, the drawer closes and the purchase info
            // popup opens instead, and the method returns before starting any other activity.
            if (AppUtils.getSharedPreferenceBool(this, "iapChallengesActive", false)) {

                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.CHALLENGES);
            } else {

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer != null &&
                        !AppUtils.isDrawerIsLocked()) {

                    drawer.closeDrawer(GravityCompat.START);
                }

                popupChallengesInfo();

                return;
            }
        } else if (id == R.id.nav_settings) {

            intent = new Intent(this, SettingsActivity.class);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed only when it is not locked. A locked drawer stays as it is.
        if (drawer != null &&
                !AppUtils.isDrawerIsLocked()) {

            drawer.closeDrawer(GravityCompat.START);
        }

        // Extras are attached after the intent may have been replaced, so insights and settings
        // still receive the bundle.
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void popupChallengesInfo() {

        // Open CC expansion information popup
        Intent intent = new Intent(this, IAPActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.CHALLENGES_EXPANSION);
        bundle.putBoolean("isIapPopup", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Resource ids are never 0, so this default matches no item, and onResumeFragments leaves
     * every drawer item unchecked. Subclasses override it to highlight their own entry.
     */
    int getNavDrawerItemId() {

        return 0;
    }

    /**
     * An open, unlocked drawer takes the back press. Otherwise back behaves normally.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null &&
                drawer.isDrawerOpen(GravityCompat.START) &&
                !AppUtils.isDrawerIsLocked()) {

            drawer.closeDrawer(GravityCompat.START);
        } else {

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        mCollapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainActivity.lockDrawerIfNecessary(this, false);

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {

            navigationView.setNavigationItemSelectedListener(this);
        }

        // Paired with removeStatusListener in onDestroy, so the listener list does not keep a
        // destroyed activity.
        AppUtils.addStatusListener(this);
    }

    @Override
    protected void onDestroy() {

        AppUtils.removeStatusListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        handleNavigationItemSelected(item.getItemId());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves like back: it closes an open drawer first, and otherwise
        // goes back.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResumeFragments() {

        // Refreshes the drawer contents before the checked state is set, then checks the matching
        // item and unchecks only items that are currently checked.
        AppUtils.updateNavigationDrawer(this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {

            int numItems = navigationView.getMenu().size();
            int navItemId = getNavDrawerItemId();

            for (int i = 0; i < numItems; i++) {

                MenuItem item = navigationView.getMenu().getItem(i);
                if (item.getItemId() == navItemId) {

                    item.setChecked(true);
                } else if (item.isChecked()) {

                    item.setChecked(false);
                }
            }
        }

        super.onResumeFragments();
    }

    /**
     * Called with each cloud sync status change. It looks up the status text and progress bar
     * every time rather than caching them.
     */
    @Override
    public void statusUpdated(String newStatus) {

        // Cloud Service Status
        TextView txtCloudSyncStatus = findViewById(R.id.cloudSyncStatus);
        ProgressBar prgCloudSyncStatus = findViewById(R.id.progressBar);
        AppUtils.displayCloudSyncStatus(this, prgCloudSyncStatus, txtCloudSyncStatus, newStatus);
    }
}
