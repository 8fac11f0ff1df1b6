/*
 * Lists four message kinds, each with a fixed byte code returned through CodeHolder.getCode.
 */
package unnamed;

public enum MessageType implements CodeHolder {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    public final byte code;

    private MessageType(int code) {
        this.code = (byte) code;
    }

    @Override
    public final int getCode() {
        return this.code;
    }
}
