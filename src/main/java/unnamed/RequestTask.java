/*
 * One app API action sent to the portal on HttpClient.executor: a POST to base + "?p=" + action
 * with the JSON body and the session token given (header X-RA-App-Token). The reply, or null when
 * the portal could not be reached, is handed to the callback if there is one.
 */
package unnamed;

public final class RequestTask implements Runnable {
    public final String action;
    public final String token;
    public final String body;
    public final ResponseCallback callback;

    public RequestTask(String action, String token, String body, ResponseCallback callback) {
        this.action = action;
        this.token = token;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpResponse response = null;
        try {
            response = HttpClient.send("POST", "p=" + action, body == null ? "{}" : body, token, null);
        } catch (Exception unreachable) {
            // the action is lost; the callback still runs with no reply
        }
        if (callback != null) {
            callback.response = response;
            callback.run();
        }
    }
}
