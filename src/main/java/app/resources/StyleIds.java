/*
 * Holds int identifiers for the 7F14 group as mutable static fields, named by their hex values and
 * declared in ascending order.
 */
package app.resources;

/**
 * Abstract and without members other than the fields, so it cannot be instantiated directly.
 */
public abstract class StyleIds
{
	/**
	 * 0x7F140000 is 2132017152, and 0x17B is 379, so the value is 2132017531.
	 */
	public static int STYLE_7F14017B = 2132017531;
	public static int STYLE_7F1401CB = 2132017611;
	public static int STYLE_7F1402B3 = 2132017843;
	public static int STYLE_7F14030B = 2132017931;
	public static int STYLE_7F140313 = 2132017939;
	public static int STYLE_7F140321 = 2132017953;
	public static int STYLE_7F140459 = 2132018265;
	public static int STYLE_7F14045A = 2132018266;
	public static int STYLE_7F14045B = 2132018267;
	public static int STYLE_7F140462 = 2132018274;
	public static int STYLE_7F140463 = 2132018275;
	public static int STYLE_7F1404E1 = 2132018401;
	public static int STYLE_7F14051B = 2132018459;
	public static int STYLE_7F140587 = 2132018567;
	public static int STYLE_7F140588 = 2132018568;
	public static int STYLE_7F140590 = 2132018576;
	public static int STYLE_7F14059F = 2132018591;
	public static int STYLE_7F1405A9 = 2132018601;
	public static int STYLE_7F1405AA = 2132018602;
	public static int STYLE_7F1405AD = 2132018605;
	public static int STYLE_7F1405B1 = 2132018609;
	public static int STYLE_7F1405B2 = 2132018610;
	public static int STYLE_7F1405CA = 2132018634;
	public static int STYLE_7F1405EB = 2132018667;
	public static int STYLE_7F1405ED = 2132018669;
	/**
	 * 0x5F5 is 1525, giving 2132017152 + 1525 = 2132018677, the largest value here.
	 */
	public static int STYLE_7F1405F5 = 2132018677;
}
