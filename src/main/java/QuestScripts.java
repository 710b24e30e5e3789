/**
 * Trigger scripts with ids from EventScripts.scripts.length on; id 11 raises the leader to level 5 once.
 * Id 12 records task 0, then saves to the free slot (op 20), once.
 */
public class QuestScripts
{
	public static short[][] scripts;

	static
	{
		Static.regClass( 16 );
		cinitclone();
	}

	public static void cinitclone()
	{
		scripts = new short[][] { { 27, 0, 5, 25, 11, 1, -1 }, { 9, 0, 25, 12, 1, 20, 0, 0, -1 } };
	}

	public static void clears()
	{
		QuestScripts.scripts = null;
	}
}
