/*
 * Stand-in for io.realm.RealmQuery (Realm Java): filters the stored objects of one model class by
 * field name. Conditions are ANDed; or() starts a new group, so a.or().b matches either.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Class<E> clazz;
    // Each inner list is one group of conditions that must all hold; any one group matching is enough.
    private final List<List<Object[]>> groups = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqual(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addEqual(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addEqual(fieldName, value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> rows = new ArrayList<>();
        synchronized (Realm.TABLES) {
            for (Object row : Realm.table(clazz)) {
                if (matches(row)) {
                    rows.add((E) row);
                }
            }
        }
        if (sortField != null) {
            // Nulls come first in ascending order; equal values keep the order they were stored in.
            Comparator<E> comparator = Comparator.comparing(
                    row -> (Comparable<Object>) Realm.value(sortField, row),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        }
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> addEqual(String fieldName, Object value) {
        groups.get(groups.size() - 1).add(new Object[]{Realm.field(clazz, fieldName), value});
        return this;
    }

    private boolean matches(Object row) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] condition : group) {
                all &= Objects.equals(Realm.value((Field) condition[0], row), condition[1]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
