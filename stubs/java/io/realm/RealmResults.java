// Stand-in for Realm's RealmResults (see io.realm.Realm): a live list that re-runs its query on each access.
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.list().get(index);
    }

    @Override
    public int size() {
        return query.list().size();
    }

    /** The listener is told after each commitTransaction of the Realm. */
    public void addChangeListener(final RealmChangeListener<RealmResults<E>> listener) {
        query.realm.listeners.add(new Runnable() {
            @Override
            public void run() {
                listener.onChange(RealmResults.this);
            }
        });
    }
}
