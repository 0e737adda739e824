/*
 * Defines an image source as a file suffix plus a Kotlin suspend-style byte loader, and a
 * singleton factory that builds one from a parameter map. createSource reads "suffix" (default
 * ".jpeg"), "schema" (0 when absent or not an Integer) and "source", then picks the
 * implementation. Schema 0 and any unknown schema give StringSource, 1 gives AssetSource over
 * whatever descriptorCallback returns for the path, 2 gives FileSource over a File of the path,
 * and 3 gives ByteArraySource. In each string-based case, a missing or non-String source becomes
 * "".
 */
package app.media.source;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface ImageSource {
    ImageSource.SourceFactory Companion = ImageSource.SourceFactory.INSTANCE;

    String getSuffix();

    Object loadBytes(Continuation<? super byte[]> continuation);

    public static final class SourceFactory {
        static final ImageSource.SourceFactory INSTANCE;

        private SourceFactory() {
        }

        public final ImageSource createSource(Map<String, ? extends Object> params, Function1<? super String, ? extends AssetFileDescriptor> descriptorCallback) {
            // Only a missing key or a null value falls back to ".jpeg". A value of any other
            // non-String type makes this cast throw ClassCastException.
            String suffix = (String) params.get("suffix");
            if (suffix == null) {
                suffix = ".jpeg";
            }

            Object schemaValue = params.get("schema");
            int schema = 0;
            if (schemaValue instanceof Integer) {
                schema = (Integer) schemaValue;
            }

            Object source;
            String path;
            byte[] bytes;
            switch (schema) {
                case 0:
                    source = params.get("source");
                    path = source instanceof String ? (String) source : "";

                    return new StringSource(path, suffix);
                case 1:
                    source = params.get("source");
                    path = source instanceof String ? (String) source : "";

                    Object descriptor = descriptorCallback.invoke(path);
                    return new AssetSource(descriptor, suffix);
                case 2:
                    source = params.get("source");
                    path = source instanceof String ? (String) source : "";

                    return new FileSource(new File(path), suffix);
                case 3:
                    source = params.get("source");
                    // A missing or non-byte[] source becomes an empty array, so ByteArraySource's
                    // type check still passes.
                    bytes = source instanceof byte[] ? (byte[]) source : new byte[0];

                    return new ByteArraySource(bytes, suffix);
                default:
                    // Unknown schemas are treated like schema 0
                    source = params.get("source");
                    path = source instanceof String ? (String) source : "";

                    return new StringSource(path, suffix);
            }
        }

        static {
            INSTANCE = new ImageSource.SourceFactory();
        }
    }
}
