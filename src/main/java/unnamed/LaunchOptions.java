/*
 * What a RequestManager launches. Kind 0 asks for several permissions (a String[] in, a map of
 * permission to granted out), kind 1 for one permission (a String in, a Boolean out), and kind 2
 * starts an activity for its result (an Intent in, an ActivityResult out).
 */
package unnamed;

public final class LaunchOptions {
    public final byte kind;

    public LaunchOptions(byte kind) {
        this.kind = kind;
    }
}
