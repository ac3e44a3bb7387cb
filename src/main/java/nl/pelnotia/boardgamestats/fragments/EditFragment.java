/*
 * Abstract base for the edit screens, keeping track of whether the user has unsaved changes. On
 * each resume it walks the view tree and attaches a key listener to every view and a check
 * listener to every compound button; both set the dirty flag. Back key, Up button and
 * handleBackPressed first hide a visible score keyboard, then either pop back or ask before
 * discarding changes. The options menu saves through saveChanges or deletes through deleteSelf,
 * which subclasses implement. checkUpdateInCloud asks the sync service whether the object changed
 * remotely and lets the user keep the local version or leave.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

/**
 * Abstract base class for all "editFragments"
 * provides:
 *  pop back with confirmation if changes have been made
 *  Update notification when cloudobject has an update
 * In order to keep track of user changes, the fragments should use the basic listeners from here
 */
public abstract class EditFragment extends NavFragment {
    /**
     * Date picker dialog that starts at the given date, or today. The no-argument constructor
     * leaves both fields null; the listener and date are not kept in arguments, so a recreated
     * instance falls back to itself as listener.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        DatePickerDialog.OnDateSetListener mListener;
        Date mDate;

        public DatePickerFragment(){ }

        public DatePickerFragment(
                DatePickerDialog.OnDateSetListener listener,
                Date date){
            mListener = listener;
            mDate = date;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the given date as the default date in the picker
            Calendar c = Calendar.getInstance();
            // A null date keeps the calendar at the current date and time.
            if (mDate != null) c.setTime(mDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Without a supplied listener the fragment's own onDateSet receives the result.
            DatePickerDialog.OnDateSetListener listener = mListener==null? this:mListener;
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }
    /**
     * Fallback listener: builds a calendar from the picked values but discards it and only logs.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Log.d("BGStats", "Date set but not caught");
    }
}
    /**
     * The host activity may implement this; onAttach stores it in mItemSelector and onDetach
     * clears it.
     */
    public static interface ItemSelector{
        int getPopReference();
        ArrayList<GameCopy> popSelectedGameCopies();
        ArrayList<Game> popSelectedGames();
        ArrayList<Player> popSelectedPlayers();
        ArrayList<Location> popSelectedLocations();
        ArrayList<BGGBoardGameVersion> popSelectedVersions();
        ArrayList<String> popSelectedOptions();
        SelectableSet popSelectedSet();
    }
    protected ItemSelector mItemSelector;
    /**
     * Set by user input through the listeners below. Read by back and Up handling. Cleared after a
     * successful save, on delete confirmation and on discard.
     */
    private boolean isDirty = false;
    /**
     * While true, check-state changes do not mark the screen dirty, so code that sets checked
     * values itself can switch it on around those calls.
     */
    boolean pauseSetDirtyChecker;
    CompoundButton.OnCheckedChangeListener dirtyCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!pauseSetDirtyChecker)setDirty(true);
        }
    };

    /**
     * Key listener on all edit fragments, set dirty on any key other than back
     * intercept back and:
     * if scoreKeyBoard is visible: hide that
     * otherwise:
     * if isDirty: ask permission to abandon changes
     * otherwise do normal back
     * Enter clears the focus and hides the soft keyboard
     */
    View.OnKeyListener dirtyAndBackKeyListener = new View.OnKeyListener(){
        // The back key is consumed on both key down and key up, but acts only on up. If
        // handleBackPressed did nothing (no keyboard shown, not dirty), alertDiscardAndPopback
        // pops straight back. When dirty, handleBackPressed already shows the prompt and returns
        // true, so no second dialog appears. Every other key, including Enter, marks the screen
        // dirty on both down and up. Enter on key up clears focus and hides the soft keyboard.
        // Other keys return false so the view still handles them.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if(event.getAction()==KeyEvent.ACTION_UP && !handleBackPressed()) alertDiscardAndPopback();
                return true;
            }else{
                setDirty(true);
            }
            if(event.getAction()==KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.clearFocus();
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
            }
            return false;
        }
    };


    /**
     * Returns true when something was handled: a visible score keyboard is hidden first, otherwise
     * a dirty screen shows the discard prompt. Returns false to let the caller do the normal back.
     */
    @Override
    public boolean handleBackPressed() {
        View ScoreKeyboard = getActivity().findViewById(R.id.scoreKeyboard);
        if( ScoreKeyboard != null && ScoreKeyboard.getVisibility()== View.VISIBLE) {
            hideScoreKeyboard(ScoreKeyboard);
            return true;
        }
        if(isDirty()) {
            alertDiscardAndPopback();
            return true;
        }else
            return false;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Hides the score keyboard view, may be overridden by fragments that need to hide other views
     * @param v View to hide
     */
    protected void hideScoreKeyboard(View v){
        if( v!= null)
            v.setVisibility(View.GONE);
    }

    /**
     * Recurses depth-first over the whole tree. Each CompoundButton's checked listener is replaced
     * by dirtyCheckedChangeListener, so a listener set earlier on such a button is overwritten.
     * Views added after onResume get no listeners until the next resume.
     */
    private void setOnKeyListenerOnViewGroup(View root, View.OnKeyListener keyListener) {
        root.setOnKeyListener(keyListener);
        if(root instanceof CompoundButton) ((CompoundButton)root).setOnCheckedChangeListener(dirtyCheckedChangeListener);

        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                setOnKeyListenerOnViewGroup(((ViewGroup) root).getChildAt(i), keyListener);
            }
        }
    }

    /**
     * Registers this fragment as the activity's navigation fragment and copies the activity's
     * dirty state. It locks the drawer closed while editing. The root view is made focusable in
     * touch mode so it can receive key events, and the listeners are attached again.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(getActivity() instanceof EditActivity){
            EditActivity activity = (EditActivity) getActivity();
            activity.setNavFragment(this);
            if(activity.isDirty()) setDirty(true);
        }
        DrawerLayout dl = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
        if(dl!=null)dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        View v = getView();
        if(v!=null) {
            v.setFocusableInTouchMode(true);
            setOnKeyListenerOnViewGroup(v, dirtyAndBackKeyListener);
        }
    }

    /**
     * Unregisters from the activity so it no longer routes navigation here, then hides the soft
     * keyboard of whatever view has focus.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(getActivity() instanceof EditActivity) ((EditActivity)getActivity()).setNavFragment(null);
        //hide keyboard on changefragments
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        // The selector is stored only when the host implements ItemSelector; otherwise
        // mItemSelector stays null.
        if(context instanceof ItemSelector) mItemSelector = (ItemSelector) context;

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu below would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);
        DataClass dc = getDataClass();
        // A missing data object or one without an id has not been stored yet, so the delete item
        // is hidden.
        if(dc==null || dc.getId()==null) {
            //new objects can not be deleted of course
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.menu_delete) {
                    menu.getItem(i).setVisible(false);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    abstract DataClass getDataClass();

    /**
     * Restores the drawer lock changed in onResume: locked open when the app keeps the drawer
     * locked, otherwise unlocked.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mItemSelector = null;
        //Restore the drawer: locked open if the drawer is locked, otherwise unlocked
        DrawerLayout dl = (DrawerLayout)getActivity().findViewById(R.id.drawer_layout);
        if(dl!=null)
            if(AppUtils.isDrawerIsLocked())
                dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            else
                dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        View currentFocus = getActivity().getCurrentFocus();
        // Focus is cleared before any item is handled.
        if(currentFocus!=null) currentFocus.clearFocus();
        // Up behaves like back but always goes through alertDiscardAndPopback, which pops back
        // directly when the screen is not dirty.
        if(item.getItemId()==android.R.id.home) {
            View ScoreKeyboard = getActivity().findViewById(R.id.scoreKeyboard);
            if( ScoreKeyboard != null && ScoreKeyboard.getVisibility()== View.VISIBLE) {
                hideScoreKeyboard(ScoreKeyboard);
                return true;
            }
            alertDiscardAndPopback();
            return true;
        }
        if (item.getItemId() == R.id.menu_save) {
            // Nothing happens when saveChanges returns false. Dirty is cleared before leaving so
            // the back handling that follows sees no unsaved changes.
            if(saveChanges()) {
                setDirty(false);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                // With an empty back stack name is null and onBackPressed is used. A top entry
                // named "activity" finishes the whole activity instead.
                String name = count==0?null:getActivity().getSupportFragmentManager().getBackStackEntryAt(count-1).getName();
                if("activity".equals(name)) getActivity().finish();
                else getActivity().onBackPressed();
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_delete_title))
                .setMessage(getString(deleteObjectQuestionString()))
                .setPositiveButton(AppUtils.warningText(getString(R.string.alert_delete_button)), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dirty is cleared before deleting so leaving afterwards does not bring up
                        // the discard prompt.
                        setDirty(false);
                        // When deleteSelf returns false the screen stays and a second dialog shows
                        // the subclass's reason.
                        if (deleteSelf()) {
                            getActivity().onBackPressed();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_delete_title);
                            builder.setMessage(getString(cannotDeleteReasonString()))
                                .setPositiveButton(R.string.alert_cancel_button, null).create().show();
                        }
                    }
                })
                .setNeutralButton(getString(R.string.alert_cancel_button), null);
            builder.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Message resource shown when deleteSelf reports failure.
     */
    @StringRes
    protected abstract int cannotDeleteReasonString();

    /**
     * Subclasses may override this to change the delete confirmation text.
     */
    protected int deleteObjectQuestionString() {
        return R.string.alert_delete_text;
    }

    /**
     * When the screen is not dirty it calls willDiscard and pops back at once. Otherwise it asks
     * the user first. The discard button calls willDiscard and clears dirty before onBackPressed
     * so the prompt is not shown again. The stay button only closes the dialog.
     */
    public void alertDiscardAndPopback(){
        if (!isDirty()) {
            willDiscard();
            getActivity().onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_discard_changes_title))
                    .setMessage(getString(R.string.alert_discard_changes_message))
                    .setNeutralButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            willDiscard();
                            setDirty(false);
                            getActivity().onBackPressed();
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_stay_on_screen_button), null);
            builder.create().show();
        }
    }

    /**
     * To be implemented by every editfragment, specifies the object to delete
     * @return true if the deletion was successful
     */
    abstract boolean deleteSelf();

    /**
     * to be implemented by every edit fragment, the "lowlevel" save changes, do not popback from here
     * @return true if the object was saved
     */
    abstract boolean saveChanges();

    /**
     * optional to be implemented by heavyweight editfragments that need custom actions if the user discards changes
     */
    public void willDiscard(){};

    /**
     * Reports how a cloud-check dialog ended; see checkUpdateInCloud for when true or false is
     * passed.
     */
    interface CheckUpdateInCloudHandler{
        //called when dialog box is discarded, true is also called when local version is discarded by changing to cloud version.
        void done(boolean changeMade);
    }

    /**
     * Default variant: the user may keep the local version and no completion is reported.
     */
    protected void checkUpdateInCloud(final DataClass mDataClass, @StringRes final int alertDeletedTextId, @StringRes final int alertUpdatedTextId) {
        checkUpdateInCloud(mDataClass, alertDeletedTextId, alertUpdatedTextId, true, null);
    }

    /**
     * Reports done(false) at once when syncing is off. Otherwise the answer comes back through the
     * callback. No remote updates gives done(false). Updates with deletions, e.g. (1,1), offers
     * leaving; that finishes the activity and reports done(true). Updates alone, e.g. (2,0),
     * offers loading the cloud version; after syncing that object the activity finishes and
     * done(true) follows. Deletions without updates, e.g. (0,1), give done(false). The keep-local
     * button reporting done(false) appears only when keepLocalAllowed is true.
     */
    protected void checkUpdateInCloud(final DataClass mDataClass, @StringRes final int alertDeletedTextId, @StringRes final int alertUpdatedTextId, boolean keepLocalAllowed, final CheckUpdateInCloudHandler handler) {
        final BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
        if (!cloudSyncer.shouldDoSync()){
            if(handler !=null)handler.done(false);
            return;
        }

        cloudSyncer.checkDataUpdatedInCloud(mDataClass, new BGStatsAppComSyncer.SyncUpdatedCallback() {
            @Override
            public void result(int updatedItemsOnCloud, int deletedItemsOnCloud) {
                if (updatedItemsOnCloud > 0) {
                    if (deletedItemsOnCloud > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_cloud_object_deleted_title))
                                .setMessage(getString(alertDeletedTextId))
                                .setPositiveButton(getString(R.string.alert_cancel_edit_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        getActivity().finish();
                                        if(handler!=null)handler.done(true);
                                    }
                                });
                        if (keepLocalAllowed) {
                            builder.setNegativeButton(
                                    getString(R.string.alert_keep_local_version_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if(handler!=null)handler.done(false);
                                        }
                                    });
                        }
                        builder.create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_cloud_update_available_title))
                                .setMessage(getString(alertUpdatedTextId))
                                .setPositiveButton(getString(R.string.alert_load_cloud_version_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        cloudSyncer.syncObjectsWithCloud(mDataClass, new BGStatsAppComSyncer.SyncCompletionHandler() {
                                            @Override
                                            public void syncCompleted(int itemsSynced) {
                                                getActivity().finish();
                                                if(handler!=null)handler.done(true);
                                            }
                                        });
                                    }
                                });
                        if (keepLocalAllowed) {
                            builder.setNegativeButton(
                                    getString(R.string.alert_keep_local_version_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if(handler!=null)handler.done(false);
                                        }
                                    });
                        }
                        builder.create().show();
                    }
                } else {
                    if(handler!=null)handler.done(false);
                }
            }
        });
    }
}
