package nl.pelnotia.boardgamestats.main;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;

public final class SyncTask3 implements Runnable {
    public final BGStatsAppComSyncer f$0;
    public final ArrayList f$1;
    public final BGStatsAppComSyncer.ObjectType f$2;
    public final Date f$3;
    public final Handler f$4;
    public final BGStatsAppComSyncer.SendMode f$5;
    public final BGStatsAppComSyncer.SyncCallbackHandler f$6;

    public SyncTask3(BGStatsAppComSyncer bGStatsAppComSyncer, ArrayList arrayList, Handler handler, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date date, BGStatsAppComSyncer.SyncCallbackHandler syncCallbackHandler) {
        this.f$0 = bGStatsAppComSyncer;
        this.f$1 = arrayList;
        this.f$4 = handler;
        this.f$2 = objectType;
        this.f$5 = sendMode;
        this.f$3 = date;
        this.f$6 = syncCallbackHandler;
    }

    /**
     * As in SyncTask1, the handler is f$4 and the date f$3. run passes them back in constructor
     * order to lambda$sendSync$3.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.lambda$sendSync$3(this.f$0, this.f$1, this.f$4, this.f$2, this.f$5, this.f$3, this.f$6);
    }
}
