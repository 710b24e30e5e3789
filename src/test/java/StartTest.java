import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void reachesTheMainMenuWithItsLabels()
	{
		frames( 3 );
		assertEquals( 4, GameScreen.screenState );
		assertEquals( 6, GameScreen.mainMenuLabels.length );
		assertTrue( GameScreen.texts.length >= 129 );
	}
}
