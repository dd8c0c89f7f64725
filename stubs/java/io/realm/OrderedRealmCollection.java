// Stand-in for Realm's OrderedRealmCollection (see io.realm.Realm).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
