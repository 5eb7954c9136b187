/*
 * Plain data holder; NotificationBuilder.setStyle uses segments and progress, and progress must be
 * in the units of the segment lengths.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A progress bar made of segments, with the progress in the segments' units.
 */
public final class SegmentedProgressStyle {
    public ArrayList<ProgressSegment> segments;
    public ArrayList<Integer> points;
    public int progress;
    public boolean styledByProgress;
}
