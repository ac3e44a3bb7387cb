package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;

public class BGStatsAppComSyncer {

    /**
     * Identifies the kind of record passed to the cloud save, sync and change-check calls.
     */
    enum ObjectType {
        Game, Player, Location, Play, Challenge, DeletedObject, GameCopy, Tag, Group;
    }

    enum SendMode {
        OPTIONAL, FORCE;
    }

    public interface SyncCompletionHandler {
        public void syncCompleted(int total);
    }

    /**
     * requestModifiedDate may be null; the play-saving chain always passes null.
     */
    public interface SyncCallbackHandler {
        public void syncDone(boolean result, int total, int num, String requestModifiedDate);
    }

    public interface CollectionSyncLockReturn {
        public void lockResult(boolean success, boolean local, boolean serverSuccess, Integer numObjects, String requestModifiedTime);
    }

    public interface SyncNecessaryCallback {
        public void result(boolean done, boolean changesNecessary);
    }

    public interface SuccessCallback {
        public void result(boolean success);
    }

    private final String fallback_status_error;
    private final String fallback_status_syncing;

    private Context mActivity;
    private boolean hasSubscription;
    private boolean subscriptionChecked;
    private String apiKey;
    private boolean isSyncing;

    private AlertDialog fullSyncModal;

    public boolean isSyncing() {
        return this.isSyncing;
    }

