/*
 * Shows one recorded board-game play in detail and lets the user edit, copy, delete, share, tag,
 * post it to BGG, attach images to it and step to neighbouring plays. onCreateView builds the
 * layout and the swipe handling, while onResume does most of the work: it reloads the play from
 * mParamPlayId into the shared mPlay field, fills the rows, and attaches the score, group and
 * challenge lists. Game and player statistics and challenges load only after the first layout pass
 * and reach the adapters through callbacks. While a BGG post is running, the app-wide syncer calls
 * bggSyncStatusUpdate on this fragment, and onDetach unregisters it. Browsing needs a host that
 * implements PlayListBrowser and replaces this fragment with a new instance for the neighbouring
 * play.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyImageRecyclerAdapter;
import nl.pelnotia.boardgamestats.adapters.MyPlayOverviewChallengeRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.adapters.MyPlayOverviewGroupRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.adapters.MyPlayOverviewScoreRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.OnSwipeTouchListener;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.sheet.ScoreSheet;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

/**
 * Implements the BGG completion handler so the app-wide play syncer can report progress for the
 * shown play; setBggSyncButton registers it and onDetach removes it.
 */
public class PlayOverviewFragment extends NavFragment implements BGGPlaySyncActor.BggSyncCompletionHandler {

    /**
     * Argument key that newInstance writes and onCreate reads; onAttach forces the flag off when
     * the host cannot browse.
     */
    private static final String ARG_PARAM_BROWSE_ENABLED = "paramBrowseEnabled";
    /**
     * Public so other code can build the same arguments; onCreate reads it with getLong, so a
     * present argument never yields null.
     */
    public static final String ARG_PARAM_PLAY_ID = "paramPlayId";
    /**
     * Back-stack entry name that the home button and post-delete navigation pop inclusively to
     * leave this screen.
     */
    private static final String BACK_STACK_SUB_NAV_ITEM = "subnav";
    /**
     * Every browse step pushes an entry under this name, so Back walks through the browsed plays
     * in reverse order.
     */
    private static final String BACK_STACK_BROWSE_ITEM = "browse";

    private static int ACTIVITY_REQUEST_CODE_CREATE_FILE = 10;

    /**
     * Stays null only when the fragment was created without arguments; onResume may overwrite it
     * with the id of a play the activity just created.
     */
    private Long mParamPlayId;
    /**
     * Turns on the previous/next buttons; onResume then calls mPlayListBrowser, so it should only
     * be true when that browser is set.
     */
    private boolean browsingEnabled;
    /**
     * Guards the FAB and the edit menu item against a second tap while navigation is already under
     * way; onResume turns it back on when the user returns.
     */
    private boolean addAndEditButtonEnabled = true;
    /**
     * Browser index to restore when this fragment resumes after a browse step; -1 means nothing
     * was saved yet.
     */
    private int savedBrowseIndex = -1;
    private File exportFile = null;

    /**
     * The host activity, required by onAttach; cleared in onDetach, so handlers that run late can
     * find it null.
     */
    private OnPlaysFragmentInteractionListener mListener;
    /**
     * Optional host capability; null when the activity does not implement PlayListBrowser, and
     * then swipes do nothing.
     */
    private PlayListBrowser mPlayListBrowser;
    private FloatingActionButton fab;
    /**
     * Whole-game statistics; replaced after each layout pass, and the score adapter built on the
     * next resume starts with the value from the previous load (null the first time).
     */
    private BGSGameStats gameStats;
    /**
     * Created once in updateImages and reused; later resumes only hand it the reloaded play.
     */
    private MyImageRecyclerAdapter mImageRecyclerAdapter;

    /**
     * The play on screen, reloaded on every resume; most click handlers read this field, so they
     * act on the latest copy rather than the one that existed when they were attached.
     */
    private Play mPlay;

    /**
     * Set on each resume from the app's feature checks; deep stats switch the group play count
     * between a tappable button and a plain label.
     */
    private boolean deepstatsActive = false;
    private boolean taggingActive = false;
    /**
     * Set to true on each resume; updateTags shows tags only when this and taggingActive are both
     * true.
     */
    private boolean playTaggingActive = false;
    /**
     * Whether the properties block is open; browseToPlay copies it to the next fragment so the
     * block stays open while browsing.
     */
    private boolean infoExpanded = false;

    /**
     * Rebuilt on each resume; updateChallenges pushes fresh results into it when they arrive.
     */
    MyPlayOverviewChallengeRecyclerViewAdapter myChallengeRecyclerViewAdapter;

    /**
     * Last challenge results, passed to the next challenge adapter that onResume creates.
     */
    private Challenge.ActiveChallenges activeChallenges;
    /**
     * Statistics for this game restricted to the players of this play; feeds the group list and
     * the play count label.
     */
    private BGSGameStats gameStatsPlayers;

    /**
     * True from the start of a challenge load until its callback; the delayed spinner check reads
     * it.
     */
    private boolean challengesLoading;
    /**
     * Set in onCreateView; the scroll listener and the properties auto-scroll both use it.
     */
    private NestedScrollView scroller;

    /**
     * Attached in onResume and detached in onPause, so it only runs while the fragment is in the
     * foreground.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (scroller != null && fab != null) {
                // Hides the FAB once the content has scrolled more than 15 pixels and shows it
                // again near the top; for example, scrollY 40 hides it and scrollY 10 brings it
                // back.
                int scrollY = scroller.getScrollY();

                if (scrollY > 15 && fab.isShown()) {
                    fab.hide();
                } else if (scrollY <= 15) {
                    fab.show();
                }
            }
        }
    };

    /**
     * Opens the tag editor popup for this play with no tags preselected. The result comes back to
     * the activity under request code ACTIVITY_RESULT_TAG_SELECTOR.
     */
    private void addOrEditTag() {
        // Uses the activity rather than the fragment to start the popup, so the activity receives
        // the result and this fragment sees the changes when it resumes.
        Intent intent = new Intent(getActivity(), PopupActivity.class);

        Bundle b = new Bundle();
        // The popup opens in editor mode with the filter options off and finds its subject by the
        // class simple name and UUID of the play.
        b.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        b.putString("dataClassName", mPlay.getClass().getSimpleName());
        b.putString("dataClassUuid", mPlay.getUuid());
        b.putBoolean("isEditor", true);
        b.putBoolean("isFilterAnd", false);
        b.putBoolean("isAdvanced", false);
        b.putBoolean("isNegative", false);
        b.putString("tagType", "Play");
        b.putLongArray("preselectedTagIds", new long[0]);
        b.putBoolean("isFilterPopup", false);

        intent.putExtras(b);

        getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
    }

