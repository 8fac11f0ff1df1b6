/*
 * Something with a numeric code, as MessageType is.
 */
package unnamed;

public interface CodeHolder {
    int getCode();
}
