/*
 * Two named int constants, 2131427332 and 2131427338, with no behavior; classes that read them get
 * inlined copies.
 */
package unnamed;

public final class IntegerResources {

    public static final int cancel_button_image_alpha = 2131427332;
    public static final int status_bar_notification_info_maxnum = 2131427338;
}
