/*
 * Lets the user fetch a BoardGameGeek collection for a typed username and create local Game
 * records for entries not yet stored. onCreate builds the list of collection kinds. onCreateView
 * wires a picker that stores the chosen index in selectedItem, and an import button that checks
 * input, asks for confirmation, then starts BGGCollectionScraper. The scraper's callbacks update
 * or dismiss the progress dialog held in alertDialog, save the new games, and optionally push them
 * to cloud sync. onResume refreshes the chosen-kind label and fills in the stored username.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionScraper;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.bgg.BGGScrapedCollectionItem;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SettingsBggImportGamesFragment extends NavFragment {
    /**
     * Labels for the collection kinds. An entry's position is the index kept in selectedItem, and
     * the import handler decodes that index into scraper flags, so reordering this array means
     * changing that mapping too.
     */
    CharSequence[] items;
    /**
     * Index into items of the chosen collection kind; it starts at 0, the owned-games entry.
     */
    int selectedItem = 0;
    /**
     * Progress dialog of the running import; callbacks change its message while it exists and
     * dismiss it before showing a result alert.
     */
    private AlertDialog alertDialog;

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString resolves through the fragment's attached context, so the array is filled here
        // rather than at construction.
        this.items = new CharSequence[]{
                getString(R.string.bgg_collection_owned_games),
                getString(R.string.bgg_collection_previously_owned_games),
                getString(R.string.bgg_collection_played_games),
                getString(R.string.bgg_collection_preordered_games),
                getString(R.string.bgg_collection_games_on_wishlist),
                getString(R.string.bgg_collection_games_on_want_to_buy_list),
                getString(R.string.bgg_collection_games_on_want_to_play_list)
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_settings_bgg_import_games, container, false);

        // Not being logged in only shows an informational alert; the screen is still built and
        // import stays available.
        if (!new BGGPlaySyncActor().isLoggedInToBgg()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.bgg_acount_alert_title)
                    .setMessage(R.string.bgg_account_alert_text)
                    .setPositiveButton(R.string.alert_OK, null)
                    .create()
                    .show();
        }

        // Captured so the anonymous listeners below can reach this fragment's activity.
        final SettingsBggImportGamesFragment self = this;
        view.findViewById(R.id.bggImportFromRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens with the current selection checked; choosing an entry stores
                // it, closes the picker and refreshes the label through setImportFrom.
                new AlertDialog.Builder(self.getActivity())
                        .setTitle(R.string.import_bgg_games_from)
                        .setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedItem = which;
                                dialog.dismiss();

                                setImportFrom();
                            }
                        })
                        .setNegativeButton(R.string.alert_cancel_button, null)
                        .create()
                        .show();
            }
        });

        ((Button)view.findViewById(R.id.importGamesButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty username shows an alert and stops the import here.
                if (!checkValidInput()) {
                    return;
                }

                // The negative button carries the import label and starts the import, while the
                // positive button is the cancel button and only closes the dialog.
                new AlertDialog.Builder(self.getActivity())
                        .setTitle(R.string.importing_games_dialog_title)
                        .setMessage(R.string.importing_games_warning_text)
                        .setNegativeButton(getString(R.string.import_games_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Kept in alertDialog so the scraper callbacks below can change
                                // its message and dismiss it.
                                alertDialog = displayAlert(getString(R.string.importing_games_dialog_title), getString(R.string.loading_collection_from_bgg), null);
                                EditText username = (EditText) getView().findViewById(R.id.bggUsernameText);
                                Switch includeExpansions = (Switch) getView().findViewById(R.id.settingsAlsoImportExpansions);
                                BGGCollectionScraper scraper = new BGGCollectionScraper(getActivity());
                                // Exactly one of the seven flags is true, the one matching
                                // selectedItem, but the flags follow index order 0, 1, 4, 5, 2, 6,
                                // 3 rather than list order; for example, choosing played games
                                // (index 2) sets the fifth flag.
                                scraper.scrapeCollectionForUser(username.getText().toString(), includeExpansions.isChecked(),
                                        selectedItem == 0, selectedItem == 1, selectedItem == 4, selectedItem == 5, selectedItem == 2, selectedItem == 6, selectedItem == 3,
                                        new BGGCollectionScraper.ScrapeCallbackHandler() {
                                            @Override
                                            public boolean scrapeUpdate(int pageNumber, final int totalPages) {
                                                String message;

                                                // A totalPages of 0 means the count is unknown, so
                                                // the message shows only the page number, such as
                                                // page 3; otherwise it shows both numbers, such as 3
                                                // and 7.
                                                if (totalPages == 0) {
                                                    // total page count not known
                                                    message = String.format(getString(R.string.loading_collection_from_bgg_page), pageNumber);
                                                } else {
                                                    message = String.format(getString(R.string.loading_collection_from_bgg_page_of_total), pageNumber, totalPages);
                                                }
                                                if (alertDialog != null) {
                                                    alertDialog.setMessage(message);
                                                }

                                                // Returns true after every page update, whatever the
                                                // page values.
                                                return true;
                                            }

                                            @Override
                                            public void scrapeResults(ArrayList<BGGScrapedCollectionItem> results, boolean error, String errorMessage) {
                                                // Three outcomes: an error shows errorMessage in an
                                                // alert, an empty list shows the no-match alert, and
                                                // otherwise the games are saved.
                                                if (error) {
                                                    if (alertDialog != null) {
                                                        alertDialog.dismiss();
                                                    }
                                                    displayAlert(getString(R.string.importing_games_dialog_title), String.format(getString(R.string.alert_couldnt_import_games_text), errorMessage), getString(R.string.alert_OK));
                                                } else if (results.size() == 0) {
                                                    if (alertDialog != null) {
                                                        alertDialog.dismiss();
                                                    }
                                                    displayAlert(getString(R.string.importing_games_dialog_title), getString(R.string.alert_no_games_to_import_matching_these_conditions), getString(R.string.alert_OK));
                                                } else {
                                                    if (alertDialog != null) {
                                                        alertDialog.setMessage(getString(R.string.loading_collection_from_bgg_saving_data));
                                                    }

                                                    // only create games that are not in the database yet

                                                    HashSet<Integer> alreadyAdded = new HashSet<>();
                                                    ArrayList<Game> gamesToSaveToCloud = new ArrayList<>();
                                                    DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
                                                    int addedCount = 0;
                                                    // Each entry with a non-empty id creates at most one
                                                    // game: alreadyAdded drops repeats within this
                                                    // result list, and the database lookup drops ids
                                                    // already stored. For example, ids "12", "12" and ""
                                                    // with 12 not yet stored give one new game and an
                                                    // addedCount of 1.
                                                    for (BGGScrapedCollectionItem item : results) {
                                                        if (item.getBggId() == null || item.getBggId().length() == 0)
                                                            continue;

                                                        int bggId = Integer.parseInt(item.getBggId());

                                                        if (alreadyAdded.contains(bggId)) {
                                                            continue;
                                                        } else {
                                                           if (dataLoader.getGameByBggId(bggId) != null) {
                                                               continue;
                                                           }
                                                        }
                                                        alreadyAdded.add(bggId);

                                                        // New games use the BGG name as both their display
                                                        // name and their BGG name, with default scoring:
                                                        // highest score wins, not cooperative, with points.
                                                        Game game = new Game();
                                                        gamesToSaveToCloud.add(game);
                                                        game.setBggName(item.getName());
                                                        game.setName(item.getName());
                                                        game.setBggId(bggId);
                                                        game.setHighestScoreWins(true); // default
                                                        game.setCooperative(false);
                                                        game.setNoPoints(false);
                                                        // Each game is saved as soon as it is built, and is
                                                        // also collected for the cloud push below.
                                                        game.saveToDatabase(getActivity());
                                                        addedCount++;
                                                    }

                                                    if (alertDialog != null) {
                                                        alertDialog.dismiss();
                                                    }

                                                    // addedCount picks the singular text only when it is
                                                    // exactly 1 and the plural text otherwise, including
                                                    // 0, which happens when every result was already
                                                    // stored.
                                                    displayAlert(getString(R.string.importing_games_dialog_title), String.format(getString(addedCount == 1 ? R.string.alert_collection_import_completed_new_game_created : R.string.alert_collection_import_completed_new_games_created), addedCount), getString(R.string.alert_OK));

                                                    // The cloud push runs only when at least one game
                                                    // was created and the syncer asks for a sync; the
                                                    // list holds only the games created in this run.
                                                    if (addedCount > 0 && AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                        AppUtils.getCloudSyncer(getActivity()).saveGamesToCloud(gamesToSaveToCloud, false, null);
                                                    }
                                                }

                                            }

                                            @Override
                                            public void cancelled() {
                                                // Cancelling only closes the progress dialog; no
                                                // result alert is shown.
                                                if (alertDialog != null) {
                                                    alertDialog.dismiss();
                                                }
                                            }
                                        }
                                );

                            }
                        })
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create()
                        .show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the label from selectedItem each time the screen is shown again.
        setImportFrom();

        // The username field is filled only when a stored value exists; otherwise it keeps its
        // current text.
        String bggUsername = AppUtils.getSharedPreferenceStringSecure(getActivity(), "BGGUserName", null);
        if (bggUsername != null) {
            ((EditText)getView().findViewById(R.id.bggUsernameText)).setText(bggUsername);
        }

        getActivity().setTitle(getString(R.string.settings_title_import_games));
    }

    /**
     * Needs the fragment's view to exist; it is called from onResume and after a picker choice.
     */
    private void setImportFrom() {
        ((TextView)this.getView().findViewById(R.id.bggImportFromText)).setText(items[selectedItem]);
    }

    private boolean checkValidInput() {
        View view = getView();
        EditText username = view.findViewById(R.id.bggUsernameText);
        // Only emptiness is checked, so a name made only of spaces passes.
        if (username.getText().length() == 0) {
            displayAlert(getString(R.string.invalid_username), getString(R.string.please_type_valid_username), getString(R.string.alert_OK));
            return false;
        }

        return true;
    }

    /**
     * Returns the dialog from AppUtils.displayAlert so that callers can keep it, as the import
     * does with its progress dialog.
     */
    private AlertDialog displayAlert(String title, String message, String button) {
        return AppUtils.displayAlert(getActivity(), title, message, button, null);
    }
}
