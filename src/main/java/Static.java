/**
 * Registry of the classes whose statics cinitclone() builds; nothing reads it back.
 */
public class Static
{
	public static void regClass( final int id )
	{}
}
