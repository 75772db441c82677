package unnamed;

/**
 * Fixed integer identifiers for colour resources, referenced by the constants named here.
 */
public final class ColorResourceIds {
    public static final int ripple_material_light = 2131099755;
    public static final int secondary_text_default_material_light = 2131099757;
    public static final int notification_icon_bg_color = 2131099743;
    /**
     * Assigned in the static block instead of inline, but the result is the same value.
     */
    public static final int notification_action_color_filter;

    static {
        notification_action_color_filter = 2131099742;
    }
}
