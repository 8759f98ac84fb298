/* Stand-in for Realm's RealmResults: see Realm. A snapshot of the objects a query matched. */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * These results allow add and remove; Realm's RealmResults throw UnsupportedOperationException
 * instead.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Class<E> clazz;

    RealmResults(Class<E> clazz) {
        this.clazz = clazz;
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.store) {
            Realm.checkInTransaction();
            List<RealmObject> objects = Realm.store.get(clazz);
            boolean deleted = objects != null && objects.removeAll(this);
            clear();
            return deleted;
        }
    }
}
