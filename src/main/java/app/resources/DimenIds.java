/*
 * Holds int identifiers as mutable public static fields, with no logic, for other code to read by
 * name. The hexadecimal suffix of each name is the field's value. All names here share the 7F07
 * prefix, which is 2131165184 once the low 16 bits are zero.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it only serves as a holder of static fields and cannot be
 * instantiated directly.
 */
public abstract class DimenIds
{
	/**
	 * 0x11F is 287, so the value is 2131165184 + 287 = 2131165471. Renaming the field without
	 * changing the number, or the reverse, breaks that match.
	 */
	public static int DIMEN_7F07011F = 2131165471;
	public static int DIMEN_7F0701F0 = 2131165680;
	public static int DIMEN_7F0702AC = 2131165868;
	public static int DIMEN_7F0702B3 = 2131165875;
	public static int DIMEN_7F0702B6 = 2131165878;
	public static int DIMEN_7F07034B = 2131166027;
	public static int DIMEN_7F07034C = 2131166028;
	public static int DIMEN_7F07034D = 2131166029;
	public static int DIMEN_7F070353 = 2131166035;
	public static int DIMEN_7F070356 = 2131166038;
	public static int DIMEN_7F07035B = 2131166043;
	public static int DIMEN_7F07035C = 2131166044;
	public static int DIMEN_7F07035D = 2131166045;
	public static int DIMEN_7F07035E = 2131166046;
	public static int DIMEN_7F07035F = 2131166047;
	public static int DIMEN_7F070360 = 2131166048;
	public static int DIMEN_7F070361 = 2131166049;
	public static int DIMEN_7F070362 = 2131166050;
	public static int DIMEN_7F070363 = 2131166051;
	public static int DIMEN_7F070364 = 2131166052;
	public static int DIMEN_7F070369 = 2131166057;
	public static int DIMEN_7F07036A = 2131166058;
	public static int DIMEN_7F070370 = 2131166064;
	public static int DIMEN_7F070371 = 2131166065;
	public static int DIMEN_7F070373 = 2131166067;
	public static int DIMEN_7F070399 = 2131166105;
	/**
	 * Lower entries from 0x61 upward interleave with the run from 0x399 up. Here 0x61 is 97,
	 * giving 2131165281.
	 */
	public static int DIMEN_7F070061 = 2131165281;
	public static int DIMEN_7F07039A = 2131166106;
	public static int DIMEN_7F070062 = 2131165282;
	public static int DIMEN_7F07039C = 2131166108;
	public static int DIMEN_7F070063 = 2131165283;
	public static int DIMEN_7F0703A0 = 2131166112;
	public static int DIMEN_7F070064 = 2131165284;
	public static int DIMEN_7F0703A1 = 2131166113;
	public static int DIMEN_7F070065 = 2131165285;
	public static int DIMEN_7F0703A2 = 2131166114;
	public static int DIMEN_7F07006A = 2131165290;
	public static int DIMEN_7F0703AE = 2131166126;
	public static int DIMEN_7F07006B = 2131165291;
	public static int DIMEN_7F0703AF = 2131166127;
	public static int DIMEN_7F07006D = 2131165293;
	public static int DIMEN_7F0703B0 = 2131166128;
	public static int DIMEN_7F07006F = 2131165295;
	public static int DIMEN_7F0703B1 = 2131166129;
	public static int DIMEN_7F070072 = 2131165298;
	public static int DIMEN_7F0703B2 = 2131166130;
	public static int DIMEN_7F07007C = 2131165308;
	public static int DIMEN_7F0703C7 = 2131166151;
	public static int DIMEN_7F07008B = 2131165323;
	public static int DIMEN_7F0703C9 = 2131166153;
	public static int DIMEN_7F07008C = 2131165324;
	public static int DIMEN_7F0703E6 = 2131166182;
	public static int DIMEN_7F070092 = 2131165330;
	public static int DIMEN_7F0703E7 = 2131166183;
	public static int DIMEN_7F0700D7 = 2131165399;
	public static int DIMEN_7F0703E8 = 2131166184;
	public static int DIMEN_7F0700D8 = 2131165400;
	public static int DIMEN_7F070408 = 2131166216;
	public static int DIMEN_7F0700DB = 2131165403;
	public static int DIMEN_7F070415 = 2131166229;
	public static int DIMEN_7F0700DC = 2131165404;
	public static int DIMEN_7F070422 = 2131166242;
	public static int DIMEN_7F0700DD = 2131165405;
	public static int DIMEN_7F070423 = 2131166243;
	public static int DIMEN_7F0700E0 = 2131165408;
	public static int DIMEN_7F070424 = 2131166244;
	public static int DIMEN_7F0700E4 = 2131165412;
	public static int DIMEN_7F070425 = 2131166245;
	public static int DIMEN_7F0700E6 = 2131165414;
	public static int DIMEN_7F0700FD = 2131165437;
	/**
	 * From here the low run continues alone: 0x11A is 282, giving 2131165466.
	 */
	public static int DIMEN_7F07011A = 2131165466;
	public static int DIMEN_7F07011C = 2131165468;
	/**
	 * Because the field is not final, its value is read from the class at run time rather than
	 * copied into callers when they compile, so a write here is seen by later reads.
	 */
	public static int DIMEN_7F07011E = 2131165470;
}
