/*
 * Edits one free-text note for a game, a player or a play, and writes it back. onCreate resolves
 * which records to edit, either from a Play handed over through fragmentControllerPusher (its
 * played game is edited) or from three argument ids, where 0 means absent. onCreateView fills the
 * text box, and focusing it reveals the revert and save menu items. Save writes the text to each
 * resolved record, then may push it to cloud sync and, for plays, to BGG. Hardware back and the
 * home button both go through handleBackPressed, which compares the text with the stored values
 * and asks once before discarding.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class GameNotesFragment extends NavFragment
{
    /**
     * Bundle keys for the record ids; a value of 0, which is also what getLong returns for a
     * missing key, means that record is not edited.
     */
    public static final String ARG_GAME_ID = "gameId";
    public static final String ARG_PLAYER_ID = "playerId";
    public static final String ARG_PLAY_ID = "playId";

    private Game mGame;
    private Player mPlayer;
    private Play mPlay;

    /**
     * Set when the user confirms discarding, so the re-entered handleBackPressed falls through to
     * super instead of prompting again; it is never reset.
     */
    private boolean askedToDiscard = false;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why the focus
     * listener checks them before use.
     */
    private MenuItem revertMenuItem;
    private MenuItem saveMenuItem;

    public GameNotesFragment()
    {
    }

    /**
     * Pass 0 for any id whose record should not be edited.
     */
    public static GameNotesFragment newInstance(long gameId, long playerId, long playId)
    {
        GameNotesFragment fragment = new GameNotesFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_GAME_ID, gameId);
        args.putLong(ARG_PLAYER_ID, playerId);
        args.putLong(ARG_PLAY_ID, playId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Attaches the same listener to v and, recursively, to every descendant, so the back key
     * reaches backKeyListener whichever child view has focus.
     */
    private void setOnKeyListenerOnViewGroup(View v, View.OnKeyListener listener)
    {
        v.setOnKeyListener(listener);

        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                setOnKeyListenerOnViewGroup(((ViewGroup) v).getChildAt(i), listener);
        }
    }

    /**
     * Reacts only to the release of the back key; the key-down event returns false and passes
     * through, and the result of handleBackPressed decides whether the release is consumed.
     */
    View.OnKeyListener backKeyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP)
            {
                return handleBackPressed();
            }
            return false;
        }
    };

    /**
     * Returns true when it shows the discard prompt, which consumes the back action; otherwise
     * NavFragment handles it.
     */
    @Override
    public boolean handleBackPressed()
    {
        // Do we have unsaved data?

        EditText gne = getView().findViewById(R.id.gameNotesText);

        boolean unsavedChanges = false;

        // Game and player notes are compared directly, while a null play comment counts as an
        // empty string, so an empty box over a null comment is not treated as a change.
        if (mGame != null && gne != null && !mGame.getNotes().equals(gne.getText().toString()))
            unsavedChanges = true;
        if (mPlayer != null && gne != null && !mPlayer.getNotes().equals(gne.getText().toString()))
            unsavedChanges = true;
        if (mPlay != null) {
            String comments = (mPlay.getComments() == null) ? "" : mPlay.getComments();
            if (gne != null && !comments.equals(gne.getText().toString()))
                unsavedChanges = true;
        }

        // If we have unsaved data and we haven't asked the user to discard changes already, prompt them to do that.
        if (unsavedChanges && !askedToDiscard) {
            // The discard button sets askedToDiscard and triggers back again, so this method runs
            // a second time and falls through to super; the stay button just dismisses the dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_discard_changes_title))
                    .setMessage(getString(R.string.alert_discard_changes_message))
                    .setNeutralButton(AppUtils.warningText(getString(R.string.alert_discard_button)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askedToDiscard = true;
                            getActivity().onBackPressed();
                        }
                    })
                    .setNegativeButton(getString(R.string.alert_stay_on_screen_button), null)
                    .create()
                    .show();

            return true;
        }
        else
            return super.handleBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the controller hands over a Play, only the notes of its game are edited, the
        // arguments are ignored, and mPlay stays null.
        if (fragmentControllerPusher != null && fragmentControllerPusher.getObjectRef() != null && fragmentControllerPusher.getObjectRef() instanceof Play)
        {
            mGame = ((Play) fragmentControllerPusher.getObjectRef()).getPlayedGame();
        }
        else if (getArguments() != null)
        {
            long gameId = getArguments().getLong(ARG_GAME_ID);
            long playerId = getArguments().getLong(ARG_PLAYER_ID);
            long playId = getArguments().getLong(ARG_PLAY_ID);

            if (gameId != 0)
                mGame = Game.getInstance(getContext(), gameId);
            if (playerId != 0)
                mPlayer = Player.getInstance(getContext(), playerId);
            if (playId != 0)
                mPlay = Play.getInstance(getContext(), playId);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        // Items are kept so onOptionsItemSelected can match them by reference and so their
        // visibility can be toggled later.
        inflater.inflate(R.menu.game_notes_menu, menu);

        this.revertMenuItem = menu.findItem(R.id.menu_revert_game_notes);
        this.saveMenuItem = menu.findItem(R.id.menu_save_game_notes);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_game_notes, container, false);

		// Hides the activity's shared floating action button while notes are edited.
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		fab.hide();
        
        EditText gne = v.findViewById(R.id.gameNotesText);

        // If several records are set, each later setText overwrites the earlier one, so play
        // comments take precedence over player notes, which take precedence over game notes.
        if (mGame != null) {
            gne.setText(mGame.getNotes());
        }
        if (mPlayer != null) {
            gne.setText(mPlayer.getNotes());
        }
        if (mPlay != null) {
            gne.setText(mPlay.getComments());
        }

        // Only gaining focus shows the items; they are hidden again only after a revert or a save,
        // not when focus is lost.
        gne.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (GameNotesFragment.this.revertMenuItem != null)
                        GameNotesFragment.this.revertMenuItem.setVisible(true);
                    if (GameNotesFragment.this.saveMenuItem != null)
                        GameNotesFragment.this.saveMenuItem.setVisible(true);
                }
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item == revertMenuItem)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_title_revert_notes)
                    .setMessage(R.string.alert_text_revert_notes)
                    .setPositiveButton(AppUtils.warningText(getString(R.string.revert_button)), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Reverts from the in-memory records, not from the database, using the
                            // same precedence as onCreateView.
                            EditText gne = getView().findViewById(R.id.gameNotesText);
                            if ((mGame != null || mPlayer != null || mPlay != null) && gne != null)
                            {
                                if (mGame != null)
                                    gne.setText(mGame.getNotes());
                                if (mPlayer != null)
                                    gne.setText(mPlayer.getNotes());
                                if (mPlay != null)
                                    gne.setText(mPlay.getComments());
                                // Clearing focus matters because it lets a later tap fire
                                // onFocusChange with hasFocus true, which shows the menu items
                                // again.
                                gne.clearFocus();
                                revertMenuItem.setVisible(false);
                                saveMenuItem.setVisible(false);
                            }
                        }
                    })
                    .setNeutralButton(getString(R.string.alert_cancel_button), null)
                    .create()
                    .show();

            return true;
        }
        else if (item == saveMenuItem)
        {
            // The same text is written to every resolved record, and each record is saved to the
            // database on its own.
            EditText gne = getView().findViewById(R.id.gameNotesText);
            if ((mGame != null || mPlayer != null || mPlay != null) && gne != null)
            {
                if (mGame != null)
                {
                    mGame.setNotes(gne.getText().toString());
                    mGame.saveToDatabase(getContext());
                }
                if (mPlayer != null)
                {
                    mPlayer.setNotes(gne.getText().toString());
                    mPlayer.saveToDatabase(getContext());
                }
                if (mPlay != null)
                {
                    mPlay.setComments(gne.getText().toString());
                    mPlay.saveToDatabase(getContext());
                }
                gne.clearFocus();
                revertMenuItem.setVisible(false);
                saveMenuItem.setVisible(false);

                // Cloud copies are pushed only when the syncer reports that syncing is on.
                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync())
                {
                    if (mGame != null)
                        AppUtils.getCloudSyncer(getActivity()).saveGameToCloud(mGame,false);
                    if (mPlayer != null)
                        AppUtils.getCloudSyncer(getActivity()).savePlayerToCloud(mPlayer,false);
                    if (mPlay != null)
                        AppUtils.getCloudSyncer(getActivity()).savePlayToCloud(mPlay,false);
                }

                // Posting to BGG happens only for a play that already has a positive BGG id and
                // only while the BggAutoPostPlays preference is on.
                if (mPlay != null && mPlay.getBggId() != null && mPlay.getBggId() > 0 && AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false))
                {
                    BGGPlaySyncActor bggplaysync = new BGGPlaySyncActor();

                    bggplaysync.setAutoSync(true);

                    // The id is captured before syncing so the completion handler can tell whether
                    // the sync changed the play's BGG id; only then is the play pushed to the
                    // cloud a second time.
                    final Integer oldBggId = mPlay.getBggId();
                    bggplaysync.doSyncToBgg(getActivity(), mPlay, false,false, new BGGPlaySyncActor.BggSyncCompletionHandler() {
                        public void bggSyncStatusUpdate(Play play, boolean success, boolean playUpdated)
                        {
                            if (success && playUpdated && (oldBggId == null || !(oldBggId).equals(mPlay.getBggId())) && AppUtils.getCloudSyncer(getActivity()).shouldDoSync())
                                AppUtils.getCloudSyncer(getActivity()).savePlayToCloud(play,false);
                        }
                    });
                }
            }
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            // The home button uses the same unsaved-change check; if nothing is pending, control
            // falls through to super.
            if (handleBackPressed()) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Hides the soft keyboard when leaving, so it does not stay open over the next screen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The listener is attached to every view present on each resume.
        setOnKeyListenerOnViewGroup(getView(), backKeyListener);

        // Title and explanation follow the same last-one-wins order as the text, with play
        // comments last.
        if (mGame != null)
            getActivity().setTitle(getText(R.string.title_game_notes));
        if (mPlayer != null)
            getActivity().setTitle(getText(R.string.title_player_notes));
        if (mPlay != null)
            getActivity().setTitle(R.string.alert_edit_comment_title);

        TextView tv = getView().findViewById(R.id.game_notes_explanation);

        if (mGame != null)
            tv.setText(getString(R.string.game_notes_explanation));
        if (mPlayer != null)
            tv.setText(getString(R.string.player_notes_explanation));
        // Play comments get no explanation text.
        if (mPlay != null)
            tv.setText("");
    }
}
