/*
 * Declares a Kotlin suspend-style loader that produces bytes from a Context and an int.
 */
package app.media.source;

import android.content.Context;

import kotlin.coroutines.Continuation;

public interface ByteLoader {
    Object load(Context context, int integer, Continuation<? super byte[]> continuation);
}
