package unnamed;

/**
 * Fixed integer identifiers for dimension resources.
 */
public final class DimenResourceIds {
    /**
     * Some of these are assigned in the static block rather than inline, which changes nothing
     * about their values.
     */
    public static final int notification_large_icon_width;
    public static final int notification_big_circle_margin;
    public static final int compat_button_inset_horizontal_material = 2131165261;
    public static final int compat_button_inset_vertical_material = 2131165262;
    public static final int compat_control_corner_material = 2131165265;
    public static final int compat_button_padding_horizontal_material = 2131165263;
    public static final int compat_button_padding_vertical_material = 2131165264;
    public static final int notification_large_icon_height = 2131165326;
    public static final int notification_subtext_size;
    public static final int notification_small_icon_background_padding;
    public static final int notification_action_text_size = 2131165323;
    public static final int notification_small_icon_size_as_large;
    public static final int notification_action_icon_size = 2131165322;
    public static final int notification_top_pad;
    public static final int notification_top_pad_large_text;
    public static final int notification_content_margin_start = 2131165325;
    public static final int notification_media_narrow_margin = 2131165329;
    public static final int notification_main_column_padding_top = 2131165328;
    public static final int notification_right_icon_size;
    public static final int notification_right_side_padding_top = 2131165331;

    static {
        // Each name here is declared final without an initializer, so it must be assigned exactly
        // once in this block or the class will not compile.
        notification_big_circle_margin = 2131165324;
        notification_large_icon_width = 2131165327;
        notification_right_icon_size = 2131165330;
        notification_small_icon_background_padding = 2131165332;
        notification_small_icon_size_as_large = 2131165333;
        notification_subtext_size = 2131165334;
        notification_top_pad = 2131165335;
        notification_top_pad_large_text = 2131165336;
    }
}
