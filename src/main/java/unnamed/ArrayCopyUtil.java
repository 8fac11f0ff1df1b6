/*
 * Thin wrappers over System.arraycopy and Arrays.copyOfRange that take a range as a start index
 * and an exclusive end index instead of a length. arraycopyObjectsFrom always writes to index 0 of
 * dest, and a mask value replaces its start index with 0. copyOfRangeChecked adds an upper-bound
 * check with a descriptive message.
 */
package unnamed;

import java.util.Arrays;

public abstract class ArrayCopyUtil extends ArrayUtilsBase {

    /**
     * Copies the elements from the source array to the destination array.
     *
     * @param src The source array to copy elements from.
     * @param dest The destination array to copy elements to.
     * @param destPos The starting position in the destination array.
     * @param startIndex The starting index in the source array.
     * @param endIndex The ending index in the source array (exclusive).
     */
    public static void arraycopyInts(int[] src, int[] dest, int destPos, int startIndex,
            int endIndex) {
        // The length is endIndex - startIndex, so start 2 and end 5 copy 3 ints into dest[destPos]
        // through dest[destPos + 2]; an end below the start gives a negative length, which
        // System.arraycopy rejects with IndexOutOfBoundsException.
        System.arraycopy(src, startIndex, dest, destPos, endIndex - startIndex);
    }

    /**
     * Copies the elements from the source array to the destination array.
     *
     * @param src The source array to copy elements from.
     * @param dest The destination array to copy elements to.
     * @param destPos The starting position in the destination array.
     * @param startIndex The starting index in the source array.
     * @param endIndex The ending index in the source array (exclusive).
     */
    public static void arraycopyObjects(Object[] src, Object[] dest, int destPos,
            int startIndex, int endIndex) {
        // The same range arithmetic as the int version; overlapping ranges in one array are copied
        // as if through a temporary copy.
        System.arraycopy(src, startIndex, dest, destPos, endIndex - startIndex);
    }

    /**
     * Copies a range of the source array to the start of the destination array.
     *
     * @param src The source array from which elements are copied.
     * @param dest The destination array.
     * @param startIndex The starting index in the source array (inclusive); ignored when bit 4 of
     *     mask is set, in which case the copy starts at index 0.
     * @param endIndex The ending index in the source array (exclusive).
     * @param mask Flags selecting default arguments.
     */
    public static void arraycopyObjectsFrom(Object[] src, Object[] dest, int startIndex, int endIndex, int mask) {
        int start = startIndex;
        // Only the value 4 in mask is tested; with mask 4, start 3 and end 5 the method copies
        // src[0] through src[4] instead of src[3] and src[4].
        if ((mask & 4) != 0) {
            start = 0;
        }
        arraycopyObjects(src, dest, 0, start, endIndex);
    }

    /**
     * Returns a copy of the specified range of the array, throwing an exception if the end index
     * is greater than the array's length.
     *
     * @param array The source array from which to copy elements.
     * @param fromIndex The starting index of the range to copy (inclusive).
     * @param toIndex The ending index of the range to copy (exclusive).
     * @return A new array containing the elements within the specified range.
     * @throws IndexOutOfBoundsException If toIndex is greater than the array's length.
     */
    public static Object[] copyOfRangeChecked(Object[] array, int fromIndex, int toIndex) {
        int length = array.length;
        // toIndex equal to the length is allowed. Without this check, Arrays.copyOfRange would pad
        // the result with nulls for any toIndex beyond the length. A negative or too large
        // fromIndex, or a fromIndex above toIndex, is still rejected by copyOfRange itself.
        if (toIndex <= length) {
            Object[] copyOfRange = Arrays.copyOfRange(array, fromIndex, toIndex);
            return copyOfRange;
        }
        // For example, toIndex 7 on a 5-element array gives "toIndex (7) is greater than size
        // (5).".
        StringBuilder sb = new StringBuilder();
        sb.append("toIndex (");
        sb.append(toIndex);
        sb.append(") is greater than size (");
        sb.append(length);
        sb.append(").");
        throw new IndexOutOfBoundsException(sb.toString());
    }
}
