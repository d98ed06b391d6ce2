// Stand-in for Realm's io.realm (the real one needs Android's native library and Gradle's transformer).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions are joined by and; or() starts a new group, so and binds tighter than or, as in Realm.
 */
public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(object -> Objects.equals(value(object, fieldName), value));
    }

    /**
     * A boxed Long or Short field never equals an Integer here, so only int or Integer fields can
     * match; Realm compares all integer field types by number.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(object -> Objects.equals(value(object, fieldName), value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(object -> String.valueOf(value(object, fieldName)).contains(value));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, this, null);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    boolean matches(Object object) {
        for (List<Predicate<Object>> group : groups) {
            if (group.stream().allMatch(condition -> condition.test(object))) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + fieldName + " in " + object.getClass().getName(), e);
        }
    }
}
