// Stand-in for Realm's io.realm (the real one needs Android's native library and Gradle's transformer).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
