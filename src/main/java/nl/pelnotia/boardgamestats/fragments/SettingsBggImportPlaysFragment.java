/*
 * Imports a BGG user's logged plays into the local database, deletes plays imported earlier, or
 * removes the BGG link from plays, each limited to the period in startDate and endDate unless the
 * every-date switch is on. Each button handler checks the input, asks for confirmation through
 * stacked AlertDialogs, and reports progress in the shared alertDialog field, which later
 * callbacks update or dismiss. Importing runs in two phases through one BGGPlaysImporter: it reads
 * plays, hands them back for a count-and-confirm step, then continues with the same list and
 * callback. Deletion runs on an AsyncTask and stores its result in deletionResult, which the
 * player, location and game cleanup dialogs use in that order before displayDeletionDone clears
 * it. onResume can start an import by itself when a shared preference asks for one.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGPlaysImporter;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class SettingsBggImportPlaysFragment extends NavFragment {
    
    /**
     * Lower bound of the chosen period. selectDate changes this object in place, so any handler
     * that reads it later sees the user's latest pick.
     */
    private Calendar startDate;
    /**
     * Last day of the chosen period as shown to the user. The delete and unlink handlers add one
     * day to a clone of it before they query, so this field itself never moves.
     */
    private Calendar endDate;
    
    /**
     * The progress or status dialog now on screen, shared by the import, delete and unlink flows
     * so that later callbacks can change its message or dismiss it. Each flow overwrites it, and
     * the null checks cover the case where nothing has been stored yet.
     */
    private AlertDialog alertDialog;
    /**
     * True while an import started from onResume is running. Validation failure, the first Cancel
     * buttons, an import error and dismissal of the summary clear it. If it is still true when the
     * summary closes, a completion alert is shown that finishes the activity.
     */
    private boolean isDoingAutoPlayImport;
    
    /**
     * Result of DataLoader.deleteImportedPlays, read by position: element 0 holds the deleted-play
     * count as a Long at index 0, and elements 1, 2 and 3 hold Long ids of players, locations and
     * games that have no plays left. It is set in the deletion task's onPostExecute and cleared in
     * displayDeletionDone, so it is valid only during the cleanup dialog chain.
     */
    private ArrayList[] deletionResult;
    
    /**
     * Reports the settings drawer item as this screen's navigation entry.
     */
    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Example: for any day in year Y, these sets give the first of January of Y at
        // 10:00:00.000 local time.
        startDate = Calendar.getInstance();
        startDate.set(Calendar.MONTH, Calendar.JANUARY);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        
        startDate.set(Calendar.HOUR_OF_DAY, 10);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
    
        // Cloning keeps endDate a separate object, so picking one date cannot move the other.
        // Adding a year and then taking away a day turns the first of January of Y into the last
        // day of December of Y, still at 10:00.
        endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.YEAR, 1);
        endDate.add(Calendar.DATE, -1);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_bgg_import_plays, container, false);
    
        final View fromDateSeparator = rootView.findViewById(R.id.fromDateSeparator);
        final View fromDateRow = rootView.findViewById(R.id.fromDateRow);
        final View toDateSeparator = rootView.findViewById(R.id.toDateSeparator);
        final View toDateRow = rootView.findViewById(R.id.toDateRow);
    
        // When this switch is checked, the date rows are hidden and every handler passes null for
        // both bounds instead of startDate and endDate.
        final Switch importEveryDateSwitch = (Switch) rootView.findViewById(R.id.settingsImportEveryDate);
        importEveryDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only visibility changes here. The two Calendars keep their values, so unchecking
                // the switch brings back the period chosen before.
                if (((Switch) buttonView).isChecked()) {
                    fromDateSeparator.setVisibility(View.GONE);
                    fromDateRow.setVisibility(View.GONE);
                    toDateSeparator.setVisibility(View.GONE);
                    toDateRow.setVisibility(View.GONE);
                } else {
                    fromDateSeparator.setVisibility(View.VISIBLE);
                    fromDateRow.setVisibility(View.VISIBLE);
                    toDateSeparator.setVisibility(View.VISIBLE);
                    toDateRow.setVisibility(View.VISIBLE);
                }
            }
    
        });
    
        // Each row passes the field object itself, so the picker edits startDate or endDate in
        // place.
        fromDateRow.setOnClickListener(new View.OnClickListener() {
    
            public void onClick(View v) {
                selectDate(startDate);
            }
    
        });
    
        toDateRow.setOnClickListener(new View.OnClickListener() {
    
            public void onClick(View v) {
                selectDate(endDate);
            }
    
        });
    
        // A tap anywhere on the row flips its switch. The switch is looked up in rootView at click
        // time.
        rootView.findViewById(R.id.dontImportLowQuantityRow).setOnClickListener(new View.OnClickListener() {
    
            public void onClick(View v) {
                Switch sw = (Switch) rootView.findViewById(R.id.dontImportLowQuantitySwitch);
                sw.setChecked(!sw.isChecked());
            }
    
        });
        rootView.findViewById(R.id.ignoreForStatsIfNoWinnerSetRow).setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View v) {
                Switch sw = (Switch) rootView.findViewById(R.id.ignoreForStatsIfNoWinnerSetSwitch);
                sw.setChecked(!sw.isChecked());
            }
        
        });
    
        Button importButton = (Button) rootView.findViewById(R.id.importPlaysButton);
        importButton.setOnClickListener(new View.OnClickListener() {
        
            // Import flow: validate, confirm, show a loading dialog, read plays from BGG, confirm
            // counts, import, then show a summary.
            public void onClick(View v) {
                // basic input validation
                if (!checkValidInput(true)) {
                    // A failed check also clears the auto-import flag. An automatic import from
                    // onResume with no stored username therefore stops here and does not later
                    // finish the activity.
                    isDoingAutoPlayImport = false;
                    return;
                }
                
                // Read at click time so the later dialogs and the importer use the setting the
                // user confirmed.
                final boolean allDates = importEveryDateSwitch.isChecked();
            
                // The confirming action sits on the negative button and Cancel on the positive
                // one. Every confirmation dialog in this screen uses the same layout.
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.importing_plays)
                    .setMessage(allDates ? R.string.importing_plays_warning_all_text : R.string.importing_plays_warning_period_text)
                    .setNegativeButton(getString(R.string.import_plays_button), new DialogInterface.OnClickListener() {
                    
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // read the import options
                            final String bggUsername = ((EditText) getView().findViewById(R.id.bggUsernameText)).getText().toString();
                            // The options are read from the views only after the user confirms, so
                            // any change made while the dialog was open still counts.
                            final boolean excludeLowQuantity = ((Switch) getView().findViewById(R.id.dontImportLowQuantitySwitch)).isChecked();
                            final boolean ignoreForStatsIfNoWinnerSet = ((Switch) getView().findViewById(R.id.ignoreForStatsIfNoWinnerSetSwitch)).isChecked();
                            final boolean includeRPGAndVideoGame = ((Switch) getView().findViewById(R.id.includeRpgVideoGameSwitch)).isChecked();
    
                            // A new importer is made for each run. The Cancel handler, the confirm
                            // step and continueImportPlays all capture this instance, so they act
                            // on the same run.
                            final BGGPlaysImporter importer = new BGGPlaysImporter();
    
                            // The loading dialog is stored in the field so readProgress and
                            // readyForImport can reach it. Its Cancel restarts the BGG XML queue
                            // paused below and cancels the importer.
                            alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.importing_plays_dialog_title))
                                .setMessage(getString(R.string.loading_plays_from_bgg))
                                .setPositiveButton(getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        isDoingAutoPlayImport = false;
                                        AppUtils.getBggXmlQueuer().start();
                                        importer.cancel();
                                    }
                                })
                                .create();
                            // The dialog is not cancelable, so back or an outside tap cannot close
                            // it without the queue restart and importer cancel that its Cancel
                            // button does.
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        
                            // Auto-run of the shared BGG XML queue is switched off for the import.
                            // The Cancel buttons and the no-plays branch call start() to resume
                            // it.
                            AppUtils.getBggXmlQueuer().setAutoRun(false);
                            // Null bounds mean no date limit. Otherwise the Calendar fields
                            // themselves are passed, not copies.
                            importer.importPlays(getActivity(), bggUsername,
                                                 (allDates ? null : startDate),
                                                 (allDates ? null : endDate),
                                                 excludeLowQuantity, ignoreForStatsIfNoWinnerSet, includeRPGAndVideoGame,
                                                 new BGGPlaysImporter.PlaysImporterCallback() {
    
                                // First phase done. The plays are counted before anything is
                                // written, and the user confirms before the import continues.
                                public void readyForImport(ArrayList<BGGPlaysImporter.BGGPlay> readPlays, BGGPlaysImporter.PlaysImporterCallback callback) {
                                    if (alertDialog != null) {
                                        alertDialog.setMessage(getString(R.string.alert_checking_plays));
                                    }
                                    // find out how many plays we might add and how many already exist in the db
                                    int newPlays = 0;
                                    int playsFound = 0;
            
                                    DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
            
                                    // Only plays whose subtypes include boardgame, videogame or
                                    // rpgitem count toward either total. Example: 10 plays read, 8
                                    // with those subtypes, 3 of which already exist by BGG play
                                    // id, give newPlays 8 and playsFound 3.
                                    for (BGGPlaysImporter.BGGPlay play : readPlays) {
                                        if (play.itemSubTypes.contains("boardgame") ||
                                            play.itemSubTypes.contains("videogame") ||
                                            play.itemSubTypes.contains("rpgitem")){
                                            newPlays++;
                                            if (dataLoader.getPlayByBggId(play.playId) != null) {
                                                playsFound++;
                                            }
                                        }
                                    }
                
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }
                    
                                    // The confirm dialog appears only when some eligible plays are
                                    // not yet stored. Counts of 5 and 5, or 0 and 0, lead instead
                                    // to the no-plays message, and the import ends there.
                                    if (readPlays != null && newPlays - playsFound != 0) {
                                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.importing_plays)
                                            .setMessage(String.format(getString(R.string.alert_importing_plays_confirm_text), newPlays, playsFound))
                                            .setNegativeButton(R.string.alert_import_button, new DialogInterface.OnClickListener() {
                            
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // A new progress dialog with no OK button replaces
                                                    // the field, so importProgress and playsImported
                                                    // update and dismiss it. The import then continues
                                                    // with the same list and callback.
                                                    alertDialog = displayAlert(getString(R.string.importing_plays_dialog_title),
                                                                               getString(R.string.alert_import_plays_text),
                                                                               null);
                                                    importer.continueImportPlays(getActivity(), readPlays, callback);
                                                }
                            
                                            })
                                            .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Declining here writes nothing and resumes the BGG
                                                    // XML queue that was paused for the import.
                                                    AppUtils.getBggXmlQueuer().start();
                                                }
                               
                                            })
                                            .create();
                                        dialog.show();
                                    }
                                    else {
                                        // This local variable has the same name as the field and
                                        // hides it, so the field still holds the loading dialog
                                        // dismissed above. The queue is restarted because the
                                        // import ends here.
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.importing_plays)
                                            .setMessage(getString(R.string.alert_importing_plays_no_plays_for_user))
                                            .setPositiveButton(R.string.alert_OK, null)
                                            .create();
                                        alertDialog.show();
                                        AppUtils.getBggXmlQueuer().start();
                                    }
                                }
            
                                // Runs during the loading phase and shows the number of plays read
                                // so far.
                                public void readProgress(int numPlays) {
                                    if (alertDialog != null) {
                                        alertDialog.setMessage(String.format(getString(R.string.loading_plays_from_bgg_progress_format_string), numPlays));
                                    }
                                }
                                
                                // Runs during the second phase and shows progress as imported out
                                // of total.
                                public void importProgress(int numImported, int numTotal) {
                                    if (alertDialog != null) {
                                        alertDialog.setMessage(String.format(getString(R.string.importing_plays_progress_format_string), numImported, numTotal));
                                    }
                                }
            
                                // Final callback. The progress dialog is dismissed first, then
                                // either the error or the summary is shown.
                                public void playsImported(int numCreated, int numFound, int numSkipped, int numExisting, int numNoDate, boolean success, String errorMessage) {
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }
                                    if (!success) {
                                        displayAlert(getString(R.string.importing_plays_dialog_title),
                                                     getString(R.string.an_error_occurred_while_importing_plays) + ":\n\n" + errorMessage,
                                                     getString(R.string.alert_OK));
                                        isDoingAutoPlayImport = false;
                                    } else {
                                        // Example: numCreated 12 and numFound 10 add the
                                        // explanation line. A blank line follows, then a line each
                                        // for nonzero skipped, existing and no-date counts, and
                                        // zero counts are left out.
                                        StringBuilder message = new StringBuilder();
                                        // indicate how many plays where imported
                                        message.append(String.format(getString(R.string.import_plays_result_created), numCreated, numFound));
                                        if (numCreated > numFound) {
                                            // explain why more plays were created than found
                                            message.append("\n").append(getString(R.string.import_plays_result_multiple_explanation));
                                        }
        
                                        message.append("\n");
        
                                        // tell how many plays where skipped
                                        if (numSkipped > 0) {
                                            message.append("\n").append(String.format(getString(R.string.import_plays_result_skipped_plays), numSkipped));
                                        }
                
                                        // tell how many already existed in db
                                        if (numExisting > 0) {
                                            message.append("\n").append(String.format(getString(R.string.import_plays_result_existing_plays), numExisting));
                                        }
        
                                        // tell how many had no date specified
                                        if (numNoDate > 0) {
                                            message.append("\n").append(String.format(getString(R.string.import_plays_result_no_date), numNoDate));
                                        }
            
                                        // The summary's dismiss listener decides whether the
                                        // auto-import completion step follows.
                                        AppUtils.displayAlert(getActivity(),
                                                             getString(R.string.importing_plays_dialog_title),
                                                             message.toString(),
                                                             getString(R.string.alert_OK), new DialogInterface.OnDismissListener() {
                        
                                                public void onDismiss(DialogInterface dialog) {
                                                    if (isDoingAutoPlayImport) {
                                                        // Only in an automatic import: a second alert whose
                                                        // dismissal finishes the hosting activity.
                                                        AppUtils.displayAlert(getActivity(),
                                                                              getString(R.string.alert_bgg_imports_completed_title),
                                                                              getString(R.string.alert_bgg_imports_completed_text),
                                                                              getString(R.string.alert_enjoy),
                                                                              new DialogInterface.OnDismissListener() {
                                
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                getActivity().finish();
                                                            }
                                                    
                                                        });
                                                    }
                                                    // Cleared right after the second alert is shown.
                                                    // That alert's listener does not read the flag, so
                                                    // clearing it early does not stop the activity from
                                                    // finishing.
                                                    isDoingAutoPlayImport = false;
                                                }
                        
                                            });
                                    }
                                }
    
                            });
                            
                        }
    
                    })
                    .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
    
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling the first confirmation ends an automatic import as well.
                            isDoingAutoPlayImport = false;
                        }
    
                    })
                    .create()
                    .show();
            }
        
        });
    
        // Delete flow. It uses the same period but does not need a username.
        Button deletePlaysButton = rootView.findViewById(R.id.deleteImportedPlaysButton);
        deletePlaysButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View v) {
                // basic input validation
                if (!checkValidInput(false)) {
                    return;
                }
                final boolean allDates = importEveryDateSwitch.isChecked();
    
                final DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
    
                // The clone leaves endDate unchanged. Adding one day moves the upper bound past
                // the chosen end day at the same time of day. Example: an end day D at 10:00 gives
                // D+1 at 10:00.
                final Calendar toDate = (Calendar) endDate.clone();
                toDate.add(Calendar.DATE, 1);
            
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.deleting_imported_plays)
                    .setMessage(allDates ? R.string.deleting_imported_plays_warning_all_text : R.string.deleting_imported_plays_warning_period_text)
                    .setNegativeButton(getString(R.string.deleted_imported_plays), new DialogInterface.OnClickListener() {
    
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // count the plays imported from BGG in the period
                            int numPlays = 0;
                            // This count is only for the second warning. Plays with no
                            // import-source metadata are counted along with bggPlay ones, over the
                            // same range that the deletion call below uses.
                            for (Play play : dataLoader.getImportedPlaysBetweenDates((allDates ? null : startDate.getTime()), (allDates ? null : toDate.getTime()))) {
                                String source = (String) AppUtils.valueForKeyInMetaData("MetaDataImportSourceType", play.getMetaData());
                                if (source == null || source.equals("bggPlay")) {
                                    numPlays++;
                                }
                            }
            
                            AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.deleting_imported_plays)
                                .setMessage(String.format(getString(R.string.deleting_imported_plays_second_warning_text), numPlays))
                                .setNegativeButton(R.string.deleted_imported_plays, new DialogInterface.OnClickListener() {
                    
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // A progress dialog with no button, stored so that
                                        // onPostExecute can dismiss it.
                                        alertDialog = displayAlert(getString(R.string.deleting_imported_plays),
                                                                   getString(R.string.deleting_plays_busy),
                                                                   null);
                        
                                        // Deletion runs off the main thread. The thread-pool
                                        // executor lets it run alongside other AsyncTasks instead
                                        // of waiting in the default serial queue.
                                        AsyncTask<String, Float, ArrayList[]> task = new AsyncTask<String, Float, ArrayList[]>() {

                                            protected ArrayList[] doInBackground(String... strings) {
                                                ArrayList[] result = dataLoader.deleteImportedPlays(getActivity(),
                                                                                                    (allDates ? null : startDate.getTime()),
                                                                                                    (allDates ? null : toDate.getTime()),
                                                                                                    "bggPlay");
                                                return result;
                                            }

                                            protected void onPostExecute(ArrayList[] result) {
                                                // Kept in the field because the cleanup dialogs and
                                                // their own tasks read it after this method returns.
                                                deletionResult = result;
                                            
                                                if (alertDialog != null) {
                                                    alertDialog.dismiss();
                                                }
                                                // orphaned players
                                                if (deletionResult[1].size() > 0){
                                                    // Cleanup runs in the order players, then locations,
                                                    // then games. Only the first nonempty list starts
                                                    // the chain, and each step passes on to the next
                                                    // nonempty one. With no orphans at all,
                                                    // displayDeletionDone(false) reports the number of
                                                    // deleted plays.
                                                    askToEmptyPlayers();
                                                }
                                                // orphaned locations
                                                else if (deletionResult[2].size() > 0) {
                                                    askToEmptyLocations();
                                                }
                                                // orphaned games
                                                else if (deletionResult[3].size() > 0) {
                                                    askToEmptyGames();
                                                }
                                                else {
                                                    displayDeletionDone(false);
                                                }
                                            }
        
                                        };
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                    
                                })
                                .setPositiveButton(R.string.alert_cancel_button, null)
                                .create();
                            confirmDialog.show();
                        }
        
                    })
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .create()
                    .show();
            }
        
        });
    
        // Unlink flow. Like delete, it needs the period but not a username.
        Button removeBggLinkFromPlaysButton = rootView.findViewById(R.id.removeBggLinkFromPlaysButton);
        removeBggLinkFromPlaysButton.setOnClickListener(new View.OnClickListener() {
        
            public void onClick(View v) {
                // basic input validation
                if (!checkValidInput(false)) {
                    return;
                }
                final boolean allDates = importEveryDateSwitch.isChecked();
                
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.removing_bgg_link_from_plays_dialog_title)
                        .setMessage(getString(allDates ? R.string.remove_bgg_link_dialog_text_all : R.string.remove_bgg_link_dialog_text_period))
                        .setNegativeButton(R.string.remove_bgg_link_dialog_button, new DialogInterface.OnClickListener() {
                        
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialog = displayAlert(getString(R.string.removing_bgg_link_from_plays_dialog_title),
                                                           getString(R.string.removing_link_progress),
                                                           null);
    
                                // Same bound as the delete flow: the end day plus one day at the
                                // same time of day.
                                Calendar toDate = (Calendar) endDate.clone();
                                toDate.add(Calendar.DATE, 1);
                                // Runs on the main thread between showing and dismissing the
                                // progress dialog, so the UI waits until the call returns.
                                AppUtils.getDataLoader(getActivity())
                                        .removeBggLinkFromPlays(getActivity(),
                                                                (allDates ? null : startDate.getTime()),
                                                                (allDates ? null : toDate.getTime()));
    
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
    
                                // Cloud sync of plays is started only when the syncer says a sync
                                // should happen, with a null argument.
                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).syncPlaysWithCloud(null);
                                }
                                
                                displayAlert(getString(R.string.removing_bgg_link_from_plays_dialog_title),
                                             getString(R.string.removing_bgg_link_completed),
                                             getString(R.string.alert_OK));
                            }
                        
                        })
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .create()
                    .show();
            }
        
        });
        
        return rootView;
    }
    
    // MARK: - Input validation and user feedback
    
    private boolean checkValidInput(boolean requireUserName) {
        // check for valid input
        if (requireUserName) {
            // Only an empty string fails here. A username of just spaces has nonzero length and
            // passes.
            final String bggUsername = ((EditText)getView().findViewById(R.id.bggUsernameText)).getText().toString();
            if (bggUsername.length() == 0) {
                displayAlert(getString(R.string.invalid_username), getString(R.string.please_type_valid_username), getString(R.string.alert_OK));
                return false;
            }
        }
        // The date order is checked only when a period is in use. With every date selected, both
        // bounds are null.
        boolean allDates = ((Switch) getView().findViewById(R.id.settingsImportEveryDate)).isChecked();
        if (!allDates) {
            // Equal dates pass, and only an end strictly before the start fails. displayDates
            // applies the same test to turn both dates red.
            if (endDate.before(startDate)) {
                displayAlert(getString(R.string.invalid_dates), getString(R.string.the_from_date_is_after_the_to_date), getString(R.string.alert_OK));
                return false;
            }
        }
        return true;
    }
    
    /**
     * A null okButton is used for progress dialogs. The returned dialog is kept by callers so they
     * can dismiss it later.
     */
    private AlertDialog displayAlert(String title, String message, String okButton) {
        return AppUtils.displayAlert(getActivity(), title, message, okButton, null);
    }
    
    private void displayDates() {
        TextView startDateText = (TextView) getView().findViewById(R.id.bggFromDateText);
        TextView endDateText = (TextView) getView().findViewById(R.id.bggToDateText);
        // Medium-length date style in the device's default locale.
        java.text.DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        startDateText.setText(dateFormatter.format(startDate.getTime()));
        endDateText.setText(dateFormatter.format(endDate.getTime()));
        // Opaque red marks a reversed range. The else branch restores dark grey, so a corrected
        // range loses the highlight.
        if (startDate.after(endDate)) {
            startDateText.setTextColor(0xFFFF0000);
            endDateText.setTextColor(0xFFFF0000);
        } else {
            startDateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDarkGrey));
            endDateText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDarkGrey));
        }
    }
    
    // MARK: - Empty orphan relationships
    
    private void askToEmptyPlayers() {
        // First cleanup step: offers to delete the players left without plays and reports their
        // count.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.deleting_imported_plays)
            .setMessage(String.format(getString(R.string.deleting_imported_plays_done_delete_empty_players), deletionResult[1].size()))
            .setNegativeButton(getString(R.string.alert_delete_button), new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertDialog = displayAlert(getString(R.string.deleting_imported_plays),
                                               getString(R.string.deleting_players_busy),
                                               null);
    
                    AsyncTask<String, Float, Float> task = new AsyncTask<String, Float, Float>() {

                        protected Float doInBackground(String... strings) {
                            // Ids are cast to Long. A player that getInstance cannot find is
                            // skipped. This loop runs on a background thread.
                            for (Object playerId : deletionResult[1]) {
                                Player player = Player.getInstance(getActivity(), (Long) playerId);
                                if (player != null) {
                                    player.deleteFromDatabase(getActivity(), null);
                                }
                            }
                            return null;
                        }

                        protected void onPostExecute(Float result) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                            // After deleting, the chain moves on to locations or games, or ends
                            // with displayDeletionDone(true).
                            if (deletionResult[2].size() > 0) {
                                askToEmptyLocations();
                            }
                            else if (deletionResult[3].size() > 0) {
                                askToEmptyGames();
                            }
                            else {
                                displayDeletionDone(true);
                            }
                        }

                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
    
            })
            .setPositiveButton(R.string.alert_keep_them, new DialogInterface.OnClickListener() {
    
                // Keeping the players skips their deletion but goes on with the same chain.
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (deletionResult[2].size() > 0) {
                        askToEmptyLocations();
                    }
                    else if (deletionResult[3].size() > 0) {
                        askToEmptyGames();
                    }
                    else {
                        displayDeletionDone(true);
                    }
    
                }
    
            })
            .create();
        // The chain goes on only from the two buttons. An outside tap would close the dialog with
        // neither, so the remaining steps, the cloud sync and the clearing of deletionResult would
        // not happen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    private void askToEmptyLocations() {
        // Second cleanup step. It does the same as askToEmptyPlayers but for location ids in
        // element 2, then passes on to games or finishes.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.deleting_imported_plays)
            .setMessage(String.format(getString(R.string.deleting_imported_plays_done_delete_empty_locations), deletionResult[2].size()))
            .setNegativeButton(getString(R.string.alert_delete_button), new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertDialog = displayAlert(getString(R.string.deleting_imported_plays),
                                               getString(R.string.deleting_locations_busy),
                                               null);
    
                    AsyncTask<String, Float, Float> task = new AsyncTask<String, Float, Float>() {

                        protected Float doInBackground(String... strings) {
                            for (Object locationId : deletionResult[2]) {
                                // Missing locations are skipped. Each existing one is deleted on
                                // the background thread.
                                Location location = Location.getInstance(getActivity(), (Long) locationId);
                                if (location != null) {
                                    location.deleteFromDatabase(getActivity(), null);
                                }
                            }
                            return null;
                        }

                        protected void onPostExecute(Float result) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }

                            // Games are the only step left. Otherwise the chain ends with
                            // emptiedAll true.
                            if (deletionResult[3].size() > 0) {
                                askToEmptyGames();
                            }
                            else {
                                displayDeletionDone(true);
                            }
                        }

                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
    
            })
            .setPositiveButton(R.string.alert_keep_them, new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (deletionResult[3].size() > 0) {
                        askToEmptyGames();
                    }
                    else {
                        displayDeletionDone(true);
                    }
                }
    
            })
            .create();
        // Same reason as for the players dialog: an outside tap must not leave the chain
        // unfinished.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    private void askToEmptyGames() {
        // Last cleanup step, for game ids in element 3. Both buttons end the chain with
        // displayDeletionDone(true).
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.deleting_imported_plays)
            .setMessage(String.format(getString(R.string.deleting_imported_plays_done_delete_empty_games), deletionResult[3].size()))
            .setNegativeButton(getString(R.string.alert_delete_button), new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertDialog = displayAlert(getString(R.string.deleting_imported_plays),
                                               getString(R.string.deleting_games_busy),
                                               null);
    
                    AsyncTask<String, Float, Float> task = new AsyncTask<String, Float, Float>() {

                        protected Float doInBackground(String... strings) {
                            for (Object gameId : deletionResult[3]) {
                                // Missing games are skipped. Each existing one is deleted on the
                                // background thread.
                                Game game = Game.getInstance(getActivity(), (Long) gameId);
                                if (game != null) {
                                    game.deleteFromDatabase(getActivity(), null);
                                }
                            }
                            return null;
                        }

                        protected void onPostExecute(Float result) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }

                            // Games come last, so nothing else follows.
                            displayDeletionDone(true);
                        }

                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
    
            })
            .setPositiveButton(R.string.alert_keep_them, new DialogInterface.OnClickListener() {
    
                public void onClick(DialogInterface dialogInterface, int i) {
                    displayDeletionDone(true);
                }
    
            })
            .create();
        // An outside tap would skip displayDeletionDone, leaving deletionResult set and no sync
        // started.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    private void displayDeletionDone(boolean emptiedAll) {
        // End of the deletion flow. Deleted objects go to the cloud when the syncer says a sync
        // should happen.
        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
        }

        // The deleted-play count, unboxed from a Long and narrowed to int for the format string.
        // Only the emptiedAll false message uses it.
        long numPlays = (Long) deletionResult[0].get(0);
        
        displayAlert(getString(R.string.deleting_imported_plays),
                     (emptiedAll ? getString(R.string.all_requested_deletions_are_completed) : String.format(getString(R.string.deleting_imported_plays_done_message), (int) numPlays)),
                     getString(R.string.alert_OK));
        
        // Clearing the field ends the chain. Any later cleanup step would find no result to read.
        deletionResult = null;
    }
    
    private void selectDate(final Calendar theDate) {
        // The listener writes into whichever Calendar was passed in, so the same method serves
        // both startDate and endDate.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change. The time of day set in onCreate, 10:00, stays
                // as it was.
                theDate.set(Calendar.YEAR, year);
                theDate.set(Calendar.MONTH, monthOfYear);
                theDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                displayDates();
            }

        };
        
        // The picker opens on the Calendar's current day. DatePickerDialog and Calendar.MONTH both
        // count months from zero, so no conversion is needed.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateListener,
                                                                 theDate.get(Calendar.YEAR), theDate.get(Calendar.MONTH), theDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
    
    public void onResume() {
        super.onResume();
        
        // Refreshes the date texts and their colours each time the screen comes back.
        displayDates();
        
        // Restores the last BGG username from secure preferences. If none is stored, the text
        // field keeps what it had.
        String previousUsername = AppUtils.getSharedPreferenceStringSecure(getActivity(), "BGGUserName", null);
        if (previousUsername != null) {
            ((EditText)getView().findViewById(R.id.bggUsernameText)).setText(previousUsername);
        }
    
        getActivity().setTitle(getString(R.string.settings_title_import_plays));
    
        // Another screen can request an automatic import by setting this preference.
        boolean shouldShowImport = AppUtils.getSharedPreferenceBool(getActivity(), "importPlaysNow", false);
        
        if (shouldShowImport) {
            // Cleared before the import starts, so coming back to this screen later does not start
            // it again.
            AppUtils.setSharedPreferenceBool(getActivity(), "importPlaysNow", false);
            final Switch importEveryDateSwitch = (Switch) getView().findViewById(R.id.settingsImportEveryDate);
            Button importButton = (Button) getView().findViewById(R.id.importPlaysButton);
            
            isDoingAutoPlayImport = true;
            // Checking the switch fires its listener, which hides the date rows, so the import
            // covers all dates. callOnClick runs the normal import handler, so validation and both
            // confirmation dialogs still appear.
            importEveryDateSwitch.setChecked(true);
            importButton.callOnClick();
        }
    }
    
}
