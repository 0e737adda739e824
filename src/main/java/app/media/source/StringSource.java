package app.media.source;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import kotlin.coroutines.Continuation;

final class StringSource implements ImageSource {
    private final Object source;
    private final String suffix;

    @Override
    public Object loadBytes(Continuation<? super byte[]> continuation) {
        // Returns at once without suspending: the bytes of the file at the path.
        try {
            return Files.readAllBytes(Paths.get((String) this.source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getSuffix() {
        return this.suffix;
    }

    public Object getSource() {
        return this.source;
    }

    public StringSource(String source, String suffix) {
        super();
        this.source = source;
        this.suffix = suffix;
    }
}
