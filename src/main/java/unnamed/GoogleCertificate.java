/*
 * Binder stub under the ICertData descriptor that serves certificate bytes supplied by subclasses
 * through getCertBytes, plus a hash of the 25 bytes given to the constructor. Transaction 1
 * returns the bytes wrapped in a WrappedObject binder and transaction 2 returns the hash. equals
 * and hashCode share that hash, with equals confirming a match by comparing full byte arrays.
 */
package unnamed;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class GoogleCertificate extends BinderStub implements IInterface {
    public final int hash;

    public GoogleCertificate(byte[] bytes) {
        super("com.google.android.gms.common.internal.ICertData");
        // Any length other than 25 throws IllegalArgumentException before the hash is set.
        if (bytes.length != 25) {
            throw new IllegalArgumentException();
        }
        this.hash = Arrays.hashCode(bytes);
    }

    /**
     * ISO-8859-1 is a standard charset that maps each char up to U+00FF to one byte, so the
     * AssertionError path is not expected; other chars become '?'.
     */
    public static byte[] toLatin1Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
        if (code == 1) {
            WrappedObject wrapper = new WrappedObject(getCertBytes());
            reply.writeNoException();
            reply.writeStrongBinder(wrapper);
            return true;
        }
        if (code != 2) {
            return false;
        }
        reply.writeNoException();
        reply.writeInt(this.hash);
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean isCertificate = obj instanceof GoogleCertificate;
        try {
            // keeps the RemoteException handler reachable for the compiler
            if (false) {
                throw (RemoteException) null;
            }
            if (isCertificate) {
                GoogleCertificate other = (GoogleCertificate) obj;
                // The cheap hash comparison runs first, and the byte arrays are fetched and
                // compared only when the hashes match.
                if (other.hash == this.hash) {
                    byte[] otherBytes = other.getCertBytes();
                    byte[] wrappedBytes = new WrappedObject(otherBytes).value;
                    return Arrays.equals(getCertBytes(), wrappedBytes);
                }
            }
            return false;
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    public abstract byte[] getCertBytes();

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
