/*
 * Callers add BGG ids through addGameIdsToUpdateQueue, and runQueue takes up to BATCH_SIZE of them
 * in the order they were added. It asks BGGThingXmlReader for their details. In the completion it
 * writes each result into every stored game with that id, then starts the next batch. The running
 * flag allows one batch in flight at a time. The queue, readIds and the waiting lists are shared
 * between the callers and the reader's completion, and are changed only inside blocks synchronized
 * on the queuer. finishIds releases a waiting handler on the main thread once none of its ids is
 * still queued. The static methods putXmlThingIntoGame and checkForMergedGame work without a
 * queue.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;

/**
 * A queue of BGG ids whose game details are read through BGGThingXmlReader, a batch at a time,
 * and put into every local game with that id. With loadPropertiesOnly set only the BGG
 * properties (player counts, polls, ratings, ranks, credits) are updated. While autoRun is off
 * the ids wait until start() is called.
 */
public class BGGXmlQueuer {
    /**
     * Ids per reader request: the first 20 ids of the queue, in the order they were added, go into
     * one request.
     */
    private static final int BATCH_SIZE = 20;
    /**
     * Separator between joined values in the game's BGG columns (alternate names, entity ids,
     * not-recommended player counts); publishersPrimary splits on it to take the first publisher
     * id.
     */
    private static final String ENTITY_SEPARATOR = "／";

    public interface GamesUpdatedHandler {
        void done();
    }

    public interface CheckForMergedGameResult {
        void done(Integer newId);
    }

    private final Activity mActivity;
    /**
     * Ids still to read, each kept once and in insertion order. A batch leaves the set only when
     * its read ends, so ids of the batch in flight still count as queued for the waiting handlers.
     */
    private final Set<Integer> queue = new LinkedHashSet<>();
    /**
     * Ids whose details were stored during this queuer's lifetime. A call with a handler skips
     * them unless only properties are loaded.
     */
    private final Set<Integer> readIds = new HashSet<>();
    /**
     * Parallel to waitingHandlers: the set at index i holds the ids the handler at index i still
     * waits for. Both lists change together under the lock, so the indexes stay paired.
     */
    private final List<Set<Integer>> waitingIds = new ArrayList<>();
    private final List<GamesUpdatedHandler> waitingHandlers = new ArrayList<>();
    /**
     * Posts the waiting handlers and the observer notices to the main thread, whatever thread the
     * reader's completion runs on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * On by default, so added ids start a read at once; when off, the ids wait for start().
     */
    private boolean autoRun = true;
    private boolean loadPropertiesOnly = false;
    /**
     * True while a batch is with the reader. runQueue returns early while it is set, so batches
     * never overlap.
     */
    private boolean running = false;

    public BGGXmlQueuer(Activity activity) {
        mActivity = activity;
    }

    /**
     * Counts the batch in flight too, because its ids stay queued until its read ends.
     */
    public synchronized int queueSize() {
        return queue.size();
    }

    public boolean isAutoRun() {
        return autoRun;
    }

