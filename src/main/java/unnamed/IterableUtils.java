/*
 * Gives a size hint: the real size for a Collection, and 10 for any other Iterable.
 */
package unnamed;

import java.util.Collection;

public final class IterableUtils {
    /**
     * The size of a collection, or 10 for an iterable whose size is not known ahead.
     */
    public static int sizeOrDefault(Iterable<?> iterable) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : 10;
    }
}
