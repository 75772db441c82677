/*
 * Fifteen named int constants with no behavior, taking consecutive values 2131492921 through
 * 2131492935 in listed order, so all are distinct and each is one more than the line above.
 */
package unnamed;

public final class NotificationLayouts {

    /**
     * The position of a constant in this list equals its value minus 2131492921:
     * notification_template_part_time, the fifteenth, is 2131492935, which is position 14.
     */
    public static final int notification_action = 2131492921;
    public static final int notification_action_tombstone = 2131492922;
    public static final int notification_media_action = 2131492923;
    public static final int notification_media_cancel_action = 2131492924;
    public static final int notification_template_big_media = 2131492925;
    public static final int notification_template_big_media_custom = 2131492926;
    public static final int notification_template_big_media_narrow = 2131492927;
    public static final int notification_template_big_media_narrow_custom = 2131492928;
    public static final int notification_template_custom_big = 2131492929;
    public static final int notification_template_icon_group = 2131492930;
    public static final int notification_template_lines_media = 2131492931;
    public static final int notification_template_media = 2131492932;
    public static final int notification_template_media_custom = 2131492933;
    public static final int notification_template_part_chronometer = 2131492934;
    public static final int notification_template_part_time = 2131492935;
}
