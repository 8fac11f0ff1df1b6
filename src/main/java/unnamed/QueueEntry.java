/*
 * One row of the local upload queue as read by QueueDatabase.peek: the row id, the entry type
 * ("p" for a position, "e" for an event) and the parsed JSON payload.
 */
package unnamed;

import org.json.JSONObject;

public final class QueueEntry {
    public final long id;
    public final String type;
    public final JSONObject payload;

    public QueueEntry(long id, String type, JSONObject payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }
}
