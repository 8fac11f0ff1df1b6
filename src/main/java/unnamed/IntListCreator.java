/*
 * Creator held as IntListParcelable.CREATOR; reading the block back is left to the callers that
 * the library had, so it only makes arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntListCreator implements Parcelable.Creator<IntListParcelable> {
    public final byte kind;

    public IntListCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public IntListParcelable createFromParcel(Parcel in) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntListParcelable[] newArray(int size) {
        return new IntListParcelable[size];
    }
}
