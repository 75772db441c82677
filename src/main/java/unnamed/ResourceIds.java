/*
 * Holds view and attribute ids as int fields of a final class with no methods. Most fields are
 * compile-time constants, so other classes get their values copied in when they are compiled. The
 * four blank finals are assigned in the static initializer instead, when the class is initialised.
 * Fields are listed in ascending value order.
 */
package unnamed;

/**
 * Each constant is a view or attribute id with the shared prefix 0x7f0a. The values are not
 * contiguous, so no code should step from one id to the next by adding 1. For example, add is
 * 0x7f0a001b and alertTitle is 0x7f0a001e.
 * View id constants kept as int literals. Nothing here derives them, so any change to the app's
 * resource ids must be copied into these values by hand.
 */
public final class ResourceIds {
    /**
     * From action0 at 0x7f0a0006 through actions at 0x7f0a0018, the values form one unbroken run,
     * each one above the last.
     */
    public static final int action0 = 0x7f0a0006;
    public static final int action_bar = 0x7f0a0007;
    public static final int action_bar_activity_content = 0x7f0a0008;
    public static final int action_bar_container = 0x7f0a0009;
    public static final int action_bar_root = 0x7f0a000a;
    public static final int action_bar_spinner = 0x7f0a000b;
    public static final int action_bar_subtitle = 0x7f0a000c;
    public static final int action_bar_title = 0x7f0a000d;
    public static final int action_container = 0x7f0a000e;
    public static final int action_context_bar = 0x7f0a000f;
    public static final int action_divider = 0x7f0a0010;
    public static final int action_image = 0x7f0a0011;
    public static final int action_menu_divider = 0x7f0a0012;
    public static final int action_menu_presenter = 0x7f0a0013;
    public static final int action_mode_bar = 0x7f0a0014;
    public static final int action_mode_bar_stub = 0x7f0a0015;
    public static final int action_mode_close_button = 0x7f0a0016;
    public static final int action_text = 0x7f0a0017;
    public static final int actions = 0x7f0a0018;

    /**
     * After activity_chooser_view_content the sequence starts skipping values. Wider gaps include
     * checkbox at 0x7f0a003d after center at 0x7f0a0031, and container at 0x7f0a0048 after
     * chronometer at 0x7f0a003e.
     */
    public static final int activity_chooser_view_content = 0x7f0a0019;
    public static final int add = 0x7f0a001b;
    public static final int alertTitle = 0x7f0a001e;
    public static final int async = 0x7f0a0022;
    public static final int auto = 0x7f0a0023;
    public static final int blocking = 0x7f0a0028;
    public static final int bottom = 0x7f0a0029;
    public static final int buttonPanel = 0x7f0a002d;
    public static final int cancel_action = 0x7f0a002f;
    public static final int center = 0x7f0a0031;
    public static final int checkbox = 0x7f0a003d;
    public static final int chronometer = 0x7f0a003e;
    public static final int container = 0x7f0a0048;
    public static final int contentPanel = 0x7f0a0049;
    public static final int coordinator = 0x7f0a004b;
    public static final int custom = 0x7f0a004d;
    public static final int customPanel = 0x7f0a004e;
    public static final int decor_content_parent = 0x7f0a0051;
    public static final int default_activity_button = 0x7f0a0052;
    public static final int design_bottom_sheet = 0x7f0a0053;
    public static final int design_menu_item_action_area = 0x7f0a0054;
    /**
     * Declared without a value, so this is a blank final that the static initializer must assign
     * exactly once. It is not a constant expression, so it cannot be a switch case label, and
     * reading it from another class initialises this class first.
     */
    public static final int design_menu_item_action_area_stub;
    /**
     * Same blank-final form as the field above. With it, design_bottom_sheet through
     * design_navigation_view fill 0x7f0a0053 to 0x7f0a0057 with no gap.
     */
    public static final int design_menu_item_text;
    public static final int design_navigation_view = 0x7f0a0057;
    public static final int edit_query = 0x7f0a005d;
    public static final int end = 0x7f0a005e;
    public static final int end_padder = 0x7f0a005f;
    public static final int expand_activities_button = 0x7f0a0063;
    public static final int expanded_menu = 0x7f0a0064;
    public static final int fill = 0x7f0a0069;
    public static final int fixed = 0x7f0a006c;
    public static final int forever = 0x7f0a006d;
    public static final int ghost_view = 0x7f0a0072;
    public static final int home = 0x7f0a0073;
    public static final int icon = 0x7f0a0075;
    public static final int icon_group = 0x7f0a0077;
    public static final int image = 0x7f0a007a;
    public static final int info = 0x7f0a007d;
    public static final int italic = 0x7f0a007f;
    public static final int item_touch_helper_previous_elevation = 0x7f0a0080;
    public static final int largeLabel = 0x7f0a0081;
    public static final int left = 0x7f0a0082;
    /**
     * line1 and line3 are one apart (0x7f0a0084, 0x7f0a0085). Keep these values exactly as the
     * resource table assigns them.
     */
    public static final int line1 = 0x7f0a0084;
    public static final int line3 = 0x7f0a0085;
    /**
     * listMode is four past line3, jumping from 0x7f0a0085 to 0x7f0a0089.
     */
    public static final int listMode = 0x7f0a0089;
    public static final int list_item = 0x7f0a008a;
    public static final int masked = 0x7f0a008e;
    public static final int media_actions = 0x7f0a008f;
    public static final int message = 0x7f0a0091;
    public static final int mini = 0x7f0a0094;
    public static final int multiply = 0x7f0a0095;
    public static final int navigation_header_container = 0x7f0a0098;
    public static final int none = 0x7f0a009c;
    public static final int normal = 0x7f0a009d;
    /**
     * The three notification ids sit together, from 0x7f0a009e to 0x7f0a00a0.
     */
    public static final int notification_background = 0x7f0a009e;
    public static final int notification_main_column = 0x7f0a009f;
    public static final int notification_main_column_container = 0x7f0a00a0;
    public static final int parallax = 0x7f0a00a5;
    public static final int parentPanel = 0x7f0a00a6;
    public static final int parent_matrix = 0x7f0a00a7;
    public static final int pin = 0x7f0a00ab;
    public static final int progress_circular = 0x7f0a00ae;
    public static final int progress_horizontal = 0x7f0a00af;
    public static final int radio = 0x7f0a00b0;
    public static final int right = 0x7f0a00b6;
    public static final int right_icon = 0x7f0a00b7;
    public static final int right_side = 0x7f0a00b8;
    /**
     * The three save_ ids are consecutive, 0x7f0a00b9 to 0x7f0a00bb, directly after right_side.
     */
    public static final int save_image_matrix = 0x7f0a00b9;
    public static final int save_non_transition_alpha = 0x7f0a00ba;
    public static final int save_scale_type = 0x7f0a00bb;
    public static final int screen = 0x7f0a00bc;
    public static final int scrollIndicatorDown = 0x7f0a00be;
    public static final int scrollIndicatorUp = 0x7f0a00bf;
    public static final int scrollView = 0x7f0a00c0;
    public static final int scrollable = 0x7f0a00c1;
    /**
     * Every search_ id from search_badge to search_voice_btn is consecutive, 0x7f0a00c2 through
     * 0x7f0a00cb, and select_dialog_listview continues the run at 0x7f0a00cc.
     */
    public static final int search_badge = 0x7f0a00c2;
    public static final int search_bar = 0x7f0a00c3;
    public static final int search_button = 0x7f0a00c4;
    public static final int search_close_btn = 0x7f0a00c5;
    public static final int search_edit_frame = 0x7f0a00c6;
    public static final int search_go_btn = 0x7f0a00c7;
    public static final int search_mag_icon = 0x7f0a00c8;
    public static final int search_plate = 0x7f0a00c9;
    public static final int search_src_text = 0x7f0a00ca;
    public static final int search_voice_btn = 0x7f0a00cb;
    public static final int select_dialog_listview = 0x7f0a00cc;
    public static final int shortcut = 0x7f0a00cf;
    public static final int smallLabel = 0x7f0a00d4;
    /**
     * A blank final like the two design_menu_item fields. The static initializer gives it
     * 0x7f0a00d5, one past smallLabel.
     */
    public static final int snackbar_action;
    /**
     * Also a blank final, assigned 0x7f0a00d6 in the static initializer; spacer then follows at
     * 0x7f0a00d8.
     */
    public static final int snackbar_text;
    public static final int spacer = 0x7f0a00d8;
    public static final int split_action_bar = 0x7f0a00d9;
    public static final int src_atop = 0x7f0a00da;

