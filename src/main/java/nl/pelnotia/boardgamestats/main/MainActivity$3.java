package nl.pelnotia.boardgamestats.main;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Closes the drawer on the start side, which Android resolves against the layout direction.
 */
class MainActivity$3 implements Runnable {
    final DrawerLayout drawer;
    MainActivity$3(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    @Override
    public void run() {
        drawer.closeDrawer(GravityCompat.START);
    }
}
