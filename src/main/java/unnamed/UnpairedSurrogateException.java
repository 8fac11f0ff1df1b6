/*
 * Signals a lone UTF-16 surrogate, with a message giving its index and the text length.
 */
package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {
    public UnpairedSurrogateException(int index, int length) {
        super(TextFormatter.joinParts("Unpaired surrogate at index ", index, " of ", length));
    }
}
