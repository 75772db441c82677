/*
 * Seven named int constants with no behavior; each has a constant initializer, so javac copies the
 * value into every class that reads it, and a changed value reaches those classes only once they
 * are recompiled.
 */
package unnamed;

public final class ColorResources {

    public static final int notification_action_color_filter = 2131099742;
    public static final int notification_icon_bg_color = 2131099743;
    public static final int notification_material_background_media_default_color = 2131099744;
    public static final int primary_text_default_material_dark = 2131099749;
    public static final int ripple_material_light = 2131099755;
    public static final int secondary_text_default_material_dark = 2131099756;
    public static final int secondary_text_default_material_light = 2131099757;
}
