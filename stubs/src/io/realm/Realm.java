// Stand-in for Realm's io.realm (the real one needs Android's native library and Gradle's transformer):
// objects live in memory and in one file in the app's files folder, written after every transaction.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm instance = new Realm();
    private static File file;
    private static HashMap<String, ArrayList<RealmObject>> tables = new HashMap<>();

    /** Opens the store of this app's files folder, reading what an earlier run wrote. */
    public static synchronized void init(Context context) {
        File target = new File(context.getFilesDir(), "default.realm");
        if (target.equals(file)) {
            return;
        }
        file = target;
        tables = new HashMap<>();
        if (!target.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(target)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            }
        }) {
            @SuppressWarnings("unchecked")
            HashMap<String, ArrayList<RealmObject>> read = (HashMap<String, ArrayList<RealmObject>>) in.readObject();
            tables = read;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            tables = new HashMap<>();
        }
    }

    /**
     * Every thread shares one instance; Realm gives each thread its own, to be closed.
     */
    public static Realm getDefaultInstance() {
        return instance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        // On a throw, changes so far stay; Realm cancels the transaction.
        transaction.execute(this);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    /**
     * Keeps this object itself, even outside a transaction; Realm throws there and returns managed
     * copies.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        table(object.getClass()).add(object);
        return object;
    }

    static List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz.getName(), name -> new ArrayList<>());
    }
}
