/*
 * Wraps an in-memory byte array as an ImageSource. The constructor accepts any Object but throws
 * IllegalArgumentException unless it is a byte[], and loadBytes returns that array at once without
 * suspending on the continuation.
 */
package app.media.source;

import kotlin.coroutines.Continuation;

final class ByteArraySource implements ImageSource {
    private final Object source;
    private final String suffix;
    private byte[] bytes;

    @Override
    public Object loadBytes(Continuation<? super byte[]> continuation) {
        return this.bytes;
    }

    @Override
    public String getSuffix() {
        return this.suffix;
    }

    public Object getSource() {
        return this.source;
    }

    public ByteArraySource(Object source, String suffix) {
        super();
        this.source = source;
        this.suffix = suffix;
        if (!(this.getSource() instanceof byte[])) {
            throw new IllegalArgumentException("source should be String but it's " + this.getSource().getClass().getName());
        } else {
            // The array is kept by reference, so later changes the caller makes to it show through
            // loadBytes.
            this.bytes = (byte[])this.getSource();
        }
    }
}
