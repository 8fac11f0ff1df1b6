/*
 * Writes a value to a ValueSink target: the kind fixed at construction picks writeString for a
 * String cast or writeBoolean for a Boolean cast.
 */
package unnamed;

import java.io.IOException;

public final class ValueEmitter implements ValueWriter {

    // 0 writes the value as a String, any other kind as a Boolean
    public final byte kind;

    public ValueEmitter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object value, Object target) throws IOException {
        switch (this.kind) {
            case 0:
                // A value that is not a String throws ClassCastException before anything is
                // written.
                String str = (String) value;
                ((ValueSink) target).writeString(str);
                return;
            default:
                ((ValueSink) target).writeBoolean((Boolean) value);
                return;
        }
    }
}
