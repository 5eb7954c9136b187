/*
 * Yields from first toward last by step and stops after yielding a value equal to last.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntSpanIterator implements Iterator<Integer> {
    public boolean hasMore;
    public int nextValue;
    // Inclusive.
    public final int lastValue;
    public final int stepSize;

    public IntSpanIterator(int first, int last, int step) {
        lastValue = last;
        stepSize = step;
        // Empty when first is already past last in the step's direction, e.g. (3, 2, 1); a zero
        // step counts as the downward case.
        hasMore = step > 0 ? first <= last : first >= last;
        nextValue = first;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        if (!hasMore) throw new NoSuchElementException();
        int value = nextValue;
        // The value equal to last is still returned before iteration ends; (0, 2, 1) yields 0, 1,
        // 2.
        if (value == lastValue) hasMore = false;
        else nextValue = value + stepSize;
        return value;
    }
}
