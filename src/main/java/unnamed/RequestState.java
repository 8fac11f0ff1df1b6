/* The manager a pending request belongs to. */
package unnamed;

public final class RequestState {
    public final Object manager;

    public RequestState(Object manager) {
        this.manager = manager;
    }
}
