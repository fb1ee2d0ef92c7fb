package unnamed;

/**
 * Fails a requirement of the caller.
 */
public final class Failures {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
