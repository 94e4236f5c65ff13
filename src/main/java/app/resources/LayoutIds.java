/*
 * Holds three int identifiers; 0x7F0B0002 is 2131427328 + 2 = 2131427330.
 */
package app.resources;

public abstract class LayoutIds
{
	public static int LAYOUT_7F0B0002 = 2131427330;
	public static int LAYOUT_7F0B002F = 2131427375;
	public static int LAYOUT_7F0B003B = 2131427387;
}
