/*
 * Joins the parts of a message into one string.
 */
package unnamed;

public final class TextFormatter {
    public static String joinParts(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
