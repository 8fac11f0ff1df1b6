/* The input of a request kept so it can be submitted again. */
package unnamed;

public final class RequestArgs {
    public final Object input;

    public RequestArgs(Object input) {
        this.input = input;
    }
}
