/* Stand-in for Realm's RealmObject: see Realm. An object is valid while it is in the store. */
package io.realm;

import java.util.List;

public abstract class RealmObject {

    /**
     * Unmanaged objects give false here, unlike Realm's true.
     */
    public final boolean isValid() {
        synchronized (Realm.store) {
            List<RealmObject> objects = Realm.store.get(getClass());
            return objects != null && objects.contains(this);
        }
    }
}
