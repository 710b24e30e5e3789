import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest extends GameTestBase
{
	@Test
	public void newGameShowsTheMapAndAHeldKeyWalksTheLeader()
	{
		newGame();
		assertEquals( 7, GameScreen.screenState );
		final int y = Hero.leader.posY;
		canvas.leyPressed( -2 );
		frames( 10 );
		canvas.leyReleased( -2 );
		frames( 1 );
		assertTrue( Hero.leader.posY > y );
	}
}
