/*
 * Checks ImageSource.Companion.createSource against one ten-byte file: which schemas read the
 * whole file by path, which reads only the descriptor's range, which returns the bytes it is
 * given, and the defaults taken for odd params.
 */
package app.media.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every source built here must report the ".png" suffix from its params. The bytes come
     * straight from loadBytes(null), which works because the sources never suspend.
     */
    private byte[] load(Map<String, Object> params) {
        // The descriptor covers bytes 2 to 4 of the file.
        ImageSource source = ImageSource.Companion.createSource(params, path -> {
            try {
                // Offset 2 and length 3 of "0123456789" cover "234", so only a schema that goes
                // through the opener returns that slice.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY), 2, 3);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(".png", source.getSuffix());
        return (byte[]) source.loadBytes(null);
    }

    @Test
    public void loadsTheBytesOfEachSchema() throws Exception {
        File file = folder.newFile("image.png");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        byte[] whole = "0123456789".getBytes(StandardCharsets.UTF_8);
        // Schemas 0 and 2 read all ten bytes by path, schema 1 goes through the opener, and schema
        // 3 returns the array passed in.
        assertArrayEquals(whole, load(Map.of("schema", 0, "source", file.getPath(), "suffix", ".png")));
        assertArrayEquals("234".getBytes(StandardCharsets.UTF_8), load(Map.of("schema", 1, "source", file.getPath(), "suffix", ".png")));
        assertArrayEquals(whole, load(Map.of("schema", 2, "source", file.getPath(), "suffix", ".png")));
        assertArrayEquals(new byte[] {7, 8}, load(Map.of("schema", 3, "source", new byte[] {7, 8}, "suffix", ".png")));
    }

    @Test
    public void factoryRules() {
        // A path inside the temporary folder that is never created, so any read of it fails.
        String missing = new File(folder.getRoot(), "missing.png").getPath();
        // A missing suffix is ".jpeg"; a Long schema is taken as schema 0, a path, and a file that
        // can't be read is an error, not an empty array.
        ImageSource source = ImageSource.Companion.createSource(Map.of("schema", 3L, "source", missing), path -> null);
        assertEquals(".jpeg", source.getSuffix());
        assertThrows(UncheckedIOException.class, () -> source.loadBytes(null));
        // Schema 3 without a byte array is an empty array.
        assertArrayEquals(new byte[0], (byte[]) ImageSource.Companion.createSource(Map.of("schema", 3, "source", missing), path -> null).loadBytes(null));
    }
}
