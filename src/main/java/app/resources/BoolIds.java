/*
 * Holds one int identifier whose name spells its value, 0x7F050003, in hexadecimal.
 */
package app.resources;

public abstract class BoolIds
{
	public static int BOOL_7F050003 = 2131034115;
}
