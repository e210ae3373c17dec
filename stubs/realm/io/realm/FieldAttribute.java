/*
 * Stand-in for Realm's FieldAttribute, the attributes of RealmObjectSchema.addField. The app only
 * passes null, so no attribute is declared.
 */
package io.realm;

public enum FieldAttribute {
}
