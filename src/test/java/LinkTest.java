import static org.junit.Assert.*;

import org.junit.Test;

public class LinkTest extends GameTestBase
{
	/** Holds a key until the leader's x or y (axis 0 or 1) reaches the value or the map goes. */
	static void walkTo( final int key, final int axis, final int value )
	{
		canvas.keyPressed( key );
		for( int i = 0; i < 200 && GameScreen.screenState == 7 && ( axis == 0 ? Hero.leader.posX : Hero.leader.posY ) != value; i++ )
		{
			frames( 1 );
		}
		canvas.keyReleased( key );
		frames( 1 );
	}

	@Test
	public void walkingOntoALinkLoadsTheOtherPlaceAtThePairedLink()
	{
		newGame();
		playIntro();
		assertEquals( 0, GameScreen.currentLevel );
		// Link 6 at (228, 80), at the right edge of the view, fires on contact; its pair is link 7
		// of level 1.
		walkTo( Hero.leader.posY < 80 ? -2 : -1, 1, 80 );
		walkTo( -4, 0, 240 );
		assertTrue( Scene.cameraX > 0 );
		for( int i = 0; i < 100 && GameScreen.screenState != 7; i++ )
		{
			frames( 1 );
		}
		frames( 10 );
		assertEquals( 1, GameScreen.currentLevel );
		final Grid link = Grid.findByType( 33, 7 );
		assertEquals( link.posX, Hero.leader.posX );
		assertEquals( link.posY, Hero.leader.posY );
	}

	@Test
	public void aWallTileStopsTheLeader()
	{
		newGame();
		playIntro();
		// Tiles of row 7 (y 112 to 127) in columns 0 to 2 are walls.
		canvas.keyPressed( -3 );
		frames( 30 );
		canvas.keyReleased( -3 );
		canvas.keyPressed( -2 );
		frames( 70 );
		assertTrue( Hero.leader.posX < 48 );
		assertTrue( Hero.leader.posY > 100 && Hero.leader.posY < 112 );
		assertEquals( 1, Hero.leader.blockCount );
		canvas.keyReleased( -2 );
		frames( 1 );
	}
}
