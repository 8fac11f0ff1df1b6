/*
 * Writes one value to a target.
 */
package unnamed;

import java.io.IOException;

public interface ValueWriter {
    void accept(Object value, Object target) throws IOException;
}
