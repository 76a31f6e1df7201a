/*
 * Stand-in for io.realm.Sort (Realm Java): the sort direction taken by RealmQuery.sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