    public void setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
    }

    public void setLoadPropertiesOnly(boolean loadPropertiesOnly) {
        this.loadPropertiesOnly = loadPropertiesOnly;
    }

    public void start() {
        // Turns auto run back on for good, so later additions also start reading at once, and then
        // starts a batch if ids are waiting.
        autoRun = true;
        runQueue();
    }

    /**
     * The handler, if any, is called on the main thread once all of these ids have been read,
     * also when reading them failed. A handler waiting on full details of an id read before gets
     * those already stored, so redrawing a list of games loaded before that read reads none again.
     */
    public void addGameIdsToUpdateQueue(List<Integer> bggIds, GamesUpdatedHandler handler) {
        synchronized (this) {
            for (Integer bggId : bggIds) {
                // Null and non-positive ids are never queued. With a handler, an id read before is
                // not read again and the handler is served from stored data. Without a handler, or
                // when only properties are loaded, the id is queued again.
                if (bggId != null && bggId > 0 && (handler == null || loadPropertiesOnly || !readIds.contains(bggId))) {
                    queue.add(bggId);
                }
            }
            if (handler != null) {
                // Copies the caller's ids, dropping duplicates, so finishIds can shrink the set
                // without touching the caller's list. Ids that were not queued, such as null or 0,
                // are dropped by finishIds.
                waitingIds.add(new LinkedHashSet<>(bggIds));
                waitingHandlers.add(handler);
            }
        }
        // With auto run off the ids just wait in the queue until start() runs them.
        if (autoRun) {
            runQueue();
        }
        // Passing no read ids still trims each waiting set to the ids still queued. A handler
        // whose ids were all read before, or never queued, is therefore called now instead of
        // waiting for a batch.
        finishIds(Collections.<Integer>emptyList());
    }

    private void runQueue() {
        final List<Integer> batch = new ArrayList<>();
        synchronized (this) {
            // Only one batch runs at a time; the completion calls runQueue again for the next one.
            if (running || !autoRun || queue.isEmpty()) {
                return;
            }
            // Iterating the LinkedHashSet takes the oldest ids first. They are only copied into
            // the batch and stay in the queue until the read ends.
            for (Integer bggId : queue) {
                batch.add(bggId);
                if (batch.size() == BATCH_SIZE) {
                    break;
                }
            }
            // Set inside the same lock that checked it, so two callers cannot both start a batch.
            running = true;
        }

        // readDetailsForGameIds returns whether the request began; its result arrives later in the
        // completion.
        boolean started = new BGGThingXmlReader().readDetailsForGameIds(batch, new BGGThingXmlReader.ReadCollectionReturnHandler() {
            @Override
            public void completion(List<BGGThing> things, boolean error, String errorMessage) {
                // Falls back to the main activity when the queuer was made without one; with
                // neither, nothing can be saved.
                Context context = mActivity != null ? mActivity : AppUtils.getMainActivity();
                List<Integer> updatedIds = new ArrayList<>();
                // On an error or without a context nothing is written. The batch is still removed
                // from the queue below, so failed ids are not retried unless they are added again.
                if (!error && things != null && context != null) {
                    for (BGGThing thing : things) {
                        // Every stored game with the thing's id gets the data. When no game has
                        // that id, the id still counts as updated.
                        for (Game game : AppUtils.getDataLoader(context).getGamesByBggId(thing.getBggId())) {
                            // loadPropertiesOnly is read when the batch ends, not when it started.
                            if (loadPropertiesOnly) {
                                putXmlThingPropertiesIntoGame(thing, game);
                                // Only this path saves here; the full path saves inside
                                // putXmlThingIntoGame through its save argument.
                                game.saveToDatabase(context);
                            } else {
                                putXmlThingIntoGame(thing, game, true, context);
                            }
                        }
                        // Uses the id BGG answered with, which can differ from the requested one
                        // for a merged game; readIds and the observers then get that id.
                        updatedIds.add(thing.getBggId());
                    }
                } else {
                    Log.d("BGGXmlQueuer", "Could not read details: " + errorMessage);
                }
                synchronized (BGGXmlQueuer.this) {
                    // Removes the requested ids, not the returned ones, so a merged id cannot keep
                    // the batch in the queue.
                    queue.removeAll(batch);
                    readIds.addAll(updatedIds);
                    // Cleared before runQueue below; otherwise the next batch would still see
                    // running set and stop.
                    running = false;
                }
                MainActivity mainActivity = AppUtils.getMainActivity();
                // Observers are only told when at least one thing came back.
                if (mainActivity != null && !updatedIds.isEmpty()) {
                    mainHandler.post(() -> mainActivity.notifyObservers(updatedIds));
                }
                // Releases the handlers whose remaining ids were all in this batch, also after a
                // failed read.
                finishIds(batch);
                runQueue();
            }
        });
        // The request did not begin. The batch is dropped the same way as after a failed read, and
        // the next batch is tried.
        if (!started) {
            synchronized (this) {
                queue.removeAll(batch);
                running = false;
            }
            finishIds(batch);
            runQueue();
        }
    }

    /**
     * The parameter hides the readIds field; here it is the batch just finished. Each waiting set
     * loses those ids and keeps only ids still queued, and an emptied set releases its handler.
     * Walking backwards keeps the remaining indexes valid while removing, and inserting at 0 keeps
     * the handlers in the order they were added. Example: waiting {5, 8}, batch [5] read and 8
     * still queued gives {8}; after 8 is read the set is empty and the handler is posted.
     */
    private void finishIds(List<Integer> readIds) {
        final List<GamesUpdatedHandler> finished = new ArrayList<>();
        synchronized (this) {
            for (int i = waitingIds.size() - 1; i >= 0; i--) {
                waitingIds.get(i).removeAll(readIds);
                waitingIds.get(i).retainAll(queue);
                if (waitingIds.get(i).isEmpty()) {
                    waitingIds.remove(i);
                    finished.add(0, waitingHandlers.remove(i));
                }
            }
        }
        // Handlers are posted outside the lock, so a handler that adds ids again cannot block on
        // it.
        for (GamesUpdatedHandler handler : finished) {
            mainHandler.post(handler::done);
        }
    }

    /**
     * Reads the thing for bggId. When BGG answers with another id, the game was merged into that
     * one and it is passed on; otherwise the result is null.
     */
    public static void checkForMergedGame(Activity activity, final Integer bggId, final CheckForMergedGameResult result) {
        // Captured on the caller's thread before the read, to deliver the result on the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        boolean started = new BGGThingXmlReader().readDetailsForGameIds(Collections.singletonList(bggId), new BGGThingXmlReader.ReadCollectionReturnHandler() {
            @Override
            public void completion(List<BGGThing> things, boolean error, String errorMessage) {
                Integer newId = null;
                // A merge shows as exactly one thing with another id. An error, no thing, or
                // several things all give null.
                if (!error && things != null && things.size() == 1 && !bggId.equals(things.get(0).getBggId())) {
                    newId = things.get(0).getBggId();
                }
                final Integer finalNewId = newId;
                // The read result reaches the caller on the main thread.
                handler.post(() -> result.done(finalNewId));
            }
        });
        if (!started) {
            // Here the null result is given at once, on the calling thread, not posted.
            result.done(null);
        }
    }

    /**
     * Puts the thing's data into the game. The name is only set when the game has none, and the
     * base game and expansion flags are kept when they were set by hand ("GameHasManualProperties").
     */
    public static void putXmlThingIntoGame(BGGThing thing, Game game, boolean save, Context context) {
        // The game takes the id BGG answered with, so after a merge it carries the new id.
        game.setBggId(thing.getBggId());
        game.setBggName(thing.getName());
        if (AppUtils.isEmpty(game.getName())) {
            game.setName(thing.getName());
        }
        // A missing or non-numeric year clears the stored year to null.
        game.setBggYear(toInteger(thing.getYearPublished()));
        // An empty image or thumbnail keeps the game's current url.
        if (!AppUtils.isEmpty(thing.getImage())) {
            game.setImageUrl(thing.getImage());
        }
        if (!AppUtils.isEmpty(thing.getThumbnail())) {
            game.setThumbnailUrl(thing.getThumbnail());
        }
        // Only a value whose text is "1" marks the flags as set by hand; any other value, or none,
        // lets BGG overwrite them.
        Object manualProperties = AppUtils.valueForKeyInMetaData("GameHasManualProperties", game.getMetaData());
        if (manualProperties == null || !manualProperties.toString().equals("1")) {
            game.setBaseGame(thing.getBaseGame());
            game.setExpansion(thing.getExpansion());
        }
        // Designers are joined with ", "; an empty or missing list keeps the game's current
        // designers.
        if (thing.getDesigners() != null && !thing.getDesigners().isEmpty()) {
            game.setDesigners(android.text.TextUtils.join(", ", thing.getDesigners()));
        }
        // Copied even when null, so a thing without these values clears the game's own.
        game.setMinPlayerCount(thing.getMinPlayers());
        game.setMaxPlayerCount(thing.getMaxPlayers());
        game.setMinPlayTime(thing.getMinPlayTime());
        game.setMaxPlayTime(thing.getMaxPlayTime());
        game.setMinAge(thing.getMinAge());
        // The BGG properties are set in every case, before the optional save.
        putXmlThingPropertiesIntoGame(thing, game);

        // Without save, the caller must store the game itself.
        if (save) {
            game.saveToDatabase(context);
        }
    }

    /**
     * The BGG properties as the games list, filters and GamePropertiesFragment read them: ratings
     * times 100000, weight times 10000, entity ids joined by "／", player counts of 4+ as 99.
     */
    private static void putXmlThingPropertiesIntoGame(BGGThing thing, Game game) {
        game.setBgg_objectType(thing.getObjectType());
        game.setBgg_yearOfficial(toInteger(thing.getYearPublished()));
        game.setBgg_playersOfficialMin(thing.getMinPlayers());
        game.setBgg_playersOfficialMax(thing.getMaxPlayers());
        game.setBgg_playTimeMin(thing.getMinPlayTime());
        game.setBgg_playTimeMax(thing.getMaxPlayTime());
        game.setBgg_minAgeOfficial(thing.getMinAge());
        // Scaled to whole numbers and cut, not rounded: an average of "7.123456" gives 712345, and
        // a weight of "2.5" gives 25000 below. Text that is not a number gives null.
        game.setBgg_ratingAverage(scaled(thing.getAverageRating(), 100000));
        game.setBgg_ratingGeek(scaled(thing.getBayesAverage(), 100000));
        game.setBgg_ratingVoteCount(toInteger(thing.getUsersRated()));
        game.setBgg_weight(scaled(thing.getAverageWeight(), 10000));
        game.setBgg_weightVoteCount(toInteger(thing.getNumWeights()));
        // Only set when names exist; otherwise the game keeps its old alternate names.
        if (thing.getAlternateNames() != null && !thing.getAlternateNames().isEmpty()) {
            game.setBgg_alternateNames(android.text.TextUtils.join(ENTITY_SEPARATOR, thing.getAlternateNames()));
        }

        // Without links, the entity columns and ranks keep their old values. With links, a type
        // that has none becomes null.
        if (thing.getThingLinks() != null) {
            game.setBgg_categories(linkIds(thing, "boardgamecategory"));
            game.setBgg_mechanics(linkIds(thing, "boardgamemechanic"));
            game.setBgg_families(linkIds(thing, "boardgamefamily"));
            game.setBgg_designers(linkIds(thing, "boardgamedesigner"));
            game.setBgg_artists(linkIds(thing, "boardgameartist"));
            String publishers = linkIds(thing, "boardgamepublisher");
            game.setBgg_publishers(publishers);
            // The primary publisher is the first publisher id in link order, or null when there is
            // none.
            game.setBgg_publishersPrimary(publishers == null ? null : publishers.split(ENTITY_SEPARATOR)[0]);

            for (BGGThingLink link : thing.getThingLinks()) {
                // Only rank links carry a rank; the other types were handled by linkIds above.
                if (!"rank".equals(link.getType())) {
                    continue;
                }
                // The rank ids of BGG's board game subtype and its families.
                switch (link.getObjectId()) {
                    case 1: game.setBgg_rank(link.getObjectValue()); break;
                    case 4664: game.setBgg_rankWargame(link.getObjectValue()); break;
                    case 4665: game.setBgg_rankChildren(link.getObjectValue()); break;
                    case 4666: game.setBgg_rankAbstract(link.getObjectValue()); break;
                    case 4667: game.setBgg_rankCustomizable(link.getObjectValue()); break;
                    case 5496: game.setBgg_rankThematic(link.getObjectValue()); break;
                    case 5497: game.setBgg_rankStrategy(link.getObjectValue()); break;
                    case 5498: game.setBgg_rankParty(link.getObjectValue()); break;
                    case 5499: game.setBgg_rankFamily(link.getObjectValue()); break;
                }
            }
        }

        // Each key is a player count mapped to three vote totals, used below as best (0),
        // recommended (1) and not recommended (2). Key 0 holds the poll's vote total in its first
        // entry.
        Map<Integer, List<Integer>> playersPoll = thing.getSuggestedPlayersDict();
        if (playersPoll != null) {
            Integer bestMin = null, bestMax = null, recMin = null, recMax = null;
            List<String> notRec20 = new ArrayList<>(), notRec30 = new ArrayList<>(), notRec40 = new ArrayList<>();
            // TreeSet walks the counts in ascending order, so the first match sets each minimum
            // and the last sets each maximum. Counts in between that fail are still inside the
            // range: best at 2 and 4 but not at 3 gives 2 to 4.
            for (Integer players : new java.util.TreeSet<>(playersPoll.keySet())) {
                if (players == 0) {
                    continue;
                }
                List<Integer> votes = playersPoll.get(players);
                int total = votes.get(0) + votes.get(1) + votes.get(2);
                // A count nobody voted on sets nothing.
                if (total == 0) {
                    continue;
                }
                // A tie with the other answers still counts as best.
                if (votes.get(0) >= votes.get(1) && votes.get(0) >= votes.get(2)) {
                    bestMin = bestMin == null ? players : bestMin;
                    bestMax = players;
                }
                // Recommended when best plus recommended beat not recommended; a tie is not
                // enough.
                if (votes.get(0) + votes.get(1) > votes.get(2)) {
                    recMin = recMin == null ? players : recMin;
                    recMax = players;
                }
                // Integer form of not-recommended share > 20%, without division. Example votes [2,
                // 4, 6]: total 12, and 600 beats 240, 360 and 480, so this count is listed at all
                // three thresholds; it is neither best (2 < 4) nor recommended (6 > 6 fails).
                if (votes.get(2) * 100 > total * 20) notRec20.add(String.valueOf(players));
                if (votes.get(2) * 100 > total * 30) notRec30.add(String.valueOf(players));
                if (votes.get(2) * 100 > total * 40) notRec40.add(String.valueOf(players));
            }
            game.setBgg_playersVoteCount(playersPoll.get(0) == null ? null : playersPoll.get(0).get(0));
            game.setBgg_playersBestMin(bestMin);
            game.setBgg_playersBestMax(bestMax);
            game.setBgg_playersRecMin(recMin);
            game.setBgg_playersRecMax(recMax);
            // An empty list is stored as an empty string, not null.
            game.setBgg_playersNotRec20(android.text.TextUtils.join(ENTITY_SEPARATOR, notRec20));
            game.setBgg_playersNotRec30(android.text.TextUtils.join(ENTITY_SEPARATOR, notRec30));
            game.setBgg_playersNotRec40(android.text.TextUtils.join(ENTITY_SEPARATOR, notRec40));
        }

        Map<Integer, Integer> agePoll = thing.getSuggestedAgeDict();
        if (agePoll != null) {
            // Key 0 holds the total number of votes, as in the players poll.
            game.setBgg_minAgeVoteCount(agePoll.get(0));
            game.setBgg_minAgePoll(mostVoted(agePoll));
        }

        Map<Integer, Integer> languagePoll = thing.getLanguageDependenceDict();
        if (languagePoll != null) {
            game.setBgg_languageVoteCount(languagePoll.get(0));
            Integer level = mostVoted(languagePoll);
            // The app shows four levels; BGG's highest two both count as high dependence.
            game.setBgg_languagePoll(level == null ? null : Math.min(level, 4));
        }

        // Seconds since the epoch, the same unit as the other stored times.
        game.setBgg_lastUpdateDateTime(new Date().getTime() / 1000);
    }

    /**
     * Ids come in link order; null when the thing has no link of that type.
     */
    private static String linkIds(BGGThing thing, String type) {
        List<String> ids = new ArrayList<>();
        for (BGGThingLink link : thing.getThingLinks()) {
            if (type.equals(link.getType())) {
                ids.add(String.valueOf(link.getObjectId()));
            }
        }
        return ids.isEmpty() ? null : android.text.TextUtils.join(ENTITY_SEPARATOR, ids);
    }

    /**
     * The key with the most votes, leaving out key 0, which holds the total.
     */
    private static Integer mostVoted(Map<Integer, Integer> poll) {
        // The comparison is strict, so on a tie the entry met first in the map's iteration order
        // wins. When every count is 0 or null the result is null.
        Integer result = null;
        int mostVotes = 0;
        for (Map.Entry<Integer, Integer> entry : poll.entrySet()) {
            if (entry.getKey() != 0 && entry.getValue() != null && entry.getValue() > mostVotes) {
                mostVotes = entry.getValue();
                result = entry.getKey();
            }
        }
        return result;
    }

    private static Integer scaled(String value, int factor) {
        try {
            // Multiplies exactly in BigDecimal before cutting to int, so there is no binary
            // rounding: "0.1" times 10000 is exactly 1000. Null, empty or non-numeric text gives
            // null.
            return value == null ? null : new BigDecimal(value).multiply(new BigDecimal(factor)).intValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer toInteger(String value) {
        try {
            // Only whole numbers parse: "7.5" or "" gives null.
            return value == null || value.isEmpty() ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
