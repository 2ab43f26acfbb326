/*
 * Declares public static arrays of strings, bytes, shorts and ints as shared storage; none has an
 * initializer, so each stays null until some code assigns it.
 */
package app.game2;

public final class LevelData
{
	public static String[] labels;
	public static byte[] bytes1;
	public static byte[] bytes2;
	public static short[] shorts1;
	public static short[] shorts2;
	public static int[] ints1;
	public static int[] ints2;
	public static short[] shorts3;
	public static short[] shorts4;
	public static byte[] bytes3;
	public static byte[] bytes4;
	public static byte[] bytes5;
	public static byte[] bytes6;
	public static byte[] bytes7;
	public static byte[] bytes8;
	public static short[] shorts5;
	public static byte[] bytes9;
	public static byte[] bytes10;
	public static short[] shorts6;
	public static byte[] bytes11;
	public static byte[] bytes12;
}
