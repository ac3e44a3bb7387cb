/*
 * A MainActivity variant shown as a popup: it reports isPopup as true, uses the activity_edit
 * layout and keeps the navigation drawer locked closed. A caller can block the back button through
 * setPreventBackPressed.
 */
package nl.pelnotia.boardgamestats.main;

import android.os.Bundle;
import android.view.Window;

import androidx.drawerlayout.widget.DrawerLayout;

import nl.pelnotia.boardgamestats.R;

public class PopupActivity extends MainActivity {

    private boolean preventBackPressed;

    @Override
    boolean isPopup() {

        return true;
    }

    @Override
    public void onBackPressed() {

        if (!preventBackPressed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature is requested before super.onCreate sets the content, because
        // requesting it afterwards is not allowed.
        if (AppUtils.isDrawerIsLocked()) {

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        contentLayoutResourceId = R.layout.activity_edit;

        super.onCreate(savedInstanceState);

        // When the drawer is not already locked app-wide, it is locked closed here so the popup
        // cannot open it.
        if (!AppUtils.isDrawerIsLocked()) {

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null) {

                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    public void setPreventBackPressed(boolean preventBackPressed) {

        this.preventBackPressed = preventBackPressed;
    }
}
