/*
 * Callers set the public fields, plus the icon, when, defaults and flags of the notification
 * field, then call build, which copies all of them onto a platform Notification.Builder made for
 * the channel id. Actions and extras go straight to the wrapped builder. The segmented progress
 * style becomes one plain progress bar.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

/**
 * Collects a notification's parts in fields and builds it through {@link Notification.Builder}.
 */
public final class NotificationBuilder {
    private final Notification.Builder builder;
    // Carries icon, when, defaults and flags into the built notification.
    public final Notification notification = new Notification();
    public CharSequence title;
    public CharSequence text;
    public String subText;
    public String category;
    public int priority;
    public PendingIntent contentIntent;
    public boolean silent;
    public int visibility;
    public boolean usesChronometer;
    public boolean showWhen;

    public NotificationBuilder(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    public static CharSequence toText(String value) {
        return value;
    }

    /**
     * Flags gather in the field notification and only reach the real notification in build.
     */
    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    /**
     * The wrapped builder's extras bundle, so values put here go into the built notification.
     */
    public Bundle extras() {
        return builder.getExtras();
    }

    /**
     * This platform has no segmented bar: one bar over the segments' total length.
     */
    public void setStyle(SegmentedProgressStyle style) {
        // Example: segments of 1500 and 300 give a maximum of 1800, and progress 600 fills a
        // third; progress must use the same units as the lengths.
        int max = 0;
        for (ProgressSegment segment : style.segments) max += segment.length;
        builder.setProgress(max, style.progress, false);
    }

    @SuppressWarnings("deprecation")
    public void addAction(int icon, PendingIntent intent, CharSequence label) {
        // The platform method takes the label before the intent; this wrapper takes the intent
        // first.
        builder.addAction(icon, label, intent);
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // Every field is applied on each build, so one left unset reaches the builder as zero,
        // false or null.
        builder.setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setCategory(category)
                .setPriority(priority)
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setUsesChronometer(usesChronometer)
                .setShowWhen(showWhen);
        // Silent: only a group summary may alert, and this notification is none.
        if (silent) builder.setGroup("silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        Notification built = builder.build();
        // build returns a new Notification, so flags from addFlag are copied onto it afterwards or
        // they would be lost.
        built.flags |= notification.flags;
        return built;
    }
}
