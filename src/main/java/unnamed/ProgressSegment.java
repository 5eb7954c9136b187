/*
 * Mutable holder; NotificationBuilder.setStyle sums the lengths to get the bar's maximum.
 */
package unnamed;

/**
 * One part of a segmented progress bar.
 */
public final class ProgressSegment {
    public int length;
    public int color;
}
