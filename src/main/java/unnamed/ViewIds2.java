package unnamed;

/**
 * View id constants kept as int literals. Nothing here derives them, so any change to the app's
 * resource ids must be copied into these values by hand.
 */
public final class ViewIds2 {
	public static final int async = 2131361826;
	public static final int blocking = 2131361832;
	public static final int forever = 2131361901;
	public static final int icon_group = 2131361911;
	public static final int italic = 2131361919;
	public static final int normal = 2131361949;
	public static final int notification_background = 2131361950;

/**
 * line1 and line3 are one apart (2131361924, 2131361925). Keep these values exactly as the
 * resource table assigns them.
 */
public static final int chronometer = 2131361854;
public static final int icon = 2131361909;
public static final int info = 2131361917;
public static final int line1 = 2131361924;
public static final int line3 = 2131361925;
public static final int right_icon = 2131361975;
public static final int right_side = 2131361976;
public static final int text = 2131362025;
public static final int text2 = 2131362026;
public static final int time = 2131362032;
public static final int title = 2131362033;
	
	public static final int action_container = 2131361806;
public static final int action_divider = 2131361808;
public static final int action_image = 2131361809;
public static final int action_text = 2131361815;
public static final int actions = 2131361816;
public static final int notification_main_column = 2131361951;
public static final int notification_main_column_container = 2131361952;
	
}