    /**
     * Gives one of three outcomes. If the cloud check did not complete, every flag is false. If
     * the cloud has pending GameCopy changes, success and local are true and no server lock is
     * attempted. Otherwise the server lock is tried and success is true whatever it returns; the
     * server's outcome travels only in serverSuccess.
     */
    public void lockForCollectionSync(final CollectionSyncLockReturn handler) {
        this.checkChangesInCloud(new ObjectType[]{ObjectType.GameCopy}, new SyncNecessaryCallback() {
            @Override
            public void result(boolean done, boolean changesNecessary) {
                if (done == false) {
                    handler.lockResult(false, false, false, null, null);
                } else {
                    if (changesNecessary) {
                        handler.lockResult(true, true, false, null, null);
                    } else {
                        doLockForCollectionSync(new CollectionSyncLockReturn() {
                            @Override
                            public void lockResult(boolean success, boolean local, boolean serverSuccess, Integer numObjects, String requestModifiedTime) {
                                // The inner success and local values are dropped here; the caller
                                // sees the server result only through serverSuccess.
                                handler.lockResult(true, false, serverSuccess, numObjects, requestModifiedTime);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clears both the stored key and the in-memory copy. apply() writes the preferences
     * asynchronously, but apiKey is null straight away.
     */
    public void removeApiKey() {
        SharedPreferences prefs = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("BGStatsAppComCloudSyncApiKey");
        editor.apply();
        apiKey = null;
    }

    public void saveChallengeToCloud(Challenge challenge, boolean serverFailureAllowed) {
        ArrayList<Challenge> challenges = new ArrayList<>();
        challenges.add(challenge);

        saveChallengesToCloud(challenges, serverFailureAllowed);
    }

    public void saveChallengesToCloud(final ArrayList<Challenge> challenges, final boolean serverFailureAllowed) {
        ArrayList<Game> games = new ArrayList<>();

        // Games referenced by the challenges are synced first when they have unsynced changes
        for (Challenge challenge : challenges) {
            for (Challenge.ChallengeGame cg : challenge.getGames()) {
                Game game = cg.getGame();
                // A game qualifies when it was never synced or was changed after its last sync.
                // The contains check sends a game shared by several challenges once.
                if (game != null && (game.getLastCloudSync() == null || game.getLastCloudSync().before(game.getModificationDateTime())) && !games.contains(game)) {
                    games.add(game);
                }
            }
        }

        if (games.size() > 0) {
            setStatusString(getString(games.size() == 1 ? R.string.status_syncing_game : R.string.status_syncing_games));
            saveObjectsToCloud(games, ObjectType.Game, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    // errorStatus keeps the first failure message. Later failures do not overwrite
                    // it until it is reset back to null.
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        // The recursion ends only once every referenced game's last cloud sync is
                        // no longer before its modification time. Only then are the challenges
                        // themselves sent.
                        saveChallengesToCloud(challenges, serverFailureAllowed);
                    } else {
                        setStatusString(null);
                    }
                }
            });
        } else {
            setStatusString(getString(challenges.size() == 1 ? R.string.status_syncing_challenge : R.string.status_syncing_challenges));
            // serverFailureAllowed maps to FORCE and false maps to OPTIONAL. The same mapping is
            // used in every public save method.
            saveObjectsToCloud(challenges, ObjectType.Challenge, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_challenges_sync_failed, fallback_status_error);
                    }
                    setStatusString(null);
                }
            });
        }
    }

    public void saveGameToCloud(Game game, boolean serverFailureAllowed) {
        ArrayList<Game> games = new ArrayList<>();
        games.add(game);

        // No completion callback is passed, so callers of the single-game variant are not told the
        // result.
        saveGamesToCloud(games, serverFailureAllowed, null);
    }

    public void saveGamesToCloud(final ArrayList<Game> games, final boolean serverFailureAllowed, final SuccessCallback callback) {
        setStatusString(getString(games.size() == 1 ? R.string.status_syncing_game : R.string.status_syncing_games));
        final Date checkDate = new Date();

        saveObjectsToCloud(games, ObjectType.Game, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), checkDate, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                if (result) {
                    ArrayList<GameCopy> copies = new ArrayList<>();
                    for (Game game : games) {
                        copies.addAll(game.getCopies());
                    }

                    // Copies are sent only after their games succeed, using the same checkDate as
                    // the games. The callback gets the copies' result, or the games' failure if
                    // the games step failed.
                    saveObjectsToCloud(copies, ObjectType.GameCopy, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), checkDate, new SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                            if (!result && errorStatus == null) {
                                // A literal message is used when no context has been set.
                                if (mActivity != null) {
                                    errorStatus = getString(R.string.status_game_copies_sync_failed, fallback_status_error);
                                } else {
                                    errorStatus = "Sync failed.";
                                }
                            }
                            setStatusString(null);
                            if (callback != null) {
                                callback.result(result);
                            }
                        }
                    });
                } else {
                    if (errorStatus == null) {
                        errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    }
                    setStatusString(null);
                    if (callback != null) {
                        callback.result(result);
                    }
                }
            }
        });
    }

    public void saveLocationToCloud(Location location, boolean serverFailureAllowed) {
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(location);

        saveLocationsToCloud(locations, serverFailureAllowed);
    }

    public void saveLocationsToCloud(final ArrayList<Location> locations, final boolean serverFailureAllowed) {
        setStatusString(getString(locations.size() == 1 ? R.string.status_syncing_location : R.string.status_syncing_locations));
        saveObjectsToCloud(locations, ObjectType.Location, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), new Date(), new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                if (!result && errorStatus == null) {
                    errorStatus = getString(R.string.status_locations_sync_failed, fallback_status_error);
                }
                setStatusString(null);
            }
        });
    }

    public void savePlayToCloud(Play play, boolean serverFailureAllowed) {
        ArrayList<Play> plays = new ArrayList<>();
        plays.add(play);

        savePlaysToCloud(plays, serverFailureAllowed);
    }

    public void savePlayerToCloud(Player player, boolean serverFailureAllowed) {
        ArrayList<Player> players = new ArrayList<>();
        players.add(player);

        savePlayersToCloud(players, serverFailureAllowed);
    }

    public void savePlayersToCloud(final ArrayList<Player> players, final boolean serverFailureAllowed) {
        setStatusString(getString(players.size() == 1 ? R.string.status_syncing_player : R.string.status_syncing_players));
        saveObjectsToCloud(players, ObjectType.Player, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), new Date(), new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                if (!result && errorStatus == null) {
                    errorStatus = getString(R.string.status_players_sync_failed, fallback_status_error);
                }
                setStatusString(null);
            }
        });
    }

    public void savePlaysToCloud(final ArrayList<Play> plays, final boolean serverFailureAllowed) {
        // Starts a new checkDate and passes no handler, so the outcome is seen only through the
        // status string and errorStatus.
        savePlaysToCloud(plays, serverFailureAllowed, new Date(), null);
    }

    /**
     * Dependencies are synced one type per pass, in the order games, locations, players, and each
     * successful pass calls this method again. Only after all three lists come out empty are the
     * plays sent. A failed dependency pass ends the chain and reports the failure to the handler
     * without sending any plays.
     */
    public void savePlaysToCloud(final ArrayList<Play> plays, final boolean serverFailureAllowed, final Date checkDate, final SyncCallbackHandler handler) {
        ArrayList<Game> games = new ArrayList<>();
        ArrayList<Location> locations = new ArrayList<>();
        ArrayList<Player> players = new ArrayList<>();

        Date now = new Date();

        // Unsynced games, locations and players used by the plays are synced before the plays themselves
        for (Play play : plays) {
            Game mainGame = play.getPlayedGame();
            // Only objects modified strictly before this call's start time are picked up. An
            // object still being changed at or after that moment does not hold up the plays. The
            // recursive calls take a fresh time, so each pass re-checks against its own start.
            if (mainGame != null && (mainGame.getLastCloudSync() == null || mainGame.getLastCloudSync().before(mainGame.getModificationDateTime())) && mainGame.getModificationDateTime().before(now) && !games.contains(mainGame)) {
                games.add(mainGame);
            }
            for (Play.ExpansionPlay ep : play.getExpansionPlays()) {
                Game game = ep.getExpansionGame();
                if (game != null && (game.getLastCloudSync() == null || game.getLastCloudSync().before(game.getModificationDateTime())) && game.getModificationDateTime().before(now) && !games.contains(game)) {
                    games.add(game);
                }
            }
            Location location = play.getPlayLocation();
            if (location != null && (location.getLastCloudSync() == null || location.getLastCloudSync().before(location.getModificationDateTime())) && location.getModificationDateTime().before(now) && !locations.contains(location)) {
                locations.add(location);
            }
            for (Play.PlayerScore ps : play.getScores()) {
                Player player = ps.getPlayer();
                if (player != null && (player.getLastCloudSync() == null || player.getLastCloudSync().before(player.getModificationDateTime())) && player.getModificationDateTime().before(now) && !players.contains(player)) {
                    players.add(player);
                }
            }
        }

        if (games.size() > 0) {
            setStatusString(getString(games.size() == 1 ? R.string.status_syncing_game : R.string.status_syncing_games));
            // Dependency syncs always use OPTIONAL and a fresh date, whatever serverFailureAllowed
            // is. Only the final Play send uses FORCE and the caller's checkDate, which is kept
            // unchanged across all passes.
            saveObjectsToCloud(games, ObjectType.Game, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler);
                    } else {
                        setStatusString(null);
                        if (handler != null) {
                            handler.syncDone(result, total, num, null);
                        }
                    }
                }
            });
        } else if (locations.size() > 0) {
            setStatusString(getString(locations.size() == 1 ? R.string.status_syncing_location : R.string.status_syncing_locations));
            saveObjectsToCloud(locations, ObjectType.Location, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_locations_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler);
                    } else {
                        setStatusString(null);
                        if (handler != null) {
                            handler.syncDone(result, total, num, null);
                        }
                    }
                }
            });
        } else if (players.size() > 0) {
            setStatusString(getString(players.size() == 1 ? R.string.status_syncing_player : R.string.status_syncing_players));
            saveObjectsToCloud(players, ObjectType.Player, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_players_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler);
                    } else {
                        setStatusString(null);
                        if (handler != null) {
                            handler.syncDone(result, total, num, null);
                        }
                    }
                }
            });
        } else {
            setStatusString(getString(plays.size() == 1 ? R.string.status_syncing_play : R.string.status_syncing_plays));
            saveObjectsToCloud(plays, ObjectType.Play, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), checkDate, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_plays_sync_failed, fallback_status_error) + " (" + requestModifiedDate + ")";
                    }
                    setStatusString(null);
                    if (handler != null) {
                        // The handler always receives a null requestModifiedDate. The request date
                        // is only used in the error status text above.
                        handler.syncDone(result, total, num, null);
                    }
                }
            });
        }
    }

    public void setContext(Context activity) {
        mActivity = activity;
    }

    /**
     * Requires setContext to have been called first, because mActivity is dereferenced directly.
     * It writes to the same "BGStatsApp" preferences file as the API key.
     */
    public void setSyncEnabled(boolean setting) {
        mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).edit().putBoolean("BGStatsAppComCloudSyncEnabled", setting).apply();
    }

    public boolean shouldDoSync() {
        // All four conditions must hold; a hasSubscription() value other than 1, including an
        // unchecked state, blocks syncing.
        return isSyncEnabled() && isAuthorized() && hasSubscription() == 1 && !isSyncing();
    }

    public void startFullResync() {
        // The modal stays open until the full resync reports completion. The null check covers a
        // modal that displayAlert did not return.
        fullSyncModal = displayAlert(mActivity.getString(R.string.alert_bgstats_cloud_syncing_title), mActivity.getString(R.string.alert_bgstats_cloud_checking_missing_data), null, null);
        doFullResync(new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int total) {
                if (fullSyncModal != null) {
                    fullSyncModal.dismiss();
                }
            }
        });
    }

    /**
     * Returns true only when a rotation was started. It returns false before the subscription has
     * been checked, so no rotation happens until then.
     */
    public boolean stopForKeyRotation() {
        if (!subscriptionChecked) {
            return false;
        }

        long lastRotate = AppUtils.getSharedPreferenceLong(mActivity, "CloudLastApiKeyRotate", 0);

        // Rotate the API key when it was never rotated or more than a week ago
        if (lastRotate == 0 || (new Date().getTime() - lastRotate) > (24 * 7 * 60 * 60 * 1000)) {
            rotateApiKey();
            return true;
        } else {
            return false;
        }
    }

    public void syncChallengesWithCloud(SyncCompletionHandler handler) {
        syncObjectsWithCloud(ObjectType.Challenge, getString(R.string.status_syncing_challenges), getString(R.string.status_challenges_sync_failed, fallback_status_error), handler);
    }

    public void syncDeletedObjectsWithCloud(SyncCompletionHandler handler) {
        syncObjectsWithCloud(ObjectType.DeletedObject, getString(R.string.status_syncing_with_cloud, fallback_status_syncing), getString(R.string.status_sync_error, fallback_status_error), handler);
    }

}
