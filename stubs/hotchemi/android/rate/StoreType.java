// Stand-in for the android-rate library's StoreType (its missing part of the vendored package).
package hotchemi.android.rate;

public enum StoreType {
    GOOGLEPLAY, AMAZON
}
