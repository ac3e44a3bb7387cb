/*
 * Runs a search screen that queries a board game scraper, shows the hits in a list and returns the
 * user's pick to the calling activity as a result intent. onCreate reads the launch extras and,
 * only for a new game, shows the collection status and version switches that share the statusToSet
 * field and two inverted preferences. Picking a game goes through selectGame, or through
 * selectVersion and then the version list callback, which reuses selectedGame. Both end in
 * selectGameAndVersion, which reads the game's details and then its stateless collection items
 * before it sets the result and finishes. Back and the home button return a result marked as
 * cancelled.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyBGGSearchAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameScraper;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGGame;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingVersion;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.fragments.SelectableListFragment;
import nl.pelnotia.boardgamestats.fragments.VersionListFragment;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class SearchBGGActivity extends NavigationActivity implements SelectableListFragment.OnSelectableListFragmentInteractionListener {

    /**
     * When the launch extras hold a search string, onCreate submits it as the query at once. When
     * this is null, the search field gets focus instead.
     */
    private String searchImmediateString = null;
    /**
     * Chooses the title, whether the status and version controls are shown, and whether adding
     * without a link is offered. It is also sent back when the screen is cancelled.
     */
    private boolean isNewGame = false;
    /**
     * Not null after onCreate. Each popup choice replaces it with a new object holding at most one
     * status. It goes into a result only when the status switch is checked and statusCount() is
     * above zero.
     */
    private CollectionStatus statusToSet;
    SearchView searchView;
    private MyBGGSearchAdapter searchAdapter;
    TextView collectionStatusValue;
    Switch setCollectionStatusSwitch;
    Switch selectSpecificVersionSwitch;
    /**
     * Set by selectGame and selectVersion. The version list callback reads it later. If it is
     * still null there, selectGameAndVersion returns without producing a result.
     */
    private BGGGame selectedGame;
    /**
     * Both ids default to 0 when the extra is absent. They are only handed to the search adapter.
     */
    private int existingBggId = 0;
    private long updatingGameId = 0;

    /**
     * Reads the extras, sets the title, wires the status controls for a new game or hides them,
     * sets up the buttons, the search listener and the list adapter. It ends by submitting the
     * preset query or focusing the search field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the defaults stay: no preset query, not a new game, no default status and
        // both ids 0.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            searchImmediateString = extras.getString("searchString");
            if (extras.getBoolean("isNewGame")) {
                isNewGame = true;
            }
            // getSerializable yields null when the key is missing. The check below turns that into
            // an empty status.
            statusToSet = (CollectionStatus) extras.getSerializable("defaultStatus");
            existingBggId = extras.getInt("existingBggId", 0);
            updatingGameId = extras.getLong("updatingGameId", 0);
        }
        if (isNewGame) {
            setTitle(R.string.search_game_to_add_title);
        } else {
            setTitle(getString(R.string.search_game_to_link_title));
        }
        // Guarantees that the later statusCount() and bestStatusString() calls never run on null.
        if (statusToSet == null) {
            statusToSet = new CollectionStatus();
        }

        searchView = findViewById(R.id.searchView);
        Button searchBggButton = findViewById(R.id.searchBggButton);
        Button addWithoutLinkButton = findViewById(R.id.addWithoutLinkButton);
        TextView collectionStatusLabel = findViewById(R.id.setCollectionStatusLabel);
        collectionStatusValue = findViewById(R.id.setCollectionStatusValue);
        ImageButton statusDropdownButton = findViewById(R.id.statusDropdownButton);
        setCollectionStatusSwitch = findViewById(R.id.setCollectionStatusSwitch);
        selectSpecificVersionSwitch = findViewById(R.id.selectSpecificVersionSwitch);
        TextView selectSpecificVersionLabel = findViewById(R.id.selectSpecificVersionLabel);

        if (isNewGame) {
            // A status with no flags shows the capitalised "none" text. Otherwise bestStatusString
            // picks the label.
            collectionStatusValue.setText(statusToSet.statusCount() == 0 ? getString(R.string.collectionstatus_none_cap) : statusToSet.bestStatusString(this));
            // The preference stores the inverse of the switch. Example: default status owned with
            // the preference false gives checked; a status count of 0 gives unchecked whatever the
            // preference says.
            setCollectionStatusSwitch.setChecked(statusToSet.statusCount() != 0 && !AppUtils.getSharedPreferenceBool(this, "DontSetNewGameStatusByDefault", false));
            // A specific version can only be chosen while a status will be set.
            selectSpecificVersionSwitch.setEnabled(setCollectionStatusSwitch.isChecked());
            if (setCollectionStatusSwitch.isChecked()) {
                selectSpecificVersionSwitch.setChecked(!AppUtils.getSharedPreferenceBool(this, "DontSelectNewGameVersion", false));
            } else {
                // The preference is read before the forced uncheck and written back after it. That
                // way the off state caused by the status switch is never saved as the user's
                // version choice.
                boolean oldPref = AppUtils.getSharedPreferenceBool(this, "DontSelectNewGameVersion", false);
                selectSpecificVersionSwitch.setChecked(false);
                AppUtils.setSharedPreferenceBool(this, "DontSelectNewGameVersion", oldPref);
            }
            // The value label and the dropdown arrow both open the same status popup on the shared
            // statusToSet.
            collectionStatusValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCollectionStatusPopup(v, statusToSet);
                }
            });
            statusDropdownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCollectionStatusPopup(v, statusToSet);
                }
            });
            // Keeps the version switch in step with this one and saves the inverse of the new
            // state. Turning it on with no status chosen opens the popup; dismissing that popup
            // without a choice turns the switch back off.
            setCollectionStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectSpecificVersionSwitch.setEnabled(setCollectionStatusSwitch.isChecked());
                    if (setCollectionStatusSwitch.isChecked()) {
                        selectSpecificVersionSwitch.setChecked(!AppUtils.getSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", false));
                    } else {
                        // Here the version listener is attached, so setChecked(false) makes it
                        // save true. Writing oldPref back afterwards undoes that.
                        boolean oldPref = AppUtils.getSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", false);
                        selectSpecificVersionSwitch.setChecked(false);
                        AppUtils.setSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", oldPref);
                    }
                    // Saved inverted, so the default false means a status is set for new games.
                    AppUtils.setSharedPreferenceBool(SearchBGGActivity.this, "DontSetNewGameStatusByDefault", !isChecked);

                    if (isChecked && statusToSet.statusCount() == 0) {
                        showCollectionStatusPopup(collectionStatusValue, statusToSet);
                    }

                }
            });
            selectSpecificVersionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves the inverse too, so a missing preference means a version is selected
                    // by default.
                    AppUtils.setSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", !isChecked);
                }
            });
        } else {
            // When linking rather than adding, none of the status or version controls are shown.
            setCollectionStatusSwitch.setVisibility(View.GONE);
            collectionStatusLabel.setVisibility(View.GONE);
            collectionStatusValue.setVisibility(View.GONE);
            statusDropdownButton.setVisibility(View.GONE);
            selectSpecificVersionSwitch.setVisibility(View.GONE);
            selectSpecificVersionLabel.setVisibility(View.GONE);
        }

        searchBggButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty query gives an explanatory alert instead of a search.
                if (searchView.getQuery().length() > 0) {
                    startSearch(searchView.getQuery().toString());
                } else {
                    AppUtils.displayAlert(SearchBGGActivity.this, getString(R.string.search_bgg_button), getString(R.string.enter_a_search_string_above_and_press_enter), getString(R.string.alert_OK), null);
                }
            }
        });
        // INVISIBLE, unlike GONE, keeps the button's space in the layout when it is not offered.
        addWithoutLinkButton.setVisibility(isNewGame ? View.VISIBLE : View.INVISIBLE);
        addWithoutLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // The manual name is the raw search text and is not checked here.
                returnIntent.putExtra("manualName", searchView.getQuery().toString());
                // A status is sent only when the switch is on and a status was chosen. The name is
                // the raw query and may be empty.
                if (setCollectionStatusSwitch.isChecked() && statusToSet.statusCount() > 0) {
                    returnIntent.putExtra("selectedStatus", statusToSet);
                }
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        // Only a submit starts a search, and it clears focus to hide the keyboard. Typing alone
        // does nothing, and both methods report the event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        RecyclerView itemList = findViewById(R.id.item_list);
        Context context = itemList.getContext();
        itemList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter starts with no games and shows the prompt text. The two ids pass through
        // unchanged.
        searchAdapter = new MyBGGSearchAdapter(this, null, getString(R.string.enter_a_search_string_above_and_press_enter), existingBggId, updatingGameId);
        itemList.setAdapter(searchAdapter);

        if (searchImmediateString != null) {
            // Passing true submits the query, so onQueryTextSubmit starts the search straight
            // away.
            searchView.setQuery(searchImmediateString, true);
        } else {
            searchView.requestFocus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so the caller gets the same
        // cancelled result as with the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Works in two asynchronous steps: read the details for the game id, then fetch its stateless
     * collection items, then set the result and finish. A read error shows a dialog. No details
     * without an error returns the search result under "selectedGame". Success returns the
     * detailed record under "selectedThing". The caller has to check both keys.
     */
    private void selectGameAndVersion(final BGGGame game, final BGGBoardGameVersion version, final boolean addSeparateEntry, final SearchBggSelectGameResult resultListener) {
        BGGThingXmlReader tempReader = new BGGThingXmlReader();
        if (game == null) {
            return;
        }
        // The id is parsed from the game's id string. A non-numeric id throws
        // NumberFormatException here, before any read starts.
        final Integer gameId = Integer.valueOf(game.getBggId());
        // The crash-report keys record the id and the outcome of each step, so a failed selection
        // can be traced.
        FirebaseCrashlytics.getInstance().setCustomKey("SelectGameAndVersion", gameId.intValue());
        tempReader.readDetailsForGameIds(Collections.singletonList(gameId), new BGGThingXmlReader.ReadCollectionReturnHandler() {
            @Override
            public void completion(List<BGGThing> things, boolean error, String errorMessage) {
                FirebaseCrashlytics.getInstance().setCustomKey("SelectGameResultingThings", (things == null ? -1 : things.size()));
                final BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
                if (error || things == null || things.isEmpty()) {
                    if (error) {
                        String errorMsg = getString(R.string.bgg_read_error_message);
                        if (errorMessage != null) {
                            errorMsg += "\n\n" + errorMessage;
                        }
                        FirebaseCrashlytics.getInstance().setCustomKey("ErrorMessage", errorMsg);
                        // If this activity is finishing or has no window, the dialog is built on
                        // the top activity instead.
                        Activity appropriateActivity = isFinishing() || getWindow() == null ? AppUtils.getTopActivity() : SearchBGGActivity.this;
                        try {
                            new AlertDialog.Builder(appropriateActivity)
                                    .setTitle(SearchBGGActivity.this.getString(R.string.bgg_read_error_title))
                                    .setMessage(errorMsg)
                                    .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // With no listener, cancelling the error closes this
                                            // screen. A listener lets the caller handle the
                                            // failure and keeps the screen open.
                                            if (resultListener == null) {
                                                finish();
                                            } else {
                                                resultListener.errorOnSelecting();
                                            }
                                        }
                                    })
                                    .create()
                                    .show();
                        } catch (Exception e) {
                            // If the dialog cannot be shown, the exception is recorded and the
                            // same path as the dialog's button is taken.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            if (resultListener == null) {
                                finish();
                            } else {
                                resultListener.errorOnSelecting();
                            }
                        }
                        return;
                    }
                    // No error but no details: the result falls back to the game from the search
                    // results. Its name is overwritten when a version was chosen.
                    final BGGGame scrapedGame = game;
                    syncer.getStatelessCollectionItems(Integer.valueOf(gameId.intValue()), new BGGCollectionSyncer.GetCollectionResult() {
                        @Override
                        public void completion(BGGPlaySyncer.BGGSyncStatus syncStatus, List<BGGCollectionItem> stateless, String errorMessage) {
                            if (version != null) {
                                Log.d(getClass().getName(), "selectGameAndVersion: changing name " + scrapedGame.getName() + " to " + version.getLinkedName() + " from version.");
                                scrapedGame.setName(version.getLinkedName());
                            }
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("selectedGame", scrapedGame);
                            // The version is null when the game was picked without choosing a
                            // version.
                            returnIntent.putExtra("selectedVersion", version);
                            if (setCollectionStatusSwitch.isChecked() && statusToSet.statusCount() > 0) {
                                returnIntent.putExtra("selectedStatus", statusToSet);
                            }
                            returnIntent.putExtra("addSeparateEntry", addSeparateEntry);
                            // Only the first stateless collection item is passed on, and only when
                            // there is one.
                            if (stateless != null && !stateless.isEmpty()) {
                                returnIntent.putExtra("firstStatelessCollectionItem", stateless.get(0));
                            }
                            setResult(Activity.RESULT_OK, returnIntent);
                            FirebaseCrashlytics.getInstance().setCustomKey("SelectGameAndVersionCompleted", returnIntent.toString());
                            finish();
                        }
                    });
                } else {
                    syncer.getStatelessCollectionItems(Integer.valueOf(gameId.intValue()), new BGGCollectionSyncer.GetCollectionResult() {
                        @Override
                        public void completion(BGGPlaySyncer.BGGSyncStatus syncStatus, List<BGGCollectionItem> stateless, String errorMessage) {
                            // Only one id was requested, so the first record is taken as the game.
                            BGGThing selectedThing = things.get(0);
                            if (version != null) {
                                Integer versionId = Integer.valueOf(version.getObjectId());
                                // Looks for the version entry whose id equals the chosen version's
                                // object id and copies its image URL. If none matches, the
                                // version's image is left unchanged.
                                Iterator<BGGThingVersion> it = selectedThing.getVersions().iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    BGGThingVersion versionInfo = it.next();
                                    if (versionInfo.getVersionId().equals(versionId)) {
                                        version.setImageUrl(versionInfo.getImage());
                                        break;
                                    }
                                }
                            }
                            // A chosen version's linked name wins. Without one, the name shown in
                            // the search results replaces the name read from the details.
                            if (version != null) {
                                Log.d(getClass().getName(), "selectGameAndVersion: changing name " + selectedThing.getName() + " to " + version.getLinkedName() + " from version.");
                                selectedThing.setName(version.getLinkedName());
                            } else {
                                Log.d(getClass().getName(), "selectGameAndVersion: changing name " + selectedThing.getName() + " to " + game.getName() + " from search results");
                                selectedThing.setName(game.getName());
                            }
                            selectedThing.setAkaName(game.getAka());
                            // Strips the four-character prefix, so "aka Foo" becomes "Foo". A null
                            // alias is left as it is.
                            if (selectedThing.getAkaName() != null && selectedThing.getAkaName().startsWith("aka ")) {
                                selectedThing.setAkaName(selectedThing.getAkaName().substring(4));
                            }
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("selectedThing", selectedThing);
                            returnIntent.putExtra("selectedVersion", version);
                            if (setCollectionStatusSwitch.isChecked() && statusToSet.statusCount() > 0) {
                                returnIntent.putExtra("selectedStatus", statusToSet);
                            }
                            returnIntent.putExtra("addSeparateEntry", addSeparateEntry);
                            if (stateless != null && stateless.size() > 0) {
                                returnIntent.putExtra("firstStatelessCollectionItem", stateless.get(0));
                            }
                            setResult(Activity.RESULT_OK, returnIntent);
                            FirebaseCrashlytics.getInstance().setCustomKey("SelectGameAndVersionCompleted", returnIntent.toString());
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * The result code is RESULT_OK even here, so callers must check the "cancelled" extra.
     * setResult has to run before super.onBackPressed finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("cancelled", true);
        returnIntent.putExtra("isNewGame", isNewGame);
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * With the switch off this returns an empty status, so callers never get a status the user
     * turned off.
     */
    public CollectionStatus getStatusToSet() {
        return setCollectionStatusSwitch.isChecked() ? statusToSet : new CollectionStatus();
    }

    @Override
    int getContentViewResourceId() {
        return R.layout.activity_search_bgg;
    }

    /**
     * Builds a single-choice popup that marks the current status, replaces statusToSet with the
     * picked one, and resyncs the label, both switches and the preferences. A null anchor returns
     * right after clearing the search focus.
     */
    private void showCollectionStatusPopup(View v, final CollectionStatus statuses) {
        searchView.clearFocus();
        if (v == null) {
            return;
        }
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.collection_status_menu, popup.getMenu());
        // The group is exclusive, so checking one item unchecks the others. If several flags are
        // set, only the last matching item in menu order stays checked.
        popup.getMenu().setGroupCheckable(0, true, true);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getItemId() == R.id.menu_status_owned && statuses.hasStatusOwned()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_wishlist && statuses.hasStatusWishlist()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_wanttoplay && statuses.hasStatusWantToPlay()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_wanttobuy && statuses.hasStatusWantToBuy()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_preordered && statuses.hasStatusPreordered()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_wantintrade && statuses.hasStatusWantInTrade()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_fortrade && statuses.hasStatusForTrade()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_previouslyowned && statuses.hasStatusPreviouslyOwned()) {
                item.setChecked(true);
            }
            if (item.getItemId() == R.id.menu_status_none && statuses.statusCount() == 0) {
                item.setChecked(true);
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each click starts from an empty status and sets at most one flag. The "none"
                // item sets nothing, which leaves a count of 0.
                statusToSet = new CollectionStatus();
                if (item.getItemId() == R.id.menu_status_owned) {
                    statusToSet.setStatusOwned(true);
                }
                if (item.getItemId() == R.id.menu_status_wishlist) {
                    statusToSet.setStatusWishlist(true);
                }
                if (item.getItemId() == R.id.menu_status_wanttoplay) {
                    statusToSet.setStatusWantToPlay(true);
                }
                if (item.getItemId() == R.id.menu_status_wanttobuy) {
                    statusToSet.setStatusWantToBuy(true);
                }
                if (item.getItemId() == R.id.menu_status_preordered) {
                    statusToSet.setStatusPreordered(true);
                }
                if (item.getItemId() == R.id.menu_status_wantintrade) {
                    statusToSet.setStatusWantInTrade(true);
                }
                if (item.getItemId() == R.id.menu_status_fortrade) {
                    statusToSet.setStatusForTrade(true);
                }
                if (item.getItemId() == R.id.menu_status_previouslyowned) {
                    statusToSet.setStatusPreviouslyOwned(true);
                }
                if (statusToSet.statusCount() == 0) {
                    collectionStatusValue.setText(getString(R.string.collectionstatus_none_cap));
                } else {
                    collectionStatusValue.setText(statusToSet.bestStatusString(SearchBGGActivity.this));
                }

                // setChecked below fires the status switch listener, which writes this preference.
                // Restoring the old value keeps a popup choice from changing the stored default.
                boolean oldPref = AppUtils.getSharedPreferenceBool(SearchBGGActivity.this, "DontSetNewGameStatusByDefault", false);
                if (statusToSet.statusCount() > 0) {
                    setCollectionStatusSwitch.setChecked(true);
                } else {
                    setCollectionStatusSwitch.setChecked(false);
                }
                AppUtils.setSharedPreferenceBool(SearchBGGActivity.this, "DontSetNewGameStatusByDefault", oldPref);
                // setChecked does not fire the listener when the state is unchanged, so the
                // version switch is resynced here as well.
                selectSpecificVersionSwitch.setEnabled(setCollectionStatusSwitch.isChecked());
                if (setCollectionStatusSwitch.isChecked()) {
                    selectSpecificVersionSwitch.setChecked(!AppUtils.getSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", false));
                } else {
                    boolean oldPref2 = AppUtils.getSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", false);
                    selectSpecificVersionSwitch.setChecked(false);
                    AppUtils.setSharedPreferenceBool(SearchBGGActivity.this, "DontSelectNewGameVersion", oldPref2);
                }
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // The popup is dismissed after any click too. Turning the switch off here handles
                // closing the popup without a choice after the switch was turned on.
                if (statusToSet.statusCount() == 0) {
                    setCollectionStatusSwitch.setChecked(false);
                }
            }
        });
        // No popup is shown while the activity is finishing. A failure to show it is only logged.
        if (!isFinishing()) {
            try {
                popup.show();
            } catch (RuntimeException e) {
                Log.d("SearchBGGActivity", "Couldn't show collection dropdown: " + e.getMessage());
            }
        }
    }

    /**
     * Shows progress in both the bar and the list. The scraper callback hides the bar and fills
     * the list with either the games or a message.
     */
    private void startSearch(String query) {
        searchView.clearFocus();
        final ProgressBar progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        searchAdapter.displayProgress();

        new BGGBoardGameScraper(this).scrapeBoardGamesWithString(query, new BGGBoardGameScraper.ScrapeCallbackHandler() {
            @Override
            public void scrapeResults(ArrayList<BGGGame> data, boolean error, String message) {
                progress.setVisibility(View.GONE);
                if (error) {
                    searchAdapter.displayMessage(message);
                } else {
                    // With no error the list is taken as non-null. An empty one shows two messages
                    // joined by a newline.
                    if (data.size() == 0) {
                        searchAdapter.displayMessage(getString(R.string.no_results_found) + "\n" + getString(R.string.bgg_no_results_found));
                    } else {
                        searchAdapter.setGames(data);
                    }
                }
            }
        });
    }

    /**
     * Selecting without a version goes straight to the detail read. The result listener only
     * affects what happens after a read error.
     */
    public void selectGame(BGGGame game, boolean addSeparateEntry, SearchBggSelectGameResult resultListener) {
        selectedGame = game;
        selectGameAndVersion(game, null, addSeparateEntry, resultListener);
    }

    /**
     * Stores the game so that the version list's callback can complete with it. The id string is
     * parsed into the version list's argument.
     */
    public void selectVersion(BGGGame game) {
        selectedGame = game;
        pushViewController(VersionListFragment.newInstance(Integer.valueOf(Integer.parseInt(game.getBggId())), null), true, true, false, false, null);
    }

    /**
     * Called after a read error once the user dismisses the dialog, or when the dialog fails to
     * show, in place of finishing the activity.
     */
    public interface SearchBggSelectGameResult {
        void errorOnSelecting();
    }

    /**
     * The first object is taken as the chosen version. A null or empty list continues with the
     * game alone. There is no listener here, so a read error finishes the activity.
     */
    @Override
    public void onSelectableListFragmentInteraction(Class fragmentClass, List objects, String title, AppUtils.NavigationAction action) {
        BGGBoardGameVersion version = null;
        if (objects != null && objects.size() != 0) {
            version = (BGGBoardGameVersion) objects.get(0);
        }
        selectGameAndVersion(selectedGame, version, false, null);
    }

}
