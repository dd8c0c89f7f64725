// Stand-in for Realm's RealmQuery (see io.realm.Realm): equality conditions on fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Only an Integer overload exists, and a second condition on the same field replaces the
     * first, while Realm would require both.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.put(fieldName, value);
        return this;
    }

    public E findFirst() {
        List<E> found = list();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The stored objects of the class that meet every condition, in insertion order. */
    List<E> list() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : realm.objects(clazz)) {
            if (matches(object)) {
                found.add(clazz.cast(object));
            }
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        try {
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                Field field = clazz.getDeclaredField(condition.getKey());
                field.setAccessible(true);
                Object value = field.get(object);
                if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
