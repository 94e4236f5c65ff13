/*
 * Holds int identifiers as mutable public static fields, each named by its own value in
 * hexadecimal and declared in ascending order of that value.
 */
package app.resources;

public abstract class MenuIds
{
	/**
	 * The base 0x7F0D0000 is 2131558400; adding 0x23, which is 35, gives 2131558435.
	 */
	public static int MENU_7F0D0023 = 2131558435;
	public static int MENU_7F0D002F = 2131558447;
	public static int MENU_7F0D0030 = 2131558448;
	public static int MENU_7F0D0031 = 2131558449;
	public static int MENU_7F0D004B = 2131558475;
	public static int MENU_7F0D004C = 2131558476;
	public static int MENU_7F0D004D = 2131558477;
	public static int MENU_7F0D0057 = 2131558487;
	public static int MENU_7F0D0058 = 2131558488;
	public static int MENU_7F0D0059 = 2131558489;
	public static int MENU_7F0D005B = 2131558491;
	public static int MENU_7F0D005C = 2131558492;
	public static int MENU_7F0D005D = 2131558493;
	public static int MENU_7F0D005E = 2131558494;
	public static int MENU_7F0D006E = 2131558510;
	public static int MENU_7F0D006F = 2131558511;
	public static int MENU_7F0D0070 = 2131558512;
	public static int MENU_7F0D0072 = 2131558514;
	public static int MENU_7F0D0074 = 2131558516;
	public static int MENU_7F0D0077 = 2131558519;
	public static int MENU_7F0D0078 = 2131558520;
	public static int MENU_7F0D007D = 2131558525;
	public static int MENU_7F0D007E = 2131558526;
	/**
	 * 0x84 is 132, so this last value is 2131558400 + 132 = 2131558532.
	 */
	public static int MENU_7F0D0084 = 2131558532;
}
