/*
 * Marker value that GoogleCertificate reads before writing its binder.
 */
package unnamed;

public final class ParcelUtils {
    public static final int MARKER = 0;
}
