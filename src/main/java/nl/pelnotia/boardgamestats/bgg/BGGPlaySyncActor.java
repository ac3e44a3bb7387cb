/*
 * Posts plays to BGG singly or in batches and deletes BGG plays by id, reporting progress through
 * completion-handler callbacks. doSyncToBgg and syncAllPlaysToBgg mark plays as being synced with
 * the shared syncer, then doSyncOnePlayToBgg runs its stages in order: pending expansion-play
 * deletes stored in play metadata, a shortcut for games without a BGG id, a logged-in-user check,
 * linked-play warnings, and finally the post. Each asynchronous stage returns and later re-enters
 * doSyncOnePlayToBgg. The current play, its context and its wrapper handler are therefore kept in
 * instance fields between callbacks. Batch sync keeps its counters in fields and recurses through
 * the shrinking list of remaining plays.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;

public class BGGPlaySyncActor {

  /**
   * Shared syncer from AppUtils. It tracks which play ids are being synced, the active actors and
   * the observers, and it performs the network posts and deletes.
   */
  private BGGPlaySyncer bggSyncer;

  /**
   * Activity of the current single-play sync. It is used after callbacks to find the progress bar
   * and to host dialogs, and it is assigned only once a play gets past the no-BGG-game shortcut.
   */
  private Activity savedContext;
  /**
   * Wrapper handler rebuilt on each pass. It forwards to the caller, releases the play id on
   * completed updates, notifies syncer observers and refreshes the progress bar; dialog buttons
   * and the post callback report through it.
   */
  private BggSyncCompletionHandler completionHandler;
  /**
   * Allows one automatic retry after SessionExpired or WrongLogin; this class only ever sets it to
   * true, so the allowance is per actor instance.
   */
  private boolean retriedOnce = false;

  /**
   * Captured so the login and dialog callbacks can re-enter doSyncOnePlayToBgg with the same play
   * and game-changed flag.
   */
  private Play syncingPlay;
  private boolean gameWasChanged;

  /**
   * Null means no batch has started. The first syncAllPlaysToBgg call allocates it, and its
   * non-null value tells the recursive calls apart from that first call.
   */
  private ArrayList<Play> completedPlays = null;
  private int countPlaysWithErrors = 0;
  /**
   * Size of the filtered batch, used as the denominator of percentComplete: 2 completed out of 5
   * gives 0.4.
   */
  private int numberOfPlaysToSync = 0;

  /**
   * When true, post failures that are not retried are reported as completed failures without any
   * alert.
   */
  private boolean isAutoSync;

  public BGGPlaySyncActor() {
    bggSyncer = AppUtils.getBggPlaySyncer();
  }

  /**
   * Collects expansion-play BGG ids first and the base play id last, skipping null and
   * non-positive ids, then deletes them in that order. For expansions with ids 11 and 0 and a play
   * id of 20, it deletes 11 and then 20. With no ids it reports completed success at once and
   * returns true.
   */
  public boolean deletePlayFromBgg(Context activity, Play thePlay, BggSyncCompletionHandler returnHandler) {
    List<Integer> bggPlayIdsToDelete = new ArrayList<>();

    for(Play.ExpansionPlay expPlay: thePlay.getExpansionPlays()) {
      if (expPlay.getBggId() != null && expPlay.getBggId() > 0) bggPlayIdsToDelete.add(expPlay.getBggId());
    }
    if (thePlay.getBggId() != null && thePlay.getBggId() > 0) bggPlayIdsToDelete.add(thePlay.getBggId());

    return doDeletePlaysFromBggWithIds(activity, bggPlayIdsToDelete, returnHandler);
  }

  /**
   * Deletes the head of the list and, on success, removes it and recurses, so deletions run one
   * after another and consume the list in place. The first failure ends the chain with a completed
   * failure. The return value reflects only whether the first deletion could start.
   */
  private boolean doDeletePlaysFromBggWithIds(Context activity, final List<Integer> bggPlayIdsToDelete, final BggSyncCompletionHandler returnHandler) {
    if (bggPlayIdsToDelete.size() == 0) {
      returnHandler.bggSyncStatusUpdate(null, true, true);
      return true;
    }

    return deletePlayFromBgg(activity, bggPlayIdsToDelete.get(0), new BggSyncCompletionHandler() {
      @Override
      public void bggSyncStatusUpdate(Play newPlay, boolean completed, boolean success) {
        if (!success) {
          returnHandler.bggSyncStatusUpdate(newPlay, true, false);
          return;
        }
        // The int argument removes index 0, not the Integer value 0.
        bggPlayIdsToDelete.remove(0);
        doDeletePlaysFromBggWithIds(activity, bggPlayIdsToDelete, returnHandler);
      }
    });
  }

  /**
   * Returns false without contacting BGG if the stored username or password is missing or empty.
   * Otherwise it starts the delete, returns true and later reports a completed update with a null
   * play and the syncer's success flag.
   */
  public boolean deletePlayFromBgg(Context activity, int bggId, BggSyncCompletionHandler returnHandler) {
    String username = AppUtils.getSharedPreferenceStringSecure(activity, "BGGUserName", null);
    String password = AppUtils.getSharedPreferenceStringSecure(activity, "BGGPassword", null);

    if (username == null || username.length() == 0 || password == null || password.length() == 0) {
      return false;
    }

    bggSyncer.deletePlayFromBgg(activity, bggId, username, password, new BGGPlaySyncer.BGGPostResultHandler() {
      @Override
      public void handleResult(Play newPlay, boolean success, BGGPlaySyncer.BGGSyncStatus syncStatus) {
        returnHandler.bggSyncStatusUpdate(null, true, success);
      }
    });
    return true;
  }

  /**
   * Each call runs only the first stage that still applies and returns. Asynchronous stages
   * re-enter this method when they finish, so a play passes through pending deletes, the game
   * check, the login check and the warnings before it is posted. Every path ends with a completed
   * update, an in-progress update after the post starts, or a dialog whose buttons report later.
   */
  private void doSyncOnePlayToBgg(final Activity activity, final Play thePlay, final boolean gameHasChanged, final boolean isMultiplePost, final BggSyncCompletionHandler callingHandler) {
    // The metadata value is treated as a list of pending BGG deletes only if it is actually a
    // List.
    Object expPlayBggIdsToDelete = AppUtils.valueForKeyInMetaData("playExpBggIdsToDelete", thePlay.getMetaData());
    final boolean shouldPostExpPlays = AppUtils.getSharedPreferenceBool(activity, "BggPostExpansionPlays", false);

    // For a play already on BGG with expansion posting turned off, earlier-posted expansion plays
    // are moved onto the pending-delete list and their ids reset to 0. They are then removed from
    // BGG before the base play is posted. Ids already in the list are not added twice.
    if (thePlay.getBggId() != null && thePlay.getBggId() > 0 && thePlay.getExpansionPlays().size() > 0 && !shouldPostExpPlays) {
      // See if any unposted exp plays should be deleted from BGG, and remove nested expansion plays
      boolean needsSave = false;

      List<Integer> deletePlayList = new ArrayList<>();
      if (expPlayBggIdsToDelete instanceof List) {
        deletePlayList.addAll((List) expPlayBggIdsToDelete);
      }

      for(Play.ExpansionPlay expPlay : thePlay.getExpansionPlays()) {
        if (expPlay.getBggId() != null && expPlay.getBggId() > 0 && !deletePlayList.contains(expPlay.getBggId())) {
          needsSave = true;
          deletePlayList.add(expPlay.getBggId());
          expPlay.setBggId(0);
        }
      }

      // The pending list is written to metadata and the play is saved before any network call. The
      // value is then reread so the next step works on the stored list.
      if (needsSave) {
        thePlay.setMetaData(AppUtils.setValueForKeyInMetaData("playExpBggIdsToDelete", deletePlayList, thePlay.getMetaData()));
        thePlay.saveToDatabase(activity);

        expPlayBggIdsToDelete = AppUtils.valueForKeyInMetaData("playExpBggIdsToDelete", thePlay.getMetaData());
      }
    }

    // Handles one pending id per pass: delete it, drop it from the list, save the metadata, and
    // re-enter. With the list [11, 12], it deletes 11, saves [12] and re-enters, deletes 12, saves
    // [] and re-enters, and then moves on to the post.
    if (expPlayBggIdsToDelete instanceof List && ((List) expPlayBggIdsToDelete).size() > 0) {
      final List expPlayBggIdsToDeleteList = (List) expPlayBggIdsToDelete;

      BggSyncCompletionHandler handler = new BggSyncCompletionHandler() {
        @Override
        public void bggSyncStatusUpdate(Play newPlay, boolean completed, boolean success) {
          if (!success) {
            callingHandler.bggSyncStatusUpdate(thePlay, true, false);
            return;
          }
          expPlayBggIdsToDeleteList.remove(0);
          thePlay.setMetaData(AppUtils.setValueForKeyInMetaData("playExpBggIdsToDelete", expPlayBggIdsToDeleteList, thePlay.getMetaData()));
          thePlay.saveToDatabase(activity);

          doSyncOnePlayToBgg(activity, thePlay, gameHasChanged, isMultiplePost, callingHandler);
        }
      };

      // False means the BGG credentials are missing, so the play is released and the sync fails
      // without posting.
      if (!deletePlayFromBgg(activity, (Integer)expPlayBggIdsToDeleteList.get(0), handler)) {
        bggSyncer.removePlayBeingSynced(thePlay.getId());
        callingHandler.bggSyncStatusUpdate(thePlay, true, false);
      }
      return;
    }

    // Rebuilt on every pass, overwriting the previous wrapper held in the field.
    completionHandler = new BggSyncCompletionHandler() {
      @Override
      public void bggSyncStatusUpdate(Play newPlay, boolean completed, boolean success) {
        callingHandler.bggSyncStatusUpdate(newPlay, completed, success);

        // The play id is released only on completed updates, so the in-progress update sent after
        // the post starts keeps the play marked as syncing.
        if (completed) {
          bggSyncer.removePlayBeingSynced(newPlay.getId());
        }

        for(BggSyncCompletionHandler observer: bggSyncer.getObservers()) {
          if (observer != null) {
            observer.bggSyncStatusUpdate(newPlay, completed, success);
          }
        }
        ProgressBar progressBar;

        // The no-BGG-game shortcut below can fire this handler before savedContext has been
        // assigned on a first sync.
        if (savedContext == null) progressBar = null;
        else progressBar = (ProgressBar) savedContext.findViewById(R.id.progressBar);

        if (progressBar != null) progressBar.setVisibility(bggSyncer.arePlaysSyncing() ? View.VISIBLE : View.INVISIBLE);
      }
    };

    // Sync This Individual Play
    if (thePlay.getPlayedGame() == null || thePlay.getPlayedGame().getBggId() == null || thePlay.getPlayedGame().getBggId() == 0) {
      // Plays whose game has no BGG id are not posted; they are released and reported as completed
      // successes.
      bggSyncer.removePlayBeingSynced(thePlay.getId());
      completionHandler.bggSyncStatusUpdate(thePlay, true, true);
      return;
    }

    syncingPlay = thePlay;
    gameWasChanged = gameHasChanged;
    savedContext = activity;

    // With no known BGG user, the user id is fetched asynchronously. A null id releases the play,
    // reports failure and offers a dialog that leads to the BGG settings. Any other result
    // re-enters with the saved fields.
    if (AppUtils.getBggAuthorizer().getLoggedInUser() == null) {
      AppUtils.getBggAuthorizer().getLoggedInUserId(activity, new BGGAuthorizer.BGGLoginUserIdResultHandler() {
        @Override
        public void handleResult(String bggUserId, String bggUsername, BGGAuthorizer.BGGAuthorizationStatus status) {
          if (bggUserId == null) {
            bggSyncer.removePlayBeingSynced(thePlay.getId());
            callingHandler.bggSyncStatusUpdate(thePlay, true, false);

            Activity dialogActivity;
            // Prefers the sync activity while it still has a window and falls back to the main
            // activity. The dialog is skipped if neither is usable or the chosen one is finishing.
            if (savedContext != null && savedContext.getWindow() != null) dialogActivity = savedContext;
            else dialogActivity = AppUtils.getMainActivity();

            if (dialogActivity != null && dialogActivity.getWindow() != null && !dialogActivity.isFinishing()) {
              final Activity finalActivity = dialogActivity;
              new AlertDialog.Builder(dialogActivity)
                .setTitle(R.string.alert_authorize_with_bgg_title)
                .setMessage(R.string.alert_authorize_with_bgg_text)
                .setPositiveButton(R.string.bgg_settings_button, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    final MainActivity mainActivity = AppUtils.getMainActivity();
                    // Opens SettingsActivity with argShowBgg set to true, in the activity that
                    // hosted the dialog.
                    Intent intent = new Intent(finalActivity, SettingsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("argShowBgg", true);
                    intent.putExtras(bundle);
                    finalActivity.startActivity(intent);
                  }
                }).setNegativeButton(R.string.alert_cancel_button, null).create().show();
            }
            return;
          }

          // Proceed with sending
          doSyncOnePlayToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, callingHandler);
        }
      });
      return;
    }

    // Import metadata that marks this play as linked to an import source; ImportDuplicatesWarned
    // records that the warning was already accepted.
    Integer importSourceQuantity = (Integer) AppUtils.valueForKeyInMetaData("ImportSourceQuantity", syncingPlay.getMetaData());
    Integer importSourceId = (Integer) AppUtils.valueForKeyInMetaData("ImportSourceId", syncingPlay.getMetaData());
    Boolean didWarnAboutDuplicates = (Boolean) AppUtils.valueForKeyInMetaData("ImportDuplicatesWarned", syncingPlay.getMetaData());

    // The linked-play warning is shown at most once per play. Choosing to post marks it as warned
    // in the metadata and re-enters. Cancelling releases the play and sends a failed completed
    // update.
    if (didWarnAboutDuplicates == null || !didWarnAboutDuplicates) {
      try {
        // A source quantity above 1 selects the plural warning with the count formatted in;
        // otherwise any import source id selects the singular warning. In both dialogs the
        // negative button posts and the positive button cancels.
        if (importSourceQuantity != null && importSourceQuantity > 1) {
          new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.alert_title_linked_plays_warning))
            .setMessage(String.format(activity.getString(R.string.alert_text_linked_plays_warning), importSourceQuantity))
            .setNegativeButton(R.string.alert_post_to_bgg_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                syncingPlay.setMetaData(AppUtils.setValueForKeyInMetaData("ImportDuplicatesWarned", true, syncingPlay.getMetaData()));
                doSyncOnePlayToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, completionHandler);
              }
            })
            .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
              }
            })
            .create().show();
          return;
        } else if (importSourceId != null) {
          new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.alert_title_linked_play_warning))
            .setMessage(activity.getString(R.string.alert_text_linked_play_warning))
            .setNegativeButton(R.string.alert_post_to_bgg_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                syncingPlay.setMetaData(AppUtils.setValueForKeyInMetaData("ImportDuplicatesWarned", true, syncingPlay.getMetaData()));
                doSyncOnePlayToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, completionHandler);
              }
            })
            .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
              }
            })
            .create().show();
          return;
        }
      } catch (Exception e) {
        completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
        return;
      }
    }

    // Registers this actor as active for the duration of the post; both the result callback and
    // the failed-start branch remove it.
    bggSyncer.addActiveActor(this);

    if (!bggSyncer.postPlayToBgg(activity, thePlay, gameWasChanged, new BGGPlaySyncer.BGGPostResultHandler() {
      @Override
      public void handleResult(Play newPlay, boolean success, BGGPlaySyncer.BGGSyncStatus syncStatus) {
        // The username is read before the branches so the login-related messages can include it.
        String bggUsername = AppUtils.getBggAuthorizer().getLoggedInUser();
        bggSyncer.removeActiveActor(BGGPlaySyncActor.this);

        ProgressBar progressBar = (ProgressBar) savedContext.findViewById(R.id.progressBar);
        if (progressBar != null) progressBar.setVisibility(bggSyncer.arePlaysSyncing() ? View.VISIBLE : View.INVISIBLE);

        // Checks run in this order: success, one retry for SessionExpired or WrongLogin, silent
        // failure for auto sync, and then a status-specific alert. Because of this order, the
        // later WrongLogin and SessionExpired branches run only after the retry has been used or
        // when the retry is skipped.
        if (success) {
          completionHandler.bggSyncStatusUpdate(syncingPlay, true, true);
        } else if (!retriedOnce && (syncStatus == BGGPlaySyncer.BGGSyncStatus.SessionExpired || syncStatus == BGGPlaySyncer.BGGSyncStatus.WrongLogin)) {
          retriedOnce = true;
          // The retry re-enters through doSyncToBgg rather than this method, so it passes that
          // method's syncing check first.
          doSyncToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, completionHandler);
        } else if (isAutoSync) {
          completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
        } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.InternetOffline) {
          AppUtils.displayAlert(savedContext, savedContext.getString(R.string.alert_title_internet_offline), savedContext.getString(R.string.alert_text_bgg_internet_offline), savedContext.getString(R.string.alert_OK), null);
          completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
        } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.BGGDown) {
          AppUtils.displayAlert(savedContext, savedContext.getString(R.string.alert_title_bgg_unreachable), savedContext.getString(R.string.alert_text_bgg_unreachable), savedContext.getString(R.string.alert_OK), null);
          completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
        } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.BGGTerms) {
          AppUtils.displayAlert(savedContext, savedContext.getString(R.string.alert_title_bgg_terms), savedContext.getString(R.string.alert_text_bgg_terms), savedContext.getString(R.string.alert_OK), null);
          completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
        } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.WrongLogin) {

          // With the post-all-as-new preference set, the returned play's BGG id is cleared and the
          // play is re-posted without asking.
          boolean shouldPostAsNewPlayState = AppUtils.getSharedPreferenceBool(savedContext, "playSyncPostAllAsNewPlay", false);

          if (shouldPostAsNewPlayState) {
            newPlay.setBggId(0);
            doSyncToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, completionHandler);
            return;
          }

          // Offers cancel and upload-as-new. In a batch with more than one play remaining, it also
          // offers upload-all-as-new, which stores the preference so later WrongLogin results go
          // straight to the re-post above.
          if (savedContext != null && !savedContext.isFinishing() && savedContext.getWindow() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(savedContext)
              .setTitle(savedContext.getString(R.string.alert_title_problem_with_post_to_bgg))
              .setMessage(String.format(savedContext.getString(R.string.alert_text_bgg_wrong_login), bggUsername))
              .setPositiveButton(savedContext.getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
                }
              })
              .setNegativeButton(savedContext.getString(R.string.alert_upload_as_new_play_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  newPlay.setBggId(0);
                  doSyncToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, completionHandler);
                }
              });

            if (isMultiplePost) {
              builder.setNeutralButton(savedContext.getString(R.string.alert_upload_all_as_new_play_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  AppUtils.setSharedPreferenceBool(savedContext, "playSyncPostAllAsNewPlay", true);
                  newPlay.setBggId(0);
                  doSyncToBgg(savedContext, syncingPlay, gameWasChanged, isMultiplePost, completionHandler);
                }
              });
            }

            builder.create().show();
          }
        } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.BGGInvalidItem) {
          // The message puts the not-found text on one line and the game name with its BGG id in
          // parentheses on the next.
          AppUtils.displayAlert(savedContext, savedContext.getString(R.string.alert_title_bgg_game_not_found), String.format("%1$s\n%2$s (%3$s)", savedContext.getString(R.string.alert_text_bgg_game_not_found), newPlay.getPlayedGame().getName(), newPlay.getPlayedGame().getBggId().toString()), savedContext.getString(R.string.alert_OK), null);
          completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
        } else {
          // Maps the remaining statuses to a message; FailedLogin and SessionExpired include the
          // username, and any unlisted status gets the generic could-not-complete text.
          String errorText;
          if (syncStatus == BGGPlaySyncer.BGGSyncStatus.FailedLogin) {
            errorText = String.format(savedContext.getString(R.string.alert_text_bgg_login_failed), bggUsername);
          } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.SessionExpired) {
            errorText = String.format(savedContext.getString(R.string.alert_text_bgg_session_expired), bggUsername);
          } else if (syncStatus == BGGPlaySyncer.BGGSyncStatus.PostFailed) {
            errorText = savedContext.getString(R.string.alert_text_bgg_could_not_post);
          } else {
            errorText = savedContext.getString(R.string.alert_text_bgg_could_not_complete_posting);
          }

          // If the dialog cannot be shown, the trace is printed and a completed failure is still
          // reported, so the caller still receives a completed update.
          try {
            new AlertDialog.Builder(savedContext)
              .setTitle(savedContext.getString(R.string.alert_title_problem_with_post_to_bgg))
              .setMessage(errorText)
              .setNegativeButton(savedContext.getString(R.string.alert_cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
                }
              })
              .create().show();
          } catch (Exception e) {
            e.printStackTrace();
            completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
          }
        }
      }
    })) {
      // postPlayToBgg returned false, meaning the post did not start: fail at once, release the
      // play id and deregister this actor.
      completionHandler.bggSyncStatusUpdate(syncingPlay, true, false);
      bggSyncer.removePlayBeingSynced(thePlay.getId());
      bggSyncer.removeActiveActor(this);
    } else {
      // The post started, so the progress bar is shown and an in-progress update (completed false,
      // success false) is sent.
      ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
      if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
      completionHandler.bggSyncStatusUpdate(syncingPlay, false, false);
    }
  }

  /**
   * Entry point for one play. A play already marked as syncing gets a not-completed failure update
   * and nothing else. Otherwise the id is marked, and the wrapper handler or a failure path clears
   * it later.
   */
  public void doSyncToBgg(final Activity activity, final Play thePlay, final boolean gameWasChanged, final boolean isMultiplePost, final BggSyncCompletionHandler callingHandler) {
    if (bggSyncer.isPlaySyncing(thePlay.getId())) {
      callingHandler.bggSyncStatusUpdate(thePlay, false, false);
      return;
    }
    bggSyncer.addPlayBeingSynced(thePlay.getId());

    doSyncOnePlayToBgg(activity, thePlay, gameWasChanged, isMultiplePost, callingHandler);
  }

  /**
   * On the first call it filters out plays already syncing, marks the rest, records the batch size
   * and completes at once if none remain. Each call then pops one play and its game status and
   * syncs it. On completion it records the result, reports progress and recurses with the shorter
   * list. Recursive calls mutate that list in place, while the caller's list is only read on the
   * first call.
   */
  public void syncAllPlaysToBgg(final Activity activity, ArrayList<Play> allPlays, final ArrayList<Boolean> allGameStatuses, final BggSyncMultipleCompletionHandler callingHandler) {
    final ArrayList<Play> playsToSync;

    if (completedPlays == null) {
      completedPlays = new ArrayList<>();
      countPlaysWithErrors = 0;
      playsToSync = new ArrayList<>();
      for(Play play: allPlays) {
        if (!bggSyncer.isPlaySyncing(play.getId())) {
          playsToSync.add(play);
          bggSyncer.addPlayBeingSynced(play.getId());
        }
      }
      numberOfPlaysToSync = playsToSync.size();
      if (playsToSync.size() == 0) {
        callingHandler.bggSyncStatusUpdate(playsToSync, 1.0f, true, true, countPlaysWithErrors);
        return;
      }
    } else {
      playsToSync = allPlays;
    }

    // All plays are done: report completion, with success meaning at least one play completed.
    if (playsToSync.size() == 0) {
      callingHandler.bggSyncStatusUpdate(completedPlays, 1.0f, true, completedPlays.size() > 0, countPlaysWithErrors);
      return;
    }

    // Stopping before the next play unmarks every remaining play and reports completion with the
    // current fraction done.
    if (callingHandler.shouldStop()) {
      List<Long> playIds = new ArrayList<>();
      for(Play play: playsToSync) {
        playIds.add(play.getId());
      }
      bggSyncer.removePlaysBeingSynced(playIds);

      callingHandler.bggSyncStatusUpdate(completedPlays, (float)completedPlays.size() / (float)numberOfPlaysToSync, true, true, countPlaysWithErrors);
      return;
    }

    // Computed before the pop, so a batch with 2 plays left passes true and its last play passes
    // false.
    final boolean isMultiplePost = playsToSync.size() > 1;

    final Play theNextPlay = playsToSync.remove(0);
    // Game statuses are consumed from the front in step with the plays; a null list gives false
    // for every play.
    final Boolean theNextGameStatus = allGameStatuses == null ? false : allGameStatuses.remove(0);

    doSyncOnePlayToBgg(activity, theNextPlay, theNextGameStatus, isMultiplePost, new BggSyncCompletionHandler() {
      @Override
      public void bggSyncStatusUpdate(Play newPlay, boolean completed, boolean success) {
        // Non-completed updates, such as the one sent when a post starts, are ignored here, so
        // each play advances the batch exactly once.
        if (completed) {
          if (!callingHandler.shouldStop()) {
            completedPlays.add(newPlay);
            if (!success) {
              countPlaysWithErrors++;
            }
            callingHandler.bggSyncStatusUpdate(completedPlays, (float)completedPlays.size() / (float)numberOfPlaysToSync, false, true, countPlaysWithErrors);
            syncAllPlaysToBgg(activity, playsToSync, allGameStatuses, callingHandler);
          } else {
            // A stop request that arrives while a play is finishing leaves that play out of
            // completedPlays and unmarks the plays still queued.
            List<Long> playIds = new ArrayList<>();
            for(Play play: playsToSync) {
              playIds.add(play.getId());
            }
            bggSyncer.removePlaysBeingSynced(playIds);

            callingHandler.bggSyncStatusUpdate(completedPlays, (float)completedPlays.size() / (float)numberOfPlaysToSync, true, true, countPlaysWithErrors);
          }
        }
      }
    });
  }

  public boolean isAutoSync() {
    return isAutoSync;
  }

  public void setAutoSync(boolean autoSync) {
    isAutoSync = autoSync;
  }

  /**
   * Logged in means the authorizer reports a non-empty username; no network call is made.
   */
  public boolean isLoggedInToBgg() {
    String bggUsername = AppUtils.getBggAuthorizer().getLoggedInUser();
    if (bggUsername == null || bggUsername.length() == 0) return false;
    return true;
  }

  /**
   * Missing or empty stored credentials call statusUpdated without attempting a login. Otherwise
   * it logs in and calls statusUpdated whatever the result. The parameter shadows the
   * completionHandler field, which this method leaves untouched.
   */
  public void loginToBgg(final Activity activity, final LoginToBggWithCredentialsCallback completionHandler) {

    // Login to the BGG account
    String username = AppUtils.getSharedPreferenceStringSecure(activity, "BGGUserName", null);
    String password = AppUtils.getSharedPreferenceStringSecure(activity, "BGGPassword", null);

    if (username == null || username.length() == 0 || password == null || password.length() == 0) {
      completionHandler.statusUpdated();
      return;
    }

    AppUtils.getBggAuthorizer().login(activity, username, password, false, new BGGAuthorizer.BGGLoginResultHandler() {
      @Override
      public void handleResult(String newBggLoginCookie, BGGAuthorizer.BGGAuthorizationStatus status) {
        completionHandler.statusUpdated();
      }
    });
  }

  public interface LoginToBggWithCredentialsCallback {
    void success();
    void failure();
    void cancelled();
    void statusUpdated();
  }

  /**
   * completed false marks an in-progress update; deletions report a null play.
   */
  public interface BggSyncCompletionHandler {
    void bggSyncStatusUpdate(Play newPlay, boolean completed, boolean success);
  }

  /**
   * percentComplete is the fraction of the filtered batch completed, from 0 to 1. shouldStop is
   * polled before each play starts and again when each play completes.
   */
  public interface BggSyncMultipleCompletionHandler {
    void bggSyncStatusUpdate(ArrayList<Play> newPlay, float percentComplete, boolean completed, boolean success, int numberOfErrors);
    boolean shouldStop();
  }
}
