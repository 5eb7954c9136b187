/*
 * Returns a list's first element, or null when the list is empty; a list whose first element is
 * null also gives null.
 */
package unnamed;

import java.util.List;

public final class ListUtils {
    /**
     * The first element, or null for an empty list.
     */
    public static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
