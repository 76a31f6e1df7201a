/*
 * Stand-in for io.realm.RealmList (Realm Java): only its unmanaged form is used, a plain list of
 * model objects handed to Realm.insertOrUpdate.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
