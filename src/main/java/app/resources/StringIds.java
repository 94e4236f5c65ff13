/*
 * Holds int identifiers as public static fields with no code around them, for other code to pick
 * by name. Each name ends in the value's hexadecimal form under the 7F13 prefix, so a renamed
 * field or a changed number must keep the two in step. Since the fields are not final, they are
 * not constant expressions and cannot label switch cases.
 */
package app.resources;

/**
 * Declared abstract, so it cannot be created with new, and nothing in it needs an instance.
 */
public abstract class StringIds
{
	/**
	 * With the low 16 bits zero, 0x7F130000 is 2131951616; adding 0x12E, which is 302, gives
	 * 2131951918.
	 */
	public static int STRING_7F13012E = 2131951918;
	public static int STRING_7F130138 = 2131951928;
	public static int STRING_7F130139 = 2131951929;
	public static int STRING_7F13013A = 2131951930;
	public static int STRING_7F13013B = 2131951931;
	public static int STRING_7F13013C = 2131951932;
	public static int STRING_7F13013D = 2131951933;
	public static int STRING_7F130141 = 2131951937;
	public static int STRING_7F130142 = 2131951938;
	public static int STRING_7F130145 = 2131951941;
	public static int STRING_7F130146 = 2131951942;
	public static int STRING_7F130147 = 2131951943;
	public static int STRING_7F130148 = 2131951944;
	public static int STRING_7F130149 = 2131951945;
	public static int STRING_7F13014A = 2131951946;
	public static int STRING_7F13014B = 2131951947;
	public static int STRING_7F13014C = 2131951948;
	public static int STRING_7F13014E = 2131951950;
	public static int STRING_7F13014F = 2131951951;
	public static int STRING_7F130150 = 2131951952;
	public static int STRING_7F130151 = 2131951953;
	public static int STRING_7F130152 = 2131951954;
	public static int STRING_7F130153 = 2131951955;
	public static int STRING_7F130154 = 2131951956;
	public static int STRING_7F13015B = 2131951963;
	public static int STRING_7F13015F = 2131951967;
	/**
	 * From here a lower run starting at 0x25 alternates with the higher one; 0x25 is 37, giving
	 * 2131951653. Declaration order does not affect any value.
	 */
	public static int STRING_7F130025 = 2131951653;
	public static int STRING_7F130160 = 2131951968;
	public static int STRING_7F130027 = 2131951655;
	public static int STRING_7F130161 = 2131951969;
	public static int STRING_7F130029 = 2131951657;
	public static int STRING_7F130162 = 2131951970;
	public static int STRING_7F130055 = 2131951701;
	public static int STRING_7F130163 = 2131951971;
	public static int STRING_7F130056 = 2131951702;
	public static int STRING_7F130164 = 2131951972;
	public static int STRING_7F130057 = 2131951703;
	public static int STRING_7F130165 = 2131951973;
	public static int STRING_7F130058 = 2131951704;
	public static int STRING_7F130166 = 2131951974;
	public static int STRING_7F130079 = 2131951737;
	public static int STRING_7F130167 = 2131951975;
	public static int STRING_7F1300CC = 2131951820;
	public static int STRING_7F130168 = 2131951976;
	public static int STRING_7F1300EF = 2131951855;
	public static int STRING_7F130179 = 2131951993;
	public static int STRING_7F1300F2 = 2131951858;
	public static int STRING_7F13018E = 2131952014;
	public static int STRING_7F130107 = 2131951879;
	public static int STRING_7F130108 = 2131951880;
	public static int STRING_7F130109 = 2131951881;
	public static int STRING_7F13010A = 2131951882;
	public static int STRING_7F13010B = 2131951883;
	public static int STRING_7F130115 = 2131951893;
	public static int STRING_7F130116 = 2131951894;
	public static int STRING_7F130117 = 2131951895;
	public static int STRING_7F130118 = 2131951896;
	public static int STRING_7F130119 = 2131951897;
	public static int STRING_7F13011A = 2131951898;
	public static int STRING_7F13011B = 2131951899;
	public static int STRING_7F13011E = 2131951902;
	public static int STRING_7F13011F = 2131951903;
	/**
	 * 0x12B is 299, so the value is 2131951616 + 299 = 2131951915.
	 */
	public static int STRING_7F13012B = 2131951915;
}
