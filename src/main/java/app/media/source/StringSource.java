/*
 * Treats its string as a file path and delegates to a new FileSource on each load, so a path
 * source reads, and fails, exactly as a File source does, and carries the same suffix.
 */
package app.media.source;

import java.io.File;

import kotlin.coroutines.Continuation;

final class StringSource implements ImageSource {
    private final String source;
    private final String suffix;

    @Override
    public Object loadBytes(Continuation<? super byte[]> continuation) {
        // Returns at once without suspending: the bytes of the file at the path.
        return new FileSource(new File(this.source), this.suffix).loadBytes(continuation);
    }

    @Override
    public String getSuffix() {
        return this.suffix;
    }

    public StringSource(String source, String suffix) {
        super();
        this.source = source;
        this.suffix = suffix;
    }
}
