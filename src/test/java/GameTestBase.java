import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode (in-memory record stores), then paints
 * its frames from the test thread so that each test steps the game frame by frame.
 */
public abstract class GameTestBase
{
	static MainCanvas	canvas;
	static Graphics		g;
	/** The screen the MIDlet shows once its start-up frames have run. */
	static int			firstScreen;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		if( canvas != null )
		{
			return;
		}
		org.microemu.app.Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "CMidlet" } );
		for( int i = 0; i < 200 && ( CMidlet.instance == null || CMidlet.instance.canvas == null ); i++ )
		{
			Thread.sleep( 50 );
		}
		canvas = CMidlet.instance.canvas;
		// The test paints the frames: the MIDlet's own loop stops repainting.
		MainCanvas.visible = false;
		Thread.sleep( 200 );
		g = Image.createImage( canvas.getWidth(), canvas.getHeight() ).getGraphics();
		frames( 17 );
		firstScreen = GameScreen.screenState;
	}

	/** Leaves the main menu showing, as the MIDlet starts, for the classes that follow. */
	@AfterClass
	public static void backToTheMainMenu()
	{
		Scene.unload();
		GameScreen.goTo( 4 );
		frames( 2 );
	}

	static void frames( final int n )
	{
		// The MIDlet's own loop stops repainting whenever showNotify turned it on again.
		MainCanvas.visible = false;
		for( int i = 0; i < n; i++ )
		{
			canvas.paint( g );
		}
	}

	/** Starts a new game from the main menu, as its first entry does, and waits for the map. */
	static void newGame()
	{
		if( GameScreen.screenState != 4 )
		{
			Scene.unload();
			GameScreen.goTo( 4 );
			frames( 2 );
		}
		// Each hero's battle wheel starts again on attack, as after the program starts.
		GameScreen.statLevels = new int[ 4 ];
		GameScreen.subIndex = 0;
		press( -5 );
		for( int i = 0; i < 100 && GameScreen.screenState != 7; i++ )
		{
			frames( 1 );
		}
	}

	/** Select pages the intro's text, dialogs, messages and battle until its script ends. */
	static void playIntro()
	{
		for( int i = 0; i < 300 && ( Hero.scriptRunning || GameScreen.screenState != 7 ); i++ )
		{
			press( -5 );
			frames( 8 );
		}
	}

	/** From (0, 0), where the intro leaves the leader, round the wall and the NPCs to chest 1 (180, 150). */
	static void walkToTheChest()
	{
		walk( -4, 60 );
		walk( -2, 120 );
		walk( -4, 120 );
		walk( -2, 30 );
	}

	/** Holds a direction key for as many frames as the leader needs at 2 px a frame. */
	static void walk( final int key, final int distance )
	{
		canvas.keyPressed( key );
		frames( distance / 2 );
		canvas.keyReleased( key );
		frames( 1 );
	}

	/** Presses a key for one frame, then releases it. */
	static void press( final int key )
	{
		canvas.keyPressed( key );
		frames( 1 );
		canvas.keyReleased( key );
		frames( 1 );
	}
}
