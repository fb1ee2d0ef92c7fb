package unnamed;

import java.util.Objects;

/**
 * Null-safe equality, so a missing value compares without a NullPointerException.
 */
public final class Equality {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
