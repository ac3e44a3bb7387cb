/*
 * Stand-in for io.realm.RealmResults of Realm Java (io.realm:realm-android-library): the objects a
 * query on an in-memory Realm stand-in found.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> objects) {
        super(objects);
    }
}
