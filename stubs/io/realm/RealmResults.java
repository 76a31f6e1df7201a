/*
 * Stand-in for io.realm.RealmResults (Realm Java): the rows a query found, in order, as a
 * read-only list. The rows are the stored objects themselves, so changes made to them inside a
 * transaction are kept. The list is taken when findAll runs and does not follow later writes,
 * except that deleteAllFromRealm also empties it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Queries run synchronously here, so the rows are always loaded.
     */
    public boolean load() {
        return true;
    }

    /**
     * Must run inside a write transaction. Returns false when there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        for (E row : rows) {
            Realm.remove(row);
        }
        rows.clear();
        return true;
    }
}
