/*
 * Target that ValueEmitter writes strings and booleans to.
 */
package unnamed;

import java.io.IOException;

public interface ValueSink {
    void writeString(String value) throws IOException;

    void writeBoolean(boolean value) throws IOException;
}
