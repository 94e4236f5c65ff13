/*
 * Holds int identifiers named by their hex values; for example, 0x7F06005F is 2131099648 + 95 =
 * 2131099743.
 */
package app.resources;

public abstract class ColorIds
{
	public static int COLOR_7F06005F = 2131099743;
	public static int COLOR_7F06038E = 2131100558;
	public static int COLOR_7F0603A7 = 2131100583;
	public static int COLOR_7F0603C2 = 2131100610;
	public static int COLOR_7F0603C3 = 2131100611;
	public static int COLOR_7F0603C6 = 2131100614;
}
