/*
 * Gathers a notification's settings in public fields, then build copies them onto a platform
 * Notification.Builder for the given channel and returns the result. The held notification object
 * only carries the small icon, the time and the flags: build reads icon and time from it, then ORs
 * its flags onto the built notification. Optional parts (full-screen intent, big text style, large
 * icon, timeout, silence, actions) are applied only when they are set.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

/**
 * Collects a notification's settings in fields and builds the platform Notification on the given
 * channel. Small icon and time are set on {@link #notification}, flags through setFlag.
 */
public class NotificationBuilder {
    /** Longest text the platform keeps in a notification field. */
    private static final int MAX_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /**
     * Never posted itself; build reads its icon, when and flags.
     */
    public final Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public int priority;
    public String category;
    public int visibility;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public boolean silent;
    public boolean localOnly;
    public boolean showWhen;
    public boolean usesChronometer;
    public long timeoutAfter;
    public BigTextStyle style;
    public Bitmap largeIcon;
    public final ArrayList<Notification.Action> actions = new ArrayList<>();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts text to the length the platform keeps; null stays null. */
    public static CharSequence limitLength(CharSequence text) {
        // For example, a 6000-character text keeps its first 5120 characters.
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    public void setStyle(BigTextStyle style) {
        this.style = style;
    }

    public void setLargeIcon(Bitmap icon) {
        this.largeIcon = icon;
    }

    @SuppressWarnings("deprecation")
    public void addAction(int icon, PendingIntent intent, CharSequence title) {
        // The title is cut before the action is built; actions reach the builder in the order they
        // were added.
        actions.add(new Notification.Action.Builder(icon, limitLength(title), intent).build());
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification.Builder b = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setUsesChronometer(usesChronometer)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setPriority(priority)
                .setCategory(category)
                .setVisibility(visibility)
                .setLocalOnly(localOnly)
                .setContentIntent(contentIntent);
        if (fullScreenIntent != null) {
            // The high-priority argument comes from FLAG_HIGH_PRIORITY in the held flags, so
            // setFlag must run before build for it to count.
            b.setFullScreenIntent(fullScreenIntent,
                    (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        }
        if (style != null) {
            b.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        if (largeIcon != null) {
            b.setLargeIcon(largeIcon);
        }
        // Zero or a negative value leaves the notification without a timeout.
        if (timeoutAfter > 0) {
            b.setTimeoutAfter(timeoutAfter);
        }
        // setSilent exists only from API 31, so below that the silent field has no effect.
        if (silent && Build.VERSION.SDK_INT >= 31) {
            b.setSilent(true);
        }
        for (Notification.Action a : actions) {
            b.addAction(a);
        }
        Notification n = b.build();
        // This only adds bits, so a flag the builder sets itself stays on even if setFlag cleared
        // it.
        n.flags |= notification.flags;
        return n;
    }
}
