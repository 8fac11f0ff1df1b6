package unnamed;

import java.util.HashMap;

/** The string map of a push message's data fields. */
public class DataMap extends HashMap<String, String> {
    public DataMap(int capacity) {
        super(capacity);
    }
}
