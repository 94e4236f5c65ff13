/*
 * Holds int identifiers as public static, non-final fields with no methods, exposed for reading by
 * name. Each field's name carries its value in hexadecimal under the 7F0A prefix, so the name and
 * the number must be edited together. Not being final, the fields are read at run time and cannot
 * serve as switch case labels.
 */
package app.resources;

/**
 * Abstract so it cannot be instantiated directly; it only groups the static fields.
 */
public abstract class ViewIds
{
	/**
	 * 0x7F0A0000 is 2131361792; adding 0x1AB, which is 427, gives 2131362219.
	 */
	public static int VIEW_7F0A01AB = 2131362219;
	public static int VIEW_7F0A01AD = 2131362221;
	public static int VIEW_7F0A01AE = 2131362222;
	public static int VIEW_7F0A01AF = 2131362223;
	public static int VIEW_7F0A01B0 = 2131362224;
	public static int VIEW_7F0A01B2 = 2131362226;
	public static int VIEW_7F0A01B3 = 2131362227;
	public static int VIEW_7F0A01B4 = 2131362228;
	public static int VIEW_7F0A01B5 = 2131362229;
	public static int VIEW_7F0A01B6 = 2131362230;
	public static int VIEW_7F0A01B9 = 2131362233;
	public static int VIEW_7F0A01C3 = 2131362243;
	public static int VIEW_7F0A01C5 = 2131362245;
	public static int VIEW_7F0A01C6 = 2131362246;
	public static int VIEW_7F0A01C9 = 2131362249;
	public static int VIEW_7F0A01CA = 2131362250;
	public static int VIEW_7F0A01CD = 2131362253;
	public static int VIEW_7F0A01CE = 2131362254;
	public static int VIEW_7F0A01CF = 2131362255;
	public static int VIEW_7F0A01D0 = 2131362256;
	public static int VIEW_7F0A01D1 = 2131362257;
	public static int VIEW_7F0A01D2 = 2131362258;
	public static int VIEW_7F0A01D3 = 2131362259;
	public static int VIEW_7F0A01D4 = 2131362260;
	public static int VIEW_7F0A01D6 = 2131362262;
	public static int VIEW_7F0A024A = 2131362378;
	/**
	 * A lower run from 0x95 alternates with the higher one from here; 0x95 is 149, giving
	 * 2131361941.
	 */
	public static int VIEW_7F0A0095 = 2131361941;
	public static int VIEW_7F0A0257 = 2131362391;
	public static int VIEW_7F0A00A1 = 2131361953;
	public static int VIEW_7F0A0258 = 2131362392;
	public static int VIEW_7F0A00A3 = 2131361955;
	public static int VIEW_7F0A0292 = 2131362450;
	public static int VIEW_7F0A00AE = 2131361966;
	public static int VIEW_7F0A0293 = 2131362451;
	public static int VIEW_7F0A00CB = 2131361995;
	public static int VIEW_7F0A0295 = 2131362453;
	public static int VIEW_7F0A00CC = 2131361996;
	public static int VIEW_7F0A0296 = 2131362454;
	public static int VIEW_7F0A0148 = 2131362120;
	public static int VIEW_7F0A0297 = 2131362455;
	public static int VIEW_7F0A0155 = 2131362133;
	public static int VIEW_7F0A0298 = 2131362456;
	public static int VIEW_7F0A016E = 2131362158;
	public static int VIEW_7F0A0299 = 2131362457;
	public static int VIEW_7F0A0191 = 2131362193;
	public static int VIEW_7F0A029A = 2131362458;
	public static int VIEW_7F0A0192 = 2131362194;
	public static int VIEW_7F0A02B4 = 2131362484;
	public static int VIEW_7F0A0193 = 2131362195;
	/**
	 * From here the 0x19x run continues alone up to 0x1A2, and declaration order affects no value.
	 */
	public static int VIEW_7F0A0194 = 2131362196;
	public static int VIEW_7F0A0195 = 2131362197;
	public static int VIEW_7F0A0196 = 2131362198;
	public static int VIEW_7F0A0197 = 2131362199;
	public static int VIEW_7F0A0198 = 2131362200;
	public static int VIEW_7F0A0199 = 2131362201;
	public static int VIEW_7F0A019A = 2131362202;
	public static int VIEW_7F0A019B = 2131362203;
	public static int VIEW_7F0A019C = 2131362204;
	public static int VIEW_7F0A019D = 2131362205;
	public static int VIEW_7F0A019F = 2131362207;
	public static int VIEW_7F0A01A0 = 2131362208;
	public static int VIEW_7F0A01A1 = 2131362209;
	/**
	 * 0x1A2 is 418, so the last value is 2131361792 + 418 = 2131362210.
	 */
	public static int VIEW_7F0A01A2 = 2131362210;
}
