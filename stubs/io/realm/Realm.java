/*
 * Stand-in for io.realm.Realm of Realm Java (io.realm:realm-android-library). The real library
 * keeps its objects in a native storage engine built for Android devices, which does not load on
 * the JVM, so this plain stand-in holds Realm objects in memory instead: whoever hands a Realm file
 * to the app (a test, or a run standing in for the user's device) first puts the objects that the
 * file holds with putObjects, keyed by the file's path, and a Realm opened on that file reads them.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static final Map<String, List<RealmObject>> objectsByPath = new HashMap<>();
    private static boolean initialized;

    private final List<RealmObject> objects;
    private boolean closed;

    private Realm(List<RealmObject> objects) {
        this.objects = objects;
    }

    /**
     * Sets the objects that the Realm file at the given path holds.
     */
    public static synchronized void putObjects(String path, List<? extends RealmObject> objects) {
        objectsByPath.put(path, new ArrayList<RealmObject>(objects));
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        List<RealmObject> objects = objectsByPath.get(configuration.getAssetFilePath());
        if (objects == null) {
            throw new IllegalStateException("Could not open Realm file: " + configuration.getAssetFilePath());
        }
        return new Realm(objects);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        List<E> found = new ArrayList<>();
        for (RealmObject object : objects) {
            if (clazz.isInstance(object)) {
                found.add(clazz.cast(object));
            }
        }
        return new RealmQuery<>(found);
    }

    @Override
    public void close() {
        closed = true;
    }
}
