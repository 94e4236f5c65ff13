/*
 * Holds one int identifier; 0x7F110002 is 2131820544 + 2 = 2131820546.
 */
package app.resources;

public abstract class MipmapIds
{
	public static int MIPMAP_7F110002 = 2131820546;
}
