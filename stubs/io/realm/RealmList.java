/*
 * Stand-in for io.realm.RealmList of Realm Java (io.realm:realm-android-library): a model class's
 * list of linked Realm objects, held in memory like the rest of the Realm stand-in.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