    /**
     * src_atop, src_in and src_over take three consecutive values, 0x7f0a00da to 0x7f0a00dc.
     */
    public static final int src_in = 0x7f0a00db;

    public static final int src_over = 0x7f0a00dc;

    public static final int start = 0x7f0a00e1;
    public static final int status_bar_latest_event_content = 0x7f0a00e4;
    public static final int submenuarrow = 0x7f0a00e6;
    public static final int submit_area = 0x7f0a00e7;

    public static final int tabMode = 0x7f0a00e8;

    /**
     * text through textinput_error run unbroken from 0x7f0a00e9 to 0x7f0a00ef, and time through
     * title_template carry the run on to 0x7f0a00f3.
     */
    public static final int text = 0x7f0a00e9;
    public static final int text2 = 0x7f0a00ea;
    public static final int textSpacerNoButtons = 0x7f0a00eb;
    public static final int textSpacerNoTitle = 0x7f0a00ec;
    public static final int text_input_password_toggle = 0x7f0a00ed;
    public static final int textinput_counter = 0x7f0a00ee;
    public static final int textinput_error = 0x7f0a00ef;
    public static final int time = 0x7f0a00f0;
    public static final int title = 0x7f0a00f1;
    public static final int titleDividerNoCustom = 0x7f0a00f2;
    public static final int title_template = 0x7f0a00f3;
    public static final int top = 0x7f0a00f7;
    public static final int topPanel = 0x7f0a00f8;
    public static final int touch_outside = 0x7f0a00f9;
    /**
     * The five transition_ ids are consecutive, 0x7f0a00fa to 0x7f0a00fe, and uniform and up
     * extend the run to 0x7f0a0100.
     */
    public static final int transition_current_scene = 0x7f0a00fa;
    public static final int transition_layout_save = 0x7f0a00fb;
    public static final int transition_position = 0x7f0a00fc;
    public static final int transition_scene_layoutid_cache = 0x7f0a00fd;
    public static final int transition_transform = 0x7f0a00fe;
    public static final int uniform = 0x7f0a00ff;
    public static final int up = 0x7f0a0100;
    public static final int view_offset_helper = 0x7f0a0102;
    public static final int visible = 0x7f0a0103;
    /**
     * wrap_content, at 0x7f0a0106, is the highest value in the class.
     */
    public static final int wrap_content = 0x7f0a0106;

    static {
        // These assignments run once when the class is initialised, before any of its fields can
        // be read. Each of the four blank finals must be assigned exactly once here, or
        // compilation fails.
        design_menu_item_action_area_stub = 0x7f0a0055;
        design_menu_item_text = 0x7f0a0056;
        // None of these four assignments reads another, so their order among themselves does not
        // change any value.
        snackbar_action = 0x7f0a00d5;
        snackbar_text = 0x7f0a00d6;
    }
}
