/*
 * Captures every argument of BGStatsAppComSyncer.serializeObjectsForCloud and makes that one
 * static call when run. Its constructor takes the same parameter list, in the same order, as
 * SyncMarkPlaysForResyncRunnable, but run calls serializeObjectsForCloud instead.
 */
package nl.pelnotia.boardgamestats.main;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;

public final class SyncSerializeObjectsRunnable implements Runnable {
    public final BGStatsAppComSyncer syncer;
    public final ArrayList objectsToLoad;
    public final BGStatsAppComSyncer.ObjectType objectType;
    public final Date modificationDateTime;
    /**
     * The handler is only passed on; run itself does not post to it and executes on whatever
     * thread runs it.
     */
    public final Handler mainHandler;
    public final BGStatsAppComSyncer.SendMode sendMode;
    public final BGStatsAppComSyncer.SyncCallbackHandler callbackHandler;

    /**
     * The list is kept by reference, so items added to it before run are included.
     */
    public SyncSerializeObjectsRunnable(BGStatsAppComSyncer syncer, ArrayList objectsToLoad, Handler mainHandler, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date modificationDateTime, BGStatsAppComSyncer.SyncCallbackHandler callbackHandler) {
        this.syncer = syncer;
        this.objectsToLoad = objectsToLoad;
        this.mainHandler = mainHandler;
        this.objectType = objectType;
        this.sendMode = sendMode;
        this.modificationDateTime = modificationDateTime;
        this.callbackHandler = callbackHandler;
    }

    /**
     * As in SyncMarkPlaysForResyncRunnable, the date field comes before the handler. run passes
     * them back in constructor order to serializeObjectsForCloud.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.serializeObjectsForCloud(this.syncer, this.objectsToLoad, this.mainHandler, this.objectType, this.sendMode, this.modificationDateTime, this.callbackHandler);
    }
}
