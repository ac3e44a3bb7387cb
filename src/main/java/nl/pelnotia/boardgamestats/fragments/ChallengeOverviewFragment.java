/*
 * Shows one challenge's overview in a RecyclerView and handles its options menu: editing,
 * renaming, duplicating, deleting, and sharing as an image, as a grid of games or as BBCode copied
 * to the clipboard. onResume reloads the challenge by the id from the fragment arguments and
 * displays it. It then asks Challenge for its calculations asynchronously and displays again when
 * they arrive; the adapter is created once and later only receives setData. Image sharing checks
 * media permissions, switches the adapter into sharing mode and scrolls the list to the top. It
 * then captures the list one view-height slice at a time through delayed posts and stitches the
 * slices into a JPEG written to MediaStore. curScroll, kept current by a scroll listener, lets
 * that capture loop measure each scroll and return to the top afterwards.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyChallengeOverviewRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;

/**
 * The hosting context must implement OnChallengeFragmentInteractionListener, or onAttach throws;
 * that listener is handed to the adapter.
 */
public class ChallengeOverviewFragment extends NavFragment {

    /**
     * Optional argument; when absent, onCreate reads null and the adapter receives a null focus
     * list.
     */
    public static final String ARG_PARAM_FOCUS_GAME_IDS = "focusGameIds";
    private static final String ARG_PARAM_CHALLENGE_ID = "paramChallengeId";
    private static final String BACK_STACK_SUB_NAV_ITEM = "subnav";

    /**
     * Read from the arguments in onCreate; stays null when there are no arguments, in which case
     * onResume pops this fragment off the back stack.
     */
    private Long mParamChallengeId;
    /**
     * Reloaded from the database on every onResume, so it is null until the first resume.
     */
    private Challenge mChallenge;
    private long[] mFocusGameIds;

    private MyChallengeOverviewRecyclerViewAdapter mAdapter;

    /**
     * Vertical scroll offset in pixels, summed from every onScrolled dy; scrollBy(0, -curScroll)
     * returns the list to the top, and the image capture measures real scroll distances from its
     * changes.
     */
    private int curScroll = 0;

    private ActivityResultLauncher<String> permissionRequester;

    /**
     * Requested orientation saved before the grid-share popup opens; null means there is nothing
     * to restore in onResume.
     */
    private Integer savedOrientation;

    private RecyclerView recyclerView;

    /**
     * Stays null until the first calculation callback; the grid-share menu item does nothing while
     * it is null.
     */
    private Challenge.ChallengeCalculations calcs= null;

    private OnChallengeFragmentInteractionListener mListener;

    /**
     * Cleared when the edit action starts so repeated taps open only one editor or dialog; set
     * again on dialog cancel and in every onResume.
     */
    private boolean editButtonEnabled = true;

    public ChallengeOverviewFragment() {
    }

    /**
     * Decides whether the BBCode menu item is shown: true for alphabet and plays challenges, true
     * for default or standard challenges only when getValue1() is above zero, false otherwise,
     * including while no challenge is loaded yet.
     */
    private boolean canGenerateBBCode() {
        if (mChallenge == null) {
            return false;
        } else if (mChallenge.getType().intValue() == Challenge.CHALLENGE_TYPE_ALPHABET ||
                mChallenge.getType().intValue() == Challenge.CHALLENGE_TYPE_PLAYS) {
            return true;
        } else if ((mChallenge.getType().intValue() == Challenge.CHALLENGE_TYPE_DEFAULT ||
                mChallenge.getType().intValue() == Challenge.CHALLENGE_TYPE_STANDARD) &&
                mChallenge.getValue1().intValue() > 0) {
            return true;
        }
        return false;
    }

