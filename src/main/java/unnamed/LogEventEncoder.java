/*
 * Encodes a DropStats value into an EncoderContext as two fields, logSource and logEventDropped.
 * Their descriptors are built once in the static block, each with an unmodifiable map from the
 * ProtoTag type to its tag number, 1 and 2.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class LogEventEncoder implements ValueEncoder {
    public static final LogEventEncoder INSTANCE = new LogEventEncoder();
    public static final FieldInfo logSourceDescriptor;
    public static final FieldInfo logEventDroppedDescriptor;

    static {
        HashMap sourceTags = TextFormatter.singletonMap(ProtoTag.class, new ProtoTagValue(1));
        logSourceDescriptor = new FieldInfo("logSource", TextFormatter.unmodifiableCopy(sourceTags));
        HashMap droppedTags = TextFormatter.singletonMap(ProtoTag.class, new ProtoTagValue(2));
        logEventDroppedDescriptor = new FieldInfo("logEventDropped", TextFormatter.unmodifiableCopy(droppedTags));
    }

    @Override
    public final void encode(Object value, Object target) throws IOException {
        DropStats stats = (DropStats) value;
        EncoderContext context = (EncoderContext) target;
        // Both casts throw ClassCastException for other types; fields are written in tag order,
        // logSource first.
        context.add(logSourceDescriptor, stats.logSource);
        context.add(logEventDroppedDescriptor, stats.logEventDropped);
    }
}
