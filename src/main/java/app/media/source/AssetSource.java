/*
 * Loads an image's bytes from an AssetFileDescriptor held as a plain Object, and keeps the suffix
 * beside it for the caller.
 */
package app.media.source;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kotlin.coroutines.Continuation;

final class AssetSource implements ImageSource {
    /**
     * Typed Object and cast only at load time, so a source of any other type fails with
     * ClassCastException in loadBytes, not at construction.
     */
    private final Object source;
    private final String suffix;

    @Override
    public Object loadBytes(Continuation<? super byte[]> continuation) {
        // Returns at once without suspending: only the bytes that the descriptor covers, from its
        // offset, as its input stream reads them.
        try (InputStream input = ((AssetFileDescriptor) this.source).createInputStream()) {
            return input.readAllBytes();
        } catch (IOException e) {
            // Read errors surface as UncheckedIOException, matching FileSource.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getSuffix() {
        return this.suffix;
    }

    public AssetSource(Object source, String suffix) {
        super();
        this.source = source;
        this.suffix = suffix;
    }
}
