import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void reachesTheMainMenuWithItsLabels()
	{
		assertEquals( 4, firstScreen );
		assertEquals( 6, GameScreen.mainMenuLabels.length );
		assertTrue( GameScreen.texts.length >= 129 );
	}
}
