/*
 * Holds compiled resource ids for notification action and template resources as plain int
 * constants, so code can refer to them by name.
 */
package unnamed;

public final class NotificationResources
{

    public static final int notification_action = 0x7f0c0039;
    public static final int notification_action_tombstone = 0x7f0c003a;
    public static final int notification_template_custom_big = 0x7f0c0041;
    public static final int notification_template_icon_group = 0x7f0c0042;
    public static final int notification_template_part_chronometer = 0x7f0c0046;
    public static final int notification_template_part_time = 0x7f0c0047;
}