    /**
     * isNewInstance is true for the next play and false for the previous one, which picks the
     * slide direction: next slides with the left animations, previous with the right ones.
     */
    private void browseToPlay(Play playToView, boolean isNewInstance) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        if (!isNewInstance) {
            ft.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_left_enter, R.anim.slide_left_exit);
        } else {
            ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }

        // The new fragment is always created with browsing on and inherits the expanded state of
        // the properties block.
        PlayOverviewFragment fragment = newInstance(playToView.getId(), true);
        fragment.setInfoExpanded(infoExpanded);

        // Replaces this fragment in the shared container; this one stays on the back stack and
        // resumes with savedBrowseIndex when the user goes back.
        ft.replace(R.id.container, fragment, this.getClass().getSimpleName());
        ft.addToBackStack(BACK_STACK_BROWSE_ITEM);
        ft.commit();
    }

    /**
     * Only works inside MainActivity; it wraps the single play in a list because sendPlays takes
     * several plays.
     */
    private void doSend() {
        if (getActivity() instanceof MainActivity) {
            List<Play> passPlays = new ArrayList<>();
            passPlays.add(mPlay);

            MainActivity activity = (MainActivity) getActivity();

            activity.sendPlays(passPlays, null);
        }
    }

    /**
     * textOnly and imageOnly select the share variant; both false shares text and image together.
     */
    private void doShare(final boolean textOnly, final boolean imageOnly) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();

            // Of the callback methods, only missing permissions and a granted permission do
            // anything here; the selection and error methods are left empty.
            activity.sharePlay(mPlay, true, textOnly, imageOnly, new MainActivity.ImageIntentCallback() {
                @Override
                public void errorOccurred(String errorText) {

                }

                @Override
                public void imageSelectionCompleted(Uri chosenImageUri, boolean isCapturedFromCamera) {

                }

                @Override
                public void imagesSelectionCompleted(List<Uri> imageUris) {

                }

                @Override
                public void missingPermissions() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.alert_title_not_enough_permissions))
                            .setMessage(getString(R.string.alert_text_not_enough_permissions_use_image))
                            .setPositiveButton(R.string.alert_cancel_button, null)
                            .create().show();
                }

                // Runs the share again with the same flags once the missing permission has been
                // granted.
                @Override
                public void permissionGranted() {
                    doShare(textOnly, imageOnly);
                }
            });
        }
    }

    /**
     * isAutoSync is passed to the sync actor; the manual paths in this class pass false.
     */
    private void doSyncToBgg(boolean isAutoSync) {
        BGGPlaySyncActor syncActor = new BGGPlaySyncActor();
        syncActor.setAutoSync(isAutoSync);

        final Integer oldBggId = mPlay.getBggId();

        // The two false arguments are passed to doSyncToBgg unchanged; their meaning lies in
        // BGGPlaySyncActor.
        syncActor.doSyncToBgg(getActivity(), mPlay, false, false, new BGGPlaySyncActor.BggSyncCompletionHandler() {
            @Override
            public void bggSyncStatusUpdate(Play observedPlay, boolean success, boolean createdNewPlay) {
                // Compares object identity, so the button is only refreshed when the report is
                // about the very instance on screen.
                if (mPlay == observedPlay)
                    setBggSyncButton();

                // When the post created a new BGG play, the play is pushed to the cloud too, but
                // only if the cloud syncer reports that syncing should happen.
                if (success && createdNewPlay) {
                    BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());

                    if (cloudSyncer.shouldDoSync()) {
                        cloudSyncer.savePlayToCloud(observedPlay, false);
                    }
                }
            }
        });
    }

    /**
     * Handles the images the picker returns: copies them into the app or stores links to them,
     * then saves the play and reveals the image row.
     */
    private void imageUrisSelected(final List<Uri> imageUriList, final boolean isCapturedFromCamera) {
        try {
            // Posts the work to the main thread because the image UI and the toasts below must run
            // there.
            Handler handler = new Handler(getActivity().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Camera images are always copied; picked images are copied unless
                    // SaveCopyOfPlayImagesInApp is off (it defaults to true), otherwise only their
                    // URI is stored.
                    for (Uri imageUri : imageUriList) {
                        // Check if we should save the image, or link to it
                        if (isCapturedFromCamera || AppUtils.getSharedPreferenceBool(getActivity(), "SaveCopyOfPlayImagesInApp", true)) {
                            try {
                                // Decodes the full image; null results or a failed rotation skip
                                // this image without adding anything.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                                if (bitmap != null) {
                                    // Rotates the bitmap using what ImageLoader reads from the
                                    // URI, so the stored copy stands the right way up.
                                    bitmap = ImageLoader.rotateImageIfRequired(getActivity(), bitmap, imageUri);

                                    if (bitmap != null) {
                                        // savePlayImage returns the URI of the stored copy, and
                                        // that URI, not the source URI, is recorded on the play.
                                        Uri savedImageUri = mPlay.savePlayImage(bitmap);

                                        if (savedImageUri != null)
                                            mPlay.addImageUrl(savedImageUri.toString());
                                    }
                                }
                            } catch (IOException e) {
                                // An IOException only skips the current image; the loop goes on
                                // with the rest.
                                e.printStackTrace();
                            }
                        } else {
                            // Just link to the image, we don't add it to our app
                            mPlay.addImageUrl(imageUri.toString());
                        }
                    }

                    // Repeats the copy test from the loop, so the toast reports a link only when
                    // links were stored.
                    if (!isCapturedFromCamera && !AppUtils.getSharedPreferenceBool(getActivity(), "SaveCopyOfPlayImagesInApp", true)) {
                        Toast.makeText(getActivity(), R.string.added_a_link_to_the_image, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.image_copied_into_the_app, Toast.LENGTH_SHORT).show();
                    }

                    // Saves the play so the new image list persists.
                    AppUtils.getDatabaseHelper(getActivity()).update(mPlay);

                    // Shows the image row and moves the add button out of the location row, the
                    // same layout updateImages uses when images exist.
                    if (getView() != null) {
                        RelativeLayout imageRow = (RelativeLayout) getView().findViewById(R.id.imageRow);
                        ImageView addImageImageRow = (ImageView) getView().findViewById(R.id.addImageImageRow);

                        ImageView addImageLocationRow = (ImageView) getView().findViewById(R.id.addImageLocationRow);
                        View bottomLine = getView().findViewById(R.id.imagesRowBottomLine);
                        View verticalDivider = getView().findViewById(R.id.addImageVerticalDivider);

                        bottomLine.setVisibility(View.VISIBLE);
                        imageRow.setVisibility(View.VISIBLE);
                        verticalDivider.setVisibility(View.GONE);
                        addImageLocationRow.setVisibility(View.GONE);
                    }

                    // Refreshes the list so the new images appear.
                    mImageRecyclerAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_title_error_adding_image))
                        .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), e.getMessage()))
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Factory that stores the play id and browsing flag in the arguments bundle, which onCreate
     * reads back.
     */
    public static PlayOverviewFragment newInstance(Long playId, boolean browsingEnabled) {
        PlayOverviewFragment fragment = new PlayOverviewFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM_PLAY_ID, playId);
        args.putBoolean(ARG_PARAM_BROWSE_ENABLED, browsingEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles a manual post to BGG: it skips a play that is already syncing, asks before
     * re-posting an unchanged play, shows a one-time tip, and otherwise starts the sync.
     */
    private void postToBgg() {
        // Returns when this play is already being posted, so a second tap does not start a
        // parallel sync.
        if (AppUtils.getBggPlaySyncer().isPlaySyncing(mPlay.getId()))
            return;

        if (mPlay.getPlayedGame() == null || mPlay.getPlayedGame().getBggId() == null || mPlay.getPlayedGame().getBggId() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_title_bgg_game_not_linked))
                    .setMessage(getString(R.string.alert_text_bgg_game_not_linked))
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .create().show();
        }

        // A play that already has a BGG id and has not changed since its last sync only posts
        // after the user confirms.
        if (mPlay.getBggId() != null && mPlay.getBggId() > 0 && !mPlay.isModifiedSinceLastBggSync()) {
            // Do we update?
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_title_bgg_play_already_synced))
                    .setMessage(getString(R.string.alert_text_bgg_play_already_synced))
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .setPositiveButton(R.string.alert_update_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doSyncToBgg(false);
                        }
                    })
                    .create().show();
        } else if (AppUtils.getBggAuthorizer().getLoggedInUser() != null && !AppUtils.getSharedPreferenceBool(getActivity(), "BggHintButtonAutoPostShown", false) && !AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false)) {
            // Records the tip as shown before the dialog opens, so a logged-in user without
            // auto-post sees it once.
            AppUtils.setSharedPreferenceBool(getActivity(), "BggHintButtonAutoPostShown", true);

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_tip_title))
                    .setMessage(getString(R.string.alert_hint_bgg_auto_post))
                    .setPositiveButton(R.string.alert_continue_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doSyncToBgg(false);
                        }
                    })
                    .create().show();
        } else {
            // Covers the remaining cases: unposted or modified plays, and users who already saw
            // the tip or use auto-post.
            doSyncToBgg(false);
        }
    }

    /**
     * Draws the BGG status bubble and progress spinner from the play's BGG id, its modified flag
     * and whether the syncer is still posting it.
     */
    private void setBggSyncButton() {
        if (getView() == null)
            return;

        // Loads the expansion plays before the status is read; a failure is ignored so the button
        // still updates.
        try {
            mPlay.getExpansionPlaysForce(getActivity());
        } catch (Exception e) {
            // Could not load expansion plays
        }

        ImageView bggStatus = (ImageView) getView().findViewById(R.id.bggStatus);

        Button button = (Button) getView().findViewById(R.id.bggButton);
        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.bggButtonProgress);

        // Returns when the button views are missing from the layout.
        if (button == null || progress == null)
            return;

        progress.setVisibility(View.INVISIBLE);
        // Three states: posted and since modified (dash on the updated bubble), posted and
        // unchanged (checkmark), not posted (empty bubble).
        if (mPlay.getBggId() != null && mPlay.getBggId() > 0) {
            if (mPlay.isModifiedSinceLastBggSync()) {
                bggStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dash));
                bggStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bubble_bgg_updated));
            } else {
                bggStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.checkmark_white));
                bggStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bubble_bgg_posted));
            }
        } else {
            bggStatus.setImageDrawable(null);
            bggStatus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bubble_bgg_notposted));
        }

        // A running sync overrides the bubble with the spinner and subscribes this fragment, so
        // bggSyncStatusUpdate redraws the button when the sync reports.
        if (AppUtils.getBggPlaySyncer().isPlaySyncing(mPlay.getId())) {
            bggStatus.setImageDrawable(null);
            progress.setVisibility(View.VISIBLE);

            AppUtils.getBggPlaySyncer().addObserver(this);
        }
    }

    /**
     * Called by browseToPlay on a new fragment before its view exists, so updateProps later builds
     * the block in the inherited state.
     */
    private void setInfoExpanded(boolean infoExpanded) {
        this.infoExpanded = infoExpanded;
    }

    /**
     * Stores the requested mode, which the user picked, before adjusting it, so the choice is kept
     * for plays that can honour it.
     */
    private void setSortMode(int newSortMode, boolean highestScoreWins, MyPlayOverviewScoreRecyclerViewAdapter sourceAdapter) {
        AppUtils.setSharedPreferenceInt(getActivity(), "PlayOverviewSortMode", newSortMode);

        // Do we need to adjust the sort mode, because of our settings?
        if (newSortMode == 1 && mPlay.isNoScores()) newSortMode = 2;
        // Same fallback chain as onResume: score falls back to rank when there are no scores, rank
        // falls back to player when there is no win or lose, and player (0) becomes 3.
        if (newSortMode == 2 && mPlay.isNoWinLose()) newSortMode = 0;
        // Example: a request for 1 on a play with neither scores nor win/lose goes 1 to 2 to 0 to
        // 3.
        if (newSortMode == 0) newSortMode = 3;

        // Now sort the scores accordingly
        mPlay.sortScores(newSortMode, highestScoreWins);

        // The adapter reads the reordered scores from the play it holds.
        sourceAdapter.update();

        // Passes the adjusted mode; showSortMode treats 0 and 3 alike as sorting by player.
        showSortMode(newSortMode);
    }

    /**
     * Builds the share dialog from two parallel lists, where button i runs listener i, so both
     * lists must gain entries in the same order.
     */
    private void showSharingChoices() {
        String sharingText = getString(R.string.alert_share_play_text_new);
        boolean addedImageSection = false;

        // Prepare the list of options for popup alert buttons
        if (mPlay.getPlayImages().size() > 0 || AppUtils.getSharedPreferenceBool(getActivity(), "UseGameImageForSharing", false)) {
            // The image note and the two image-specific options are added only when the play has
            // images or UseGameImageForSharing is on.
            sharingText += "\n\n" + getString(R.string.social_share_bluesky_android_note);
            addedImageSection = true;
        }

        // Example: with no images and the preference off the dialog offers 3 buttons (share, send
        // file, QR code); with images it offers 5.
        final List<String> buttons = new ArrayList<>();
        final List<View.OnClickListener> listeners = new ArrayList<>();

        buttons.add(getString(R.string.social_share_menu_item));
        if (addedImageSection) {
            buttons.add(getString(R.string.social_share_text_only));
            buttons.add(getString(R.string.social_share_image_only_text_clipboard_menu_item));
        }
        buttons.add(getString(R.string.send_play_file_menu_item));
        buttons.add(getString(R.string.share_via_qr_code_menu_item));

        listeners.add(new View.OnClickListener() {
            public void onClick(View view) {
                doShare(false, false);
            }
        });
        if (addedImageSection) {
            listeners.add(new View.OnClickListener() {
                public void onClick(View view) {
                    doShare(true, false);
                }
            });
            listeners.add(new View.OnClickListener() {
                public void onClick(View view) {
                    doShare(false, true);
                }
            });
        }

        listeners.add(new View.OnClickListener() {
            public void onClick(View view) {
                doSend();
            }
        });

        // Uses a one-element list because the QR helper takes a list of plays.
        listeners.add(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.createPlaysQR(getActivity(), Collections.singletonList(mPlay), null);
            }
        });

        // Turns the parallel lists into arrays in the same order, so each label keeps its
        // listener.
        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.alert_share_play_title), sharingText, buttons.toArray(new String[0]), listeners.toArray(new View.OnClickListener[0]), true, null, null);
    }

    /**
     * Shows the indicator of the active sort column by setting its alpha to 1 and hiding the other
     * two with alpha 0.
     */
    private void showSortMode(int sortMode) {
        // Do we need to adjust the sort mode, because of our settings?
        if (sortMode == 1 && mPlay.isNoScores()) sortMode = 2;
        // Applies the same fallbacks as setSortMode except the 0 to 3 step, which is not needed
        // because 0 and 3 light the same indicator.
        if (sortMode == 2 && mPlay.isNoWinLose()) sortMode = 0;

        // Reads the current view, so this only works once the layout exists.
        View playerSort = getView().findViewById(R.id.sortedOnPlayer);
        View scoreSort = getView().findViewById(R.id.sortedOnScore);
        View rankSort = getView().findViewById(R.id.sortedOnRank);

        playerSort.setAlpha((sortMode == 0 || sortMode == 3) ? 1f : 0f);
        scoreSort.setAlpha((sortMode == 1) ? 1f : 0f);
        rankSort.setAlpha((sortMode == 2) ? 1f : 0f);
    }

    /**
     * Fills the properties block and wires its toggle; when collapsed the text is cleared, when
     * expanded it lists dates, import origin, sync times and identifiers.
     */
    private void updateProps(final View view) {
        final View propsButton = view.findViewById(R.id.playProps);
        final TextView propsText = view.findViewById(R.id.playPropsText);

        // The listener is set again on every call; each click flips the state and rebuilds the
        // text through a recursive call.
        propsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoExpanded = !infoExpanded;
                updateProps(view);

                if (infoExpanded) {
                    // Waits 40 ms so the expanded text has been laid out before the scroll amount
                    // is measured.
                    scroller.postDelayed(new Runnable() {
                        public void run() {
                            View lastChild = scroller.getChildAt(scroller.getChildCount() - 1);
                            int bottom = lastChild.getBottom() + scroller.getPaddingBottom();
                            int sy = scroller.getScrollY();
                            int sh = scroller.getHeight();
                            // Scrolls just far enough to bring the bottom of the content into
                            // view; for example, bottom 2000, scrollY 800 and height 1000 give a
                            // delta of 200.
                            int delta = bottom - (sy + sh);

                            scroller.smoothScrollBy(0, delta);
                        }
                    }, 40L);

                }
            }
        });

        if (!infoExpanded) {
            propsText.setText("");
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Uses the device locale's medium date and time style for every timestamp in the block.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        sb.append(getString(R.string.properties_header));

        if (mPlay.getEntryDateTime() != null) {
            sb.append("\n- ");
            sb.append(String.format(getString(R.string.creation_date_label), formatter.format(mPlay.getEntryDateTime())));
        }

        if (mPlay.getModificationDateTime() != null) {
            sb.append("\n- ");
            sb.append(String.format(getString(R.string.label_last_modification), formatter.format(mPlay.getModificationDateTime())));
        }

        // An import time of 0 counts as absent and prints no import line.
        if (mPlay.getImportDateTime() != null && mPlay.getImportDateTime().getTime() > 0) {
            sb.append("\n\n- ");
            sb.append(String.format(getString(R.string.label_imported_on_x), formatter.format(mPlay.getImportDateTime())));
        }

        // A stored import source name wins; otherwise a known source type is turned into a display
        // name, and an unknown type prints nothing.
        String importSourceName = (String) AppUtils.valueForKeyInMetaData("MetaDataImportSourceName", mPlay.getMetaData());
        if (importSourceName != null) {
            sb.append("\n- ");
            sb.append(String.format(getString(R.string.label_imported_from_x), importSourceName));
        } else {
            String importSourceType = (String) AppUtils.valueForKeyInMetaData("MetaDataImportSourceType", mPlay.getMetaData());
            String sourceName = null;

            if (importSourceType != null) {
                if (importSourceType.equals("bggPlay")) {
                    sourceName = "BGG";
                } else if (importSourceType.equals("bgsPlay")) {
                    sourceName = "BG Stats";
                } else if (importSourceType.equals("bgsJsonExport")) {
                    sourceName = getString(R.string.export_file_subject);
                }

                if (sourceName != null) {
                    sb.append("\n- ");
                    sb.append(String.format(getString(R.string.label_imported_from_x), sourceName));
                }
            }
        }

        // Source id 0 counts as absent.
        if (mPlay.getImportPlayId() != null && mPlay.getImportPlayId() != 0) {
            sb.append("\n- ");
            sb.append(String.format(getString(R.string.label_source_id_x), mPlay.getImportPlayId()));
        }

        // A missing cloud sync time prints a dash instead of a date.
        sb.append("\n\n- ").append(String.format(getString(R.string.label_last_cloud_sync_x), mPlay.getLastCloudSync() == null ? "–" : formatter.format(mPlay.getLastCloudSync())));

        // A dash is printed when there is no sync time, no BGG id, or when the sync time equals
        // the import time, so an import alone is not shown as a post.
        sb.append("\n- ").append(String.format(getString(R.string.label_last_post_to_bgg_x), mPlay.getLastBggSync() == null || mPlay.getBggId() == null || mPlay.getBggId() == 0 || mPlay.getLastBggSync().equals(mPlay.getImportDateTime()) ? "–" : formatter.format(mPlay.getLastBggSync())));

        // A BGG id of null or 0 prints a dash.
        sb.append("\n\n- BGG ID: ").append((mPlay.getBggId() == null || mPlay.getBggId() == 0) ? "-" : mPlay.getBggId());
        sb.append("\n- UUID: ").append(mPlay.getUuid());

        propsText.setText(sb.toString());
    }

    /**
     * Shows the tag area, a small add-tag button or nothing, and wires tap-to-remove on each tag.
     */
    private void updateTags(final View view) {
        if (view == null)
            return;

        View tagsView = view.findViewById(R.id.tagsLayoutWrapper);
        ImageView noTagsAddTagsButton = (ImageView) view.findViewById(R.id.addTagButton);

        // With either tagging switch off, both the tag area and the add button are hidden.
        if (!taggingActive || !playTaggingActive) {
            noTagsAddTagsButton.setVisibility(View.GONE);
            tagsView.setVisibility(View.GONE);

            return;
        }

        List<Tag> tags = mPlay.getTags();
        // With no tags and short comments (null, or under 91 characters without a line break) only
        // the small add button is shown; for example, a 120-character comment with no tags shows
        // the full area with the "no tags" text instead.
        if (tags.isEmpty() && (mPlay.getComments() == null || (mPlay.getComments().length() < 91 && !mPlay.getComments().contains("\n")))) {
            tagsView.setVisibility(View.GONE);

            noTagsAddTagsButton.setVisibility(View.VISIBLE);
            noTagsAddTagsButton.setOnClickListener((View v) -> { addOrEditTag(); });

            return;
        }

        // From here on the full tag area is visible; it is rebuilt from scratch each call.
        noTagsAddTagsButton.setVisibility(View.GONE);
        tagsView.setVisibility(View.VISIBLE);

        TextView noTags = view.findViewById(R.id.noTagsText);
        FlexboxLayout tagsContainer = view.findViewById(R.id.tagsContainer);
        ImageView editTags = view.findViewById(R.id.editTagsButton);

        editTags.setOnClickListener((View v) -> { addOrEditTag(); });

        // Clears old chips so repeated calls do not duplicate them.
        tagsContainer.removeAllViews();

        if (tags.isEmpty()) {
            tagsContainer.setVisibility(View.GONE);

            noTags.setVisibility(View.VISIBLE);
            return;
        }
        noTags.setVisibility(View.GONE);
        tagsContainer.setVisibility(View.VISIBLE);

        for (final Tag tag : tags) {
            // inflate with a root attaches the chip and returns the container, so the new chip is
            // fetched as the last child.
            getLayoutInflater().inflate(R.layout.tag_view, tagsContainer);
            View tagLabel = tagsContainer.getChildAt(tagsContainer.getChildCount() - 1);

            ((TextView) tagLabel.findViewById(R.id.filterBarItemLabel)).setText(tag.getDisplayName());

            tagLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(tag.getDisplayName())
                            .setMessage(null)
                            .setPositiveButton(AppUtils.warningText(getString(R.string.alert_remove_tag_button)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Removing a tag starts a chain: save the play, keep the BGG
                                    // sync state if it was in sync, refresh the tags and
                                    // challenges, sync tags to the cloud and auto-post to BGG if
                                    // needed.
                                    mPlay.removeTag(tag);
                                    // Read before the save, because saving can change the
                                    // modification time and so this flag.
                                    boolean isModifiedSinceLastBggSync = mPlay.isModifiedSinceLastBggSync();
                                    mPlay.saveToDatabase(getActivity());

                                    // If the play was in sync and tags are not copied into BGG
                                    // comments, removing a tag changes nothing on BGG, so the sync
                                    // time is moved to the new modification time to keep the play
                                    // marked as in sync.
                                    if (!isModifiedSinceLastBggSync && !AppUtils.getSharedPreferenceBool(getActivity(), "BggAddPlayTagsToComments", false)) {
                                        // Update the save date to match the modification date, so we don't fall out-of-sync
                                        DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());

                                        mPlay.setLastBggSync(mPlay.getModificationDateTime());
                                        databaseHelper.update(mPlay);
                                    }

                                    updateTags(view);
                                    updateChallenges();

                                    BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
                                    if (cloudSyncer.shouldDoSync()) {
                                        cloudSyncer.syncTagsWithCloud(null);
                                    }

                                    // Auto-posts only for plays already on BGG, with auto-post on,
                                    // that are still out of sync after the step above.
                                    if (mPlay.getBggId() != null && mPlay.getBggId() > 0 && AppUtils.getSharedPreferenceBool(getActivity(), "BggAutoPostPlays", false) && mPlay.isModifiedSinceLastBggSync()) {
                                        BGGPlaySyncActor syncActor = new BGGPlaySyncActor();
                                        syncActor.setAutoSync(true);
                                        final Integer oldBggId = mPlay.getBggId();

                                        syncActor.doSyncToBgg(getActivity(), mPlay, false, false, new BGGPlaySyncActor.BggSyncCompletionHandler() {
                                            @Override
                                            public void bggSyncStatusUpdate(Play observedPlay, boolean success, boolean createdNewPlay) {
                                                // The cloud copy is saved only when the post created
                                                // a new BGG play whose id differs from the one held
                                                // before.
                                                if (success && createdNewPlay && (oldBggId == null || !oldBggId.equals(mPlay.getBggId()))) {
                                                    BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());

                                                    if (cloudSyncer.shouldDoSync()) {
                                                        cloudSyncer.savePlayToCloud(observedPlay, false);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // Redraws the status right away; if a sync started, this also
                                    // subscribes the fragment to progress reports.
                                    setBggSyncButton();
                                }
                            })
                            .setNegativeButton(R.string.alert_cancel_button, null)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Called by the app-wide syncer; it matches plays by database id because the syncer may hold a
     * different instance of the same play.
     */
    @Override
    public void bggSyncStatusUpdate(Play observedPlay, boolean success, boolean createdNewPlay) {
        // Only react to updates of the play shown here
        if (mPlay == null || observedPlay == null)
            return;

        if (mPlay.getId() == null || !mPlay.getId().equals(observedPlay.getId())) {
            return;
        }

        // When the report comes from another instance, the BGG id and sync time are copied onto
        // mPlay so the button shows the new state.
        if (mPlay != observedPlay) {
            // Update our Play object
            mPlay.setBggId(observedPlay.getBggId());
            mPlay.setLastBggSync(observedPlay.getLastBggSync());
        }

        setBggSyncButton();
    }

    /**
     * Requires the activity to implement the interaction listener; a host without PlayListBrowser
     * gets browsing switched off here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPlaysFragmentInteractionListener) {
            mListener = (OnPlaysFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPlayOverviewFragmentInteractionListener");
        }

        if (context instanceof PlayListBrowser) {
            mPlayListBrowser = (PlayListBrowser) context;
        } else {
            browsingEnabled = false;
        }
    }

    /**
     * Runs after onAttach, so the browse flag from the arguments replaces the value set there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamPlayId = getArguments().getLong(ARG_PARAM_PLAY_ID);
            browsingEnabled = getArguments().getBoolean(ARG_PARAM_BROWSE_ENABLED, false);
        }

        // Needed for onCreateOptionsMenu to be called with the play menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_play, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        // The FAB belongs to the activity and is shared between fragments, so this fragment sets
        // its own listener and icon each time it builds its view.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts creating a new play copied from this one (copy = true) and blocks further
                // taps until onResume.
                if (addAndEditButtonEnabled && mListener != null) {
                    addAndEditButtonEnabled = false;
                    mListener.onPlaysFragmentInteraction(mPlay, true, AppUtils.NavigationAction.CREATE, null, 0);
                }
            }
        });

        // The icon comes from AppUtils, which chooses between the create and restore icons.
        fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));
        fab.show();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_play_overview, viewContainer, false);

        // Kept in a field for the scroll listener and the properties auto-scroll.
        scroller = (NestedScrollView) view.findViewById(R.id.playOverviewScroll);

        TextView commentsView = (TextView) view.findViewById(R.id.comments);
        RelativeLayout commentRow = (RelativeLayout) view.findViewById(R.id.commentRow);
        // Opens the notes screen for this play; the two zero ids leave game and player unset.
        commentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameNotesFragment frag = GameNotesFragment.newInstance(0L, 0L, mPlay.getId());
                pushViewController(frag, true, true, false, null, false);
            }
        });

        // Swipes step through the browser list without checking browsingEnabled; a missing browser
        // or the end of the list makes them do nothing.
        view.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeLeft() {
                if (mPlayListBrowser != null && mPlayListBrowser.hasNextItem()) {
                    // Saves the current index before moving, so returning to this fragment
                    // restores the browser to this play.
                    savedBrowseIndex = mPlayListBrowser.getCurrentItemIndex();

                    Play nextItem = mPlayListBrowser.getNextItem();
                    if (nextItem != null) {
                        browseToPlay(nextItem, true);
                    }
                }
            }

            @Override
            public void onSwipeRight() {
                if (mPlayListBrowser != null && mPlayListBrowser.hasPreviousItem()) {
                    savedBrowseIndex = mPlayListBrowser.getCurrentItemIndex();

                    Play previousItem = mPlayListBrowser.getPreviousItem();
                    if (previousItem != null) {
                        browseToPlay(previousItem, false);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Clears the listener and unsubscribes from the BGG syncer so no reports reach a detached
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        AppUtils.getBggPlaySyncer().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit shares the FAB guard, so a double tap cannot open two editors.
        if (id == R.id.action_edit) {
            if (addAndEditButtonEnabled) {
                addAndEditButtonEnabled = false;
                mListener.onPlaysFragmentInteraction(mPlay, false, AppUtils.NavigationAction.EDIT, null, 0);
            }
            return true;
        } else if (id == R.id.action_add_play) {
            // A new empty play (null, no copy), unlike the menu item below, which copies this
            // play.
            mListener.onPlaysFragmentInteraction(null, false, AppUtils.NavigationAction.CREATE, null, 0);
            return true;
        } else if (id == R.id.action_add_play_like_this) {
            mListener.onPlaysFragmentInteraction(mPlay, true, AppUtils.NavigationAction.CREATE, null, 0);
            return true;
        } else if (id == R.id.action_share) {
            showSharingChoices();

            return true;
        } else if (id == R.id.action_bgg_sync) {
            // The button tip is shown once, and only after the auto-post tip has been shown; the
            // post runs after the user dismisses it.
            if (!AppUtils.getSharedPreferenceBool(getActivity(), "BggHintButtonShown", false) && AppUtils.getSharedPreferenceBool(getActivity(), "BggHintButtonAutoPostShown", false)) {
                AppUtils.setSharedPreferenceBool(getActivity(), "BggHintButtonShown", true);

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_tip_title))
                        .setMessage(getString(R.string.alert_hint_bgg_button))
                        .setPositiveButton(R.string.alert_continue_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                postToBgg();
                            }
                        })
                        .create().show();
            } else {
                postToBgg();
            }
            return true;
        } else if (id == R.id.menu_delete) {
            // Only a confirmed deletion leaves this screen; cancelling either dialog does nothing.
            AppUtils.askAndDeletePlay(getActivity(), mPlay, new AppUtils.DeleteDialogResult() {
                @Override
                public void dialogCancelled() {

                }

                @Override
                public void deletionCancelled() {

                }

                @Override
                public void objectDeleted() {
                    // The activity may be gone by the time the deletion completes.
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        try {
                            // popBackStackImmediate throws IllegalStateException after the
                            // activity has saved its state; the exception is ignored and the
                            // screen stays.
                            fm.popBackStackImmediate(BACK_STACK_SUB_NAV_ITEM, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            });

            return true;
        }

        // Home pops back to the sub-navigation entry; if there is none, the default handling runs.
        if (id == android.R.id.home) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm.popBackStackImmediate(BACK_STACK_SUB_NAV_ITEM, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the scroll listener added in onResume so it does not keep running while the fragment
     * is in the background.
     */
    @Override
    public void onPause() {
        if (scroller != null) {
            scroller.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }

        super.onPause();
    }

    /**
     * Refreshes the whole screen from the database each time the fragment comes forward, so edits
     * made elsewhere show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Feature flags are read again here so a purchase or setting change made elsewhere applies
        // on return.
        deepstatsActive = AppUtils.hasDeepStats(getActivity());
        taggingActive = AppUtils.hasTagging(getActivity());
        playTaggingActive = true;

        // Re-enables the add and edit actions blocked by the guard.
        addAndEditButtonEnabled = true;
        fab.setImageDrawable(AppUtils.getCreateOrRestorePlayIcon(getActivity()));
        fab.show();

        if (scroller != null) {
            scroller.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }

        // A play just created from this screen replaces the shown one, and browsing is turned off
        // because the new play is not part of the browsed list.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();

            Long createdPlayId = activity.popNewCreatedPlayId();

            // Both null and -1 mean no new play.
            if (createdPlayId != null && createdPlayId != -1) {
                mParamPlayId = createdPlayId;
                browsingEnabled = false;
            }
        }

        // Access the Play
        if (mParamPlayId != null) {
            // If no play is found, mPlay becomes null and the check at the end of this method pops
            // the back stack.
            mPlay = Play.getInstance(getActivity(), mParamPlayId);

            // Fields are filled only while the view exists; the title and missing-play handling
            // below run either way.
            if (mPlay != null && getView() != null) {
                ImageView gameImage = (ImageView) getView().findViewById(R.id.gameImage);
                TextView gameNameView = (TextView) getView().findViewById(R.id.gameName);
                TextView dateAndDuration = (TextView) getView().findViewById(R.id.dateAndDuration);
                TextView durationLabel = (TextView) getView().findViewById(R.id.durationLabel);
                TextView roundsAndBoard = (TextView) getView().findViewById(R.id.roundsAndBoard);
                TextView versionLabel = (TextView) getView().findViewById(R.id.versionLabel);
                TextView locationView = (TextView) getView().findViewById(R.id.locationName);

                // The winner row cannot be edited here; a tap only explains how winners are
                // changed.
                View winnerRow = getView().findViewById(R.id.winnerRow);
                winnerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.displayAlert(getActivity(), getString(R.string.alert_changing_winners_title), getString(R.string.alert_changing_winners_text), getString(R.string.alert_OK), null);
                    }
                });

                TextView winnersView = (TextView) getView().findViewById(R.id.winners);

                ImageView scoresheetButton = (ImageView) getView().findViewById(R.id.scoreSheetButton);

                final TextView commentsView = (TextView) getView().findViewById(R.id.comments);

                TextView resultLabel = (TextView) getView().findViewById(R.id.scoreMethodHeader);

                // Score info
                final TextView playerHeader = (TextView) getView().findViewById(R.id.playerHeader);
                final TextView scoreHeader = (TextView) getView().findViewById(R.id.scoreHeader);
                final ImageView winHeader = (ImageView) getView().findViewById(R.id.winHeader);
                final View winHeaderWrapper = getView().findViewById(R.id.winHeaderWrapper);

                // Expansions
                View gameRow = getView().findViewById(R.id.gameRow);
                RelativeLayout expansionsRow = (RelativeLayout) getView().findViewById(R.id.expansionsRow);
                View expansionsDivider = getView().findViewById(R.id.expansionsDivider);

                // The expansion row is shown only when the play has at least one expansion.
                if (mPlay.getExpansionPlays().size() > 0) {
                    expansionsDivider.setVisibility(View.VISIBLE);
                    expansionsRow.setVisibility(View.VISIBLE);

                    TextView expansions = (TextView) expansionsRow.findViewById(R.id.expansions);

                    StringBuilder sb = new StringBuilder();

                    // Sorts the list object returned by getExpansionPlays, using the locale
                    // collator on names with leading articles removed.
                    List<Play.ExpansionPlay> sortedPlays = mPlay.getExpansionPlays();
                    final Collator collator = Collator.getInstance();
                    final String articles[] = AppUtils.articlesForSorting(getActivity());

                    Collections.sort(sortedPlays, new Comparator<Play.ExpansionPlay>() {
                        @Override
                        public int compare(Play.ExpansionPlay pe1, Play.ExpansionPlay pe2) {
                            String name1 = AppUtils.sortableName(pe1.getShortenedExpansionName(), articles);
                            String name2 = AppUtils.sortableName(pe2.getShortenedExpansionName(), articles);

                            return collator.compare(name1, name2);
                        }
                    });

                    for (Play.ExpansionPlay expPlay : sortedPlays) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }

                        // An expansion without a game is shown as the "no game" text.
                        sb.append(expPlay.getExpansionGame() == null ? getText(R.string.no_game) : expPlay.getShortenedExpansionName());
                    }

                    expansions.setText(sb.toString());

                    expansionsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With one expansion the tap opens that expansion's game; with several
                            // it opens the expansion list of the play.
                            if (mPlay.getExpansionPlays().size() == 1) {
                                mListener.onPlaysFragmentInteraction(mPlay.getExpansionPlays().get(0).getExpansionGame(), AppUtils.NavigationAction.VIEW);
                            } else {
                                mListener.onPlayExpansionsFragmentInteraction(mPlay, AppUtils.NavigationAction.VIEW);
                            }
                        }
                    });
                } else {
                    expansionsDivider.setVisibility(View.GONE);
                    expansionsRow.setVisibility(View.GONE);
                }

                updateImages();

                boolean noScores = mPlay.isNoScores();
                final boolean highestScoreWins = mPlay.isHighestScoreWins();
                boolean noWinLose = mPlay.isNoWinLose();

                // The stored mode defaults to 0 and goes through the same fallbacks as setSortMode
                // before the scores are sorted.
                int sortMode = AppUtils.getSharedPreferenceInt(getActivity(), "PlayOverviewSortMode", 0);

                // Do we need to adjust the sort mode, because of our settings?
                if (sortMode == 1 && noScores) sortMode = 2;
                if (sortMode == 2 && noWinLose) sortMode = 0;
                if (sortMode == 0) sortMode = 3;

                // Now sort the scores accordingly
                mPlay.sortScores(sortMode, highestScoreWins);

                // The adapters get the statistics left from an earlier load (null the first time);
                // the layout callback below gives them fresh statistics.
                final MyPlayOverviewScoreRecyclerViewAdapter myScoreRecyclerViewAdapter = new MyPlayOverviewScoreRecyclerViewAdapter(getActivity(), mPlay, mListener, gameStats);
                final MyPlayOverviewGroupRecyclerViewAdapter myRecyclerViewAdapterGroup = new MyPlayOverviewGroupRecyclerViewAdapter(getActivity(), mPlay, mListener, gameStatsPlayers);

                // The challenge adapter also gets the fragment itself; updateChallenges gives it
                // new results later.
                myChallengeRecyclerViewAdapter = new MyPlayOverviewChallengeRecyclerViewAdapter(getActivity(), this, mPlay, mListener, activeChallenges);

                // The stats, headers, sorting and game link apply only when the play has a game;
                // without one only the game name is set.
                if (mPlay.getPlayedGame() != null) {
                    final Game game = mPlay.getPlayedGame();

                    // Collects the players in score order; the ids feed the play filter behind the
                    // group play count button.
                    final ArrayList<Player> players = new ArrayList<>();
                    final List<Long> playerIds = new ArrayList<>();

                    for (Play.PlayerScore score : mPlay.getScores()) {
                        players.add(score.getPlayer());
                        playerIds.add(score.getPlayer().getId());
                    }

                    final Button button = (Button) getView().findViewById(R.id.groupPlayCount);
                    final TextView groupPlayCountLabel = (TextView) getView().findViewById(R.id.groupPlayCountLabel);

                    final View groupStatsView = getView().findViewById(R.id.groupStatsView);
                    // The group statistics section is hidden for a play with no players.
                    groupStatsView.setVisibility(players.size() == 0 ? View.GONE : View.VISIBLE);

                    // Fetch the game stats
                    final Game passGame = game;
                    if (getView() != null) {
                        // Delays the statistics load until the view has been laid out; the
                        // listener removes itself so it runs only once per resume.
                        getView().getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (getView() == null || passGame == null)
                                            return;

                                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        // Game-wide stats load through a callback that gives them
                                        // to the score adapter created above.
                                        gameStats = new BGSGameStats(passGame, new BGSGameStats.GameStatsCallback() {
                                            @Override
                                            public void gameStatsLoaded(BGSGameStats gameStats) {
                                                if (myScoreRecyclerViewAdapter != null)
                                                    myScoreRecyclerViewAdapter.setGameStats(gameStats);
                                            }
                                        });

                                        // Group stats are loaded only when there are players;
                                        // their callback fills the play count and the group list.
                                        if (players.size() > 0) {
                                            gameStatsPlayers = new BGSGameStats(passGame, players, new BGSGameStats.GameStatsCallback() {
                                                @Override
                                                public void gameStatsLoaded(BGSGameStats gameStats) {
                                                    if (getView() != null) {
                                                        // Example: 4 plays with 1 ignored picks the plural
                                                        // "some ignored" text formatted with 4 and 1;
                                                        // exactly 1 play with none ignored picks the
                                                        // singular text.
                                                        int playCount = gameStatsPlayers.getPlayCount();
                                                        int ignoredCount = gameStatsPlayers.getIgnoredCount();

                                                        if (ignoredCount > 0) {
                                                            button.setText(String.format(getActivity().getString(playCount == 1 ? R.string.label_count_play_singular_some_ignored : R.string.label_count_play_plural_some_ignored), playCount, ignoredCount));
                                                        } else {
                                                            button.setText(String.format(getActivity().getString(playCount == 1 ? R.string.label_count_play_singular : R.string.label_count_play_plural), playCount));
                                                        }

                                                        // The plain label mirrors the button text, so both
                                                        // show the same count whichever one is visible.
                                                        groupPlayCountLabel.setText(button.getText());

                                                        myRecyclerViewAdapterGroup.setGameStats(gameStatsPlayers);
                                                    }
                                                }
                                            });
                                        }

                                        // Challenges load in the same deferred pass, after the
                                        // view exists.
                                        updateChallenges();
                                    }
                                }
                        );
                    }

                    // With deep stats the count is a button that opens the filtered plays;
                    // otherwise only the plain label shows.
                    if (deepstatsActive) {
                        button.setVisibility(View.VISIBLE);
                        groupPlayCountLabel.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.GONE);
                        groupPlayCountLabel.setVisibility(View.VISIBLE);
                    }

                    // The text is cleared until the group stats callback fills it.
                    button.setText("");
                    button.setEnabled(true);
                    // Opens this game's plays filtered to plays that contain exactly these
                    // players, all of them together.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FilterSettings newFilterSettings = new FilterSettings();
                            newFilterSettings.setAndPlayerFilter(true);
                            newFilterSettings.setExactPlayerFilter(true);
                            newFilterSettings.getFilteredPlayerIds().addAll(playerIds);
                            newFilterSettings.setFilterActive(true);

                            PlaysFragment frag = PlaysFragment.newInstance(mPlay.getPlayedGame().getId(), null, null, newFilterSettings);
                            pushViewController(frag, true, true, false, null, false);
                        }
                    });

                    // Without scores the columns are relabelled: the wins column is left blank,
                    // and the average and best columns show losses and wins.
                    if (noScores) {
                        ((TextView) getView().findViewById(R.id.winsHeader)).setText("");
                        ((TextView) getView().findViewById(R.id.averageHeader)).setText(getString(R.string.scores_header_losses));
                        ((TextView) getView().findViewById(R.id.bestHeader)).setText(getString(R.string.scores_header_wins));
                    } else {
                        ((TextView) getView().findViewById(R.id.winsHeader)).setText(getString(R.string.scores_header_wins));

                        // Screens wider than 390 get the full average label, narrower ones the
                        // alternative label.
                        int detailScreenWidth = AppUtils.getDetailScreenWidth(getActivity(), false);
                        ((TextView) getView().findViewById(R.id.averageHeader)).setText(getString(detailScreenWidth > 390 ? R.string.scores_header_average : R.string.scores_header_average_var));

                        ((TextView) getView().findViewById(R.id.bestHeader)).setText(getString(R.string.scores_header_best));
                    }

                    ((TextView) getView().findViewById(R.id.winPercentageHeader)).setText("%");

                    gameNameView.setText(game.getName());

                    // Loads the play image at size 500 into the header.
                    AppUtils.getBgsImagesHandler(getActivity()).displayImageForPlay(mPlay, gameImage, 500, null);

                    gameRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onPlaysFragmentInteraction(game, AppUtils.NavigationAction.VIEW);
                        }
                    });

                    // Uses the adjusted sort mode so the lit indicator matches the order just
                    // applied.
                    showSortMode(sortMode);

                    playerHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSortMode(0, highestScoreWins, myScoreRecyclerViewAdapter);
                        }
                    });

                    scoreHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSortMode(1, highestScoreWins, myScoreRecyclerViewAdapter);
                        }
                    });
                    // Uses alpha rather than visibility, so the header keeps its space when there
                    // are no scores.
                    scoreHeader.setAlpha(noScores ? 0f : 1f);

                    winHeaderWrapper.setVisibility(mPlay.isNoWinLose() ? View.GONE : View.VISIBLE);

                    winHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSortMode(2, highestScoreWins, myScoreRecyclerViewAdapter);
                        }
                    });

                    // The first matching case sets the label: ignored for stats, then cooperative,
                    // then no win/lose, then no scores (empty), then highest or lowest score wins.
                    String resultText = "";
                    if (mPlay.getIgnoreStats()) {
                        resultText = getString(R.string.ignored_for_statistics);
                    } else if (mPlay.isCooperative()) {
                        resultText = getString(R.string.cooperative_game);
                    } else if (mPlay.isNoWinLose()) {
                        resultText = getString(R.string.no_winners_slash_losers);
                    } else if (noScores) {
                        resultText = "";
                    } else {
                        resultText = getString(highestScoreWins ? R.string.highest_score_wins : R.string.lowest_score_wins);
                    }
                    resultLabel.setText(resultText);

                } else {
                    gameNameView.setText(getString(R.string.no_game));
                }

                // Formats the date in the long style; a duration of 0 or less shows no duration, a
                // missing date shows the "never" text.
                if (mPlay.getPlayDateTime() != null) {
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
                    dateAndDuration.setText(mPlay.getPlayDateTime() == null ? getActivity().getString(R.string.never) : formatter.format(mPlay.getPlayDateTime()));

                    // The duration is drawn as HTML so the image getter can show a clock icon
                    // (size 16) in front of the time.
                    if (mPlay.getDuration() > 0) {
                        String clockIconHtml = " <img src=\"icon_clock\"> ";
                        AppUtils.ImageGetter imgGetter = new AppUtils.ImageGetter(getContext(), 16);

                        String timespanString = clockIconHtml + AppUtils.formatTimeInterval(mPlay.getDuration());

                        durationLabel.setText(Html.fromHtml(timespanString, imgGetter, null));
                    } else {
                        durationLabel.setText("");
                    }
                } else {
                    dateAndDuration.setText(R.string.never);
                    durationLabel.setText("");
                }

                // Joins rounds and board with a bullet; for example, 3 rounds and a board give "<3
                // rounds> • <board>", 0 rounds and a board give just the board, and 1 round uses
                // the singular text.
                String boardAndRoundsString = "";

                String boardString = "";
                if (mPlay.getBoard() != null && mPlay.getBoard().length() != 0) {
                    boardString = Play.displayStringFromOptionString(mPlay.getBoard());
                }

                if (mPlay.getRounds() == 0) {
                    boardAndRoundsString = "";
                } else {
                    boardAndRoundsString = String.format(getString(mPlay.getRounds() == 1 ? R.string.n_round : R.string.n_rounds), mPlay.getRounds());
                }

                if (boardAndRoundsString.length() == 0) {
                    boardAndRoundsString = boardString;
                } else if (boardString.length() != 0) {
                    boardAndRoundsString += " • " + boardString;
                }

                roundsAndBoard.setText(boardAndRoundsString);

                if (mPlay.getPlayLocation() != null) {
                    locationView.setText(mPlay.getPlayLocation().getName());
                } else {
                    locationView.setText(R.string.nowhere);
                }

                versionLabel.setText(mPlay.playedVersionString(getActivity()));

                // Renders the winners as HTML built from the scores, with the cooperative and
                // no-win/lose flags passed through.
                winnersView.setText(Html.fromHtml(AppUtils.playerListHtml(getActivity(), mPlay.getScores(), true, true, false, false, true, 0f, null, mPlay.isCooperative(), mPlay.isNoWinLose())));

                // Hidden by default and shown only when the play's scoresheet has entered data.
                scoresheetButton.setVisibility(View.GONE);

                ScoreSheet thisScoreSheet = null;
                // An empty or null scoresheet string skips the lookup entirely.
                if (mPlay.getScoresheet() != null && mPlay.getScoresheet().length() != 0) {
                    thisScoreSheet = ScoreSheet.getInstance(mPlay, mPlay.getScoresheet(), highestScoreWins);

                    // Is there any data entered in our scoresheet?
                    if (thisScoreSheet != null && thisScoreSheet.hasScores(mPlay)) {
                        scoresheetButton.setVisibility(View.VISIBLE);

                        scoresheetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pushViewController(PlayEditScoreSheetFragment.newInstance(null, true, false, false, mPlay.getId()), true, true, false, mPlay, false);
                            }
                        });
                    }
                }

                // An empty or null comment shows the "no comments" text.
                commentsView.setText(mPlay.getComments() == null || mPlay.getComments().length() == 0 ? getString(R.string.no_comments) : mPlay.getComments());

                // Runs after the comments are set; the tag layout depends on the comment text.
                updateTags(getView());

                RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.scoresList);

                TextView noPlayersLabel = (TextView) getView().findViewById(R.id.noPlayersLabel);
                View noPlayersDivider = getView().findViewById(R.id.noPlayersDivider);

                // Nested scrolling is off for each list so they scroll with the outer scroll view
                // instead of on their own.
                recyclerView.setNestedScrollingEnabled(false);
                // Set the adapter
                Context context = recyclerView.getContext();
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(myScoreRecyclerViewAdapter);

                // The "no players" label and divider appear only when the play has no scores.
                if (mPlay.getScores().size() == 0) {
                    noPlayersLabel.setVisibility(View.VISIBLE);
                    noPlayersDivider.setVisibility(View.VISIBLE);
                } else {
                    noPlayersLabel.setVisibility(View.GONE);
                    noPlayersDivider.setVisibility(View.GONE);
                }

                RecyclerView groupRecyclerView = (RecyclerView) getView().findViewById(R.id.groupPlayersList);

                groupRecyclerView.setNestedScrollingEnabled(false);
                // Set the adapter
                Context groupRecyclerViewContext = groupRecyclerView.getContext();
                groupRecyclerView.setLayoutManager(new LinearLayoutManager(groupRecyclerViewContext, LinearLayoutManager.VERTICAL, false));
                groupRecyclerView.setAdapter(myRecyclerViewAdapterGroup);

                RecyclerView challengeRecyclerView = (RecyclerView) getView().findViewById(R.id.challengesList);

                challengeRecyclerView.setNestedScrollingEnabled(false);
                // Set the adapter
                Context challengeRecyclerViewContext = challengeRecyclerView.getContext();
                challengeRecyclerView.setLayoutManager(new LinearLayoutManager(challengeRecyclerViewContext, LinearLayoutManager.VERTICAL, false));
                challengeRecyclerView.setAdapter(myChallengeRecyclerViewAdapter);

                Button bggButton = (Button) getView().findViewById(R.id.bggButton);

                Button playOptionsButton = (Button) getView().findViewById(R.id.shareButton);

                // Wide screens show a share icon scaled to a quarter of its natural size beside
                // the button text.
                if (AppUtils.getDetailScreenWidth(getActivity(), false) > 390) {
                    Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.menu_share);
                    img.setBounds(0, 0, (int)(img.getIntrinsicWidth() * 0.25), (int)(img.getIntrinsicHeight() * 0.25));
                    playOptionsButton.setCompoundDrawables(img, null, null, null);
                }

                ImageButton prevPlay = (ImageButton) getView().findViewById(R.id.prevPlay);
                ImageButton nextPlay = (ImageButton) getView().findViewById(R.id.nextPlay);

                // Refreshes the bubble and, if the play is still syncing, resubscribes to progress
                // reports.
                setBggSyncButton();

                // A gesture detector lets one button handle both a tap (post to BGG) and a long
                // press (link a BGG id by hand).
                final GestureDetectorCompat bggButtonGestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        postToBgg();

                        return true;
                    }

                    // The long press opens a dialog with a numeric field, filled with the current
                    // BGG id or left empty when there is none.
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Manually enter a BGG ID
                        LinearLayout layout = new LinearLayout(getActivity());
                        final EditText input = new EditText(getActivity());

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        // Margins of 20 by 3 density-independent pixels are turned into pixels
                        // with the system display density.
                        lp.setMargins(
                                (int) (20 * Resources.getSystem().getDisplayMetrics().density),
                                (int) (3 * Resources.getSystem().getDisplayMetrics().density),
                                (int) (20 * Resources.getSystem().getDisplayMetrics().density),
                                (int) (3 * Resources.getSystem().getDisplayMetrics().density));
                        input.setLayoutParams(lp);
                        layout.addView(input);

                        input.setVerticalScrollBarEnabled(true);
                        input.setSingleLine();
                        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        input.setSelectAllOnFocus(true);
                        input.setText(mPlay.getBggId() == null || mPlay.getBggId() == 0 ? "" : mPlay.getBggId().toString());

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_link_bgg_id_title))
                                .setMessage(getString(R.string.alert_link_bgg_id_text))
                                .setView(layout)
                                .setPositiveButton(getString(R.string.alert_link_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Empty input stores 0, which unlinks the play; input that
                                        // Integer.parseInt rejects throws, and the catch leaves
                                        // the play unchanged and unsaved.
                                        try {
                                            if (input.getText().toString().length() == 0) {
                                                mPlay.setBggId(0);
                                            } else {
                                                mPlay.setBggId(Integer.parseInt(input.getText().toString()));
                                            }
                                            mPlay.saveToDatabase(getActivity());

                                            // A linked or unlinked play is saved to the cloud too
                                            // when cloud syncing applies.
                                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                AppUtils.getCloudSyncer(getActivity()).savePlayToCloud(mPlay, true);
                                            }

                                            setBggSyncButton();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.alert_cancel_button), null)
                                .create().show();

                    }
                });
                // Sends raw touch events to the detector so taps and long presses are told apart
                // here.
                bggButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return bggButtonGestureDetector.onTouchEvent(event);
                    }
                });

                playOptionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSharingChoices();
                    }
                });

                // Shows the previous/next buttons and enables each one only if the browser has an
                // item in that direction.
                if (browsingEnabled) {
                    // Puts the browser back on this play's index after the user returns from a
                    // browse step.
                    if (savedBrowseIndex != -1) {
                        mPlayListBrowser.setCurrentItemIndex(savedBrowseIndex);
                    }

                    prevPlay.setVisibility(View.VISIBLE);
                    nextPlay.setVisibility(View.VISIBLE);

                    if (mPlayListBrowser.hasNextItem()) {
                        nextPlay.setEnabled(true);
                        nextPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_next_green));
                    } else {
                        nextPlay.setEnabled(false);
                        nextPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_next_disabled));
                    }
                    if (mPlayListBrowser.hasPreviousItem()) {
                        prevPlay.setEnabled(true);
                        prevPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_prev_green));
                    } else {
                        prevPlay.setEnabled(false);
                        prevPlay.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_prev_disabled));
                    }

                    prevPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            savedBrowseIndex = mPlayListBrowser.getCurrentItemIndex();

                            Play previousItem = mPlayListBrowser.getPreviousItem();
                            if (previousItem != null) {
                                browseToPlay(previousItem, false);
                            }
                        }
                    });

                    nextPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            savedBrowseIndex = mPlayListBrowser.getCurrentItemIndex();

                            Play nextItem = mPlayListBrowser.getNextItem();

                            // Next also requires a database id, which browseToPlay passes to
                            // newInstance.
                            if (nextItem != null && nextItem.getId() != null) {
                                browseToPlay(nextItem, true);
                            }
                        }
                    });
                } else {
                    // INVISIBLE keeps the buttons' space so the header layout does not shift.
                    prevPlay.setVisibility(View.INVISIBLE);
                    nextPlay.setVisibility(View.INVISIBLE);
                }

                // Rebuilds the properties block in its current expanded or collapsed state.
                updateProps(getView());
            }
        }

        // The title changes when this play is the app's last play; a missing id or play leaves the
        // screen.
        if (mParamPlayId != null && mPlay != null) {
            Play lastPlay = AppUtils.getDataLoader(getActivity()).getLastPlay();

            if (lastPlay != null && lastPlay.getId().equals(mPlay.getId())) {
                getActivity().setTitle(getString(R.string.last_play_title));
            } else {
                getActivity().setTitle(getText(R.string.title_play));
            }
        } else {
            // The play is gone, most likely deleted: navigate back
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Loads the active challenges for this game and play and hands them to the challenge adapter;
     * it does nothing unless challenges are enabled and the play, its game and the view exist.
     */
    public void updateChallenges() {
        if (!AppUtils.getSharedPreferenceBool(getActivity(), "iapChallengesActive", false))
            return;

        if (mPlay == null || mPlay.getPlayedGame() == null || getView() == null)
            return;

        final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.loadingProgressBar);

        // Shows the spinner only if loading takes longer than 100 ms, which avoids a flicker on
        // quick loads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (challengesLoading)
                    progress.setVisibility(View.VISIBLE);
            }
        }, 100L);

        challengesLoading = true;

        // The false argument is passed through to the challenge lookup unchanged.
        Challenge.challengesForGameAndPlay(getActivity(), mPlay.getPlayedGame(), mPlay, false, new Challenge.ActiveChallengesCallback() {
            @Override
            public void activeChallengesLoaded(Game game, Play play, Challenge.ActiveChallenges activeChallenges) {
                challengesLoading = false;
                progress.setVisibility(View.GONE);

                // Stored so the adapter created on the next resume starts with these results.
                PlayOverviewFragment.this.activeChallenges = activeChallenges;

                if (myChallengeRecyclerViewAdapter != null) {
                    myChallengeRecyclerViewAdapter.setActiveChallenges(activeChallenges);
                }
            }
        });
    }

    /**
     * Wires the add-image buttons and the image list, and shows either the image row or the add
     * icon in the location row depending on whether the play has images.
     */
    public void updateImages() {
        RelativeLayout imageRow = (RelativeLayout) getView().findViewById(R.id.imageRow);
        ImageView addImageImageRow = (ImageView) getView().findViewById(R.id.addImageImageRow);

        ImageView addImageLocationRow = (ImageView) getView().findViewById(R.id.addImageLocationRow);
        View bottomLine = getView().findViewById(R.id.imagesRowBottomLine);
        View verticalDivider = getView().findViewById(R.id.addImageVerticalDivider);

        // The same picker listener serves both add buttons: the one inside the image row and the
        // one in the location row used when there are no images.
        View.OnClickListener addImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();

                    // Single picks keep the camera flag, multi-picks are treated as not from the
                    // camera; both go to imageUrisSelected.
                    activity.openImageIntent(new MainActivity.ImageIntentCallback() {
                        @Override
                        public void errorOccurred(String errorText) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.alert_title_error_adding_image))
                                        .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), errorText))
                                        .setPositiveButton(R.string.alert_cancel_button, null)
                                        .create()
                                        .show();
                            }
                        }

                        @Override
                        public void imageSelectionCompleted(Uri chosenImageUri, boolean isCapturedFromCamera) {
                            imageUrisSelected(Collections.singletonList(chosenImageUri), isCapturedFromCamera);
                        }

                        @Override
                        public void imagesSelectionCompleted(List<Uri> imageUris) {
                            imageUrisSelected(imageUris, false);
                        }

                        @Override
                        public void missingPermissions() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.alert_title_not_enough_permissions))
                                        .setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
                                        .setPositiveButton(R.string.alert_cancel_button, null)
                                        .create().show();
                            }
                        }

                        @Override
                        public void permissionGranted() {
                            // Runs the add action again once permission has been granted.
                            addImageImageRow.performClick();
                        }
                    }, true, true, false, 0);
                }
            }
        };

        addImageImageRow.setOnClickListener(addImageListener);
        addImageLocationRow.setOnClickListener(addImageListener);

        RecyclerView imageRecyclerView = (RecyclerView) getView().findViewById(R.id.imageRecyclerView);
        // The adapter and its handlers are built only once; later calls just give it the reloaded
        // play.
        if (mImageRecyclerAdapter == null) {
            mImageRecyclerAdapter = new MyImageRecyclerAdapter(getActivity(), new MyImageRecyclerAdapter.ImageReplacementHandler() {
                @Override
                public void replaceImageAsked(final Uri imageUri, String imageText, boolean isNewImage) {
                    // A new-image request opens the picker without the width limit; any other
                    // request goes through AppUtils.imageHandler, whose picked URIs are treated as
                    // not from the camera.
                    if (isNewImage) {
                        if (getActivity() instanceof MainActivity) {
                            MainActivity activity = (MainActivity) getActivity();

                            activity.openImageIntent(new MainActivity.ImageIntentCallback() {
                                @Override
                                public void errorOccurred(String errorText) {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(getString(R.string.alert_title_error_adding_image))
                                                .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), errorText))
                                                .setPositiveButton(R.string.alert_cancel_button, null)
                                                .create()
                                                .show();
                                    }
                                }

                                @Override
                                public void imageSelectionCompleted(final Uri chosenImageUri, final boolean isCapturedFromCamera) {
                                    imageUrisSelected(Collections.singletonList(chosenImageUri), isCapturedFromCamera);
                                }

                                @Override
                                public void imagesSelectionCompleted(List<Uri> imageUris) {
                                    imageUrisSelected(imageUris, false);
                                }

                                @Override
                                public void missingPermissions() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(getString(R.string.alert_title_not_enough_permissions))
                                                .setMessage(getString(R.string.alert_text_not_enough_permissions_add_image))
                                                .setPositiveButton(R.string.alert_cancel_button, null)
                                                .create().show();
                                    }
                                }

                                @Override
                                public void permissionGranted() {
                                    imageRow.performClick();
                                }
                            }, true, true, false, AppUtils.IMAGE_FLAG_NO_IMAGE_WIDTH_LIMIT);
                        }
                    } else {
                        AppUtils.imageHandler(new AppUtils.ImageHandlerCallback() {
                            @Override
                            public void errorOccurred(String errorText) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.alert_title_error_adding_image))
                                            .setMessage(String.format(getString(R.string.alert_text_error_adding_image_message), errorText))
                                            .setPositiveButton(R.string.alert_cancel_button, null)
                                            .create()
                                            .show();
                                }
                            }

                            @Override
                            public void imageSelectionCompleted(List<Uri> imageUris) {
                                imageUrisSelected(imageUris, false);
                            }
                        }, getActivity(), new AppUtils.ImageInputCallback() {
                            @Override
                            public void errorOccurred(String errorText) {
                            }

                            @Override
                            public void imageSelectionCompleted(String enteredImageUrl) {
                            }
                        });
                    }
                }

                // Removes the image URL from the play, saves it, and switches back to the
                // add-image layout when no images remain.
                @Override
                public void deleteImageAsked(Uri imageUri, String imageText) {
                    mPlay.removeImageUrl(imageUri.toString());
                    AppUtils.getDatabaseHelper(getActivity()).update(mPlay);

                    if (getView() != null) {
                        List<String> imageUrls = mPlay.getPlayImages();

                        boolean noImagesLeft = imageUrls.isEmpty();

                        RelativeLayout imageRow = (RelativeLayout) getView().findViewById(R.id.imageRow);

                        ImageView addImageImageRow = (ImageView) getView().findViewById(R.id.addImageImageRow);
                        ImageView addImageLocationRow = (ImageView) getView().findViewById(R.id.addImageLocationRow);
                        View addImageVerticalDivider = getView().findViewById(R.id.addImageVerticalDivider);
                        View bottomLine = getView().findViewById(R.id.imagesRowBottomLine);

                        // No images left: the image row and its line are hidden and the add icon
                        // returns to the location row; otherwise the image layout stays.
                        bottomLine.setVisibility(noImagesLeft ? View.GONE : View.VISIBLE);
                        imageRow.setVisibility(noImagesLeft ? View.GONE : View.VISIBLE);
                        addImageVerticalDivider.setVisibility(noImagesLeft ? View.VISIBLE : View.GONE);
                        addImageLocationRow.setVisibility(noImagesLeft ? View.VISIBLE : View.GONE);

                        mImageRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }, mPlay, false);
        } else {
            // Points the reused adapter at the reloaded play.
            mImageRecyclerAdapter.setPlay(mPlay);
            mImageRecyclerAdapter.notifyDataSetChanged();
        }

        imageRecyclerView.setNestedScrollingEnabled(false);
        imageRecyclerView.setAdapter(mImageRecyclerAdapter);

        // Same visibility rule as after a deletion, applied to the current image list.
        if (mPlay.getPlayImages().size() > 0) {
            bottomLine.setVisibility(View.VISIBLE);
            imageRow.setVisibility(View.VISIBLE);
            verticalDivider.setVisibility(View.GONE);
            addImageLocationRow.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.GONE);
            imageRow.setVisibility(View.GONE);
            verticalDivider.setVisibility(View.VISIBLE);
            addImageLocationRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Required host interface; onAttach throws if the activity does not implement it.
     */
    public interface OnPlaysFragmentInteractionListener {
        void onPlaysFragmentInteraction(Play play, boolean copy, AppUtils.NavigationAction action, PlaysFragment fragment, int position);

        void onPlaysFragmentInteraction(Player player, AppUtils.NavigationAction action);

        void onPlaysFragmentInteraction(Game game, AppUtils.NavigationAction action);

        void onPlaysFragmentInteraction(Challenge challenge, AppUtils.NavigationAction action, long[] ids);

        void onPlayExpansionsFragmentInteraction(Play play, AppUtils.NavigationAction action);
    }

    /**
     * Optional host interface for stepping through a list of plays; getNext/getPrevious move the
     * current index, which setCurrentItemIndex can restore.
     */
    public interface PlayListBrowser {
        boolean hasNextItem();

        Play getNextItem();

        boolean hasPreviousItem();

        Play getPreviousItem();

        int getCurrentItemIndex();

        void setCurrentItemIndex(int index);
    }

    /**
     * Package-level access to the private updateProps for other classes in this package.
     */
    static void updateProps(PlayOverviewFragment fragment, View view) {
        fragment.updateProps(view);
    }

    /**
     * Package-level access to the private updateTags; it returns at once when the view is null.
     */
    static void updateTags(PlayOverviewFragment fragment, View view) {
        fragment.updateTags(view);
    }
}
