/*
 * Appends two parts to a started builder and returns the text.
 */
package unnamed;

public final class StringConcat {
    private StringConcat() {
    }

    public static String complete(StringBuilder start, String middle, String end) {
        return start.append(middle).append(end).toString();
    }
}
