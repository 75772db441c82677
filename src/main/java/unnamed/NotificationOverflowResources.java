/*
 * Holds one compiled resource id for the notification info overflow entry.
 */
package unnamed;

public final class NotificationOverflowResources
{

    public static final int status_bar_notification_info_overflow = 0x7f0e0152;
}
