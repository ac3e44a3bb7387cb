/*
 * Collects items into a list: each accepted object is cast to DataClass and handed with the list
 * to PlaysFragment.addToPlaysList. Objects of any other type throw ClassCastException.
 */
package nl.pelnotia.boardgamestats.fragments;

import java.util.ArrayList;
import java.util.function.Consumer;

import nl.pelnotia.boardgamestats.database.DataClass;

public final class PlaysListConsumer implements Consumer {
    public final ArrayList list;

    public PlaysListConsumer(ArrayList list) {
        this.list = list;
    }

    @Override
    public final void accept(Object dataClass) {
        PlaysFragment.addToPlaysList(this.list, (DataClass) dataClass);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
