/*
 * Captures the syncer, the plays to resend, the object type, send mode, modification date and
 * callback handler, and when run makes one call to BGStatsAppComSyncer.resendPlaysToCloud with
 * them. Unlike the mark and serialize runnables, it carries no Handler.
 */
package nl.pelnotia.boardgamestats.main;

import java.util.ArrayList;
import java.util.Date;

public final class SyncResendPlaysRunnable implements Runnable {
    public final BGStatsAppComSyncer syncer;
    public final ArrayList playsToResync;
    public final BGStatsAppComSyncer.ObjectType objectType;
    public final BGStatsAppComSyncer.SendMode sendMode;
    public final Date modificationDateTime;
    public final BGStatsAppComSyncer.SyncCallbackHandler callbackHandler;

    /**
     * Values are stored as given, with no null checks or copies, and no field is reassigned after
     * construction since every field is final.
     */
    public SyncResendPlaysRunnable(BGStatsAppComSyncer syncer, ArrayList playsToResync, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date modificationDateTime, BGStatsAppComSyncer.SyncCallbackHandler callbackHandler) {
        this.syncer = syncer;
        this.playsToResync = playsToResync;
        this.objectType = objectType;
        this.sendMode = sendMode;
        this.modificationDateTime = modificationDateTime;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Field order matches constructor order here. The ArrayList is held by reference, so later
     * changes by the caller are seen when this runs.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.resendPlaysToCloud(this.syncer, this.playsToResync, this.objectType, this.sendMode, this.modificationDateTime, this.callbackHandler);
    }
}
