/*
 * An inclusive integer range that can be iterated; every iterator call makes a fresh
 * IntSpanIterator, so a span can be walked any number of times.
 */
package unnamed;

/**
 * The integers from first to last, both included, in steps of step.
 */
public final class IntSpan implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntSpan(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public IntSpanIterator iterator() {
        return new IntSpanIterator(first, last, step);
    }
}
