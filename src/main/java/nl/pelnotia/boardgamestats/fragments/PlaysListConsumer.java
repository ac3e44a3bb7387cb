package nl.pelnotia.boardgamestats.fragments;

import java.util.ArrayList;
import java.util.function.Consumer;

import nl.pelnotia.boardgamestats.database.DataClass;

/**
 * Adds each accepted item to the shared list through PlaysFragment.addToPlaysList; items must be
 * DataClass.
 */
public final class PlaysListConsumer implements Consumer {
    public final ArrayList list;

    public PlaysListConsumer(ArrayList arrayList) {
        this.list = arrayList;
    }

    @Override
    public final void accept(Object obj) {
        PlaysFragment.addToPlaysList(this.list, (DataClass) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
