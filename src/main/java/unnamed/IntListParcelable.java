/*
 * Holds a result code and a list, and writes them to a Parcel as one headed block, with the code
 * as field 1 and the list as field 2. CREATOR is the Parcelable.Creator that rebuilds instances.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class IntListParcelable extends AbstractParcelable {
    public List items;
    public final int resultCode;
    
    public static final Parcelable.Creator<IntListParcelable> CREATOR = new IntListCreator((byte) 6);

    public IntListParcelable(int i, List list) {
        this.resultCode = i;
        this.items = list;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int beginHeader = ParcelWriter.beginHeader(out, 20293);
        // Field 1's header declares a 4-byte payload, so exactly one int must be written next.
        ParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(this.resultCode);
        ParcelWriter.writeList(out, 2, this.items);
        ParcelWriter.endHeader(out, beginHeader);
    }
}
