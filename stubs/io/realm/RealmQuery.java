/*
 * Stand-in for io.realm.RealmQuery of Realm Java (io.realm:realm-android-library): the objects of
 * one class in an in-memory Realm stand-in.
 */
package io.realm;

import java.util.List;

public class RealmQuery<E> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }
}
