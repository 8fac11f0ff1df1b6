/*
 * Holds a name and its own lock object; of the four constructor arguments only the first is
 * stored, and handler starts null.
 */
package unnamed;

public final class Token {
    public final Object lock;
    public volatile Store handler;
    public final String name;

    public Token(String listener, Store executor, MigrationProducer events, Scope acknowledgements) {
        this.lock = new Object();
        this.name = listener;
    }
}
