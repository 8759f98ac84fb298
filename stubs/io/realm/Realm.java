/*
 * Stand-in for Realm (io.realm), whose Android native library does not load on the JVM: a small
 * in-memory object store, shared by every instance in the process, with the members the app calls.
 * Like Realm, objects are created and deleted only inside a write transaction, and only one write
 * transaction may be open at a time; one left open stays open until it is committed. The store
 * lives in memory only, so it starts empty at each Realm.init, as a new process would.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static boolean inTransaction = false;

    public static void init(Context context) {
        synchronized (store) {
            store.clear();
            inTransaction = false;
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        synchronized (store) {
            // Throws even across threads, where real Realm blocks instead.
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            inTransaction = true;
        }
    }

    public void commitTransaction() {
        synchronized (store) {
            checkInTransaction();
            inTransaction = false;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        synchronized (store) {
            checkInTransaction();
            try {
                E object = clazz.getDeclaredConstructor().newInstance();
                store.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Empty here; a real Realm rejects use after close.
     */
    public void close() {
    }

    static void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }
}
