/*
 * Holds int identifiers whose names spell their values in hex; 0x7F08010E is 2131230720 + 270 =
 * 2131230990. The fields are static and not final, so they are read at run time.
 */
package app.resources;

public abstract class DrawableIds
{
	public static int DRAWABLE_7F08010E = 2131230990;
	public static int DRAWABLE_7F0801A7 = 2131231143;
	public static int DRAWABLE_7F0801A9 = 2131231145;
	public static int DRAWABLE_7F080220 = 2131231264;
	public static int DRAWABLE_7F080221 = 2131231265;
	public static int DRAWABLE_7F080222 = 2131231266;
	public static int DRAWABLE_7F08022C = 2131231276;
	public static int DRAWABLE_7F08022F = 2131231279;
	public static int DRAWABLE_7F080235 = 2131231285;
	public static int DRAWABLE_7F080245 = 2131231301;
}
