import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends GameTestBase
{
	/** From the map: in-game menu, system page, its entry n. */
	static void systemEntry( final int n )
	{
		press( -6 );
		press( -1 );
		press( -5 );
		for( int i = 0; i < n; i++ )
		{
			press( -2 );
		}
		press( -5 );
	}

	/** From the map: "back to the main menu", yes. */
	static void toMainMenu()
	{
		systemEntry( 4 );
		press( -6 );
	}

	@Test
	public void saveThenLoadBringsBackMoneyBagAndFlags()
	{
		newGame();
		playIntro();
		// open chest 1 (flag 32, an item), and earn some money
		walkToTheChest();
		press( -5 );
		press( -5 );
		Hero.leader.addGold( 500 );
		assertEquals( 1, Hero.eventFlags[ 32 ] );
		// system page, Save, slot 1
		systemEntry( 1 );
		press( -2 );
		press( -5 );
		assertFalse( GameScreen.saveTimes[ 1 ].equals( "null" ) );
		final int money = Hero.money;
		final byte[] bag = (byte[]) Hero.inventory.clone();
		final int x = Hero.leader.posX;
		final int y = Hero.leader.posY;
		// back to the map, then the main menu and a new game
		press( -7 );
		press( -7 );
		press( -7 );
		toMainMenu();
		newGame();
		playIntro();
		assertEquals( 0, Hero.eventFlags[ 32 ] );
		toMainMenu();
		// Continue, slot 1
		press( -2 );
		press( -5 );
		press( -2 );
		press( -5 );
		for( int i = 0; i < 100 && GameScreen.screenState != 7; i++ )
		{
			frames( 1 );
		}
		assertEquals( 7, GameScreen.screenState );
		assertEquals( money, Hero.money );
		assertArrayEquals( bag, Hero.inventory );
		assertEquals( 1, Hero.eventFlags[ 32 ] );
		assertEquals( x, Hero.leader.posX );
		assertEquals( y, Hero.leader.posY );
	}
}
