/*
 * Stand-in for io.realm.RealmObject of Realm Java (io.realm:realm-android-library): the base class
 * of the app's Realm model classes, held in memory by the Realm stand-in.
 */
package io.realm;

public abstract class RealmObject {
}
