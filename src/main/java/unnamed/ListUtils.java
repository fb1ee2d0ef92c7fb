package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Builds lists from fixed items.
 */
public final class ListUtils {
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
