// Stand-in for Realm's RealmObject (see io.realm.Realm): base class of the stored models.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    /** Removes this object from its Realm; the change is written at the next commitTransaction. */
    public void deleteFromRealm() {
        realm.objects(getClass()).remove(this);
        realm = null;
    }
}
