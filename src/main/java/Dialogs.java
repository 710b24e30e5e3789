/**
 * Dialog scripts, five shorts per line: flags (0x400), unused, text id, actor id or -1, actor animation.
 */
public class Dialogs
{
	public static short[][] scripts;

	static
	{
		Static.regClass( 15 );
		cinitclone();
	}

	public static void cinitclone()
	{
		scripts = new short[][] { { 0, 0, 100, -1, 0, 0, 0, 118, -1, 0 }, { 0, 0, 101, -1, 0 }, { 0, 0, 102, -1, 0 }, { 0, 0, 103, -1, 0 }, { 0, 0, 104, -1, 0 }, { 0, 0, 105, -1, 0 }, { 0, 0, 106, -1, 0 }, { 0, 0, 107, -1, 0 }, { 0, 0, 108, -1, 0 }, { 0, 0, 109, -1, 0 }, { 0, 0, 110, -1, 0 }, { 0, 0, 111, -1, 0 }, { 0, 0, 112, -1, 0 }, { 0, 0, 113, -1, 0 }, { 0, 0, 114, -1, 0 }, { 0, 0, 115, -1, 0 }, { 0, 0, 116, -1, 0 }, { 0, 0, 117, -1, 0 } };
	}

	public static void clears()
	{
		Dialogs.scripts = null;
	}
}
