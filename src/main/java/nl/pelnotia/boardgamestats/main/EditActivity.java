/*
 * Hosts the edit screens: it holds the object being edited and routes back presses, permission
 * grants and rating choices to the current fragment. The edited object survives recreation as its
 * simple class name plus id, written in onSaveInstanceState and rebuilt at the start of onCreate
 * before super.onCreate runs. The first navigation fragment is kept as root, and the stopping flag
 * lets another fragment pass a stop on to it. onStart and onStop set shared-preference flags about
 * saving an in-progress play.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.CollectionEditFragment;
import nl.pelnotia.boardgamestats.fragments.CollectionNavFragment;
import nl.pelnotia.boardgamestats.fragments.GameCopyEditFragment;
import nl.pelnotia.boardgamestats.fragments.NavFragment;
import nl.pelnotia.boardgamestats.fragments.PlayEditFragment;
import nl.pelnotia.boardgamestats.fragments.RatingDropdownFragment;

public class EditActivity extends MainActivity
        implements RatingDropdownFragment.OnRatingDropdownFragmentInteractionListener {
    /**
     * Request code that onRequestPermissionsResult matches before acting on a grant.
     */
    public static final int PERMISSION_REQ_POST_NOTIFICATIONS = 100;
    private NavFragment navFragment;
    private NavFragment rootFragment;
    /**
     * True from onStop until the next onStart.
     */
    private boolean activityIsStopping;
    private boolean isDirty;
    private Object editObject;
    private NowPlayingService nowPlayingService;

    @Override
    boolean isPopup() {
        return true;
    }

    /**
     * While the activity is stopping, a fragment other than the root that calls this makes the
     * root stop too; it does nothing before a root exists.
     */
    public void callOnStopOnRootFragment(NavFragment callingFragment) {
        if (activityIsStopping && callingFragment != rootFragment && rootFragment != null)
            rootFragment.onStop();
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when no navigation fragment is set or it does not
        // consume the press.
        if (navFragment == null || !navFragment.handleBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      if (savedInstanceState != null) {
            // getLong gives 0 when no id was saved, so an object that had no id yet is rebuilt
            // below as a blank instance.
            long editObjectId = savedInstanceState.getLong("editObjectId");
            String editObjectClass = savedInstanceState.getString("editObjectClass");
            if (editObjectClass != null) {
                DataClass object = null;
                if (editObjectId > 0) {
                    // Names match getSimpleName, e.g. a Play saved with id 42 is reloaded via
                    // Play.getInstance; an unknown name leaves no edit object.
                    if (editObjectClass.equals("Play")) {
                        object = Play.getInstance(this, editObjectId);
                    } else if (editObjectClass.equals("Game")) {
                        object = Game.getInstance(this, editObjectId);
                    } else if (editObjectClass.equals("Player")) {
                        object = Player.getInstance(this, editObjectId);
                    } else if (editObjectClass.equals("Location")) {
                        object = Location.getInstance(this, editObjectId);
                    } else if (editObjectClass.equals("Challenge")) {
                        object = Challenge.getInstance(this, editObjectId);
                    }
                } else {
                    if (editObjectClass.equals("Play")) {
                        object = new Play();
                    } else if (editObjectClass.equals("Game")) {
                        object = new Game();
                    } else if (editObjectClass.equals("Player")) {
                        object = new Player();
                    } else if (editObjectClass.equals("Location")) {
                        object = new Location();
                    } else if (editObjectClass.equals("Challenge")) {
                        object = new Challenge();
                    }
                }
                if (object != null)
                    setEditObject(object);
            }
        }
        // requestWindowFeature must run before the window content is set, hence before
        // super.onCreate.
        if (AppUtils.isDrawerIsLocked()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        contentLayoutResourceId = R.layout.activity_edit;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial or an empty result just reaches the
        // superclass call.
        if (permissions.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
        } else {
            if (requestCode == PERMISSION_REQ_POST_NOTIFICATIONS) {
                if (currentFragment instanceof PlayEditFragment)
                    ((PlayEditFragment) currentFragment).onPostNotificationPermissionGranted();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editObject != null && editObject instanceof DataClass) {
            outState.putString("editObjectClass", editObject.getClass().getSimpleName());
            Long id = ((DataClass) editObject).getId();
            if (id != null)
                outState.putLong("editObjectId", id);
        }
    }

    public void setEditObject(Object object) {
        editObject = object;
    }

    public Object getEditObject() {
        return editObject;
    }

    public void setNowPlayingService(NowPlayingService nowPlayingService) {
        this.nowPlayingService = nowPlayingService;
    }

    public NowPlayingService getNowPlayingService() {
        return nowPlayingService;
    }

    public void setNavFragment(NavFragment navFragment) {
        // The first fragment ever set becomes the root and stays; navFragment always follows the
        // latest call.
        if (rootFragment == null)
            rootFragment = navFragment;
        this.navFragment = navFragment;
    }

    @Override
    public void onSetRating(BigDecimal ratingValue, boolean isReset) {
        // Only these three fragment types receive the rating; any other current fragment ignores
        // it.
        if (currentFragment instanceof GameCopyEditFragment) {
            ((GameCopyEditFragment) currentFragment).onSetRating(ratingValue, isReset);
        } else if (currentFragment instanceof CollectionEditFragment) {
            ((CollectionEditFragment) currentFragment).onSetRating(ratingValue, isReset);
        } else if (currentFragment instanceof CollectionNavFragment) {
            ((CollectionNavFragment) currentFragment).onSetRating(ratingValue, isReset);
        }
    }

    @Override
    protected void onStart() {
        activityIsStopping = false;
        // Both flags are cleared on every start, so a value left from an earlier session does not
        // carry over.
        AppUtils.setSharedPreferenceBool(this, "shouldRestoreEditPlay", false);
        AppUtils.setSharedPreferenceBool(this, "shouldNotSetRestoreEditPlay", false);
        super.onStart();
    }

    @Override
    protected void onStop() {
        activityIsStopping = true;
        // Marks the play for saving unless shouldNotSetRestoreEditPlay was set since onStart
        // cleared it.
        if (!AppUtils.getSharedPreferenceBool(this, "shouldNotSetRestoreEditPlay", false))
            AppUtils.setSharedPreferenceBool(this, "shouldSaveEditPlay", true);
        super.onStop();
    }

    /**
     * Only setDirty changes this flag and nothing in this class clears it.
     */
    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty() {
        isDirty = true;
    }

}
