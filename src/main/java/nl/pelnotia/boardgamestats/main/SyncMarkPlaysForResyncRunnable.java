/*
 * Captures every argument for BGStatsAppComSyncer.markPlaysForResync at construction and makes
 * that single static call when run, on whatever thread runs it. The plays list is held by
 * reference, so changes made to it before run are seen.
 */
package nl.pelnotia.boardgamestats.main;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;

public final class SyncMarkPlaysForResyncRunnable implements Runnable {
    public final BGStatsAppComSyncer syncer;
    public final ArrayList playsToResync;
    public final BGStatsAppComSyncer.ObjectType objectType;
    public final Date modificationDateTime;
    /**
     * The handler is not used here; it is only passed on to markPlaysForResync.
     */
    public final Handler mainHandler;
    public final BGStatsAppComSyncer.SendMode sendMode;
    public final BGStatsAppComSyncer.SyncCallbackHandler callbackHandler;

    /**
     * No argument is checked; a null is stored and passed on as is.
     */
    public SyncMarkPlaysForResyncRunnable(BGStatsAppComSyncer syncer, ArrayList playsToResync, Handler mainHandler, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date modificationDateTime, BGStatsAppComSyncer.SyncCallbackHandler callbackHandler) {
        this.syncer = syncer;
        this.playsToResync = playsToResync;
        this.mainHandler = mainHandler;
        this.objectType = objectType;
        this.sendMode = sendMode;
        this.modificationDateTime = modificationDateTime;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Fields are declared in a different order from the constructor: the date comes before the
     * handler. run passes them back in constructor order.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.markPlaysForResync(this.syncer, this.playsToResync, this.mainHandler, this.objectType, this.sendMode, this.modificationDateTime, this.callbackHandler);
    }
}
