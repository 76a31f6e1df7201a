/*
 * Stand-in for io.realm.RealmObject (Realm Java): base class of the stored models. An object
 * returned by a query is the stored one itself, so deleteFromRealm removes exactly that object.
 */
package io.realm;

public abstract class RealmObject {

    /**
     * Must run inside a write transaction, like the real one.
     */
    public final void deleteFromRealm() {
        Realm.checkInTransaction();
        if (!Realm.remove(this)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
    }
}
