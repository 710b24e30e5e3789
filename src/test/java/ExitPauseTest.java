import static org.junit.Assert.*;

import org.junit.Test;

public class ExitPauseTest extends GameTestBase
{
	/** Stands in for the emulator's MIDlet while the exit runs, so that the shared one lives on. */
	static class ExitWatch extends CMidlet
	{
		volatile boolean	destroyed;

		public void destroyApp( final boolean unconditional )
		{
			destroyed = true;
		}
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception
	{
		final CMidlet midlet = CMidlet.instance;
		final ExitWatch[] watch = new ExitWatch[ 1 ];
		// A MIDlet joins the MIDlet context of the thread that builds it: a new thread has none.
		final Thread builder = new Thread()
		{
			public void run()
			{
				watch[ 0 ] = new ExitWatch();
			}
		};
		builder.start();
		builder.join();
		try
		{
			if( GameScreen.screenState != 4 )
			{
				GameScreen.goTo( 4 );
				frames( 2 );
			}
			GameScreen.subIndex = 5;
			press( -5 );
			assertEquals( 13, GameScreen.screenState );
			press( -7 );
			assertEquals( 23, GameScreen.screenState );
			press( -7 );
			assertFalse( MainCanvas.running );
			for( int i = 0; i < 100 && !watch[ 0 ].destroyed; i++ )
			{
				Thread.sleep( 20 );
			}
			assertTrue( watch[ 0 ].destroyed );
		}
		finally
		{
			CMidlet.instance = midlet;
			MainCanvas.running = true;
			new Thread( canvas ).start();
			GameScreen.goTo( 4 );
			frames( 2 );
		}
	}

	@Test
	public void hidingTheCanvasInPlayPausesUntilAKey() throws Exception
	{
		newGame();
		canvas.hideNotify();
		frames( 1 );
		assertEquals( 100, GameScreen.screenState );
		frames( 5 );
		assertEquals( 100, GameScreen.screenState );
		press( 50 );
		assertEquals( 7, GameScreen.screenState );
		// The emulator's window restored: startApp runs again on the canvas already shown.
		CMidlet.instance.startApp();
		Thread.sleep( 300 );
		assertEquals( 7, GameScreen.screenState );
	}
}
