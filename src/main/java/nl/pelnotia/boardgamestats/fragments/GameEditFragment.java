/*
 * Edits one board game entry: its name, image, previously played count, scoring rules, descriptive
 * properties, BGG link and collection copies. onCreate loads the game, or creates a new one with a
 * fresh uuid, and gathers the other games' names for duplicate checks. onResume then binds every
 * view to mGame, and most listeners write straight into mGame and call setDirty. Results from the
 * BGG search screen rewrite the link, name and copies. saveChanges validates the name, may defer
 * to saveImage (which calls saveChanges again), then persists the game, its copies and affected
 * plays, and triggers collection and cloud syncing. The working copies list may belong to
 * mGameForCopies, a different entry that this game shares its collection with.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGGame;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.BGGQueuedBoardGameReader;
import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.ImageLoader;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SearchBGGActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class GameEditFragment extends EditFragment {
    /**
     * Argument key for the game's database id; when it is missing, onCreate reads 0 and treats the
     * screen as creating a new game.
     */
    private static final String ARG_GAME = "gameId";
    /**
     * Argument key for the collection status a new copy should get; linkToBgg also passes it on to
     * the search screen under the same key.
     */
    public static final String ARG_DEFAULT_STATUS = "defaultStatus";
    private static final String ARG_SUGGESTED_NAME = "suggestedName";
    /**
     * Database id from the arguments; 0 means a new, unsaved game. It is compared against every
     * loaded game's id when building existingGameNames.
     */
    private Long mGameId;
    private Game mGame;
    /**
     * Local image file name as it was when the view was created; saveChanges deletes this file
     * when the image has since been cleared.
     */
    private String originalLocalImageUrl;
    /**
     * Created once in onResume and kept, so returning to the screen does not stack a second
     * watcher on the previously played field.
     */
    TextWatcher previousAmountPlayedTextWatcher;
    /**
     * Kept so onResume can detach it before calling setText; otherwise filling in the name would
     * mark the screen dirty.
     */
    private TextWatcher gameNameTextWatcher;
    /**
     * Request code for the document picker that saveImage opens after a SecurityException;
     * onActivityResult routes that result back into saveImage.
     */
    private static final int DOC_INTENT_CODE = 1001;
    /**
     * Set the first time a PostFailed collection status triggers the merged-game check, so
     * checkForUpdatesOnBgg retries at most once after a relink.
     */
    private boolean checkedForBggIdChange;
    /**
     * Plays whose scoring settings were rewritten by a scoring toggle; saveChanges saves them
     * locally and then sends them to the cloud after the game.
     */
    private ArrayList<Play> playsToSaveToCloud = new ArrayList<>();
    /**
     * None until a BGG collection check finishes. A new game starts at Done, and the value becomes
     * Pending when differences exist but automatic syncing is off. Both the status icon and
     * bggLinkCanBeChanged read it.
     */
    private BGGPlaySyncer.BGGSyncStatus collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.None;
    /**
     * Collection item without a status, taken from the search result or from the collection check;
     * the next addCopyToGame copies its details into the new copy and then clears it.
     */
    private BGGCollectionItem firstStatelessCollectionItem;
    /**
     * Copies whose modification time is after this moment are the ones saveChanges writes to the
     * database.
     */
    private Date screenLoadDate = new Date();
    private boolean collectionLoading;
    /**
     * Lower-cased names of all other games; used both to generate unique names after a selection
     * and to reject a duplicate name on save.
     */
    private ArrayList<String> existingGameNames = new ArrayList<>();
    /**
     * Together with oldName, drives the reset-name icon: it is shown only when a BGG selection
     * replaced a non-empty previous name.
     */
    private boolean nameChangedByBggSelection;
    private String oldName;
    /**
     * Working list of copies shown and edited on this screen. saveChanges deletes stored copies of
     * mGameForCopies that are no longer in this list and saves the recently modified ones.
     */
    private List<GameCopy> copies;
    /**
     * Entry that owns the copies: mGame itself, or another entry with the same BGG id whose
     * collection this game shares through the GameEntryUuidForCollectionSync meta data key.
     */
    private Game mGameForCopies;
    /**
     * Set when a search result replaces an existing BGG id; saveChanges then resaves all plays and
     * performs any pending copy transfer.
     */
    private boolean bggIdChanged;
    /**
     * Set together with gameCopiesToMove and historyToCopy when relinking away from a BGG id while
     * another entry was synced to this one; that other entry becomes the owner of this game's
     * copies and history on save.
     */
    private Game newMainGame;
    private List<GameCopy> gameCopiesToMove;
    private Object historyToCopy;
    private String updateCollectionErrorMessage;
    /**
     * Amount remembered when the previously played switch is turned off, so switching it back on
     * restores the same number.
     */
    private Integer previousAmountOfPreviouslyPlayed;
    private ActivityResultLauncher<Intent> searchBggLauncher;
    private CollectionStatus defaultStatus = null;

    /**
     * Deletion is refused when the game has any plays, and when there is no game or activity; only
     * a play-free game is deleted, and true is returned after the delete call.
     */
    @Override
    boolean deleteSelf() {
        if (mGame != null && getActivity() != null) {
            if (mGame.getPlays().size() > 0) {
                return false;
            }
            Game.deleteGames(AppUtils.getMainActivity(), Collections.singletonList(mGame), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The edited game itself, used by the base class as the object being edited.
     */
    @Override
    DataClass getDataClass() {
        return mGame;
    }

    @Override
    protected int deleteObjectQuestionString() {
        return R.string.alert_delete_game_text;
    }
    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_delete_could_not_delete_game;
    }

    /**
     * Handles three request codes: the BGG search result, the return from the collection sync
     * overview, and the document picker opened by saveImage. Anything else goes to the base class.
     * The first branch mirrors handleSearchBggResult and adds Crashlytics keys that record how far
     * processing got.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marked false on entry and true only at the end of the BGG selection branch, so a crash
        // in between leaves false in the report.
        if (requestCode == MainActivity.ACTIVITY_RESULT_BGG_GAME && resultCode == Activity.RESULT_OK) {
            FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResultProcessed", "false");
            if (data == null) {
                FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResult", "data==null");
                return;
            }
            // A cancelled search for a new game closes the whole activity, since there is no game
            // to edit; a cancelled search for an existing game falls through with no selection
            // extras and changes nothing.
            if (data.getBooleanExtra("cancelled", false)) {
                boolean isNewGame = data.getBooleanExtra("isNewGame", false);
                if (isNewGame) {
                    FirebaseCrashlytics.getInstance().log("GameEditActivityResult cancelledNewGame");
                    getActivity().finish();
                    return;
                }
            }

            FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResult", data.toString());
            BGGGame scrapedGame = (BGGGame)data.getSerializableExtra("selectedGame");
            BGGThing thing = (BGGThing)data.getSerializableExtra("selectedThing");
            BGGBoardGameVersion version = (BGGBoardGameVersion)data.getSerializableExtra("selectedVersion");
            String manualName = data.getStringExtra("manualName");
            CollectionStatus selectedStatus = (CollectionStatus) data.getSerializableExtra("selectedStatus");
            firstStatelessCollectionItem = (BGGCollectionItem) data.getSerializableExtra("firstStatelessCollectionItem");
            boolean addSeparateEntry = data.getBooleanExtra("addSeparateEntry", false);

            FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResultScrapedGame", scrapedGame == null ? "null" : scrapedGame.getName());
            FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResultThing", thing == null ? "null" : thing.getName());
            FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResultVersions", version == null ? "null" : version.getName());
            FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityManualName", manualName == null ? "null" : manualName);
            // A manual name takes priority over any BGG selection. The loop starts at counter 1
            // and increments before use, so the first suffix is (2): with "catan" taken, "Catan"
            // becomes "Catan (2)", and if "catan (2)" is also taken it becomes "Catan (3)".
            if (manualName != null) {
                setDirty(true);
                mGame.setName(manualName);
                //If the game name already exists, add a number to the end
                int counter = 1;
                while (existingGameNames.contains(mGame.getName().toLowerCase())) {
                    counter++;
                    mGame.setName(manualName + " (" + counter + ")");
                }

                // A selected status creates a copy in the collection right away; a wishlist status
                // also gets the wishlist level for the identifier wishlistLikeToHave.
                if (selectedStatus != null && selectedStatus.statusCount() > 0) {
                    GameCopy newCopy = addCopyToGame();
                    newCopy.setCollectionStatus(selectedStatus);

                    if (selectedStatus.hasStatusWishlist()) {
                        newCopy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave));
                    }
                }
            } else if(scrapedGame != null || thing != null) {
                setDirty(true);
                Integer localBggId = thing == null ? Integer.parseInt(scrapedGame.getBggId()) : thing.getBggId();

                // Relinking an already linked game to a different id. If this entry was sharing
                // another entry's copies, that link is dropped and its own copies reloaded. If
                // instead another entry was synced to this one, this game's copies and collection
                // history are queued for transfer to that entry on save, and its own copy list is
                // emptied.
                if (mGame.getBggId() != null && !mGame.getBggId().equals(localBggId)) {
                    bggIdChanged = true;
                    String synchedGameEntryUuid = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", mGame.getMetaData());
                    if (!AppUtils.isEmpty(synchedGameEntryUuid)) {
                        mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, mGame.getMetaData()));
                        mGame.resetCopies();
                    } else {
                        if (mGame.getBggId() > 0) {
                            //Look for a game entry that is synced with this one
                            List<Game> gamesWithSameUuid = AppUtils.getDataLoader().getGamesByBggId(mGame.getBggId());

                            newMainGame = null;
                            gameCopiesToMove = null;
                            for (Game game : gamesWithSameUuid) {
                                // The entry being edited also has the old BGG id and has to be
                                // skipped; a match requires the other entry's sync uuid to equal
                                // this game's uuid.
                                if (game.getId().equals(mGame.getId())) continue;
                                String uuid = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", game.getMetaData());
                                if (!AppUtils.isEmpty(uuid) && uuid.equals(mGame.getUuid())) {
                                    //The other game entry is the main one, and we are the synched one
                                    //Move all copies and history from us to them
                                    newMainGame = game;
                                    gameCopiesToMove = new ArrayList<>();
                                    gameCopiesToMove.addAll(mGame.getCopies());
                                    historyToCopy = AppUtils.valueForKeyInMetaData("CollectionHistory", mGame.getMetaData());
                                    mGame.getCopies().clear();
                                    break;
                                }
                            }
                        }
                    }

                    // After any relink the copies are this entry's own list, which the copy
                    // transfer above may have emptied.
                    mGameForCopies = mGame;
                    copies = mGameForCopies.getCopies();
                }

                mGame.setBggId(localBggId);
                String oldUrl = mGame.getImageUrl();
                String oldThumbUrl = mGame.getThumbnailUrl();
                oldName = mGame.getName();
                // The name is blanked before the selection's data is copied in; oldName keeps the
                // previous value for the reset-name icon and resetNameToOriginal.
                mGame.setName("");

                if (thing != null) {
                    BGGXmlQueuer.putXmlThingIntoGame(thing, mGame, false, getActivity());
                } else {
                    BGGQueuedBoardGameReader.putScrapedGameIntoGame(scrapedGame, mGame);
                }

                String localName = mGame.getName();
                // A clashing name first gets the publication year: "Azul" with "azul" taken and
                // year 2017 becomes "Azul (2017)". If that clashes too, the loop numbers from
                // localName, not from the year form, giving "Azul (2)", then "Azul (3)".
                if (existingGameNames.contains(mGame.getName().toLowerCase()) && mGame.getBggYear() != null && mGame.getBggYear() > 0) {
                    mGame.setName(localName + " (" + mGame.getBggYear() + ")");
                }

                //If the game name still already exists, add a number to the end
                int counter = 1;
                while (existingGameNames.contains(mGame.getName().toLowerCase())) {
                    counter++;
                    mGame.setName(localName + " (" + counter + ")");
                }
                // Compared against the name before selection, so picking the same name again does
                // not show the reset icon.
                nameChangedByBggSelection = (mGame.getName() != null && !mGame.getName().equals(oldName));

                // Cached images for the old URLs are dropped only when the selection changed the
                // URL.
                BGSImagesHandler imagesHandler = AppUtils.getBgsImagesHandler(getActivity());
                if (oldUrl != null && !oldUrl.equals(mGame.getImageUrl())) {
                    imagesHandler.removeCacheForUrl(oldUrl);
                }
                if (oldThumbUrl != null && !oldThumbUrl.equals(mGame.getThumbnailUrl())) {
                    imagesHandler.removeCacheForUrl(oldThumbUrl);
                }

                // A separate entry shares its collection with the first other entry of the same
                // BGG id that is not itself synced to another entry. Its uuid is stored in this
                // game's meta data and its copies become the working list; if no such entry exists
                // this game keeps its own copies.
                if (addSeparateEntry) {
                    List<Game> allGamesWithBggId = AppUtils.getDataLoader().getGamesByBggId(mGame.getBggId());
                    //Find another copy to associate with
                    Game gameCopyToSyncWith = null;
                    for (Game game : allGamesWithBggId) {
                        if (game.getId().equals(mGame.getId())) continue;

                        String uuid = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", game.getMetaData());
                        if (AppUtils.isEmpty(uuid)) {
                            gameCopyToSyncWith = game;
                            break;
                        }
                    }

                    if (gameCopyToSyncWith != null) {
                        mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", gameCopyToSyncWith.getUuid(), mGame.getMetaData()));
                        mGameForCopies = gameCopyToSyncWith;
                        copies = mGameForCopies.getCopies();
                    }
                } else if (selectedStatus != null && selectedStatus.statusCount() > 0) {
                    GameCopy newCopy = addCopyToGame();
                    newCopy.setCollectionStatus(selectedStatus);

                    if (selectedStatus.hasStatusWishlist()) {
                        newCopy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave));
                    }

                    if (version != null) {
                        newCopy.setVersion(version);
                    }
                }
                FirebaseCrashlytics.getInstance().setCustomKey("GameEditActivityResultProcessed", "true");
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_SYNC_CHANGES) {
            BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();

            //Whatever we're doing here, go back after pressing back
            if (resultCode == Activity.RESULT_OK) {
                //Sync the changes and enable automatic syncing
                if (syncer.getSavedDiffs() == null) {
                    AppUtils.displayAlert(getActivity(), getString(R.string.collection_sync_alert_title), getString(R.string.the_collection_sync_data_expired_try_again), getString(R.string.alert_OK), null);
                } else {
                    SettingsBggCollectionSyncFragment.syncAndEnable(getActivity(), new SettingsBggCollectionSyncFragment.SyncAndEnableResultHandler() {
                        @Override
                        public void syncCompleted(boolean syncSuccessful, BGGThingXmlReader reader) {

                        }

                        @Override
                        public void enableCompleted() {

                        }

                        @Override
                        public void errorOccurred() {

                        }
                    });
                }
            }
            // Back is pressed before the saved data is cleared, and whether or not the user
            // accepted the changes.
            getActivity().onBackPressed();

            //Reset the saved stuff
            syncer.clearSavedData();
        } else if (requestCode == DOC_INTENT_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                mGame.setLocalImageFileName(data.getData().toString());
            }
            //Load the image again, this time without asking for access
            saveImage(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Loads or creates the game, restores edits after recreation, registers the search launcher
     * and collects the other games' names. It runs before onResume, which reads everything
     * prepared here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String suggestedName = null;
        if (getArguments() != null) {
            // getLong with default 0 makes a missing argument equivalent to a new game.
            mGameId = getArguments().getLong(ARG_GAME, 0);
            suggestedName = getArguments().getString(ARG_SUGGESTED_NAME, null);
            defaultStatus = (CollectionStatus) getArguments().getSerializable(ARG_DEFAULT_STATUS);
        }

        // New game: a random uuid, flagged as a base game and not an expansion, owning its own
        // copies. The collection status starts at Done because there is nothing on BGG to compare
        // with, so no warning icon appears.
        if (mGameId == 0) {
            mGame = new Game();
            mGame.setUuid(UUID.randomUUID().toString());
            mGame.setBaseGame(true);
            mGame.setExpansion(false);
            mGameForCopies = mGame;
            if (suggestedName != null) {
                mGame.setName(suggestedName);
            }
            collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.Done;
        } else {
            // Existing game: the cloud check runs first, and the BGG collection check starts only
            // when the cloud check reports that the game was not deleted.
            mGame = Game.getInstance(getActivity(), mGameId);
            mGameForCopies = mGame.gameForCopies();

            this.checkUpdateInCloud(mGame, R.string.alert_cloud_game_deleted_text, R.string.alert_cloud_game_update_available_text, true, new CheckUpdateInCloudHandler() {
                @Override
                public void done(boolean deleted) {
                    if (!deleted) {
                        checkForUpdatesOnBgg();
                    }
                }
            });
        }

        // Restored edits replace the loaded values. A missing dirty flag defaults to true, so
        // restored state counts as unsaved.
        if (savedInstanceState != null) {
            mGame.restoreInstanceState(getActivity(), savedInstanceState);
            setDirty(savedInstanceState.getBoolean("gameDirty", true));
        }

        // The launcher is registered in onCreate because the activity result API requires
        // registration before the fragment is started; linkToBgg launches it and
        // handleSearchBggResult receives the result.
        searchBggLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    handleSearchBggResult(result);
                });

        // The game's own name is excluded by comparing ids, so keeping the current name is not a
        // duplicate. A new game's id is null and never equals mGameId, so every stored name is
        // included.
        DataLoader loader = new DataLoader(getActivity());
        for (Game gamesInLocalDb: loader.getAllGames(AppUtils.SortOption.ALPHABETICAL)) {
            if (!gamesInLocalDb.getId().equals(mGameId)) {
                existingGameNames.add(gamesInLocalDb.getName().toLowerCase());
            }
        }
    }

    /**
     * Receives results from the search screen launched by linkToBgg, with the same steps as the
     * BGG branch of onActivityResult. Only RESULT_OK with data is processed; a cancelled search
     * for a new game finishes the activity.
     */
    private void handleSearchBggResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                if (data.getBooleanExtra("cancelled", false)) {
                    boolean isNewGame = data.getBooleanExtra("isNewGame", false);
                    if (isNewGame) {
                        getActivity().finish();
                        return;
                    }
                }

                BGGGame scrapedGame = (BGGGame)data.getSerializableExtra("selectedGame");
                BGGThing thing = (BGGThing)data.getSerializableExtra("selectedThing");
                BGGBoardGameVersion version = (BGGBoardGameVersion)data.getSerializableExtra("selectedVersion");
                String manualName = data.getStringExtra("manualName");
                CollectionStatus selectedStatus = (CollectionStatus) data.getSerializableExtra("selectedStatus");
                firstStatelessCollectionItem = (BGGCollectionItem) data.getSerializableExtra("firstStatelessCollectionItem");
                boolean addSeparateEntry = data.getBooleanExtra("addSeparateEntry", false);

                // Manual name wins over a BGG selection; the numbering loop gives "(2)" for the
                // first clash, as in onActivityResult.
                if (manualName != null) {
                    setDirty(true);
                    mGame.setName(manualName);
                    //If the game name already exists, add a number to the end
                    int counter = 1;
                    while (existingGameNames.contains(mGame.getName().toLowerCase())) {
                        counter++;
                        mGame.setName(manualName + " (" + counter + ")");
                    }

                    if (selectedStatus != null && selectedStatus.statusCount() > 0) {
                        GameCopy newCopy = addCopyToGame();
                        newCopy.setCollectionStatus(selectedStatus);

                        if (selectedStatus.hasStatusWishlist()) {
                            newCopy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave));
                        }
                    }
                } else if(scrapedGame != null || thing != null) {
                    setDirty(true);
                    Integer localBggId = thing == null ? Integer.parseInt(scrapedGame.getBggId()) : thing.getBggId();

                    // Same relinking rules as onActivityResult: drop this entry's own sync link,
                    // or queue its copies and history for the entry that was synced to it.
                    if (mGame.getBggId() != null && !mGame.getBggId().equals(localBggId)) {
                        bggIdChanged = true;
                        String synchedGameEntryUuid = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", mGame.getMetaData());
                        if (!AppUtils.isEmpty(synchedGameEntryUuid)) {
                            mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, mGame.getMetaData()));
                            mGame.resetCopies();
                        } else {
                            if (mGame.getBggId() > 0) {
                                //Look for a game entry that is synced with this one
                                List<Game> gamesWithSameUuid = AppUtils.getDataLoader().getGamesByBggId(mGame.getBggId());

                                newMainGame = null;
                                gameCopiesToMove = null;
                                for (Game game : gamesWithSameUuid) {
                                    if (game.getId().equals(mGame.getId())) continue;
                                    String uuid = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", game.getMetaData());
                                    if (!AppUtils.isEmpty(uuid) && uuid.equals(mGame.getUuid())) {
                                        //The other game entry is the main one, and we are the synched one
                                        //Move all copies and history from us to them
                                        newMainGame = game;
                                        gameCopiesToMove = new ArrayList<>();
                                        gameCopiesToMove.addAll(mGame.getCopies());
                                        historyToCopy = AppUtils.valueForKeyInMetaData("CollectionHistory", mGame.getMetaData());
                                        mGame.getCopies().clear();
                                        break;
                                    }
                                }
                            }
                        }

                        mGameForCopies = mGame;
                        copies = mGameForCopies.getCopies();
                    }

                    // The BGG id is set before copying the selection in, and the name is blanked
                    // so the result's name and the year and number suffix rules apply to it.
                    mGame.setBggId(localBggId);
                    String oldUrl = mGame.getImageUrl();
                    String oldThumbUrl = mGame.getThumbnailUrl();
                    oldName = mGame.getName();
                    mGame.setName("");

                    if (thing != null) {
                        BGGXmlQueuer.putXmlThingIntoGame(thing, mGame, false, getActivity());
                    } else {
                        BGGQueuedBoardGameReader.putScrapedGameIntoGame(scrapedGame, mGame);
                    }

                    String localName = mGame.getName();
                    if (existingGameNames.contains(mGame.getName().toLowerCase()) && mGame.getBggYear() != null && mGame.getBggYear() > 0) {
                        mGame.setName(localName + " (" + mGame.getBggYear() + ")");
                    }

                    //If the game name still already exists, add a number to the end
                    int counter = 1;
                    while (existingGameNames.contains(mGame.getName().toLowerCase())) {
                        counter++;
                        mGame.setName(localName + " (" + counter + ")");
                    }
                    nameChangedByBggSelection = (mGame.getName() != null && !mGame.getName().equals(oldName));

                    BGSImagesHandler imagesHandler = AppUtils.getBgsImagesHandler(getActivity());
                    if (oldUrl != null && !oldUrl.equals(mGame.getImageUrl())) {
                        imagesHandler.removeCacheForUrl(oldUrl);
                    }
                    if (oldThumbUrl != null && !oldThumbUrl.equals(mGame.getThumbnailUrl())) {
                        imagesHandler.removeCacheForUrl(oldThumbUrl);
                    }

                    // A separate entry attaches to the first other entry of this BGG id that has
                    // no sync uuid of its own; otherwise a chosen status creates a new copy with
                    // the chosen version.
                    if (addSeparateEntry) {
                        List<Game> allGamesWithBggId = AppUtils.getDataLoader().getGamesByBggId(mGame.getBggId());
                        //Find another copy to associate with
                        Game gameCopyToSyncWith = null;
                        for (Game game : allGamesWithBggId) {
                            if (game.getId().equals(mGame.getId())) continue;

                            String uuid = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", game.getMetaData());
                            if (AppUtils.isEmpty(uuid)) {
                                gameCopyToSyncWith = game;
                                break;
                            }
                        }

                        if (gameCopyToSyncWith != null) {
                            mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", gameCopyToSyncWith.getUuid(), mGame.getMetaData()));
                            mGameForCopies = gameCopyToSyncWith;
                            copies = mGameForCopies.getCopies();
                        }
                    } else if (selectedStatus != null && selectedStatus.statusCount() > 0) {
                        GameCopy newCopy = addCopyToGame();
                        newCopy.setCollectionStatus(selectedStatus);

                        if (selectedStatus.hasStatusWishlist()) {
                            newCopy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave));
                        }

                        if (version != null) {
                            newCopy.setVersion(version);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the name from before the BGG selection. setText triggers the name watcher from
     * onResume, which writes the name into mGame again and marks the screen dirty; the icon is
     * hidden since there is nothing left to reset.
     */
    private void resetNameToOriginal(EditText gameNameView, ImageView resetNameIcon, View root) {
        mGame.setName(oldName);
        gameNameView.setText(oldName);
        nameChangedByBggSelection = false;
        resetNameIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Captures the local image file name when the view is built; saveChanges compares the image
     * against it to decide whether the old file should be deleted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_game_edit, container, false);

        originalLocalImageUrl = mGame.getLocalImageFileName();

        return rootView;
    }

    /**
     * Binds every view to mGame each time the screen resumes, including after returning from the
     * image, collection or search screens. Listeners are therefore replaced, or attached only once
     * by checking hasOnClickListeners or a stored watcher.
     */
    @Override
    public void onResume() {
        super.onResume();

        FloatingActionButton fab = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        if (fab != null)
            fab.hide();

        if (mGame.getId() == null) {
            getActivity().setTitle(getString(R.string.title_new_game));
        } else {
            getActivity().setTitle(getText(R.string.title_edit_game));
        }

        final EditText gameNameView = getView().findViewById(R.id.editGameName);

        ImageView resetNameIcon = getView().findViewById(R.id.resetNameIcon);
        // Shown only after a BGG selection changed a name that was not empty.
        resetNameIcon.setVisibility((nameChangedByBggSelection && !AppUtils.isEmpty(oldName)) ? View.VISIBLE : View.INVISIBLE);
        resetNameIcon.setOnClickListener(v -> resetNameToOriginal(gameNameView, resetNameIcon, v));

        // The old watcher is removed before setText so putting the stored name into the field does
        // not call setDirty; a new watcher is attached after the text is set.
        if (gameNameTextWatcher != null) {
            gameNameView.removeTextChangedListener(gameNameTextWatcher);
        }
        // A game with no name yet gets focus and the keyboard; any other game shows its current
        // name.
        if (mGame != null && mGame.getName() == null) {
            gameNameView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(gameNameView, 0);
        } else {
            gameNameView.setText(mGame.getName());
        }

        gameNameView.addTextChangedListener(gameNameTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mGame.setName(s.toString());
                setDirty(true);
            }
        });

        final View rootView = getView();
        Button changeImageButton = rootView.findViewById(R.id.changeImageButton);
        ImageView gameImage = rootView.findViewById(R.id.gameImage);
        ProgressBar imageProgress = rootView.findViewById(R.id.imageProgress);

        mGame.displayImage(getActivity(), gameImage, 60);

        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushViewController(new SelectGameImageFragment(), true, true, false, mGame, false);
            }
        });

        // Copies are loaded and sorted once; later resumes keep the in-memory list, so copies
        // added on the collection screen survive until saveChanges.
        if (copies == null) {
            loadOrderedGameCopies();
        }


        setBggLink(rootView);

        /***** Additional properties *****/
        {
            // The EditFragment flag pauseSetDirtyChecker is set for the duration of this setup
            // block and cleared at its end, while controls are filled from mGame.
            pauseSetDirtyChecker = true;

            // Previously played amount encoding: null or 0 means switch off; -1 means switch on
            // with no number and shows 0; a positive value is shown as is. Example: -1 shows "0",
            // 7 shows "7".
            int amountValue = mGame.getPreviouslyPlayedAmount() == null ? 0 : mGame.getPreviouslyPlayedAmount();
            Switch previouslyPlayedSwitch = rootView.findViewById(R.id.previously_played_switch);
            LinearLayout previouslyPlayedAmountLayout = rootView.findViewById(R.id.previously_played_amount_layout);
            EditText previouslyPlayedAmountField = rootView.findViewById(R.id.previously_played_amount_field);

            // The old listener is detached so restoring the switch state does not run
            // onPreviouslyPlayedToggled.
            previouslyPlayedSwitch.setOnCheckedChangeListener(null);

            if (amountValue == 0) {
                previouslyPlayedAmountLayout.setVisibility(View.GONE);
                previouslyPlayedSwitch.setChecked(false);
            } else {
                //Show the layout
                previouslyPlayedAmountLayout.setVisibility(View.VISIBLE);
                previouslyPlayedSwitch.setChecked(true);

                previouslyPlayedAmountField.setText("" + (amountValue == -1 ? 0 : amountValue));
            }

            previouslyPlayedSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                onPreviouslyPlayedToggled(previouslyPlayedAmountField, previouslyPlayedAmountLayout, compoundButton, checked);
            });


            previouslyPlayedAmountField.setOnEditorActionListener((textView, actionId, keyEvent) -> onPreviouslyPlayedEditorAction(textView, actionId, keyEvent));

            // The field keeps its watcher across resumes, so it is added only when none was
            // created yet.
            if (previousAmountPlayedTextWatcher == null) {
                previouslyPlayedAmountField.addTextChangedListener(previousAmountPlayedTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty or unparsable text counts as 0, and 0 is stored as -1 so the
                        // switch still reads as on: "" gives -1, "12" gives 12.
                        int intValue = 0;
                        try {
                            String string = s.toString();
                            if (!string.isEmpty()) {
                                intValue = Integer.parseInt(string);
                            }
                        } catch (Exception e) { }

                        mGame.setPreviouslyPlayedAmount(intValue == 0 ? -1 : intValue);
                        setDirty(true);
                    }
                });
            }

            /***** Collection data *****/
            {
                // No copies shows an add row; one copy shows its version name, or "no specific
                // version", plus its publication year; several copies show their count and the
                // game's combined status.
                View addCopyRow = rootView.findViewById(R.id.addCopyToCollectionRow);
                View collectionRow = rootView.findViewById(R.id.collectionRow);
                if (copies.size() == 0) {
                    collectionRow.setVisibility(View.GONE);
                    addCopyRow.setVisibility(View.VISIBLE);

                    addCopyRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addCopyToCollection();
                        }
                    });

                    Button addCopyToCollectionButton = rootView.findViewById(R.id.addCopyToCollectionButton);
                    addCopyToCollectionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addCopyToCollection();
                        }
                    });
                } else {
                    collectionRow.setVisibility(View.VISIBLE);
                    addCopyRow.setVisibility(View.GONE);

                    CollectionStatus status = null;
                    TextView collectionTextualStatus = rootView.findViewById(R.id.collectionTextualStatus);
                    BGSCollectionStatusView collectionStatusView = rootView.findViewById(R.id.collectionStatusView);

                    if (copies.size() == 1) {
                        GameCopy copy = copies.get(0);

                        if (TextUtils.isEmpty(copy.getVersionName())) {
                            collectionTextualStatus.setText(getString(R.string.collection_summary_1_copy) + " - " + getString(R.string.no_specific_version));
                        } else {
                            collectionTextualStatus.setText(getString(R.string.collection_summary_1_copy) + " - " + copy.getVersionName());
                        }

                        if (copy.getYearPublished() != null && copy.getYearPublished() > 0) {
                            collectionTextualStatus.setText(collectionTextualStatus.getText() + " (" + copy.getYearPublished() + ")");
                        }

                        status = copy.getCollectionStatus();
                    } else {
                        collectionTextualStatus.setText(String.format(getString(R.string.n_copies_in_collection), copies.size()));

                        status = mGame.getCombinedCollectionStatus();
                    }

                    CollectionStatus.displayCollectionStatus(status, collectionStatusView, true, true, getString(R.string.no_status_set), 0, 0, 18, 3, false, false);

                    collectionRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCollection();
                        }
                    });

                    // The status icon explains why the collection state may be stale, checking in
                    // order: pending differences, automatic checks disabled while syncing is on,
                    // or a failed load. Any other state ignores the tap.
                    final ImageView statusImage = getView().findViewById(R.id.statusImage);

                    if (!statusImage.hasOnClickListeners()) {
                        statusImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();

                                String message = null;
                                if (collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.Pending) {
                                    message = updateCollectionErrorMessage != null ? updateCollectionErrorMessage : getString(R.string.pending_changes_between_local_and_bgg);
                                } else if (collSyncer.isSyncEnabled() && !collSyncer.shouldCheckForChanges()) {
                                    message = getString(R.string.auto_check_is_disabled_not_viewing_latest_status);
                                } else if (collectionLoadStatus != BGGPlaySyncer.BGGSyncStatus.Done) {
                                    message = getString(R.string.collection_could_not_be_loaded_from_bgg);
                                } else {
                                    //Don't know why this alert was tapped
                                    return;
                                }

                                AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.alert_collection_sync_title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.alert_OK, null);

                                // Only pending differences or disabled automatic checks offer a
                                // manual check. The button text warns about discarding changes
                                // when the screen is dirty, because the check ends by leaving the
                                // screen.
                                if (collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.Pending || (collSyncer.isSyncEnabled() && !collSyncer.shouldCheckForChanges())) {
                                    int dialogButtonTextRes = isDirty() ? R.string.alert_discard_changes_and_check_bgg_button : R.string.alert_stop_editing_and_check_bgg_button;
                                    builder.setNegativeButton(getString(dialogButtonTextRes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On the first diff that is not NoDifference, all
                                            // diffs are stored on the syncer and the sync overview
                                            // opens; its result returns through the
                                            // ACTIVITY_RESULT_SYNC_CHANGES branch of
                                            // onActivityResult. With no differences the screen
                                            // goes back and an alert says nothing changed.
                                            collSyncer.updateCollectionForGameId(mGame.getBggId(), true, false, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                                                @Override
                                                public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int numItemsWithoutMetaData, int numItemsWithoutRating, int numItemsWithoutPrice, int numMergeItem, int numAddItem, List<BGGCollectionItem> statelessItems, boolean fromSimpleSync) {
                                                    for (CollectionSyncDiff diff: diffs) {
                                                        if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                                                            collSyncer.setSavedDiffs(diffs);
                                                            collSyncer.setSavedReader(null);
                                                            collSyncer.setSavedFirstRun(false);
                                                            collSyncer.setSavedHandler(null);

                                                            //Show the overview of the sync changes
                                                            Intent intent = new Intent(getActivity(), PopupActivity.class);
                                                            Bundle bundle = new Bundle();
                                                            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
                                                            intent.putExtras(bundle);
                                                            startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SYNC_CHANGES);

                                                            return;
                                                        }
                                                    }

                                                    getActivity().onBackPressed();
                                                    AppUtils.displayAlert(getActivity(), getString(R.string.alert_sync_collection_title), getString(R.string.there_were_no_changes_found_in_your_collection_on_boardgamegeek), getString(R.string.alert_OK), null);
                                                }
                                            });
                                        }
                                    });
                                }
                                builder.create().show();
                            }
                        });
                    }
                }
            }

            updatePropertiesDisplay(rootView);
            updateCollectionSyncStatus(rootView);

            Switch coop = (Switch)rootView.findViewById(R.id.cooperative_switch);
            Switch playInTeams = (Switch)rootView.findViewById(R.id.play_in_teams_switch);
            final Switch noWinnersLosers = (Switch)rootView.findViewById(R.id.no_winners_losers_switch);
            final RadioButton higherHigher = (RadioButton)rootView.findViewById(R.id.radio_highest_wins);
            final RadioButton lowerHigher = (RadioButton)rootView.findViewById(R.id.radio_lowest_wins);
            final RadioButton noPoints = (RadioButton)rootView.findViewById(R.id.radio_no_scores);
            RelativeLayout cooperativeRow = rootView.findViewById(R.id.cooperative_row);
            final TextView cooperativeText = rootView.findViewById(R.id.cooperative_text);
            final TextView cooperativeSubText = rootView.findViewById(R.id.cooperative_sub_text);

            // A minimum points to win of -1 is how the no winners or losers option is stored; it
            // also switches the two radio labels to higher better and lower better.
            boolean winnersLosers = mGame.getMinPointsToWin() != null && mGame.getMinPointsToWin() == -1;
            noWinnersLosers.setChecked(winnersLosers);

            higherHigher.setText(winnersLosers ? R.string.score_type_higher_better : R.string.highest_wins);
            lowerHigher.setText(winnersLosers ? R.string.score_type_lower_better : R.string.lowest_wins);

            // No scores takes precedence over the score direction when choosing which radio button
            // starts checked.
            if (mGame.getNoPoints()) {
                noPoints.setChecked(true);
            } else if (mGame.getHighestScoreWins()) {
                higherHigher.setChecked(true);
            } else {
                lowerHigher.setChecked(true);
            }

            // Change listeners are attached after the initial checks, so filling the controls does
            // not trigger the scoring handlers.
            noWinnersLosers.setOnCheckedChangeListener((view, isChecked) -> onNoWinnersLosersChanged(higherHigher, winnersLosers, lowerHigher, view, isChecked));

            higherHigher.setOnCheckedChangeListener((compoundButton, isChecked) -> onHighestWinsChecked(compoundButton, isChecked));
            lowerHigher.setOnCheckedChangeListener((compoundButton, isChecked) -> onLowestWinsChecked(compoundButton, isChecked));
            noPoints.setOnCheckedChangeListener((compoundButton, isChecked) -> onNoScoresChecked(compoundButton, isChecked));
            coop.setChecked(mGame.getCooperative());
            playInTeams.setChecked(mGame.getUsesTeams());

            coop.setOnCheckedChangeListener((compoundButton, isChecked) -> onCooperativeChanged(compoundButton, isChecked));
            playInTeams.setOnCheckedChangeListener((compoundButton, isChecked) -> onPlayInTeamsChanged(compoundButton, isChecked));


            RelativeLayout linkToBggRow = rootView.findViewById(R.id.linkToBggRow);
            // An editable link opens the search with whatever is in the name field; a locked link
            // only explains why it cannot be changed.
            if (bggLinkCanBeChanged()) {
                linkToBggRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        linkToBgg(gameNameView.getText().toString(), false, null);
                    }
                });
            } else {
                linkToBggRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.alert_cant_change_bgg_link_title))
                                .setMessage(getActivity().getString(R.string.alert_cant_change_bgg_link_prompt))
                                .setPositiveButton(getActivity().getString(R.string.alert_OK), null);

                        builder.create().show();
                    }
                });
            }
            ImageButton menuButton = rootView.findViewById(R.id.menuButton);

            // The popup's remove action sets the BGG id to 0, which the rest of this class treats
            // as unlinked, and refreshes the link labels.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.context_game_bgg_link, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int menuId = menuItem.getItemId();
                            if (menuId == R.id.menu_remove_link) {
                                setDirty(true);
                                mGame.setBggId(0);
                                setBggLink(getView());
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            RelativeLayout noWinnersLosersRow = rootView.findViewById(R.id.no_winners_losers_row);
            // Tapping the row flips the switch, which runs onNoWinnersLosersChanged through its
            // change listener.
            noWinnersLosersRow.setOnClickListener(vw -> toggleSwitch(noWinnersLosers, vw));

            cooperativeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Toggle switch
                    coop.setChecked(!coop.isChecked());
                }
            });

            RelativeLayout playInTeamsRow = rootView.findViewById(R.id.play_in_teams_row);
            playInTeamsRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playInTeams.setChecked(!playInTeams.isChecked());
                }
            });

            //If searching on BGG was requested, open the BGG search window
            if (AppUtils.getSharedPreferenceBool(getActivity(), "NavSearchGameOnBgg", false)) {
                AppUtils.setSharedPreferenceBool(getActivity(), "NavSearchGameOnBgg", false);

                String defaultName = mGame.getName();
                mGame.setName("");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linkToBgg(defaultName, true, defaultStatus);
                    }
                }, 100);
            }

            // Cleared at the end of setup so user changes from here on mark the screen dirty
            // again.
            pauseSetDirtyChecker = false;
        }
    }

    /**
     * Done on the keyboard removes focus and hides the keyboard; other actions are reported as
     * unhandled so default handling continues.
     */
    private boolean onPreviouslyPlayedEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            handled = true;
        }
        return handled;
    }

    /**
     * Turning on restores the remembered amount; 0 stands for none and -1 for on with no number.
     * setText also fires the amount watcher, which stores the same value: remembered 5 shows "5"
     * and stores 5, and no remembered value shows "0" and stores -1. Turning off remembers the
     * current amount and stores 0.
     */
    private void onPreviouslyPlayedToggled(EditText v, LinearLayout layout, CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            String value = "" + ((previousAmountOfPreviouslyPlayed != null && previousAmountOfPreviouslyPlayed != -1) ? previousAmountOfPreviouslyPlayed : 0);
            v.setText(value);
            mGame.setPreviouslyPlayedAmount((previousAmountOfPreviouslyPlayed != null && previousAmountOfPreviouslyPlayed != 0) ? previousAmountOfPreviouslyPlayed : -1);

            AppUtils.animateVisibility(layout, true, 68);
        } else {
            //Hide the layout
            previousAmountOfPreviouslyPlayed = mGame.getPreviouslyPlayedAmount();
            mGame.setPreviouslyPlayedAmount(0);

            AppUtils.animateVisibility(layout, false, 68);
        }
    }

    /**
     * Adds a copy in memory, hands it to EditActivity as the object to edit, and opens the
     * collection screen; the copy is persisted only by saveChanges.
     */
    private void addCopyToCollection() {
        GameCopy newCopy = addCopyToGame();

        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setEditObject(newCopy);
        }

        pushViewController(new CollectionNavFragment(), true, true, false, mGame, false);
    }

    /**
     * The copy belongs to mGameForCopies but carries mGame's name. Its modification time is now,
     * which is after screenLoadDate, so saveChanges will save it. A pending stateless collection
     * item is applied once and then cleared.
     */
    private GameCopy addCopyToGame() {
        if (copies == null) {
            copies = mGameForCopies.getCopies();
        }

        GameCopy newCopy = new GameCopy();
        newCopy.setGame(mGameForCopies);
        newCopy.setGameName(mGame.getName());
        newCopy.setModificationDateTime(new Date());
        copies.add(newCopy);

        if (firstStatelessCollectionItem != null) {
            //Copy some priv details from the first stateless collection item
            newCopy.setBggCollectionId(firstStatelessCollectionItem.getCollectionId());
            newCopy.copyBasicInfoFromCollectionItem(firstStatelessCollectionItem);
            newCopy.copyPrivateDetailsFromCollectionItem(firstStatelessCollectionItem, false, false);

            firstStatelessCollectionItem = null;
        }
        return newCopy;
    }

    /**
     * The collection screen edits the copies list, or the owning game itself when there are no
     * copies yet.
     */
    private void showCollection() {
        if (getActivity() instanceof EditActivity) {
            ((EditActivity)getActivity()).setEditObject(copies == null || copies.size() == 0 ? mGameForCopies : copies);
        }
        pushViewController(new CollectionNavFragment(), true, true, false, fragmentControllerPusher, false);
    }

    /**
     * Saves the game's edits and the dirty flag so onCreate can restore both after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGame != null) {
            mGame.saveInstanceState(outState);
        }

        outState.putBoolean("gameDirty", isDirty());
    }

    /**
     * Copies the controls into mGame and rejects an empty or duplicate name. A content URI image
     * defers everything to saveImage, which calls this method again. The method then applies any
     * pending relink transfer, deletes removed copies, saves the game, copies and queued plays,
     * and starts the collection and cloud syncs. It returns false only on a name error.
     */
    @Override
    boolean saveChanges() {
        if (mGame != null) {
            EditText nameView = getView().findViewById(R.id.editGameName);
            RadioButton cbHighScoreWins = (RadioButton) getView().findViewById(R.id.radio_highest_wins);
            RadioButton cbNoPoints = (RadioButton) getView().findViewById(R.id.radio_no_scores);
            Switch cbNoWinnersLosers = (Switch)getView().findViewById(R.id.no_winners_losers_switch);
            Switch coopSwitch = getView().findViewById(R.id.cooperative_switch);
            Switch playInTeamsSwitch = getView().findViewById(R.id.play_in_teams_switch);

            mGame.setName(nameView.getText().toString());
            mGame.setNoPoints(cbNoPoints.isChecked());
            // The score direction is written only when scoring is on, so choosing no scores keeps
            // the previous direction stored.
            if (!cbNoPoints.isChecked()) {
                mGame.setHighestScoreWins(cbHighScoreWins.isChecked());
            }
            mGame.setCooperative(coopSwitch.isChecked());
            mGame.setUsesTeams(playInTeamsSwitch.isChecked());
            mGame.setMinPointsToWin(cbNoWinnersLosers.isChecked() ? Integer.valueOf(-1) : null);

            if (mGame.getName() == null || mGame.getName().equals("")) {
                final Snackbar snackbar = Snackbar.make(getView(), getActivity().getString(R.string.error_game_name_empty), Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                snackbar.show();
                return false;
            }

            // Case-insensitive against the other games: "CATAN" is rejected when "Catan" exists.
            // The name is selected and the keyboard shown for correction.
            if (existingGameNames.contains(mGame.getName().toLowerCase())) {
                final Snackbar snackbar = Snackbar.make(getView(), getActivity().getString(R.string.error_game_name_duplicate), Snackbar.LENGTH_LONG)
                        .setAction("Action", null);
                snackbar.show();
                nameView.requestFocus();
                nameView.selectAll();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameView, 0);
                return false;
            }

            //If the image is a content URI, save it in this app
            if (mGame.getLocalImageFileName() != null && mGame.getLocalImageFileName().startsWith("content://")) {
                //Save the image shortly after; saveImage saves the changes again when done
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveImage(true);
                    }
                }, 10);
                return true;
            } else if (mGame.getLocalImageFileName() == null || mGame.getLocalImageFileName().length() == 0) {
                //Delete the old one
                if (originalLocalImageUrl != null && originalLocalImageUrl.length() > 0) {
                    try {
                        File oldFile = new File(new URI(originalLocalImageUrl));
                        if (oldFile.exists()) {
                            boolean success = oldFile.delete();
                            Log.d(getClass().getName(), "Deletion of local image succeeded: " + success);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // After relinking, every play of the game is saved again. When another entry was
            // synced to this one, it becomes the main entry: other entries with its id point their
            // sync uuid at it, its own sync link is cleared, its old copies are deleted, and this
            // game's copies and collection history are saved under it.
            if (bggIdChanged) {
                for (Play play: mGame.getPlays()) {
                    play.saveToDatabase(getActivity());
                }
                //And if this game has other copies its to be merged with, tranfer its copies and history
                if (newMainGame != null && gameCopiesToMove != null) {
                    for (Game game: AppUtils.getDataLoader(getActivity()).getGamesByBggId(newMainGame.getBggId())) {
                        if (!game.getId().equals(newMainGame.getId())) {
                            game.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", newMainGame.getUuid(), game.getMetaData()));
                            game.saveToDatabase(getActivity());
                        }
                    }

                    newMainGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, newMainGame.getMetaData()));
                    //Clear existing copies and add the new ones
                    for (GameCopy copy: newMainGame.getCopies()) {
                        copy.setGame(null);
                        copy.deleteFromDatabase(getActivity(), "App");
                    }
                    newMainGame.resetCopies();
                    for (GameCopy copy: gameCopiesToMove) {
                        copy.setGame(newMainGame);
                        copy.saveToDatabase(getActivity());
                    }
                    newMainGame.setMetaData(AppUtils.setValueForKeyInMetaData("CollectionHistory", historyToCopy, newMainGame.getMetaData()));
                    newMainGame.saveToDatabase(getActivity());
                }
            }

            // After resetCopies, the owner's copies are compared with the working list, and any
            // copy missing from the list was removed on the collection screen and is deleted.
            mGameForCopies.resetCopies();
            for (GameCopy copy: mGameForCopies.getCopies()) {
                if (!copies.contains(copy)) {
                    copy.deleteFromDatabase(getActivity(), "App");
                }
            }
            mGame.saveToDatabase(getActivity());

            // Only copies modified after the screen opened are saved, each marked with
            // VersionEmptiedInApp set to 1 when the copy is empty and 0 otherwise.
            for (GameCopy copy: copies) {
                if (copy.getModificationDateTime() != null && copy.getModificationDateTime().after(screenLoadDate)) {
                    copy.setMetaData(AppUtils.setValueForKeyInMetaData("VersionEmptiedInApp", copy.isEmpty() ? 1 : 0, copy.getMetaData()));
                    copy.saveToDatabase(getActivity());
                }
            }
            mGameForCopies.resetCopies();
            mGameForCopies.updateCollectionHistory();
            // The returned set of games is saved locally here and later sent to the cloud in the
            // sync completion.
            final Set<Game> updatedGames = mGame.organizeGameCopies();

            for (Game game: updatedGames) {
                game.saveToDatabase(getActivity());
            }

            //Save any play changes to the cloud
            if (playsToSaveToCloud.size() > 0) {
                DatabaseHelper dbHelper = AppUtils.getDatabaseHelper(getActivity());

                // A play counts as synced with BGG when its last sync is not before its
                // modification time. Saving changes the modification time, so the sync time is
                // moved to it and written again to keep the play marked as synced. Example: synced
                // at 10:00 and modified at 9:00 is synced; after saving, both carry the new time.
                for (Play play: playsToSaveToCloud) {
                    boolean playWasSynchedWithBgg = play.getLastBggSync() != null && !play.getLastBggSync().before(play.getModificationDateTime());
                    play.saveToDatabase(getActivity());
                    if (playWasSynchedWithBgg) {
                        //Save this again because modificationDateTime has changed
                        play.setLastBggSync(play.getModificationDateTime());
                        dbHelper.update(play);
                    }
                }
            }

            //Sync changes with BGG
            AppUtils.getBggCollectionSyncer().updateCollectionForGameId(mGame.getBggId(), false, false, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                @Override
                public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int numItemsWithoutMetaData, int numItemsWithoutRating, int numItemsWithoutPrice, int numMergeItem, int numAddItem, List<BGGCollectionItem> statelessItems, boolean fromSimpleSync) {
                    if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                        AppUtils.getCloudSyncer(getActivity()).saveGamesToCloud(new ArrayList<>(updatedGames), true, new BGStatsAppComSyncer.SuccessCallback() {
                            @Override
                            public void result(boolean success) {
                                if (playsToSaveToCloud.size() > 0) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(playsToSaveToCloud, true, new Date(), new BGStatsAppComSyncer.SyncCallbackHandler() {
                                        @Override
                                        public void syncDone(boolean success, int errors, int changes, String errorMessage) {
                                            AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                                        }
                                    });
                                } else {
                                    AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                                }
                            }
                        });
                    }

                    if (errorMessage != null) {
                        AppUtils.displayAlert(AppUtils.getMainActivity(), AppUtils.getMainActivity().getString(R.string.collection_sync_alert_title), errorMessage, AppUtils.getMainActivity().getString(R.string.alert_OK), null);
                    }

                }
            });

            //Return the new instance
            if (mGameId == 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("createdObjectId", mGame.getId());
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
            }
        }

        return true;
    }

    /**
     * Copies the image behind a content URI into app storage, scaled to the screen and rotated by
     * its orientation. A SecurityException on the first try opens the document picker, whose
     * result calls this method again with false; on the second try the image is cleared instead.
     * Every path that does not open the picker ends in saveChanges.
     */
    private void saveImage(boolean repeatForSecurity) {
        boolean accessRequested = false;
        try {
            Uri fileUri = Uri.parse(mGame.getLocalImageFileName());
            // An unreadable image throws IOException, which clears the image so the game saves
            // without one.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
            if (bitmap != null) {
                //Scale the image to the screen size before rotating it
                bitmap = AppUtils.scaleToScreen(getActivity(), bitmap);
                bitmap = ImageLoader.rotateImageIfRequired(getActivity(), bitmap, fileUri);
                if (bitmap != null) {
                    //Save the generated image
                    Uri saveUri = mGame.saveGameImage(bitmap);

                    if (saveUri != null) {
                        mGame.setLocalImageFileName(saveUri.toString());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            mGame.setLocalImageFileName(null);
        } catch (SecurityException securityException) {
            if (repeatForSecurity) {
                // Only JPEG documents are offered, and the picker's result comes back as
                // DOC_INTENT_CODE in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/jpeg");

                startActivityForResult(intent, DOC_INTENT_CODE);
                accessRequested = true;
            } else {
                mGame.setLocalImageFileName(null);
            }
        } finally {
            // In finally, so saveChanges runs after a successful copy and after a failure has
            // cleared the image. When the document picker has been opened, its result runs
            // saveImage again instead.
            if (!accessRequested) {
                // A name still holding a content URI means the copy did not succeed; clearing it
                // keeps saveChanges from deferring to saveImage a second time.
                if (mGame.getLocalImageFileName() != null && mGame.getLocalImageFileName().startsWith("content://")) {
                    mGame.setLocalImageFileName(null);
                }
                saveChanges();
            }
        }
    }

    /**
     * The plays returned by saveScoringSettingsInPlays are queued before the cooperative flag
     * changes, and saveChanges saves them locally and in the cloud.
     */
    private void onCooperativeChanged(CompoundButton compoundButton, boolean isChecked) {
        playsToSaveToCloud.addAll(mGame.saveScoringSettingsInPlays());
        mGame.setCooperative(isChecked);
        setDirty(true);
    }

    private void onPlayInTeamsChanged(CompoundButton compoundButton, boolean isChecked) {
        mGame.setUsesTeams(isChecked);
        setDirty(true);
    }

    /**
     * Radio buttons report both the newly checked and the unchecked button; each handler acts only
     * on the checked one, so one change runs one handler.
     */
    private void onNoScoresChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            playsToSaveToCloud.addAll(mGame.saveScoringSettingsInPlays());

            mGame.setNoPoints(true);
            setDirty(true);
        }
    }

    /**
     * Lowest wins implies scoring is on, so no points is cleared as well; affected plays are
     * queued for saving first.
     */
    private void onLowestWinsChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            playsToSaveToCloud.addAll(mGame.saveScoringSettingsInPlays());

            mGame.setHighestScoreWins(false);
            mGame.setNoPoints(false);
            setDirty(true);
        }
    }

    /**
     * Highest wins also turns scoring on; affected plays are queued before the change, as in the
     * other scoring handlers.
     */
    private void onHighestWinsChecked(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            playsToSaveToCloud.addAll(mGame.saveScoringSettingsInPlays());

            mGame.setHighestScoreWins(true);
            mGame.setNoPoints(false);
            setDirty(true);
        }
    }

    /**
     * Checked stores -1 as the minimum points to win and unchecked stores null; the radio labels
     * finally follow isChecked, showing higher and lower better when checked and highest and
     * lowest wins otherwise.
     */
    private void onNoWinnersLosersChanged(RadioButton higherHigher, boolean winnersLosers, RadioButton lowerHigher, CompoundButton v, boolean isChecked) {
        playsToSaveToCloud.addAll(mGame.saveScoringSettingsInPlays());

        mGame.setMinPointsToWin(isChecked ? Integer.valueOf(-1) : null);
        setDirty(true);
        higherHigher.setText(winnersLosers ? R.string.score_type_higher_better : R.string.highest_wins);
        lowerHigher.setText(winnersLosers ? R.string.score_type_lower_better : R.string.lowest_wins);

        higherHigher.setText(!isChecked ? R.string.highest_wins : R.string.score_type_higher_better);
        lowerHigher.setText(!isChecked ? R.string.lowest_wins : R.string.score_type_lower_better);
    }

    /**
     * Flipping the switch fires its change listener, so the row tap runs the same handler as
     * tapping the switch.
     */
    static void toggleSwitch(Switch cb, View vw) {
        cb.setChecked(!cb.isChecked());
    }

    /**
     * Builds the search screen's extras: the search text unless empty, isNewGame for an automatic
     * search so cancelling closes the activity, the default status, and the current BGG id plus
     * game id when linked. The result arrives in handleSearchBggResult.
     */
    private void linkToBgg(String initialSearchString, boolean autoSearch, CollectionStatus defaultStatus) {
        Intent searchIntent = new Intent(getActivity(), SearchBGGActivity.class);
        Bundle searchBundle = new Bundle();
        if (!initialSearchString.equals("")) {
            searchBundle.putString("searchString", initialSearchString);
        }
        if (autoSearch) {
            searchBundle.putBoolean("isNewGame", true);
        }
        if (defaultStatus != null) {
            searchBundle.putSerializable(ARG_DEFAULT_STATUS, defaultStatus);
        }

        if (mGame.getBggId() != null) {
            searchBundle.putInt("existingBggId", mGame.getBggId());
            if (mGame.getId() != null) {
                searchBundle.putLong("updatingGameId", mGame.getId());
            }
        }

        searchIntent.putExtras(searchBundle);
        searchBggLauncher.launch(searchIntent);
    }

    /**
     * Needs copies to be loaded, as onResume does before calling it. Unlinked games, and games
     * whose collection check ended in PostFailed, can always be relinked; otherwise any copy tied
     * to a BGG collection item with a positive id locks the link.
     */
    private boolean bggLinkCanBeChanged() {
        if ((mGame.getBggId() == null || mGame.getBggId() == 0)) {
            return true;
        }

        if (collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.PostFailed) {
            return true;
        }

        if (copies.size() > 0) {
            //A copy that is linked to a BGG collection item locks the link
            for (GameCopy copy: copies) {
                if (copy.getBggCollectionId() != null && copy.getBggCollectionId() > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sorts the owner's copy list in place: copies with a version id first in descending id order,
     * then copies with no version id ordered by uuid. Example: version ids 5, null and 12 sort as
     * 12, 5, null.
     */
    private void loadOrderedGameCopies() {
        copies = mGameForCopies.getCopies();

        Collections.sort(copies, new Comparator<GameCopy>() {
            @Override
            public int compare(GameCopy copy1, GameCopy copy2) {
                if (isNullOrZero(copy1.getBggVersionId()) && !isNullOrZero(copy2.getBggVersionId())) {
                    //Copy versions without version ID further down
                    return 1;
                } else if (isNullOrZero(copy2.getBggVersionId()) && !isNullOrZero(copy1.getBggVersionId())) {
                    return -1;
                } else if (isNullOrZero(copy1.getBggVersionId()) && isNullOrZero(copy2.getBggVersionId())) {
                    //If they're both without version ID, order them alphabetcally so at least the order is consistent
                    if (copy1.getUuid() == null || copy2.getUuid() == null) return 0;
                    return copy1.getUuid().compareTo(copy2.getUuid());
                } else {
                    return copy2.getBggVersionId().compareTo(copy1.getBggVersionId());
                }
            }
        });
    }

    private boolean isNullOrZero(Integer value) {
        return value == null || value == 0;
    }




    /**
     * Only non-null values are put into the arguments; without a game id, onCreate reads 0 and
     * starts a new game.
     */
    public static GameEditFragment newInstance(Long gameId, String suggestedName, CollectionStatus defaultStatus) {
        GameEditFragment fragment = new GameEditFragment();
        Bundle args = new Bundle();
        if (gameId != null) {
            args.putLong(ARG_GAME, gameId);
        }
        if (suggestedName != null) {
            args.putString(ARG_SUGGESTED_NAME, suggestedName);
        }
        if (defaultStatus != null) {
            args.putSerializable(ARG_DEFAULT_STATUS, defaultStatus);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws the properties and game type sections from mGame and attaches each click listener
     * once. Every setter path ends by calling this method again. It returns at once when there is
     * no view.
     */
    private void updatePropertiesDisplay(View rootView) {
        if (rootView == null) return;

        final View propertyDataMessage = rootView.findViewById(R.id.propertyDataMessage);
        final ImageView resetPropertiesIcon = rootView.findViewById(R.id.resetPropertiesIcon);

        boolean hasData = false;
        // Any positive play time, player count or age counts as property data.
        if (mGame.getMinPlayTime() != null && mGame.getMinPlayTime() > 0
            || mGame.getMaxPlayTime() != null && mGame.getMaxPlayTime() > 0
            || mGame.getMinPlayerCount() != null && mGame.getMinPlayerCount() > 0
            || mGame.getMaxPlayerCount() != null && mGame.getMaxPlayerCount() > 0
            || mGame.getMinAge() != null && mGame.getMinAge() > 0) {
            hasData = true;
        }

        Object manualPropertiesMetaData = AppUtils.valueForKeyInMetaData("GameHasManualProperties", mGame.getMetaData());
        // The manual flag may be stored as Integer 1 or Boolean true; setValueAlert and the game
        // type setters store 1 and resetProperties stores 0.
        boolean hasManualProperties = (manualPropertiesMetaData instanceof Integer && ((Integer)manualPropertiesMetaData == 1))
                || (manualPropertiesMetaData instanceof Boolean && (Boolean) manualPropertiesMetaData == true);

        // The message shows only for a linked game that has property data not marked as manually
        // edited.
        if (hasData && mGame.getBggId() != null && mGame.getBggId() > 0) {
            if (manualPropertiesMetaData == null || !hasManualProperties) {
                propertyDataMessage.setVisibility(View.VISIBLE);
            } else {
                propertyDataMessage.setVisibility(View.GONE);
            }
        } else {
            propertyDataMessage.setVisibility(View.GONE);
        }

        // Reloading properties needs a BGG id, so the reset icon is shown only for a linked game.
        if (mGame.getBggId() != null && mGame.getBggId() > 0) {
            resetPropertiesIcon.setVisibility(View.VISIBLE);
        } else {
            resetPropertiesIcon.setVisibility(View.GONE);
        }

        if (!resetPropertiesIcon.hasOnClickListeners()) {
            resetPropertiesIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When properties were edited by hand, the reload asks for confirmation first,
                    // since reloading overwrites them.
                    if (manualPropertiesMetaData != null && hasManualProperties) {
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.reload_properties_dialog_title))
                                .setMessage(getString(R.string.reload_properties_dialog_text))
                                .setPositiveButton(getString(R.string.alert_reload_properties_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetProperties();
                                    }
                                }).setNegativeButton(getString(R.string.alert_cancel_button), null)
                                .create();

                        alert.show();
                    } else {
                        resetProperties();
                    }
                }
            });
        }

        {
            //Figure out the game type
            ImageView baseGameIcon = rootView.findViewById(R.id.gameTypeBaseIcon);
            TextView baseGameLabel = rootView.findViewById(R.id.gameTypeBaseLabel);
            ImageView expansionIcon = rootView.findViewById(R.id.gameTypeExpansionIcon);
            TextView expansionLabel = rootView.findViewById(R.id.gameTypeExpansionLabel);
            ImageView bothIcon = rootView.findViewById(R.id.gameTypeBothIcon);
            TextView bothLabel = rootView.findViewById(R.id.gameTypeBothLabel);

            // Base and expansion flags map onto three choices: base only, expansion only, or both.
            // The both icon is filled only when both flags are true, and the base and expansion
            // icons follow their own flags.
            if (mGame.getBaseGame() != null && mGame.getBaseGame()) {
                baseGameIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_base));

                if (mGame.getExpansion() != null && mGame.getExpansion()) {
                    bothIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_both));
                } else {
                    bothIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_both_outline));
                }
            } else {
                baseGameIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_base_outline));
                bothIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_both_outline));
            }

            if (mGame.getExpansion() != null && mGame.getExpansion()) {
                expansionIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_expansion));
            } else {
                expansionIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.game_type_expansion_outline));
            }

            if (!baseGameIcon.hasOnClickListeners()) {
                baseGameIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);

                        setBaseGame();
                    }
                });
            }
            if (!baseGameLabel.hasOnClickListeners()) {
                baseGameLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);

                        setBaseGame();
                    }
                });
            }

            if (!expansionIcon.hasOnClickListeners()) {
                expansionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);

                        setExpansion();
                    }
                });
            }
            if (!expansionLabel.hasOnClickListeners()) {
                expansionLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);

                        setExpansion();
                    }
                });
            }

            if (!bothIcon.hasOnClickListeners()) {
                bothIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);

                        setBoth();
                    }
                });
            }
            if (!bothLabel.hasOnClickListeners()) {
                bothLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.provideHapticFeedback(v, false);

                        setBoth();
                    }
                });
            }
        }

        //Figure out which properties we need to show
        final TextView playerCountMin = rootView.findViewById(R.id.playerCountMinValue);
        final TextView playerCountMax = rootView.findViewById(R.id.playerCountMaxValue);
        final TextView playTimeMin = rootView.findViewById(R.id.playTimeMinValue);
        final TextView playTimeMax = rootView.findViewById(R.id.playTimeMaxValue);
        final TextView minAge = rootView.findViewById(R.id.minAgeMinValue);
        final TextView yearPublished = rootView.findViewById(R.id.yearPublishedValue);
        final TextView designers = rootView.findViewById(R.id.designersValue);

        // Null or 0 shows the inline "any" text for counts, times and age; year and designers show
        // "-" instead.
        String anyText = getString(R.string.any_inline);
        playerCountMin.setText((mGame.getMinPlayerCount() != null && mGame.getMinPlayerCount() != 0) ? mGame.getMinPlayerCount() + "" : anyText);
        playerCountMax.setText((mGame.getMaxPlayerCount() != null && mGame.getMaxPlayerCount() != 0) ? mGame.getMaxPlayerCount() + "" : anyText);
        playTimeMin.setText((mGame.getMinPlayTime() != null && mGame.getMinPlayTime() != 0) ? mGame.getMinPlayTime() + "" : anyText);
        playTimeMax.setText((mGame.getMaxPlayTime() != null && mGame.getMaxPlayTime() != 0) ? mGame.getMaxPlayTime() + "" : anyText);
        minAge.setText((mGame.getMinAge() != null && mGame.getMinAge() != 0) ? mGame.getMinAge() + "" : anyText);
        yearPublished.setText((mGame.getBggYear() != null && mGame.getBggYear() != 0) ? mGame.getBggYear() + "" : "-");
        designers.setText((mGame.getDesigners() != null && mGame.getDesigners().length() != 0) ? mGame.getDesigners() : "-");

        if (!playerCountMin.hasOnClickListeners()) {
            playerCountMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inner validity check is not consulted, because setValueAlert wraps this
                    // callback with its own check and forwards only the integer value.
                    setValueAlert(getString(R.string.set_minimum_player_count), mGame.getMinPlayerCount(), null, new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setMinPlayerCount(intValue);
                        }
                    });
                }
            });
        }
        if (!playerCountMax.hasOnClickListeners()) {
            playerCountMax.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValueAlert(getString(R.string.set_maximum_player_count), mGame.getMaxPlayerCount(), null, new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setMaxPlayerCount(intValue);
                        }
                    });
                }
            });
        }
        if (!playTimeMin.hasOnClickListeners()) {
            playTimeMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValueAlert(getString(R.string.set_minimum_play_time), mGame.getMinPlayTime(), null, new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setMinPlayTime(intValue);
                        }
                    });
                }
            });
        }
        if (!playTimeMax.hasOnClickListeners()) {
            playTimeMax.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValueAlert(getString(R.string.set_maximum_play_time), mGame.getMaxPlayTime(), null, new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setMaxPlayTime(intValue);
                        }
                    });
                }
            });
        }
        if (!minAge.hasOnClickListeners()) {
            minAge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValueAlert(getString(R.string.set_min_age), mGame.getMinAge(), null, new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setMinAge(intValue);
                        }
                    });
                }
            });
        }

        // The year is edited through the same wrapper, so setting it also marks the properties as
        // manually edited.
        if (!yearPublished.hasOnClickListeners()) {
            yearPublished.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValueAlert(getString(R.string.year_published), mGame.getBggYear(), "", new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setBggYear(intValue);
                        }
                    });
                }
            });
        }

        if (!designers.hasOnClickListeners()) {
            designers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Designers go straight to AppUtils.setValueAlert as text, so this edit does
                    // not set the manual properties flag; it marks the screen dirty and redraws
                    // itself.
                    AppUtils.setValueAlert(getActivity(), getString(R.string.designers), null, (mGame.getDesigners() == null ? "" : mGame.getDesigners()), null, new AppUtils.SetValueCallback() {
                        @Override
                        public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            return true;
                        }

                        @Override
                        public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                            mGame.setDesigners(stringValue);

                            setDirty(true);
                            updatePropertiesDisplay(getView());
                        }
                    }, "", null);
                }
            });
        }
    }

    /**
     * Wraps an integer property edit: the value is passed on to the callback, then
     * GameHasManualProperties is set to 1, the screen is marked dirty and the properties are
     * redrawn. The wrapper accepts every value.
     */
    private void setValueAlert(String title, final Integer value, String padValue, final AppUtils.SetValueCallback callback) {
        AppUtils.setValueAlert(getActivity(), title, value, null, null, new AppUtils.SetValueCallback() {
            @Override
            public boolean isValidValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                return true;
            }

            @Override
            public void setValue(Integer intValue, String stringValue, BigDecimal bigDecimalValue) {
                callback.setValue(intValue, null, null);
                mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 1, mGame.getMetaData()));
                setDirty(true);
                updatePropertiesDisplay(getView());
            }
        }, padValue, null);
    }

    /**
     * A linked game shows its BGG name, id, year and designers, and the menu button appears only
     * when bggLinkCanBeChanged allows it; an unlinked game shows the find prompt and no menu.
     */
    private void setBggLink(View rootView) {
        TextView bggLink = rootView.findViewById(R.id.linkToBGG);
        TextView linkStatus = rootView.findViewById(R.id.linkStatus);
        ImageButton menuButton = rootView.findViewById(R.id.menuButton);

        if (mGame.getBggId() != null && mGame.getBggId() != 0) {
            bggLink.setText("BGG: " + mGame.getBggName());
            linkStatus.setText(String.format(getString(R.string.game_bgg_link_details), mGame.getBggId(), mGame.getBggYear(),
                    mGame.getDesigners() == null ? getString(R.string.unknown_designer) : mGame.getDesigners()));

            if (bggLinkCanBeChanged()) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setVisibility(View.GONE);
            }
        } else {
            bggLink.setText(getString(R.string.label_find_on_bgg));
            linkStatus.setText(getString(R.string.game_not_linked));
            menuButton.setVisibility(View.GONE);
        }
    }

    /**
     * Already base only does nothing and leaves the screen clean; otherwise the flags become base
     * only and are marked as manual properties.
     */
    private void setBaseGame() {
        if (mGame.getBaseGame() != null && mGame.getBaseGame() && (mGame.getExpansion() == null || !mGame.getExpansion())) {
            return;
        }

        setDirty(true);
        mGame.setBaseGame(true);
        mGame.setExpansion(false);
        mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 1, mGame.getMetaData()));

        updatePropertiesDisplay(getView());
    }

    /**
     * Already expansion only does nothing; otherwise the game becomes expansion only and its
     * properties are marked manual.
     */
    private void setExpansion() {
        if (mGame.getExpansion() != null && mGame.getExpansion() && (mGame.getBaseGame() == null || !mGame.getBaseGame())) {
            return;
        }

        setDirty(true);
        mGame.setBaseGame(false);
        mGame.setExpansion(true);
        mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 1, mGame.getMetaData()));

        updatePropertiesDisplay(getView());
    }

    /**
     * Already both does nothing; otherwise both flags are set and the properties are marked
     * manual.
     */
    private void setBoth() {
        if (mGame.getBaseGame() != null && mGame.getBaseGame() && mGame.getExpansion() != null && mGame.getExpansion()) {
            return;
        }

        setDirty(true);
        mGame.setBaseGame(true);
        mGame.setExpansion(true);
        mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 1, mGame.getMetaData()));

        updatePropertiesDisplay(getView());
    }

    /**
     * Reloads properties for the current BGG id. Exactly one returned thing is copied into mGame,
     * with the manual flag set to 0 and the screen marked dirty; any other result shows an alert.
     * The progress bar is swapped back and the section redrawn on the UI thread through
     * runOnUiThread.
     */
    private void resetProperties() {
        final ProgressBar resetProgress = getView().findViewById(R.id.resetProgress);
        final ImageView resetPropertiesIcon = getView().findViewById(R.id.resetPropertiesIcon);

        resetProgress.setVisibility(View.VISIBLE);
        resetPropertiesIcon.setVisibility(View.INVISIBLE);

        //Load properties from BGG
        BGGThingXmlReader reader = new BGGThingXmlReader();
        reader.readDetailsForGameIds(Collections.singletonList(mGame.getBggId()), new BGGThingXmlReader.ReadCollectionReturnHandler() {
            @Override
            public void completion(final List<BGGThing> things, boolean success, String errorMessage) {
                if (things != null && things.size() == 1) {
                    mGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameHasManualProperties", 0, mGame.getMetaData()));
                    BGGXmlQueuer.putXmlThingIntoGame(things.get(0), mGame, false, getActivity());
                    setDirty(true);
                } else {
                    AppUtils.displayAlert(getActivity(), getString(R.string.alert_could_not_load_properties_title), getString(R.string.alert_could_not_load_properties_text), getString(R.string.alert_cancel_button), null);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetProgress.setVisibility(View.GONE);
                        resetPropertiesIcon.setVisibility(View.VISIBLE);
                        updatePropertiesDisplay(getView());
                    }
                });
            }
        });
    }

    /**
     * Status icon priority: a spinner while loading; with syncing on but automatic syncing off,
     * the unknown icon when automatic checks are off or changes are pending; otherwise a warning
     * for any status besides Done and None.
     */
    private void updateCollectionSyncStatus(View rootView) {
        if (rootView == null) return;

        final ProgressBar progressBar = rootView.findViewById(R.id.collectionProgressBar);
        final ImageView statusImage = rootView.findViewById(R.id.statusImage);
        final BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();

        statusImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        if (collectionLoading) {
            //Show the progress bar
            progressBar.setVisibility(View.VISIBLE);
        } else if (collSyncer.isSyncEnabled() && !collSyncer.shouldSyncChangesAutomatically()) {
            boolean shouldCheckForChanges = collSyncer.shouldCheckForChanges();
            if (!shouldCheckForChanges || collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.Pending) {
                //Can check for updates on request
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.small_status_unknown));
            }
        } else if (collectionLoadStatus != BGGPlaySyncer.BGGSyncStatus.Done && collectionLoadStatus != BGGPlaySyncer.BGGSyncStatus.None) {
            //Show an error image
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.small_warning));
        }
    }

    /**
     * Compares this game's collection with BGG. Unlinked games, or disabled automatic checks, are
     * marked Done at once. Otherwise the spinner shows until the completion sets the status and
     * redraws the icon.
     */
    private void checkForUpdatesOnBgg() {
        final BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();

        if (mGame == null || mGame.getBggId() == null || mGame.getBggId() == 0 || !collSyncer.shouldCheckForChanges()) {
            collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.Done;
            return;
        }

        collectionLoading = true;
        updateCollectionSyncStatus(getView());

        collSyncer.updateCollectionForGameId(mGame.getBggId(), !collSyncer.shouldSyncChangesAutomatically(), true, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
            @Override
            public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int numItemsWithoutMetaData, int numItemsWithoutRating, int numItemsWithoutPrice, int numMergeItem, int numAddItem, List<BGGCollectionItem> statelessItems, boolean fromSimpleSync) {
                // Any diff other than NoDifference means the local and BGG collections differ.
                updateCollectionErrorMessage = errorMessage;

                boolean changeNeedsSyncing = false;
                for (CollectionSyncDiff diff: diffs) {
                    if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                        changeNeedsSyncing = true;
                        break;
                    }
                }
                if (statelessItems != null && statelessItems.size() > 0) {
                    //Save info, may be needed if a new copy gets added or updated
                    firstStatelessCollectionItem = statelessItems.get(0);
                }

                collectionLoading = false;
                collectionLoadStatus = status;

                // With automatic syncing off, differences become Pending, which lets the status
                // icon offer a manual check.
                if (!collSyncer.shouldSyncChangesAutomatically() && changeNeedsSyncing) {
                    collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.Pending;
                }

                // With automatic syncing on, a successful check with differences updates the
                // owner's collection history, saves it, sends mGame to the cloud when cloud sync
                // is on, and reloads the working copies.
                if (status == BGGPlaySyncer.BGGSyncStatus.Done && changeNeedsSyncing && collSyncer.shouldSyncChangesAutomatically()) {
                    //Store the synced collection
                    mGameForCopies.updateCollectionHistory();
                    mGameForCopies.saveToDatabase(getActivity());
                    //Save the game in the cloud
                    if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                        ArrayList<Game> syncGames = new ArrayList<>();
                        syncGames.add(mGame);
                        AppUtils.getCloudSyncer(getActivity()).saveGamesToCloud(syncGames, true, new BGStatsAppComSyncer.SuccessCallback() {
                            @Override
                            public void result(boolean success) {
                                AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                            }
                        });
                    }
                    //Reset copies
                    mGameForCopies.resetCopies();
                    copies = mGameForCopies.getCopies();
                }

                // The first PostFailed triggers a merged-game lookup; a returned id replaces the
                // BGG id and the check runs again. checkedForBggIdChange keeps this to one retry,
                // and the icon is redrawn by that later run.
                if (status == BGGPlaySyncer.BGGSyncStatus.PostFailed && !checkedForBggIdChange) {
                    checkedForBggIdChange = true;

                    BGGXmlQueuer.checkForMergedGame(getActivity(), mGame.getBggId(), new BGGXmlQueuer.CheckForMergedGameResult() {
                        @Override
                        public void done(Integer newId) {
                            if (newId != null) {
                                mGame.setBggId(newId);
                            }
                            checkForUpdatesOnBgg();
                        }
                    });
                } else {
                    updateCollectionSyncStatus(getView());
                }
            }
        });
    }

    /**
     * Static entry points that forward to the private instance handlers of the given fragment;
     * each passes its arguments through unchanged.
     */
    static void handleSearchBggResult(GameEditFragment fragment, ActivityResult result) {
        fragment.handleSearchBggResult(result);
    }

    /**
     * Flips the switch through toggleSwitch, so the switch's own change listener runs.
     */
    static void onNoWinnersLosersRowClicked(Switch cb, View vw) {
        toggleSwitch(cb, vw);
    }

    /**
     * Forwards to the instance method, which restores the pre-selection name and hides the icon.
     */
    static void resetNameToOriginal(GameEditFragment fragment, EditText gameNameView, ImageView resetNameIcon, View root) {
        fragment.resetNameToOriginal(gameNameView, resetNameIcon, root);
    }

    /**
     * Forwards the switch change so the amount is remembered or restored as in the instance
     * method.
     */
    static void onPreviouslyPlayedToggled(GameEditFragment fragment, EditText v, LinearLayout layout, CompoundButton compoundButton, boolean isChecked) {
        fragment.onPreviouslyPlayedToggled(v, layout, compoundButton, isChecked);
    }

    static boolean onPreviouslyPlayedEditorAction(GameEditFragment fragment, TextView v, int actionId, KeyEvent event) {
        return fragment.onPreviouslyPlayedEditorAction(v, actionId, event);
    }

    /**
     * Forwards so the minimum points value, dirty flag and radio labels update together.
     */
    static void onNoWinnersLosersChanged(GameEditFragment fragment, RadioButton higherHigher, boolean winnersLosers, RadioButton lowerHigher, CompoundButton v, boolean isChecked) {
        fragment.onNoWinnersLosersChanged(higherHigher, winnersLosers, lowerHigher, v, isChecked);
    }

    /**
     * Forwards; affected plays are queued before the cooperative flag changes.
     */
    static void onCooperativeChanged(GameEditFragment fragment, CompoundButton compoundButton, boolean isChecked) {
        fragment.onCooperativeChanged(compoundButton, isChecked);
    }

    static void onPlayInTeamsChanged(GameEditFragment fragment, CompoundButton compoundButton, boolean isChecked) {
        fragment.onPlayInTeamsChanged(compoundButton, isChecked);
    }

    /**
     * Forwards; only a checked event changes scoring.
     */
    static void onNoScoresChecked(GameEditFragment fragment, CompoundButton compoundButton, boolean isChecked) {
        fragment.onNoScoresChecked(compoundButton, isChecked);
    }

    static void onLowestWinsChecked(GameEditFragment fragment, CompoundButton compoundButton, boolean isChecked) {
        fragment.onLowestWinsChecked(compoundButton, isChecked);
    }

    static void onHighestWinsChecked(GameEditFragment fragment, CompoundButton compoundButton, boolean isChecked) {
        fragment.onHighestWinsChecked(compoundButton, isChecked);
    }
}
