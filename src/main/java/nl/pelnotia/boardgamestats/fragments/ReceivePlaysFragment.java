/*
 * Previews and then carries out an import of games, players, locations and plays into the local
 * database. On the first resume, initialize hands the incoming URI or data string to
 * ImportExportHelper, whose matchPrepared callback builds one BGSObjectMapper per received object.
 * Each mapper pairs its object with a local record, found through a saved match, BGG id, platform
 * username or name, and the lists are then sorted for the adapter. The user can change matches by
 * picking items, which onResume applies, or clear them by swiping. The import menu action calls
 * doImport, which shows a summary and on confirmation writes records and rewires each play, then
 * runs optional cloud and BGG syncs.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyReceivePlaysRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.BGSObjectMapper;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReceivePlaysFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReceivePlaysFragment extends NavFragment {
    /**
     * Host activity callback. onAttach requires the context to implement it and throws otherwise;
     * onDetach drops it again.
     */
    private OnReceivePlaysFragmentInteractionListener mListener;
    /**
     * Contract the hosting context must fulfil for onAttach to succeed.
     */
    public interface OnReceivePlaysFragmentInteractionListener {
        public void onReceivePlaysFragmentInteraction();
    }

    /**
     * Recreated on every onResume from the current mapper lists. matchPrepared passes it new
     * results through setData when it already exists, and the swipe callbacks read their mappers
     * from it by position.
     */
    private MyReceivePlaysRecyclerViewAdapter mAdapter;

    /**
     * Input sources taken from the arguments. initialize turns a ".realm" file into a data string
     * and then clears dataUri, so only the converted string is passed on to the JSON import.
     */
    private Uri dataUri;
    private String data;
    private String fileName;
    /**
     * The four mapper lists stay null until matchPrepared builds them. A null playsMapArray is
     * what onResume uses to decide that initialize must still run, and what makes doImport return
     * without doing anything.
     */
    private ArrayList<BGSObjectMapper> gamesMapArray = null;
    private ArrayList<BGSObjectMapper> playersMapArray = null;
    private ArrayList<BGSObjectMapper> locationsMapArray = null;
    private ArrayList<BGSObjectMapper> playsMapArray = null;
    /**
     * Number of received plays whose mapper had a local target after matching, whether that target
     * came from a saved match, the same UUID or a BGG id. It is passed to the adapter for display.
     */
    private int existingPlayCount;
    /**
     * Becomes true once any player in a plain file import carries a playerAvatar map in its
     * metadata. Nothing in this class sets it back to false.
     */
    private boolean importHasAvatars;
    /**
     * Avatar policy consumed by updateUpdateAvatarForMap. It is read from the
     * "avatarDefaultImportSetting" preference (default 0) in matchPrepared and can be changed
     * later through changeImportAvatarsSettingTo.
     */
    private int updatePlayerAvatarsSettings = 0;
    /**
     * senderUuid is "" when the import has no sender player. Every match lookup and every match
     * save uses it, so stored matches are kept separately for each sender.
     */
    private Player sender = null;
    private String senderUuid = null;
    /**
     * Chooses how the closing dialogs leave the screen: when true they call onBackPressed,
     * otherwise they finish the whole activity.
     */
    private boolean pushedFragment;
    /**
     * Set when matchPrepared found at least one automatic suggestion for a game, player or
     * location. In that case the confirmation text adds a note that matches will be saved for
     * later imports.
     */
    private boolean startedWithSuggestions;
    /**
     * Argument keys. ARG_PLATFORM holds the name of an ImportSource constant, and ARG_FILE_NAME is
     * read in onCreate, but neither factory method below stores either of them.
     */
    public static final String ARG_DATA_URI = "ArgDataUri";
    public static final String ARG_DATA = "ArgData";
    public static final String ARG_FILE_NAME = "ArgFileName";
    public static final String ARG_PLATFORM = "ArgPlatform";
    public static final String ARG_PUSHED = "ArgPushed";

    /**
     * Where the plays come from. The value decides whether the me-player is auto-matched, which
     * username match ends the player scan, whether avatars are detected, which title is shown and
     * which player tag is added on import.
     */
    public enum ImportSource {
        file,
        bgg,
        bga,
        yucata
    }
    /**
     * Stays file unless the arguments name another platform.
     */
    private ImportSource platform = ImportSource.file;

    /**
     * The framework recreates fragments through this no-argument constructor, so all input must
     * arrive through the argument Bundle set by the factories.
     */
    public ReceivePlaysFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param dataUri The URI on which data is found to be imported.
     * @return A new instance of fragment ReceivePlaysFragment.
     */
    public static ReceivePlaysFragment newInstance(Uri dataUri, boolean pushed) {
        // The URI is stored as a string because the Bundle holds it that way, and onCreate parses
        // it back. A null dataUri would fail on toString here.
        ReceivePlaysFragment fragment = new ReceivePlaysFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA_URI, dataUri.toString());
        args.putBoolean(ARG_PUSHED, pushed);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param data The data to be imported.
     * @return A new instance of fragment ReceivePlaysFragment.
     */
    public static ReceivePlaysFragment newInstance(String data, boolean pushed) {
        // data may be null. onCreate then falls back to a string handed over through the main
        // activity's object reference.
        ReceivePlaysFragment fragment = new ReceivePlaysFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        args.putBoolean(ARG_PUSHED, pushed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The item selector is optional and only used in onResume for processing picks. The
        // interaction listener is mandatory.
        super.onAttach(context);
        if (context instanceof EditFragment.ItemSelector) {
            mItemSelector = (EditFragment.ItemSelector) context;
        }
        if (context instanceof OnReceivePlaysFragmentInteractionListener) {
            mListener = (OnReceivePlaysFragmentInteractionListener) context;
        } else {
            // Attaching to a host that lacks the listener stops with this exception instead of
            // leaving mListener null.
            throw new RuntimeException(context.toString()
                    + " must implement OnReceivePlaysFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while reading the arguments finishes the host activity, for example an
        // unknown platform name making valueOf throw IllegalArgumentException.
        try {
            if (getArguments() != null) {
                String uriString = getArguments().getString(ARG_DATA_URI);
                if (uriString != null) {
                    this.dataUri = Uri.parse(uriString);
                }
                this.data = getArguments().getString(ARG_DATA);
                String platformString = getArguments().getString(ARG_PLATFORM);
                if (platformString != null) {
                    // valueOf needs the exact constant name: "bga" resolves, "BGA" throws and
                    // falls into the catch below.
                    this.platform = ImportSource.valueOf(platformString);
                }

                pushedFragment = getArguments().getBoolean(ARG_PUSHED, false);
                fileName = getArguments().getString(ARG_FILE_NAME);

                // Allow the main activity to transfer just the data string.
                if (this.data == null) {
                    // The main activity can pass a large string through its object reference
                    // instead of the Bundle. The reference is cleared after it is taken so that a
                    // later screen does not pick up the same data again.
                    Object objectRef = AppUtils.getMainActivity().getObjectRef();
                    if (objectRef instanceof String) {
                        this.data = (String) objectRef;
                        AppUtils.getMainActivity().setRefObject(null);
                    }
                }
            }
        } catch (Exception e) {
            getActivity().finish();
        }

        // Without this the import menu would not be inflated, and onOptionsItemSelected, the only
        // route to doImport, would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_receive_play, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_receive_plays, container, false);

        // Hides the host's floating action button while this screen is up. Nothing in this class
        // shows it again.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();

        return view;
    }

    @Override
    public void onDetach() {
        // Releases both host references and restores the drawer lock mode chosen by
        // AppUtils.isDrawerIsLocked, undoing the LOCKED_CLOSED mode set in onResume.
        super.onDetach();
        mItemSelector = null;
        mListener = null;
        final DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (AppUtils.isDrawerIsLocked()) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            } else {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the import action is handled here; every other item is passed on to the superclass.
        if (id == R.id.action_import) {
            doImport();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Runs on the first display and again on each return from a picker. The order is: lock the
        // drawer, apply any pick, rebuild the adapter, set the title, and parse the input only if
        // that has not produced results yet.
        super.onResume();
        final DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The requester is the object ref stored on fragmentControllerPusher. When it is a
        // BGSObjectMapper it names the row that asked for the pick, and picks are only applied to
        // such a row.
        if (mItemSelector != null) {
            // Get the requester data if present.
            Object requester = null;
            if (fragmentControllerPusher != null) {
                requester = fragmentControllerPusher.getObjectRef();
            }

            // Process any selected objects
            DataClass selectedObject = null;
            // The selected lists are popped in the order games, players, locations, so a later
            // non-empty list overrides an earlier one. For example, with one game and one player
            // returned, the player becomes selectedObject.
            ArrayList<Game> selectedGames = mItemSelector.popSelectedGames();
            if (selectedGames != null && selectedGames.size() > 0) {
                selectedObject = selectedGames.get(0);
            }
            ArrayList<Player> selectedPlayers = mItemSelector.popSelectedPlayers();
            // A non-null but empty player list counts as an explicit "no player" choice. The row's
            // match and suggestion flag are cleared, a source player is taken off the me flag, and
            // its avatar decision is worked out again.
            if (selectedPlayers != null) {
                if (selectedPlayers.size() > 0) {
                    selectedObject = selectedPlayers.get(0);
                } else {
                    if (requester instanceof BGSObjectMapper) {
                        final BGSObjectMapper map = (BGSObjectMapper) requester;
                        if (map.getSourceObject() instanceof Player) {
                            ((Player) map.getSourceObject()).setMe(false);
                        }
                        map.setTargetObject(null);
                        map.setTargetIsSuggestion(false);
                        updateUpdateAvatarForMap(map);
                    }
                }
            }
            ArrayList<Location> selectedLocations = mItemSelector.popSelectedLocations();
            if (selectedLocations != null && selectedLocations.size() > 0) {
                selectedObject = selectedLocations.get(0);
            }

            // A user pick is never a suggestion, so the flag is set to false. The avatar decision
            // is only refreshed for players, because updateUpdateAvatarForMap casts both the
            // source and the target to Player.
            if (selectedObject != null && requester != null) {
                if (requester instanceof BGSObjectMapper) {
                    final BGSObjectMapper map = (BGSObjectMapper) requester;
                    map.setTargetObject(selectedObject);
                    map.setTargetIsSuggestion(false);
                    if (selectedObject instanceof Player) {
                        updateUpdateAvatarForMap(map);
                    }
                }
            }
        }

        // The inflated layout root is expected to be the RecyclerView. On the first resume the
        // lists are still null here because initialize runs afterwards, and matchPrepared then
        // feeds the adapter through setData.
        if (getView() instanceof RecyclerView) {
            Context context = getView().getContext();
            RecyclerView recyclerView = (RecyclerView) getView();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(mAdapter = new MyReceivePlaysRecyclerViewAdapter(getActivity(),
                    this, gamesMapArray, playersMapArray, locationsMapArray, playsMapArray,
                    sender, existingPlayCount, importHasAvatars, updatePlayerAvatarsSettings));

            // Give the listview items a swipe action listener for clearing their match.
            AppUtils.addSwipeListenerToRecyclerView(getActivity(), recyclerView,
                    0.0f, R.color.swipe_delete_background,
                    0, 0, 0,
                    new AppUtils.SwipeActionListener() {
                        // Swipes are only offered on rows for which the adapter returns a mapper;
                        // other rows cannot be swiped.
                        @Override
                        public boolean swipeAllowed(RecyclerView.ViewHolder viewHolder) {
                            final BGSObjectMapper map =
                                    mAdapter.getItem(viewHolder.getAdapterPosition());

                            return (map != null);
                        }

                        // A left swipe clears the row's match. For a player row, the source is
                        // also taken off the me flag and its avatar decision is recalculated,
                        // since that depends on the target that was just removed.
                        @Override
                        public void swipedLeft(int position) {
                            // Clear the match of this item.
                            final BGSObjectMapper map = mAdapter.getItem(position);
                            if (map != null) {
                                map.setTargetObject(null);
                                map.setTargetIsSuggestion(false);
                                // If this is the me-instance, make it non-me.
                                if (map.getSourceObject() instanceof Player) {
                                    ((Player) map.getSourceObject()).setMe(false);
                                    updateUpdateAvatarForMap(map);
                                }
                            }

                            // The whole list is refreshed, even when no mapper was found at that
                            // position.
                            mAdapter.notifyDataSetChanged();
                        }

                        // Right swipes have no action.
                        @Override
                        public void swipedRight(int position) { }
                    }, null);
        }

        // Imports from BGA or Yucata use the settings import title; file and BGG imports use the
        // received-play title.
        if (platform == ImportSource.bga || platform == ImportSource.yucata) {
            getActivity().setTitle(R.string.settings_title_import_plays);
        } else {
            getActivity().setTitle(getText(R.string.title_received_play));
        }

        // Re-parsing on every resume would throw away the user's match choices, so parsing only
        // happens while no play list exists. If matching never produced results, each resume tries
        // again.
        if (playsMapArray == null) {
            initialize();
        }
    }

    public ImportSource getPlatform() {
        return platform;
    }

    /**
     * Starts the parse and match step. The results arrive in matchPrepared, or a failure or
     * cancellation dialog leaves the screen.
     */
    private void initialize() {
        final ImportExportHelper importExportHelper = new ImportExportHelper();

        // Only a file name ending in ".realm" is converted. Clearing dataUri afterwards means the
        // helper receives the converted string and no URI.
        if (fileName != null && fileName.endsWith(".realm")) {
            data = importExportHelper.convertRealmFile(getActivity(), dataUri);
            dataUri = null;
        }

        // A false return means the helper could not start reading at all. That case is handled by
        // the dialog at the end of this method rather than through failed.
        if (!importExportHelper.importJsonFromFile(getActivity(), dataUri, data, false,true,
                new ImportExportHelper.ImportCallback() {
                    @Override
                    public boolean progressUpdateCheckCancel(String message) {
                        // Returns false every time, so the helper is never asked to cancel from
                        // this screen.
                        return false;
                    }

                    @Override
                    public void failed(String reason) {
                        // The callback can arrive after the fragment has been detached; with no
                        // activity there is nothing to show the dialog on.
                        if (getActivity() == null) {
                            return;
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.import_failed_dialog_text);
                        alert.setMessage(String.format(getString(R.string.could_not_read_file_reason),
                                reason));
                        // The dialog cannot be dismissed, so the only way out is this button. It
                        // leaves the screen the same way as the success dialog does.
                        alert.setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (pushedFragment) {
                                    getActivity().onBackPressed();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                        alert.setCancelable(false);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }

                    @Override
                    public void cancelled() {
                        // Shown if the helper reports a cancellation. Its single button closes the
                        // screen.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.import_cancelled_dialog_text);
                        alert.setMessage(R.string.import_was_cancelled_dialog_text);
                        alert.setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (pushedFragment) {
                                    getActivity().onBackPressed();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                        alert.setCancelable(false);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }

                    @Override
                    public void completed(int[][] updateCounts) {

                    }

                    @Override
                    public void reportUpdateCounts(int[][] updateCounts) {

                    }

                    // Receives the parsed objects, keyed by their ids in the import. All four
                    // mapper lists and the counters are rebuilt from scratch, so a repeated call
                    // replaces the earlier results instead of adding to them.
                    @Override
                    public void matchPrepared(Player senderObject,
                                              HashMap<Long, Game> allGames,
                                              HashMap<Long, Player> allPlayers,
                                              HashMap<Long, Location> allLocations,
                                              ArrayList<Play> allPlays) {

                        if (getActivity() == null) {
                            return;
                        }

                        final DataLoader dataLoader =
                                AppUtils.getDataLoader(getActivity());

                        // Counters and the sender are reset before matching. senderUuid falls back
                        // to "" so that match lookups always get a non-null key.
                        startedWithSuggestions = false;
                        existingPlayCount = 0;
                        sender = senderObject;
                        senderUuid = (sender == null) ? "" : sender.getUuid();

                        // Loop through the received games, create matching map objects
                        // for them if present.
                        gamesMapArray = new ArrayList<>();
                        // Game matching order: a saved match for this sender first; failing that,
                        // a local game with the same BGG id; then one with the same name. A game
                        // found by the last two lookups is only a suggestion that the user can
                        // replace.
                        for (HashMap.Entry<Long, Game> entry : allGames.entrySet()) {
                            BGSObjectMapper map = new BGSObjectMapper();
                            Game gameEntity = entry.getValue();
                            map.setSourceObject(gameEntity);
                            map.setObjectId(entry.getKey());
                            // A true result leaves the mapper as findMatchForSourceUuid set it.
                            // Only a false result leads to the fresh lookups below.
                            if (!map.findMatchForSourceUuid(getActivity(),
                                    dataLoader.getReadDatabase(), senderUuid)) {
                                Game target = null;
                                // Check BGG Id first.
                                if (gameEntity.getBggId() != null && gameEntity.getBggId() > 0) {
                                    target = dataLoader.getGameByBggId(gameEntity.getBggId());
                                }
                                // Then check game name.
                                if (target == null) {
                                    target = dataLoader.getGameByName(
                                            gameEntity.getName());
                                }

                                if (target != null) {
                                    map.setTargetObject(target);
                                    map.setTargetIsSuggestion(true);
                                    startedWithSuggestions = true;
                                }
                            }
                            gamesMapArray.add(map);
                        }
                        // Loop through the received players, create matching map objects for them
                        // if present.
                        playersMapArray = new ArrayList<>();
                        // The me-player is looked up once for the whole loop. The full local
                        // player list is loaded lazily, the first time any player needs the
                        // username scan, and then reused.
                        final Player meInstance = Player.getMeInstance(getActivity());
                        List<Player> allMyPlayerEntities = null;
                        for (HashMap.Entry<Long, Player> entry : allPlayers.entrySet()) {
                            Player playerEntity = entry.getValue();
                            // Anonymous players get no mapper. doImport later maps their scores
                            // directly to the local anonymous player.
                            if (playerEntity.getAnonymous()) {
                                continue;
                            }

                            BGSObjectMapper map = new BGSObjectMapper();
                            map.setSourceObject(playerEntity);
                            map.setObjectId(entry.getKey());
                            if (!map.findMatchForSourceUuid(getActivity(),
                                    dataLoader.getReadDatabase(), senderUuid)) {
                                // Player matching order: a saved match; then the local me-player,
                                // if the incoming player is flagged as me and this is not a file
                                // import; then a username scan; then the name.
                                Player target = null;
                                // Check to see if it is the my instance.
                                if (playerEntity.getMe() != null && playerEntity.getMe()
                                        && meInstance != null
                                        && platform != ImportSource.file) {
                                    target = meInstance;
                                }
                                // Check the BGA/Yucata/BGG/name.
                                if (target == null) {
                                    // The conditional in the loop header calls getAllPlayers only
                                    // while the cached list is null, and stores the result. Later
                                    // players reuse the same alphabetical list.
                                    for (Player p : allMyPlayerEntities != null ? allMyPlayerEntities :
                                            (allMyPlayerEntities = dataLoader.getAllPlayers(
                                                    AppUtils.SortOption.ALPHABETICAL, false))) {
                                        String bgaName = (String) AppUtils.valueForKeyInMetaData(
                                                "bgaUsername", p.getMetaData());
                                        String yucataName = (String) AppUtils.valueForKeyInMetaData(
                                                "yucataUsername", p.getMetaData());
                                        String bggName = p.getBggName();
                                        // A match on the current platform's username ends the
                                        // scan. Matches on other usernames are kept, but scanning
                                        // goes on so a later platform match can win. Example: in a
                                        // BGA import, "ann" equals player X's Yucata name, so
                                        // target is X and the scan continues; player Y has BGA
                                        // name "Ann", so target becomes Y and the scan stops.
                                        // equalsIgnoreCase with a null name is false.
                                        if (playerEntity.getName().equalsIgnoreCase(bgaName)) {
                                            target = p;
                                            if (platform == ImportSource.bga) {
                                                break;
                                            }
                                        }
                                        if (playerEntity.getName().equalsIgnoreCase(yucataName)) {
                                            target = p;
                                            if (platform == ImportSource.yucata) {
                                                break;
                                            }
                                        }
                                        // The incoming player must have a non-empty BGG name. This
                                        // match ends the scan for BGG and file imports only.
                                        if (playerEntity.getBggName() != null &&
                                                playerEntity.getBggName().length() > 0 &&
                                                playerEntity.getBggName().equalsIgnoreCase(bggName)) {
                                            target = p;
                                            if (platform == ImportSource.bgg ||
                                                    platform == ImportSource.file) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Name lookup is the last resort, used only when neither the me
                                // rule nor the username scan gave a target.
                                if (target == null) {
                                    target = dataLoader.getPlayerByName(
                                            playerEntity.getName());
                                }

                                if (target != null) {
                                    map.setTargetObject(target);
                                    map.setTargetIsSuggestion(true);
                                    startedWithSuggestions = true;
                                }
                            }

                            // Check if the import has avatars for any nonplatform player.
                            if (!importHasAvatars &&
                                    platform != ImportSource.bga &&
                                    platform != ImportSource.yucata &&
                                    platform != ImportSource.bgg &&
                                    AppUtils.valueForKeyInMetaData("playerAvatar",
                                            playerEntity.getMetaData())
                                            instanceof Map) {
                                // This check only applies when the platform is file, since the
                                // other three are excluded. A single player with a playerAvatar
                                // map is enough for the flag to stay true for the rest of the
                                // loop.
                                importHasAvatars = true;
                            }

                            playersMapArray.add(map);
                        }
                        // Loop through the received locations, create matching map objects
                        // for them if present.
                        locationsMapArray = new ArrayList<>();
                        // Locations are matched by a saved match, then by name. The "no location"
                        // placeholder, recognised by its localized name, is never matched by name;
                        // it stays unmapped so that doImport can treat it as "no location".
                        for (HashMap.Entry<Long, Location> entry : allLocations.entrySet()) {
                            BGSObjectMapper map = new BGSObjectMapper();
                            Location locationEntity = entry.getValue();
                            map.setSourceObject(locationEntity);
                            map.setObjectId(entry.getKey());
                            if (!map.findMatchForSourceUuid(getActivity(),
                                    dataLoader.getReadDatabase(), senderUuid)) {
                                if (!locationEntity.getName().equals(getString(R.string.no_location))) {
                                    Location target = dataLoader.getLocationByName(
                                            locationEntity.getName());
                                    if (target != null) {
                                        map.setTargetObject(target);
                                        map.setTargetIsSuggestion(true);
                                        startedWithSuggestions = true;
                                    }
                                }
                            }
                            locationsMapArray.add(map);
                        }
                        // Loop through the received plays.
                        playsMapArray = new ArrayList<>();
                        // A play match is either a saved match, a local play with the same UUID,
                        // or one with the same positive BGG id. These are not marked as
                        // suggestions. Every play left with a target, whatever its source, adds to
                        // existingPlayCount.
                        for (Play playEntity : allPlays) {
                            BGSObjectMapper map = new BGSObjectMapper();
                            map.setSourceObject(playEntity);
                            if (!map.findMatchForSourceUuid(getActivity(),
                                    dataLoader.getReadDatabase(), senderUuid)) {
                                Play target = Play.getInstance(getActivity(), playEntity.getUuid());
                                if (target == null &&
                                        playEntity.getBggId() != null &&
                                        playEntity.getBggId() > 0) {
                                    target = dataLoader.getPlayByBggId(playEntity.getBggId());
                                }

                                if (target != null) {
                                    map.setTargetObject(target);
                                    map.setTargetIsSuggestion(false);
                                }
                            }
                            if (map.getTargetObject() != null) {
                                existingPlayCount++;
                            }
                            playsMapArray.add(map);
                        }

                        // Get a collator for sorting the mapped data.
                        final Collator collator = Collator.getInstance();

                        // Sort mapped data.
                        Collections.sort(locationsMapArray, new Comparator<BGSObjectMapper>() {
                            // Locations and players are ordered by their source names using the
                            // locale's Collator. The play list keeps the order in which the helper
                            // delivered it.
                            @Override
                            public int compare(final BGSObjectMapper map1, BGSObjectMapper map2) {
                                return collator.compare(map1.getSourceObject().getName(),
                                        map2.getSourceObject().getName());
                            }
                        });
                        Collections.sort(playersMapArray, new Comparator<BGSObjectMapper>() {
                            @Override
                            public int compare(final BGSObjectMapper map1, BGSObjectMapper map2) {
                                return collator.compare(map1.getSourceObject().getName(),
                                        map2.getSourceObject().getName());
                            }
                        });
                        final String[] articles = AppUtils.articlesForSorting(getActivity());
                        // Games are compared by getSortableName with the locale's article list
                        // from AppUtils. The plain name is used only if a mapper's source is not a
                        // Game.
                        Collections.sort(gamesMapArray, new Comparator<BGSObjectMapper>() {
                            @Override
                            public int compare(final BGSObjectMapper map1, BGSObjectMapper map2) {
                                if (map1.getSourceObject() instanceof Game &&
                                        map2.getSourceObject() instanceof Game) {
                                    return collator.compare(
                                            ((Game)map1.getSourceObject()).getSortableName(articles),
                                            ((Game)map2.getSourceObject()).getSortableName(articles));
                                } else {
                                    return collator.compare(map1.getSourceObject().getName(),
                                            map2.getSourceObject().getName());
                                }
                            }
                        });

                        // Determine any required avatar changes per player
                        // based on the user settings.
                        updatePlayerAvatarsSettings =
                                AppUtils.getSharedPreferenceInt(getActivity(),
                                        "avatarDefaultImportSetting",
                                        0);
                        // The avatar decision needs the final targets and the preference read just
                        // above, so it runs after all player matches exist.
                        updateUpdateAvatarInMap();

                        // The adapter normally exists already, because onResume created it before
                        // calling initialize. It gets the new lists here.
                        if (mAdapter != null) {
                            mAdapter.setData(gamesMapArray, playersMapArray, locationsMapArray,
                                    playsMapArray, sender, existingPlayCount, importHasAvatars,
                                    updatePlayerAvatarsSettings);
                        }
                    }
                }
        )) {
            // Shown when importJsonFromFile returns false. The dialog cannot be dismissed and
            // leaves the screen through its button.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Import failed");
            alert.setMessage("The file could not be read.");
            alert.setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (pushedFragment) {
                        getActivity().onBackPressed();
                    } else {
                        getActivity().finish();
                    }
                }
            });
            alert.setCancelable(false);
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Carries out the import in three stages: it refuses if one play would hold the same local
     * player twice, then shows a summary of the planned changes, and only on confirmation writes
     * records, saves matches and updates plays.
     */
    private void doImport() {
        // Before matchPrepared has run there is nothing to import.
        if (playsMapArray == null) {
            return;
        }

        // First check for any double mapped players.
        boolean hasDuplicatePlayers = false;
        // Each play's scores are checked for the local players they map to. Unmatched players and
        // anonymous targets are ignored. Example: imported "Bob" and "Robert" both mapped to local
        // Bob in the same play cause the error and stop the import.
        for (BGSObjectMapper playMap : playsMapArray) {
            Play playEntity = (Play)playMap.getSourceObject();
            ArrayList<DataClass> playPlayers = new ArrayList<>();
            for (Play.PlayerScore score : playEntity.getScores()) {
                if (score.getPlayer() == null || score.getPlayer().getAnonymous()) {
                    continue;
                }

                for (BGSObjectMapper map : playersMapArray) {
                    // Source players are compared by reference, so the lookup only finds the
                    // mapper built for this exact score player object.
                    if (map.getSourceObject() != score.getPlayer()) {
                        continue;
                    }

                    if (map.getTargetObject() != null) {
                        final DataClass target = map.getTargetObject();
                        if (target instanceof Player && !((Player) target).getAnonymous()) {
                            if (playPlayers.contains(map.getTargetObject())) {
                                hasDuplicatePlayers = true;
                            }
                            playPlayers.add(map.getTargetObject());
                        }
                    }
                    // Each source player has a single mapper, so the search ends once its mapper
                    // is found, whether it has a target or not.
                    break;
                }
                if (hasDuplicatePlayers) {
                    break;
                }
            }
            if (hasDuplicatePlayers) {
                break;
            }
        }
        if (hasDuplicatePlayers) {
            // Show an error that players must be assigned distinct players.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.alert_import_title);
            alert.setMessage(getString(R.string.alert_import_multiple_players_mapped_to_the_same));
            alert.setNegativeButton(R.string.alert_OK, null);
            AlertDialog alertDialog = alert.create();
            alertDialog.show();

            return;
        }

        // When this preference is on, unmatched players are mapped to the local anonymous player
        // instead of being created. That is why they are left out of the "will be added" count.
        boolean importPlayersAsAnonymous =
                AppUtils.getSharedPreferenceBool(getActivity(),
                        "ImportUnmatchedPlayersAsAnonymous",
                        false);

        // Show an alert informing what will be linked and added.
        int playsLinked = 0;
        // Counts for the summary. Matched plays will be updated and unmatched ones added.
        // Unmatched games and locations, except the placeholder, will be created. playersLinked
        // counts matched players whose avatar will be replaced.
        int playsAdded = 0;
        int gamesAdded = 0;
        int playersAdded = 0;
        int playersLinked = 0;
        int locationsAdded = 0;
        for (BGSObjectMapper map : playsMapArray) {
            if (map.getTargetObject() != null) {
                playsLinked++;
            } else {
                playsAdded++;
            }
            if (map.isTargetIsSuggestion()) {
                // Skip.
            }
        }
        for (BGSObjectMapper map : gamesMapArray) {
            if (map.getTargetObject() == null) {
                gamesAdded++;
            }
            if (map.isTargetIsSuggestion()) {
                // Skip.
            }
        }
        for (BGSObjectMapper map : playersMapArray) {
            if (map.getTargetObject() == null) {
                if (!importPlayersAsAnonymous) {
                    playersAdded++;
                }
            }
            if (map.isTargetIsSuggestion()) {
                // Skip.
            }
            // Only players that have a target and an update-avatar flag are counted here, and the
            // total is reported as avatar updates.
            if (map.getTargetObject() != null && map.isUpdateAvatar()) {
                playersLinked++;
            }
        }
        for (BGSObjectMapper map : locationsMapArray) {
            if (map.getTargetObject() == null &&
                    !map.getSourceObject().getName().equals(getString(R.string.no_location))) {
                locationsAdded++;
            }
            if (map.isTargetIsSuggestion()) {
                // Skip.
            }
        }

        // Only counts above zero get a line, and a count of exactly 1 picks the singular string.
        // Example: playsAdded 3 with gamesAdded 1 gives the plural play line and the singular game
        // line.
        StringBuilder message = new StringBuilder(getString(R.string.the_import_will_do_the_following));
        message.append("\n\n");
        if (playsLinked > 0) {
            message.append(String.format((playsLinked == 1) ?
                            getString(R.string.n_existing_play_will_be_updated) :
                            getString(R.string.n_existing_plays_will_be_updated), playsLinked));
            message.append("\n");
        }
        if (playsAdded > 0) {
            message.append(String.format((playsAdded == 1) ?
                            getString(R.string.n_play_will_be_added) :
                            getString(R.string.n_plays_will_be_added), playsAdded));
            message.append("\n");
        }
        if (gamesAdded > 0) {
            message.append(String.format((gamesAdded == 1) ?
                            getString(R.string.n_game_will_be_added) :
                            getString(R.string.n_games_will_be_added), gamesAdded));
            message.append("\n");
        }
        if (playersAdded > 0) {
            message.append(String.format((playersAdded == 1) ?
                            getString(R.string.n_player_will_be_added) :
                            getString(R.string.n_players_will_be_added), playersAdded));
            message.append("\n");
        }
        if (playersLinked > 0) {
            message.append(String.format((playersLinked == 1) ?
                            getString(R.string.n_avatar_will_be_updated) :
                            getString(R.string.n_avatars_will_be_updated), playersLinked));
            message.append("\n");
        }
        if (locationsAdded > 0) {
            message.append(String.format((locationsAdded == 1) ?
                            getString(R.string.n_location_will_be_added) :
                            getString(R.string.n_locations_will_be_added), locationsAdded));
            message.append("\n");
        }
        if (startedWithSuggestions) {
            message.append("\n");
            message.append(getString(R.string.all_matches_will_be_saved_for_future_imports));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.alert_import_title);
        alert.setMessage(message.toString());
        // Cancelling leaves all matches as they are, so the user can keep editing and start the
        // import again.
        alert.setNegativeButton(R.string.alert_cancel_button, null);
        alert.setPositiveButton(R.string.alert_import_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // One timestamp is shared by every new record and every imported play, so all
                // items from this run carry the same modification and import time.
                Date importDate = new Date();
                final DatabaseHelper databaseHelper =
                        AppUtils.getDatabaseHelper(getActivity());
                SQLiteDatabase database = databaseHelper.getReadableDatabase();
                DataLoader dataLoader =
                        AppUtils.getDataLoader(getActivity());

                // Import games.
                for (BGSObjectMapper map : gamesMapArray) {
                    // An unmatched game is saved as a new record. Its UUID is cleared under
                    // allowUuidChange so that it gets a new one, and the original UUID is kept so
                    // the match can be saved under the sender's key.
                    if (map.getTargetObject() == null) {
                        Game game = (Game)map.getSourceObject();
                        // Set a new Uuid.
                        String priorId = game.getUuid();
                        game.setAllowUuidChange(true);
                        game.setUuid(null);
                        game.setModificationDateTime(importDate);
                        // If a game with this name already exists, change the name of
                        // the imported game instance.
                        if (dataLoader.getGameByName(game.getName()) != null) {
                            // Renaming tries numbered suffixes starting at 2, and the first name
                            // not in use wins. Example: "Catan" and "Catan 2" exist, so "Catan 2"
                            // is found, then "Catan 3" is free and becomes the name.
                            int nameCount = 1;
                            while (dataLoader.getGameByName(game.getName() +
                                    " " + (++nameCount)) != null) { }
                            game.setName(game.getName() + " " + nameCount);
                        }
                        // Save the game.
                        databaseHelper.update(game);
                        // Save the mapping.
                        map.setTargetObject(game);
                        // The mapping is saved under priorId, because the game's own UUID has
                        // changed by now.
                        map.saveMatchForSourceObjectUuid(database, priorId, senderUuid);
                    } else {
                        // Record this match.
                        map.saveMatch(database, senderUuid);
                        // For a matched game, imported GameNotes are copied only when the local
                        // game has none or only whitespace, so notes that exist locally are never
                        // overwritten.
                        String importGameNotes = (String) AppUtils.valueForKeyInMetaData(
                                "GameNotes", ((Game) map.getSourceObject()).getMetaData());
                        if (importGameNotes != null && !importGameNotes.isEmpty()) {
                            DataClass target = map.getTargetObject();
                            if (target instanceof Game) {
                                final Game game = (Game) target;
                                final String targetNotes = (String) AppUtils.valueForKeyInMetaData(
                                        "GameNotes", game.getMetaData());
                                if (targetNotes == null || targetNotes.trim().isEmpty()) {
                                    game.setMetaData(
                                            AppUtils.setValueForKeyInMetaData("GameNotes",
                                                    importGameNotes, game.getMetaData()));
                                    game.saveToDatabase(getActivity());
                                }
                            }
                        }
                    }
                }
                // Import Players.
                final Player anonymousPlayer = Player.getAnonymousPlayer(getActivity());
                for (BGSObjectMapper map : playersMapArray) {
                    if (map.getTargetObject() == null) {
                        final Player player = (Player) map.getSourceObject();
                        final String priorId = player.getUuid();
                        // In anonymous mode no player record is created. The match is still saved
                        // under the player's original UUID, just as it is for a newly created
                        // player.
                        if (importPlayersAsAnonymous) {
                            // Map with the anonymous player Uuid.
                            map.setTargetObject(anonymousPlayer);
                        } else {
                            // Set a new Uuid.
                            player.setAllowUuidChange(true);
                            player.setUuid(null);
                            player.setModificationDateTime(importDate);
                            // If a player with this name already exists, change the name of
                            // the imported player instance.
                            if (dataLoader.getPlayerByName(player.getName()) != null) {
                                int nameCount = 1;
                                while (dataLoader.getPlayerByName(player.getName() +
                                        " " + (++nameCount)) != null) { }
                                player.setName(player.getName() + " " + nameCount);
                            }
                            // Save the player.
                            databaseHelper.update(player);
                            // Save the mapping.
                            map.setTargetObject(player);
                            // Avatar.
                            if (!map.isUpdateAvatar()) {
                                // If the mapper's flag says the avatar is not taken over, the
                                // playerAvatar key is removed from the new player's metadata.
                                player.setMetaData(AppUtils.setValueForKeyInMetaData("playerAvatar",
                                        null, player.getMetaData()));
                            }
                        }
                        map.saveMatchForSourceObjectUuid(database, priorId, senderUuid);
                    } else {
                        // Record this match.
                        map.saveMatch(database, senderUuid);
                        // Update the avatar if requested (and it is available)
                        if (map.isUpdateAvatar()) {
                            // For a matched player with the update flag, only a playerAvatar map
                            // from the import is copied. The target's modification time is set and
                            // the target is saved.
                            final Player mapPlayer = (Player) map.getSourceObject();
                            final Player target = (Player) map.getTargetObject();
                            final Object importingAvatar =
                                    AppUtils.valueForKeyInMetaData("playerAvatar", mapPlayer.getMetaData());
                            if (importingAvatar instanceof Map) {
                                target.setMetaData(AppUtils.setValueForKeyInMetaData("playerAvatar",
                                        importingAvatar, target.getMetaData()));
                                target.setModificationDateTime(new Date());
                                databaseHelper.update(target);
                            }
                        }
                    }

                    // When importing from BGA, add a 'BGA' tag to the player and save
                    // the BGA name to metadata.
                    if (platform == ImportSource.bga &&
                            map.getTargetObject() != anonymousPlayer) {
                        // Applies to BGA imports for every player not mapped to anonymous, whether
                        // new or matched. An empty bgaUsername is filled from the import, and the
                        // "BGA" player tag is created if it is missing and then added.
                        final Player targetPlayer = (Player) map.getTargetObject();
                        final Player importPlayer = (Player) map.getSourceObject();
                        final String existingValue = (String) AppUtils.valueForKeyInMetaData("bgaUsername",
                                targetPlayer.getMetaData());
                        if (existingValue == null || existingValue.length() == 0) {
                            final String importValue = (String) AppUtils.valueForKeyInMetaData("bgaUsername",
                                    importPlayer.getMetaData());
                            targetPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("bgaUsername",
                                    importValue, targetPlayer.getMetaData()));
                            databaseHelper.update(targetPlayer);
                        }
                        Tag bgaTag = dataLoader.getTag("BGA", "Player");
                        if (bgaTag == null) {
                            bgaTag = Tag.createTag(getActivity(), "BGA", "Player",
                                    "Default", false, false, false);
                        }
                        targetPlayer.addTag(bgaTag);
                    }

                    // When importing from Yucata, add a 'Yucata' tag to the player and save
                    // the Yucata name to metadata.
                    if (platform == ImportSource.yucata &&
                            map.getTargetObject() != anonymousPlayer) {
                        // Same handling for Yucata imports, using yucataUsername and a "Yucata"
                        // tag.
                        final Player targetPlayer = (Player) map.getTargetObject();
                        final Player importPlayer = (Player) map.getSourceObject();
                        final String existingValue = (String) AppUtils.valueForKeyInMetaData("yucataUsername",
                                targetPlayer.getMetaData());
                        if (existingValue == null || existingValue.length() == 0) {
                            final String importValue = (String) AppUtils.valueForKeyInMetaData("yucataUsername",
                                    importPlayer.getMetaData());
                            targetPlayer.setMetaData(AppUtils.setValueForKeyInMetaData("yucataUsername",
                                    importValue, targetPlayer.getMetaData()));
                            databaseHelper.update(targetPlayer);
                        }
                        Tag yucataTag = dataLoader.getTag("Yucata", "Player");
                        if (yucataTag == null) {
                            yucataTag = Tag.createTag(getActivity(), "Yucata", "Player",
                                    "Default", false, false, false);
                        }
                        targetPlayer.addTag(yucataTag);
                    }
                }
                // Import locations.
                for (BGSObjectMapper map : locationsMapArray) {
                    // Also skip the no location location.
                    if (map.getSourceObject().getName().equals(getString(R.string.no_location))) {
                        // The placeholder location is never created or saved as a match. Plays
                        // that point at it get a null location further down.
                        continue;
                    }
                    // Unmatched locations get the same treatment as games: a new UUID, the import
                    // timestamp, a numbered suffix if the name is taken, a save, and a match
                    // stored under the original UUID.
                    if (map.getTargetObject() == null) {
                        Location location = (Location)map.getSourceObject();
                        // Set a new Uuid.
                        String priorId = location.getUuid();
                        location.setAllowUuidChange(true);
                        location.setUuid(null);
                        location.setModificationDateTime(importDate);
                        // If a location with this name already exists, change the name of
                        // the imported location instance.
                        if (dataLoader.getLocationByName(location.getName()) != null) {
                            int nameCount = 1;
                            while (dataLoader.getLocationByName(location.getName() +
                                    " " + (++nameCount)) != null) { }
                            location.setName(location.getName() + " " + nameCount);
                        }
                        // Save the location.
                        databaseHelper.update(location);
                        // Save the mapping.
                        map.setTargetObject(location);
                        map.saveMatchForSourceObjectUuid(database, priorId, senderUuid);
                    } else {
                        // Record this match.
                        map.saveMatch(database, senderUuid);
                    }
                }

                // Defaults to true, so the me-player is marked as new to a game unless the user
                // turned this off.
                boolean markNewPlayers =
                        AppUtils.getSharedPreferences(getActivity()).
                                getBoolean("MarkNewPlayers", true);

                // Import plays.
                ArrayList<Play> plays = new ArrayList<>();
                // Kept in step with plays: entry i says whether play i's local game changed. Both
                // lists go to the BGG sync together.
                ArrayList<Boolean> playsChangedGameCheck = new ArrayList<>();
                final Tag onlinePlayTag =
                        dataLoader.getTag("default_play_tag_digital",
                                "Play", "Default");
                // Each play is linked to its local match or becomes a new play. Its game,
                // location, players and expansions are then pointed at local records, metadata is
                // adjusted and the play is saved.
                for (BGSObjectMapper map : playsMapArray) {
                    Play importPlay = (Play)map.getSourceObject();
                    // targetPlay is the matched local play, or the imported play itself when there
                    // is no match. priorGameId holds a matched play's game UUID from before
                    // rewiring, so a change of game can be detected later.
                    Play targetPlay = (Play)((map.getTargetObject() == null)
                            ? map.getSourceObject() : map.getTargetObject());
                    String priorGameId = (map.getTargetObject() == null) ? null : targetPlay.getPlayedGame().getUuid();
                    // New plays get a random UUID right away, and the match is saved under the
                    // UUID the play arrived with.
                    if (map.getTargetObject() == null) {
                        // Set a new Uuid.
                        String priorId = targetPlay.getUuid();
                        targetPlay.setAllowUuidChange(true);
                        targetPlay.setUuid(UUID.randomUUID().toString());
                        map.setTargetObject(targetPlay);
                        map.saveMatchForSourceObjectUuid(database, priorId, senderUuid);
                    } else {
                        // Record this match.
                        map.saveMatch(database, senderUuid);
                    }

                    // Set the game to the imported game or its local match.
                    for (BGSObjectMapper gameMap : gamesMapArray) {
                        // Games are matched by reference to the imported game object and replaced
                        // with the local match, or with the newly saved game when there was no
                        // match.
                        if (gameMap.getSourceObject() == importPlay.getPlayedGame()) {
                            targetPlay.setPlayedGame((Game)((gameMap.getTargetObject() == null)
                                    ? gameMap.getSourceObject() : gameMap.getTargetObject()));
                            break;
                        }
                    }

                    // Set the play location to the imported location or its local match or null if it
                    // was the nolocation dummy location.
                    for (BGSObjectMapper locationMap : locationsMapArray) {
                        // An unmapped placeholder location means the play has no location. Any
                        // other location becomes its match or the newly saved record.
                        if (locationMap.getSourceObject() == importPlay.getPlayLocation()) {
                            // A source object 'no location' match without a target indicates nolocation!
                            if (locationMap.getTargetObject() == null &&
                                    locationMap.getSourceObject().getName().equals(getString(R.string.no_location))) {
                                targetPlay.setPlayLocation(null);
                            } else {
                                targetPlay.setPlayLocation((Location) ((locationMap.getTargetObject() == null)
                                        ? locationMap.getSourceObject() : locationMap.getTargetObject()));
                            }
                            break;
                        }
                    }

                    // Set players to the imported player or its local match. -- scores
                    for (Play.PlayerScore score : importPlay.getScores()) {
                        // Handle anonymous players same for all import methods.
                        if (score.getPlayer() != null && score.getPlayer().getAnonymous()) {
                            // Anonymous scores are rewired for every platform. This happens on the
                            // imported play's scores, which are copied into a matched play further
                            // down.
                            score.setPlayer(anonymousPlayer);
                            continue;
                        }
                        // The score objects of importPlay are changed in place. The copy step for
                        // matched plays reads these already rewired scores, so this loop must come
                        // first.
                        for (BGSObjectMapper playerMap : playersMapArray) {
                            if (playerMap.getSourceObject() == score.getPlayer()) {
                                // Take over npc behaviour from imported object if it has such
                                // and local one has not…
                                if (playerMap.getTargetObject() != null) {
                                    // A score is marked as NPC when the imported player has isNpc
                                    // equal to Integer 1 and the local match does not. A value
                                    // stored as any other type, such as the string "1", does not
                                    // count.
                                    Object sourcePlayerNpc =
                                            AppUtils.valueForKeyInMetaData("isNpc",
                                                    score.getPlayer().getMetaData());
                                    boolean sourceIsNpc =
                                            sourcePlayerNpc instanceof Integer &&
                                                    ((Integer) sourcePlayerNpc) == 1;
                                    Object targetPlayerNpc =
                                            AppUtils.valueForKeyInMetaData("isNpc",
                                                    ((Player) playerMap.getTargetObject()).getMetaData());
                                    boolean targetIsNpc =
                                            targetPlayerNpc instanceof Integer &&
                                                    ((Integer) targetPlayerNpc) == 1;
                                    if (sourceIsNpc && !targetIsNpc) {
                                        score.setMetaData(
                                                AppUtils.setValueForKeyInMetaData(
                                                        "isNpc", 1,
                                                        score.getMetaData()));
                                    }
                                }

                                // For an unmatched player the imported object is used, which by
                                // now is the newly saved player or, in anonymous mode, still the
                                // source.
                                final Player targetPlayer = (Player) ((playerMap.getTargetObject() == null)
                                        ? playerMap.getSourceObject() : playerMap.getTargetObject());

                                // If 'markNewPlayers' is true, mark the me-player as new to the game
                                // when it has no plays of the game in the database yet.

                                if (markNewPlayers && Boolean.TRUE.equals(targetPlayer.getMe()) &&
                                        !targetPlay.getPlayedGame().markedPlayed()) {
                                    // A score only gets the new-player mark when it belongs to the
                                    // local me-player, the game has not been marked as played, and
                                    // the database has no plays of this game for that player. The
                                    // game check uses the game that was rewired above.
                                    if (!dataLoader.playerHasPlaysForGame(
                                            targetPlayer.getId(),
                                            targetPlay.getPlayedGameId())) {
                                        score.setNewPlayer(true);
                                    }
                                }
                                score.setPlayer(targetPlayer);
                                break;
                            }
                        }
                    }

                    // Set expansions to imported or local matches. -- expansion plays
                    for (Play.ExpansionPlay expPlay : importPlay.getExpansionPlays()) {
                        // Expansion games are rewired by reference, in the same way as the main
                        // game.
                        for (BGSObjectMapper gameMap : gamesMapArray) {
                            if (gameMap.getSourceObject() == expPlay.getExpansionGame()) {
                                expPlay.setExpansionGame((Game)((gameMap.getTargetObject() == null)
                                        ? gameMap.getSourceObject() : gameMap.getTargetObject()));
                                break;
                            }
                        }
                    }

                    // Map the game owner to 'Me' in the target database.
                    final Object importingPlayUuid =
                            AppUtils.valueForKeyInMetaData("playGameOwnerUuid", targetPlay.getMetaData());
                    // playGameOwnerUuid names the game owner by the sender's player UUID. It is
                    // resolved through the player mappers, or removed if no mapper's source player
                    // has that UUID.
                    if (importingPlayUuid != null &&
                            importingPlayUuid instanceof String &&
                            !((String)importingPlayUuid).isEmpty()) {
                        boolean found = false;
                        // Find a mapped player.
                        for (BGSObjectMapper map2 : playersMapArray) {
                            if (importingPlayUuid.equals(map2.getSourceObject().getUuid())) {
                                found = true;
                                final Player mappedPlayer = (map2.getTargetObject() == null) ?
                                        (Player)map2.getSourceObject() : (Player)map2.getTargetObject();
                                // If the owner maps to the local me-player, playUsedGameCopy is
                                // set to 1, the owner UUID is removed and a local copy is chosen.
                                // Any other owner gives playUsedGameCopy 2 and the owner's local
                                // UUID.
                                if (mappedPlayer.getMe() != null && mappedPlayer.getMe()) {
                                    // The owner is the me-player in the target database.
                                    // Set the usedGameCopy value to 1
                                    targetPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy",
                                            1, targetPlay.getMetaData()));
                                    // Remove the playGameOwnerUuid metadata field.
                                    targetPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid",
                                            null, targetPlay.getMetaData()));
                                    // If available, set the playGameCopyUuid field.
                                    if (targetPlay.getPlayedGame() != null) {
                                        // Copy choice: first a copy whose BGG version id equals
                                        // the play's recorded version, then an owned copy, then
                                        // the only copy if exactly one exists. A version id that
                                        // is null or "0" skips version matching.
                                        List<GameCopy> copies = targetPlay.getPlayedGame().getCopies();
                                        Object bggVersionValue =
                                                AppUtils.valueForKeyInMetaData(
                                                        "playGameBggVersion",
                                                        targetPlay.getMetaData());
                                        BGGBoardGameVersion bggVersion =
                                                (bggVersionValue == null) ? null :
                                                        BGGBoardGameVersion.createInstance(bggVersionValue);
                                        boolean found2 = false;
                                        // See if either a matching version or an owned is available.
                                        GameCopy ownedCopy = null;
                                        // ownedCopy ends up as the last owned copy seen before any
                                        // break. Example: copies A (owned) and B (version 123).
                                        // Version 123 picks B; version 999 falls back to A.
                                        for (GameCopy copy : copies) {
                                            if (copy.getStatusOwned()) {
                                                ownedCopy = copy;
                                            }
                                            if (bggVersion != null &&
                                                    bggVersion.getObjectId() != null &&
                                                    !bggVersion.getObjectId().equals("0") &&
                                                    copy.getBggVersionId() != null) {
                                                if (copy.getBggVersionId().toString().equals(
                                                        bggVersion.getObjectId())) {
                                                    targetPlay.setMetaData(
                                                            AppUtils.setValueForKeyInMetaData("playGameCopyUuid",
                                                                    copy.getUuid(), targetPlay.getMetaData()));
                                                    found2 = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found2) {
                                            if (ownedCopy != null) {
                                                targetPlay.setMetaData(
                                                        AppUtils.setValueForKeyInMetaData("playGameCopyUuid",
                                                                ownedCopy.getUuid(), targetPlay.getMetaData()));
                                            } else if (copies.size() == 1){
                                                // Nothing found yet? Try to map the copy if there is only one.
                                                targetPlay.setMetaData(
                                                        AppUtils.setValueForKeyInMetaData("playGameCopyUuid",
                                                                copies.get(0).getUuid(), targetPlay.getMetaData()));
                                            }
                                        }
                                    }
                                } else {
                                    // Map the gameOwnerUuid to the target player uuid.
                                    targetPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playUsedGameCopy",
                                            2, targetPlay.getMetaData()));
                                    // Replace the playGameOwnerUuid metadata field.
                                    targetPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid",
                                            mappedPlayer.getUuid(), targetPlay.getMetaData()));
                                }
                            }
                        }

                        // If no match for the game owner uuid was found, remove it from metadata.
                        if (!found) {
                            // An owner UUID that matches no imported player would not refer to
                            // anything locally, so it is dropped.
                            targetPlay.setMetaData(
                                    AppUtils.setValueForKeyInMetaData(
                                            "playGameOwnerUuid", null, targetPlay.getMetaData()));
                        }
                    }

                    // By this point every mapper has a target, because new plays point at
                    // themselves. So only plays matched to a separate local play reach the copy
                    // branch.
                    if (map.getTargetObject() == null || map.getSourceObject() == map.getTargetObject()) {
                        // Don't need to overwrite values.
                    } else {
                        // Copy over all imported values to the destination.
                        targetPlay.setPlayDateTime(importPlay.getPlayDateTime());
                        // The matched local play takes the imported date, duration, settings and
                        // scoresheet. Comments are only replaced when the import has some, so
                        // existing notes are not erased by an empty value.
                        targetPlay.setEntryDateTime(importPlay.getEntryDateTime());
                        targetPlay.setUsesTeams(importPlay.getUsesTeams());
                        targetPlay.setDuration(importPlay.getDuration());
                        targetPlay.setIgnoreStats(importPlay.getIgnoreStats());
                        targetPlay.setManualWinner(importPlay.getManualWinner());
                        targetPlay.setRounds(importPlay.getRounds());
                        targetPlay.setBoard(importPlay.getBoard());
                        targetPlay.setScoringSetting(importPlay.getScoringSetting());
                        targetPlay.setScoresheet(importPlay.getScoresheet());
                        if (importPlay.getComments() != null && !importPlay.getComments().isEmpty()) {
                            targetPlay.setComments(importPlay.getComments());
                        }

                        // Scores and expansions are rebuilt from the imported play, whose players
                        // and games were already rewired to local records above. The player count
                        // is then recalculated from the new score list.
                        targetPlay.setScores(null);
                        for (Play.PlayerScore importScore : importPlay.getScores()) {
                            Play.PlayerScore score = targetPlay.addScoreInstance();
                            score.setPlayer(importScore.getPlayer());
                            score.setTeam(importScore.getTeam());
                            score.setAnonymousName(importScore.getAnonymousName());
                            score.setName(importScore.getName());
                            score.setNewPlayer(importScore.getNewPlayer());
                            score.setRank(importScore.getRank());
                            score.setRole(importScore.getRole());
                            score.setScore(importScore.getScore());
                            score.setSeatOrder(importScore.getSeatOrder());
                            score.setStartPlayer(importScore.getStartPlayer());
                            score.setTeamRole(importScore.getTeamRole());
                            score.setStartPosition(importScore.getStartPosition());
                            score.setWin(importScore.getWin());
                            score.setMetaData(importScore.getMetaData());
                        }

                        targetPlay.setExpansionPlays(null);
                        for (Play.ExpansionPlay importExpPlay : importPlay.getExpansionPlays()) {
                            Play.ExpansionPlay expPlay = targetPlay.addExpansionPlayInstance();
                            expPlay.setExpansionGame(importExpPlay.getExpansionGame());
                        }

                        targetPlay.setPlayerCount();
                    }

                    plays.add(targetPlay);

                    {
                        // A play counts as having a changed game only if it was matched and its
                        // game UUID differs from the one recorded before rewiring. New plays
                        // always count false.
                        boolean playGameChanged = false;
                        if (priorGameId != null) {
                            playGameChanged = (!targetPlay.getPlayedGame().getUuid().equals(priorGameId));
                        }
                        playsChangedGameCheck.add(playGameChanged);
                    }

                    // Set the modification date time to the import date.
                    targetPlay.setModificationDateTime(importDate);
                    // Set the importDateTime.
                    targetPlay.setImportDateTime(importDate);
                    // Set the metadata "importSource".
                    if (sender != null) {
                        // The import metadata records the sender's name, when there is one, and
                        // the fixed source type "bgsPlay".
                        targetPlay.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceName",
                                sender.getName(), targetPlay.getMetaData()));
                    }
                    targetPlay.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceType",
                            "bgsPlay", targetPlay.getMetaData()));

                    // Add a tag to denote it's an online play (if it is).
                    Object onlineGameId =
                            AppUtils.valueForKeyInMetaData("isOnlinePlay", targetPlay.getMetaData());

                    // Save the updates to the play.
                    databaseHelper.update(targetPlay);

                    // The online flag is read before the play is saved. The digital play tag is
                    // added afterwards, and only when the tag exists and isOnlinePlay equals
                    // Integer 1.
                    if (onlinePlayTag != null &&
                            onlineGameId instanceof Integer &&
                            ((Integer) onlineGameId) == 1) {
                        targetPlay.addTag(onlinePlayTag);
                    }
                }

                // Sync with the cloud if necessary.
                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                    // Cloud saving covers every imported play, whether new or updated, as long as
                    // syncing is enabled and the list is not empty.
                    if (plays.size() > 0) {
                        AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(plays, true);
                    }
                }

                // Post all plays to BGG if necessary.
                if (AppUtils.getSharedPreferenceBool(getActivity(),
                        "BggAutoPostPlays", false)) {
                    // When auto-posting is on, all plays are sent to BGG along with their
                    // changed-game flags. The main activity is passed as context both for the
                    // posting and for the cloud saves in the completion handler.
                    final BGGPlaySyncActor bggPlaySyncActor = new BGGPlaySyncActor();
                    bggPlaySyncActor.setAutoSync(true);
                    final Activity postActivity = AppUtils.getMainActivity();
                    bggPlaySyncActor.syncAllPlaysToBgg(postActivity, plays,
                            playsChangedGameCheck,
                            new BGGPlaySyncActor.BggSyncMultipleCompletionHandler() {
                        @Override
                        public void bggSyncStatusUpdate(ArrayList<Play> updatedPlays,
                                                        float completedFraction,
                                                        boolean finished,
                                                        boolean success,
                                                        int errorCode) {
                            // Show progress and details.
                            if (!finished || !success) {
                                // Progress, and any failed or unfinished status, is only logged.
                                // After a successful finish, the plays BGG updated are saved to
                                // the cloud again if syncing is on.
                                Log.d(getClass().getName(), "Posting plays to BGG at " +
                                        ((int)(completedFraction * 100)) + "%");
                            } else {
                                // Sync with the cloud if necessary.
                                if (updatedPlays.size() > 0 &&
                                        AppUtils.getCloudSyncer(postActivity).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(postActivity).
                                            savePlaysToCloud(updatedPlays, true);
                                }
                            }
                        }

                        @Override
                        public boolean shouldStop() {
                            // Returns false every time, so the posting runs to completion.
                            return false;
                        }
                    });
                }

                // Listeners are told about the new data before the success dialog appears. The
                // dialog cannot be dismissed and its button leaves the screen.
                AppUtils.notifyDataUpdated();

                // Show a success alert
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.alert_import_completed_title);
                alert.setMessage(R.string.alert_import_completed_text);
                alert.setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (pushedFragment) {
                            getActivity().onBackPressed();
                        } else {
                            getActivity().finish();
                        }
                    }
                });
                alert.setCancelable(false);
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }});
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Stores the avatar policy chosen in the adapter's UI. For every value except 3 the per-player
     * flags are recalculated; with 3 they keep their current values. The adapter then updates its
     * display.
     */
    public void changeImportAvatarsSettingTo(int newSetting) {
        this.updatePlayerAvatarsSettings = newSetting;

        // When mapping, assess for each player whether the avatar will be updated.
        if (newSetting != 3) {
            updateUpdateAvatarInMap();
        }
        if (mAdapter != null) {
            mAdapter.displayForUpdatedAvatarSetting(this.updatePlayerAvatarsSettings);
        }
    }

    /**
     * Sets one player mapper's update-avatar flag. Both the source and the target must be Players,
     * and the target may be null. Rules: no imported avatar or an NPC/anonymous target gives
     * false; setting 1 gives false; setting 2 gives true unless the target is the me-player. Any
     * other setting gives true only when there is no target or the target has neither an avatar
     * map nor a player image. Example: setting 0 with a target that has an avatar gives false.
     */
    private void updateUpdateAvatarForMap(BGSObjectMapper map) {
        final Player importingPlayer = (Player) map.getSourceObject();
        final Player targetPlayer = (Player) map.getTargetObject();
        final boolean hasImportingAvatar =
                AppUtils.valueForKeyInMetaData("playerAvatar",
                        importingPlayer.getMetaData()) instanceof Map;
        final boolean hasTargetAvatar =
                targetPlayer != null &&
                        AppUtils.valueForKeyInMetaData("playerAvatar",
                                targetPlayer.getMetaData()) instanceof Map;

        // If the import has no avatar, there is nothing to do.
        if (!hasImportingAvatar) {
            // Without a playerAvatar map in the import, no setting can turn the flag on.
            map.setUpdateAvatar(false);
            return;
        }

        // If the destination player is an npc or the anonymous player,
        // no avatar operation must take place.
        if (targetPlayer != null &&
                (targetPlayer.isNpc() ||
                (targetPlayer.getAnonymous() != null && targetPlayer.getAnonymous()))) {
            map.setUpdateAvatar(false);
            return;
        }

        // For each player mapping, determine per preference if set to true.
        if (updatePlayerAvatarsSettings == 1) {
            map.setUpdateAvatar(false);
        } else if (updatePlayerAvatarsSettings == 2) {
            // With no target, for example before the player is matched, this gives true because no
            // me-player is involved.
            map.setUpdateAvatar(!((targetPlayer != null && targetPlayer.getMe() != null &&
                    targetPlayer.getMe())));
        } else {
            // If a target player exists and already has an avatar or player image,
            // then its avatar is not updated.
            map.setUpdateAvatar(
                    !((targetPlayer != null && (hasTargetAvatar ||
                            targetPlayer.hasPlayerImage(getContext())))));
        }
    }

    /**
     * Needs playersMapArray to have been built by matchPrepared. Applies the current setting to
     * every player mapper.
     */
    private void updateUpdateAvatarInMap() {
        for (BGSObjectMapper map : playersMapArray) {
            updateUpdateAvatarForMap(map);
        }
    }

}
