/*
 * Holds one compiled resource id for the notification info max-number entry.
 */
package unnamed;

public final class NotificationInfoResources
{

    public static final int status_bar_notification_info_maxnum = 0x7f0b000a;
}
