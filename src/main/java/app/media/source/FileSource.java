/*
 * Loads an image's bytes by reading a whole file, keeping the given suffix unchanged.
 */
package app.media.source;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kotlin.coroutines.Continuation;

final class FileSource implements ImageSource {
    private final File source;
    private final String suffix;

    @Override
    public Object loadBytes(Continuation<? super byte[]> continuation) {
        // Returns at once without suspending: the bytes of the file.
        try {
            // A missing or unreadable file raises UncheckedIOException rather than yielding an
            // empty array, as ImageSourceTest.factoryRules expects.
            return Files.readAllBytes(this.source.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getSuffix() {
        return this.suffix;
    }

    public FileSource(File source, String suffix) {
        super();
        this.source = source;
        this.suffix = suffix;
    }
}
