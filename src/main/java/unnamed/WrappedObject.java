/*
 * Binder that carries one byte array, as GoogleCertificate hands its certificate bytes on.
 */
package unnamed;

import android.os.Binder;

public final class WrappedObject extends Binder {
    public final byte[] value;

    public WrappedObject(byte[] value) {
        this.value = value;
    }
}
