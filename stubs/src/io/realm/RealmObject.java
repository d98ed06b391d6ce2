// Stand-in for Realm's io.realm (the real one needs Android's native library and Gradle's transformer).
package io.realm;

import java.io.Serializable;

/** Base of every stored model class. */
public abstract class RealmObject implements Serializable {
}
