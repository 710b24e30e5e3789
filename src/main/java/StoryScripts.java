/**
 * Trigger scripts with ids after those of QuestScripts.
 */
public class StoryScripts
{
	public static short[][] scripts;

	static
	{
		Static.regClass( 17 );
		cinitclone();
	}

	public static void cinitclone()
	{
		scripts = new short[][] {};
	}

	public static void clears()
	{
		StoryScripts.scripts = null;
	}
}
