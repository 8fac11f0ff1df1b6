/* Receives the answer to a request launched through a RequestManager. */
package unnamed;

public interface ResultCallback {
    void onResult(Object result);
}
