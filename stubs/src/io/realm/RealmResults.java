// Stand-in for Realm's io.realm (the real one needs Android's native library and Gradle's transformer).
package io.realm;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Live results: each read runs the query again, so later writes show, as in Realm. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private final Comparator<Object> order;

    RealmResults(Class<E> clazz, RealmQuery<E> query, Comparator<Object> order) {
        this.clazz = clazz;
        this.query = query;
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    private List<E> rows() {
        return Realm.table(clazz).stream()
                .filter(query::matches)
                .sorted(order == null ? (a, b) -> 0 : order)
                .map(object -> (E) object)
                .collect(Collectors.toList());
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> byField = (a, b) -> ((Comparable) RealmQuery.value(a, fieldName)).compareTo(RealmQuery.value(b, fieldName));
        return new RealmResults<>(clazz, query, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
    }

    /**
     * Works without a transaction, where Realm throws; the deletion reaches the file only with the
     * next executeTransaction.
     */
    public boolean deleteAllFromRealm() {
        return Realm.table(clazz).removeAll(rows());
    }
}
