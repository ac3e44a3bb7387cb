package nl.pelnotia.boardgamestats.main;

import java.util.ArrayList;
import java.util.Date;

public final class SyncTask0 implements Runnable {
    public final BGStatsAppComSyncer f$0;
    public final ArrayList f$1;
    public final BGStatsAppComSyncer.ObjectType f$2;
    public final BGStatsAppComSyncer.SendMode f$3;
    public final Date f$4;
    public final BGStatsAppComSyncer.SyncCallbackHandler f$5;

    public SyncTask0(BGStatsAppComSyncer bGStatsAppComSyncer, ArrayList arrayList, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date date, BGStatsAppComSyncer.SyncCallbackHandler syncCallbackHandler) {
        this.f$0 = bGStatsAppComSyncer;
        this.f$1 = arrayList;
        this.f$2 = objectType;
        this.f$3 = sendMode;
        this.f$4 = date;
        this.f$5 = syncCallbackHandler;
    }

    /**
     * Field order matches constructor order here. The ArrayList is held by reference, so later
     * changes by the caller are seen when this runs.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.lambda$sync$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
