/*
 * Holds a table of int identifiers as public static fields, with no methods and no behaviour of
 * its own, exposed for other code to read by name. Each field's name ends in its value written in
 * hexadecimal, so the name and the number must change together. The fields are not final, so they
 * are not constant expressions: switch case labels cannot use them, and a write at run time
 * changes what later readers see.
 */
package app.resources;

/**
 * Being abstract, the class cannot be created with new; its fields are reached through the class
 * name.
 */
public abstract class AttrIds
{
	/**
	 * With the low 16 bits zero, 0x7F040000 is 2130968576; adding the low part 0x3BD, which is
	 * 957, gives 2130969533.
	 */
	public static int ATTR_7F0403BD = 2130969533;
	public static int ATTR_7F0403C7 = 2130969543;
	public static int ATTR_7F0403C8 = 2130969544;
	public static int ATTR_7F0403CF = 2130969551;
	public static int ATTR_7F0403D2 = 2130969554;
	public static int ATTR_7F0403DC = 2130969564;
	public static int ATTR_7F0403E3 = 2130969571;
	public static int ATTR_7F0403E4 = 2130969572;
	public static int ATTR_7F0403E5 = 2130969573;
	public static int ATTR_7F0403FB = 2130969595;
	public static int ATTR_7F040409 = 2130969609;
	public static int ATTR_7F04040D = 2130969613;
	public static int ATTR_7F04040F = 2130969615;
	public static int ATTR_7F040411 = 2130969617;
	public static int ATTR_7F040412 = 2130969618;
	public static int ATTR_7F040413 = 2130969619;
	public static int ATTR_7F040418 = 2130969624;
	public static int ATTR_7F040419 = 2130969625;
	public static int ATTR_7F04041B = 2130969627;
	public static int ATTR_7F04041C = 2130969628;
	public static int ATTR_7F04041F = 2130969631;
	public static int ATTR_7F04042F = 2130969647;
	public static int ATTR_7F040440 = 2130969664;
	public static int ATTR_7F0404DB = 2130969819;
	public static int ATTR_7F0404E6 = 2130969830;
	public static int ATTR_7F040516 = 2130969878;
	/**
	 * From here two ascending runs interleave, and declaration order has no effect on any value.
	 * Here 0x41 is 65, and 2130968576 + 65 = 2130968641.
	 */
	public static int ATTR_7F040041 = 2130968641;
	public static int ATTR_7F04053A = 2130969914;
	public static int ATTR_7F04006B = 2130968683;
	public static int ATTR_7F04053B = 2130969915;
	public static int ATTR_7F040093 = 2130968723;
	public static int ATTR_7F04053D = 2130969917;
	public static int ATTR_7F040096 = 2130968726;
	public static int ATTR_7F04053E = 2130969918;
	public static int ATTR_7F0400ED = 2130968813;
	public static int ATTR_7F04053F = 2130969919;
	public static int ATTR_7F040120 = 2130968864;
	public static int ATTR_7F040540 = 2130969920;
	public static int ATTR_7F040125 = 2130968869;
	public static int ATTR_7F0405AB = 2130970027;
	public static int ATTR_7F040126 = 2130968870;
	public static int ATTR_7F0405CD = 2130970061;
	public static int ATTR_7F04012D = 2130968877;
	public static int ATTR_7F04065B = 2130970203;
	public static int ATTR_7F040130 = 2130968880;
	public static int ATTR_7F040132 = 2130968882;
	public static int ATTR_7F040140 = 2130968896;
	public static int ATTR_7F040142 = 2130968898;
	public static int ATTR_7F040143 = 2130968899;
	public static int ATTR_7F040147 = 2130968903;
	public static int ATTR_7F040149 = 2130968905;
	public static int ATTR_7F04018E = 2130968974;
	public static int ATTR_7F040208 = 2130969096;
	public static int ATTR_7F040209 = 2130969097;
	public static int ATTR_7F04020A = 2130969098;
	public static int ATTR_7F0402F1 = 2130969329;
	public static int ATTR_7F0402F2 = 2130969330;
	public static int ATTR_7F040302 = 2130969346;
	public static int ATTR_7F0403B5 = 2130969525;
	public static int ATTR_7F0403B8 = 2130969528;
	public static int ATTR_7F0403B9 = 2130969529;
}
