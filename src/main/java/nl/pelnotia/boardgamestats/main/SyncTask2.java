package nl.pelnotia.boardgamestats.main;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public final class SyncTask2 implements Runnable {
    public final BGStatsAppComSyncer f$0;
    public final ArrayList f$1;
    public final JSONArray f$2;
    public final HashMap f$3;
    public final BGStatsAppComSyncer.ObjectType f$4;
    public final BGStatsAppComSyncer.SendMode f$5;
    public final Date f$6;
    public final BGStatsAppComSyncer.SyncCallbackHandler f$7;

    public SyncTask2(BGStatsAppComSyncer bGStatsAppComSyncer, ArrayList arrayList, JSONArray jSONArray, HashMap hashMap, BGStatsAppComSyncer.ObjectType objectType, BGStatsAppComSyncer.SendMode sendMode, Date date, BGStatsAppComSyncer.SyncCallbackHandler syncCallbackHandler) {
        this.f$0 = bGStatsAppComSyncer;
        this.f$1 = arrayList;
        this.f$2 = jSONArray;
        this.f$3 = hashMap;
        this.f$4 = objectType;
        this.f$5 = sendMode;
        this.f$6 = date;
        this.f$7 = syncCallbackHandler;
    }

    /**
     * Passes all eight captured values, in field and constructor order, to
     * BGStatsAppComSyncer.lambda$objectListFromJsonArray$2. The list, JSONArray and HashMap are
     * held by reference, not copied.
     */
    @Override
    public final void run() {
        BGStatsAppComSyncer.lambda$objectListFromJsonArray$2(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