    /**
     * One step of the capture loop: draws the visible list into a slice nextScrollAmount pixels
     * high, scrolls one view height further, and reposts itself 100 ms later with the distance
     * actually scrolled. With a 1000 px view over 2500 px of content the slices are 1000, 1000 and
     * 500 px, giving a 2500 px image; over exactly 2000 px the second scroll moves 0 px, so the
     * loop ends after two full slices.
     */
    private void continueLoadBitmapFromView(RecyclerView rv, int itemHeight, int prevTotalHeight, int nextScrollAmount, ArrayList<Bitmap> bitmaps) {
        try {
            // The background color is painted first so areas the list leaves transparent come out
            // opaque in the JPEG.
            Bitmap bmpItem = Bitmap.createBitmap(rv.getWidth(),nextScrollAmount, Bitmap.Config.ARGB_8888);
            Canvas canvasItem = new Canvas(bmpItem);
            canvasItem.drawColor(ContextCompat.getColor(getActivity(), R.color.colorBackground));
            // Lays the list out again at its current bounds so the draw below reflects the latest
            // scroll.
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            // A short final slice only holds the newly revealed bottom part: shifting the canvas
            // up by itemHeight - nextScrollAmount puts the bottom 500 px of a 1000 px view into a
            // 500 px slice.
            if (nextScrollAmount < itemHeight) {
                canvasItem.translate(0, nextScrollAmount-itemHeight);
            }
            rv.draw(canvasItem);
            bitmaps.add(bmpItem);

            // Running height of all slices so far, which becomes the height of the stitched image.
            final int totalHeight = prevTotalHeight+nextScrollAmount;

            int oldCurScroll = curScroll;

            int remainingScroll = 0;
            // A short slice means the previous scroll hit the end of the list, so no further
            // scroll is tried.
            if (nextScrollAmount < itemHeight) {
                remainingScroll = 0;
            } else {
                rv.scrollBy(0, itemHeight);
                // The scroll listener updates curScroll during scrollBy, so this difference is how
                // far the list really moved; it is less than itemHeight near the end and 0 at the
                // end.
                remainingScroll = curScroll - oldCurScroll;
            }

            if (remainingScroll > 0) {
                final int scrolledAmount = remainingScroll;
                // The 100 ms delay gives the list time to lay out the newly scrolled rows before
                // the next slice is drawn.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueLoadBitmapFromView(rv, itemHeight, totalHeight, scrolledAmount, bitmaps);
                    }
                }, 100);
            } else {
                // The slices are stacked top to bottom at x 0 onto one bitmap whose width is 16
                // pixels less than the list, so the rightmost 16 pixels of each slice are cut off.
                Bitmap bmp = Bitmap.createBitmap(rv.getWidth() - 16, totalHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);

                float y = 0;
                for (Bitmap item : bitmaps) {
                    canvas.drawBitmap(item, 0, y, null);
                    y += item.getHeight();
                }

                // Do the actual sharing
                doShareImage(bmp);

                // Reset the scroll
                rv.scrollBy(0, -curScroll);

                // Update the adapter to reflect we're no longer pre-sharing
                mAdapter.setSharing(false);
            }
        } catch (OutOfMemoryError e) {
            // Large lists can exhaust memory while slices or the stitched bitmap are allocated;
            // the user is told, and the list is scrolled back and taken out of sharing mode just
            // as after a successful capture.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.out_of_memory_alert_title))
                    .setMessage(getString(R.string.alert_challenge_sharing_out_of_memory))
                    .setPositiveButton(getString(R.string.alert_OK), null)
                    .create()
                    .show();

            // Reset the scroll
            rv.scrollBy(0, -curScroll);

            // Update the adapter to reflect we're no longer pre-sharing
            mAdapter.setSharing(false);
        }
    }

    /**
     * Binds the loaded challenge and its calculations to the list; called from onResume and again
     * from the calculation callback, and it does nothing before a challenge is loaded or when the
     * view is gone.
     */
    private void display(View view) {
        if (mChallenge == null || view == null) {
            return;
        }

        // Display the actual challenge information
        recyclerView = view.findViewById(R.id.challengeOverview);
        // display runs more than once, so old listeners are removed first; otherwise every
        // listener would add each dy to curScroll and the offset would count the same scroll
        // several times.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                curScroll += dy;
                // Requests a new layout after each scroll so rows settle before the capture loop
                // draws them.
                rv.requestLayout();
            }
        });
        // The adapter is built once, with whatever calcs holds at that moment (null on the first
        // resume); later calls only pass fresh data through setData.
        if (mAdapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            mAdapter = new MyChallengeOverviewRecyclerViewAdapter(getActivity(), this, mChallenge, mFocusGameIds, calcs, mListener);
            recyclerView.setAdapter(mAdapter);
        } else {
            // A newly created view has a RecyclerView without an adapter, so the kept adapter is
            // attached again.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(mAdapter);
            }

            mAdapter.setData(mChallenge, calcs);
        }
    }

    /**
     * Writes the stitched bitmap as a JPEG at quality 90 into a new MediaStore image entry and
     * offers that entry's URI to the share chooser. When the insert returns no URI the method ends
     * silently; when writing fails the half-made entry is deleted and nothing is shared.
     */
    private void doShareImage(Bitmap bmp) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.board_game_stats_insights));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return;
        OutputStream outstream;
        try {
            outstream = getActivity().getContentResolver().openOutputStream(uri);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
            outstream.close();
            // The bitmap is recycled only after a successful write.
            bmp.recycle();
        } catch (Exception e) {
            System.err.println(e.toString());
            getActivity().getContentResolver().delete(uri, null, null);
            return;
        }

        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.challenge_overview));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.challenge_overview));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_challenge)));
    }

    /**
     * Opens the challenge editor for this challenge; cancelHardcore travels as the removeHardcore
     * extra so the editor can act on it.
     */
    private void editChallenge(boolean cancelHardcore) {
        Intent intent = new Intent(getActivity(), EditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_CHALLENGE);
        bundle.putLong("challengeId", mChallenge.getId());
        // Sent as extra here
        bundle.putBoolean("removeHardcore", cancelHardcore);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The adapter builds the BBCode text; it is copied as plain text under the label BBCode and
     * confirmed with a short toast.
     */
    private void generateBBCode() {
        String bbcode = mAdapter.generateBBCode();
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("BBCode", bbcode);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * challengeId is unboxed by putLong, so it must not be null; focusGameIds is only stored when
     * given.
     */
    public static ChallengeOverviewFragment newInstance(Long challengeId, long[] focusGameIds) {
        ChallengeOverviewFragment fragment = new ChallengeOverviewFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM_CHALLENGE_ID, challengeId);
        if (focusGameIds != null) {
            args.putLongArray(ARG_PARAM_FOCUS_GAME_IDS, focusGameIds);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks the media permission by platform level: READ_MEDIA_IMAGES from Android 13 on,
     * WRITE_EXTERNAL_STORAGE before. When it is missing, the capture still starts on Android 14
     * and later if partial access to user-selected media is granted; otherwise the launcher asks
     * for it and its callback in onCreate starts the capture once granted.
     */
    private void share() {
        String requestedPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestedPermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), requestedPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                // We can add, so we'll go ahead and try
                startLoadBitmapFromView(recyclerView);
            } else {
                permissionRequester.launch(requestedPermission);
            }
        } else {
            startLoadBitmapFromView(recyclerView);
        }
    }

    /**
     * Switches the adapter into sharing mode, waits 500 ms for the rows to redraw, takes the view
     * height as the slice height, scrolls to the top, and 100 ms later starts the capture loop
     * with a full first slice and a running height of 0.
     */
    private void startLoadBitmapFromView(RecyclerView rv) {
        mAdapter.setSharing(true);

        // Wait half a second to make sure the changes are visible in the adapter
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Need to do things asynchronously to make sure we have the space and enough time to create the bitmaps
                    ArrayList<Bitmap> bitmaps = new ArrayList<>();

                    int itemHeight = rv.getHeight();

                    // Scrolling by -curScroll puts the list back at offset 0 so the first slice is
                    // the top of the overview.
                    rv.scrollBy(0, -curScroll);

                    // Wait another tenth of a second to allow the scrolling to actually perform
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            continueLoadBitmapFromView(rv, itemHeight, 0, itemHeight, bitmaps);
                        }
                    }, 100);


                } catch (OutOfMemoryError e) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.out_of_memory_alert_title))
                            .setMessage(getString(R.string.alert_insights_sharing_out_of_memory))
                            .setPositiveButton(getString(R.string.alert_OK), null)
                            .create()
                            .show();

                    // Reset the scroll
                    rv.scrollBy(0, -curScroll);

                    // Update the adapter to reflect we're no longer pre-sharing
                    mAdapter.setSharing(false);
                }
            }
        }, 500);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept as the listener and passed to the adapter when it is created; any other
        // host type is rejected at once.
        if (context instanceof OnChallengeFragmentInteractionListener) {
            mListener = (OnChallengeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChallengeFragmentInteractionListener");
        }
    }

    /**
     * Reads the challenge id and optional focus ids, enables the options menu and registers the
     * permission launcher; the Activity Result API needs the registration during creation, before
     * the fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamChallengeId = getArguments().getLong(ARG_PARAM_CHALLENGE_ID);
            mFocusGameIds = getArguments().getLongArray(ARG_PARAM_FOCUS_GAME_IDS);
        }

        setHasOptionsMenu(true);

        // Register for result callback to get the active permissions
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {
                        // A null list means no view exists yet, so nothing is captured even after
                        // permission is granted.
                        if (granted) {
                            // Permission was granted. Go create the image
                            if (recyclerView != null) {
                                startLoadBitmapFromView(recyclerView);
                            }
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getActivity().getString(R.string.alert_title_not_enough_permissions))
                                    .setMessage(getActivity().getString(R.string.alert_text_not_enough_permissions_add_image))
                                    .setPositiveButton(R.string.alert_cancel_button, null)
                                    .create()
                                    .show();
                        }
                    }
                });
    }

    /**
     * Inflates the challenge menu with group dividers, shows the BBCode item only when
     * canGenerateBBCode allows it at the time the menu is built, and tints the icons white.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_challenge, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuItem item = menu.findItem(R.id.share_bbcode);
        if (item != null) {
            item.setVisible(canGenerateBBCode());
        }

        // Make the icons white
        AppUtils.makeMenuIconsWhite(getActivity(), menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity's floating action button is hidden while this overview is shown.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }

        View view = inflater.inflate(R.layout.fragment_challenge_overview, container, false);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Dispatches each menu action; every handled item returns true, and unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() ==  R.id.action_edit) {
            if (!editButtonEnabled) {
                return true;
            }
            editButtonEnabled = false;

            // A challenge without a start date is treated as starting at Challenge.earliestDate(),
            // so it always counts as already started.
            Date start = mChallenge.getStartDate() == null ? null : AppUtils.cleanDate(mChallenge.getStartDate());
            if (start == null) {
                start = Challenge.earliestDate();
            }
            Date now = AppUtils.cleanDate(new Date());
            // Whole days from today to the start; TimeUnit.convert truncates, so a start two days
            // ahead gives 2, today gives 0 and three days ago gives -3.
            int daysUntilStart = (int) TimeUnit.DAYS.convert(start.getTime()-now.getTime(), TimeUnit.MILLISECONDS);
            // Only a hardcore challenge that has already started (fewer than one day to go) and is
            // not an alphabet challenge asks first; all others open the editor directly.
            if (mChallenge.getHardcore() && daysUntilStart < 1 && mChallenge.getType().intValue() != Challenge.CHALLENGE_TYPE_ALPHABET) {
                // Ask the user if they want to remove hardcore mode and edit at the same time
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.alert_cancel_hardcore_title))
                        .setMessage(getString(R.string.alert_cancel_hardcore_text))
                        .setNegativeButton(getString(R.string.alert_convert_and_edit_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel hardcore mode and edit
                                mChallenge.setHardcore(false);

                                editChallenge(true);
                            }
                        })
                        .setPositiveButton(getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editButtonEnabled = true;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                editButtonEnabled = true;
                            }
                        });
                alert.create().show();
            } else {
                editChallenge(false);
            }
            return true;
        } else if (item.getItemId() == R.id.action_rename) {
            // Builds the rename dialog: an EditText prefilled with the current name inside a
            // LinearLayout.
            final LinearLayout ll = new LinearLayout(getActivity());
            final EditText input = new EditText(getActivity());
            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins are scaled by the system display density: at density 2.0 they become 40 px
            // and 6 px.
            float d = Resources.getSystem().getDisplayMetrics().density;
            int margin = (int)(20 * d); // 20dp margin converted to pixels
            int marginV = (int)(3 * d); // 3dp margin converted to pixels
            lp.setMargins(margin, marginV, margin, marginV);
            input.setLayoutParams(lp);
            ll.addView(input);
            input.setVerticalScrollBarEnabled(true);
            // No input class is set: only these text flags and variation reach the editor.
            input.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            input.setText(mChallenge.getName());
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_rename_challenge_title))
                    .setView(ll)
                    .setPositiveButton(getString(R.string.alert_rename_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // An empty name is ignored and the old name is kept; otherwise the
                            // name is saved, the visible title updated and, when cloud sync is on,
                            // the challenge uploaded.
                            if (input.getText().toString().length() != 0) {
                                mChallenge.setName(input.getText().toString());
                                mChallenge.saveToDatabase(getActivity());
                                TextView nameTV = (TextView) getView().findViewById(R.id.challengeName);
                                nameTV.setText(mChallenge.getName());
                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).saveChallengeToCloud(mChallenge, true);
                                }
                            }
                        }
                    }).setNegativeButton(getString(R.string.alert_cancel_button), null)
                    .create().show();
            return true;
        } else if (item.getItemId() == R.id.share_picture) {
            share();
            return true;
        } else if (item.getItemId() == R.id.share_nine) {
            // Without calculations there are no play counts to send, so the tap is ignored.
            if (calcs == null) {
                return true;
            }
            savedOrientation = getActivity().getRequestedOrientation();
            // Only on Android 8.0 is the activity forced to portrait before the popup opens;
            // onResume restores savedOrientation on that same version.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
                // Force portrait mode
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            Intent intent = new Intent(getActivity(), PopupActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SHARE_NINE);
            bundle.putInt(ShareNineFragment.ARG_ORIGINAL_ORIENTATION, savedOrientation);
            // Collect the games in the adapter's sort order
            List<Game> topNinePlays = new ArrayList<>();
            // Null entries in the adapter's sorted list are skipped, so gameIds and playCounts
            // stay parallel: index i of both refers to the same game.
            for (Game game : mAdapter.getSortedGames()) {
                if (game != null) {
                    topNinePlays.add(game);
                }
            }
            long[] gameIds = new long[topNinePlays.size()];
            ArrayList<Integer> playCounts = new ArrayList<>();
            for (int i = 0; i < topNinePlays.size(); i++) {
                Game game = topNinePlays.get(i);
                gameIds[i] = game.getId();
                // Each listed game is expected to have an entry in playCountPerGame.
                playCounts.add(calcs.playCountPerGame.get(game.getId()).getValue());
            }
            bundle.putLongArray(ShareNineFragment.ARG_GAME_IDS, gameIds);
            bundle.putIntegerArrayList(ShareNineFragment.ARG_PLAY_COUNTS, playCounts);
            // The default badge is 2 when the adapter's games sort method is 1 or 2, and 0 for any
            // other method.
            int defaultBadge = 0;
            int gamesSortMethod = mAdapter.getGamesSortMethod();
            if (gamesSortMethod == 1 || gamesSortMethod == 2) {
                defaultBadge = 2;
            }
            bundle.putInt(ShareNineFragment.ARG_DEFAULT_BADGE, defaultBadge);
            // Initially 3 rows and columns
            bundle.putInt(ShareNineFragment.ARG_INITIAL_ROWS_COLUMNS_COUNT, 3);

            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_delete) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_delete_title))
                    .setMessage(getString(R.string.alert_delete_challenge_text))
                    .setPositiveButton(AppUtils.warningText(getString(R.string.alert_delete_button)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A non-null result from deleteFromDatabase means the challenge was
                            // removed; only then are deletions synced and the overview closed,
                            // otherwise the dialog just closes and the overview stays.
                            if (mChallenge.deleteFromDatabase(getActivity(), null) != null) {
                                // Actually delete
                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                                }

                                // Now finally close this fragment
                                getActivity().onBackPressed();
                            }
                        }
                    }).setNeutralButton(getString(R.string.alert_cancel_button), null)
                    .create().show();
            return true;
        } else if (item.getItemId() == R.id.menu_duplicate) {
            Intent intent = new Intent(getActivity(), EditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_CHALLENGE);
            // The editor receives only the source challenge id and builds the copy from it.
            bundle.putLong("sourceChallengeId", mChallenge.getId());
            intent.putExtras(bundle);
            // The request is sent on the activity, so the activity receives the result with
            // request code ACTIVITY_RESULT_OBJECT_CREATED, not this fragment.
            getActivity().startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_OBJECT_CREATED);
            // Also just leave this fragment
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.share_bbcode) {
            generateBBCode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to this fragment: re-enables the edit action, reloads the challenge so
     * changes made in the editor show, and leaves via the back stack when there is no id or the
     * challenge no longer exists, for example after deletion.
     */
    @Override
    public void onResume() {
        super.onResume();

        editButtonEnabled = true;

        if (mParamChallengeId != null) {
            mChallenge = Challenge.getInstance(getActivity(), mParamChallengeId);
        }

        if (mParamChallengeId == null || mChallenge == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
                // Restore the original orientation
                if (savedOrientation != null) {
                    getActivity().setRequestedOrientation(savedOrientation);
                    savedOrientation = null;
                }
            }
            // The challenge is shown at once with the calculations already held, and shown again
            // when reloadChallenge's callback delivers new ones.
            display(getView());
            reloadChallenge();
            getActivity().setTitle(getText(R.string.title_challenge));
        }
    }

    /**
     * Drops cached calculations and asks Challenge for new ones; the callback stores them, prunes
     * excluded plays that no longer exist, and redisplays.
     */
    public void reloadChallenge() {
        // Load challenge calculations here
        mChallenge.clearCalculations();
        mChallenge.getCalculations(getActivity(), new Challenge.ChallengeCalculationCallback() {
            @Override
            public void calculationsDone(Challenge challenge, Challenge.ChallengeCalculations calculations) {
                calcs = calculations;

                // Remove excluded play UUIDs of plays that do not exist anymore
                List<String> excludedPlayUuids = Challenge.getFilteredExcludedPlayUuids(challenge);
                if (excludedPlayUuids != null && excludedPlayUuids.size() > 0) {
                    // A copy is edited while the original is iterated, so removal does not disturb
                    // the loop; a UUID listed twice is visited twice and both occurrences are
                    // removed.
                    List<String> updatedExcludedPlayUuids = new ArrayList<>(excludedPlayUuids);
                    for (String excludedUuid : excludedPlayUuids) {
                        Play excludedPlay = Play.getInstance(getActivity(), excludedUuid);
                        if (excludedPlay == null) {
                            updatedExcludedPlayUuids.remove(excludedUuid);
                        }
                    }

                    // A size difference means some excluded plays vanished; only then is the
                    // challenge saved locally and, when sync is on, uploaded.
                    if (excludedPlayUuids.size() != updatedExcludedPlayUuids.size()) {
                        // Save this to the cloud too
                        Challenge.setFilteredExcludedPlayUuids(challenge, updatedExcludedPlayUuids);
                        challenge.saveToDatabase(getActivity());
                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).saveChallengeToCloud(challenge, true);
                        }
                    }

                }

                // Display the actual challenge information
                display(getView());
            }
        }, true);
    }

    /**
     * Implemented by the host activity; the adapter calls it with a game, the challenge and its
     * calculations.
     */
    public interface OnChallengeFragmentInteractionListener {
        void onChallengeFragmentInteraction(Game playsGame, Challenge challenge, Challenge.ChallengeCalculations challengeCalculations);
    }
}
