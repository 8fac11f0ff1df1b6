/*
 * Writes headed fields to a Parcel: a header int holds the field id in its low 16 bits and the
 * payload size in its high 16 bits; a block's size is patched in when it ends.
 */
package unnamed;

import android.os.Parcel;

import java.util.List;

public final class ParcelWriter {
    public static int beginHeader(Parcel out, int id) {
        out.writeInt(id | 0xFFFF0000);
        out.writeInt(0);
        return out.dataPosition();
    }

    public static void writeHeader(Parcel out, int id, int size) {
        out.writeInt(id | (size << 16));
    }

    public static void writeList(Parcel out, int id, List list) {
        if (list == null) {
            return;
        }
        int start = beginHeader(out, id);
        out.writeList(list);
        endHeader(out, start);
    }

    public static void endHeader(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }
}
