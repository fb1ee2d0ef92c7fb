package unnamed;

import java.io.Closeable;

/**
 * Closes a stream after an error without hiding that error.
 */
public final class CloseUtils {
    /**
     * Closes the stream. An exception from close is added to cause as suppressed, so the caller
     * can rethrow cause alone.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
