/*
 * Stand-in for io.realm.annotations.PrimaryKey (Realm Java): marks the field whose value is
 * unique within a model class; insertOrUpdate and copyToRealmOrUpdate update the stored object
 * with the same value instead of adding a second one. Kept at runtime so the store can read it.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
