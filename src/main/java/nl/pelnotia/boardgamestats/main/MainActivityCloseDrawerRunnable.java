/*
 * Closes the start-side drawer. handleNavigationItemSelected posts it so that it runs after the
 * drawer item's click has been handled.
 */
package nl.pelnotia.boardgamestats.main;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

class MainActivityCloseDrawerRunnable implements Runnable {
    final DrawerLayout drawer;
    MainActivityCloseDrawerRunnable(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    @Override
    public void run() {
        drawer.closeDrawer(GravityCompat.START);
    }
}
