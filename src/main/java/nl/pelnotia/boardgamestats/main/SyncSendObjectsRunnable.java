/*
 * Defers one call to BGStatsAppComSyncer.sendObjectsToCloud: the constructor stores the syncer,
 * the object list, a JSONArray and a HashMap, the object type, send mode, modification date and
 * callback handler, and run hands them over unchanged. It takes no Handler, unlike the mark and
 * serialize runnables.
 */
package nl.pelnotia.boardgamestats.main;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public final class SyncSendObjectsRunnable implements Runnable {
    public final BGStatsAppComSyncer syncer;
    /**
     * ArrayList and HashMap are raw types, so their element types are not checked here and are
     * left to sendObjectsToCloud.
     */
    public final ArrayList objectsToLoad;
    public final JSONArray jsonArray;
    public final HashMap objectsIndexedBySyncId;
    public final BGStatsAppComSyncer.ObjectType objectType;
    public final BGStatsAppComSyncer.SendMode sendMode;
    public final Date modificationDateTime;
    public final BGStatsAppComSyncer.SyncCallbackHandler callbackHandler;

    /**
     * Nothing is validated; nulls are stored and passed on.
     */
    public SyncSendObjectsRunnable(BGStatsAppComSyncer syncer, ArrayList objectsToLoad, JSONArray jsonArray, HashMap objectsIndexedBySyncId, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date modificationDateTime, BGStatsAppComSyncer.SyncCallbackHandler callbackHandler) {
        this.syncer = syncer;
        this.objectsToLoad = objectsToLoad;
        this.jsonArray = jsonArray;
        this.objectsIndexedBySyncId = objectsIndexedBySyncId;
        this.objectType = objectType;
        this.sendMode = sendMode;
        this.modificationDateTime = modificationDateTime;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Passes all eight captured values, in field and constructor order, to
     * BGStatsAppComSyncer.sendObjectsToCloud. The list, JSONArray and HashMap are
     * held by reference, not copied.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.sendObjectsToCloud(this.syncer, this.objectsToLoad, this.jsonArray, this.objectsIndexedBySyncId, this.objectType, this.sendMode, this.modificationDateTime, this.callbackHandler);
    }
}
