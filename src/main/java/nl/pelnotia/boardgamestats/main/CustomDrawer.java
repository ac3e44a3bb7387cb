/*
 * DrawerLayout variant that lets touches through to the content while its drawer is locked open
 * and the touch lands right of the drawer's width. It treats child 1 as the drawer and screen x
 * coordinates as measured from the left.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawer extends DrawerLayout {

    public CustomDrawer(Context context) {
        super(context);
    }

    public CustomDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /* when the drawer is locked open, don't intercept touches outside of it */
        View drawerView = getChildAt(1);
        // Example: a 300 px wide drawer locked open and a touch at raw x 500 is not intercepted,
        // so the content under it receives the touch.
        if (getDrawerLockMode(drawerView) != LOCK_MODE_LOCKED_OPEN || ev.getRawX() <= drawerView.getWidth()) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
