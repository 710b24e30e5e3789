import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTestBase
{
	@Test
	public void anEquipmentSwapChangesTheStatsAndTheBag()
	{
		newGame();
		playIntro();
		// chest 1 gives the spare sword (item 2)
		walkToTheChest();
		press( -5 );
		press( -5 );
		press( -6 ); // in-game menu
		press( -2 ); // equipment tab
		press( -5 ); // equipment page, weapon slot
		press( -5 ); // the bag's items that fit the slot
		final Hero leader = Hero.getUnit( 0, 0 );
		final int weapon = leader.getStat( 2 );
		final int attack = leader.getStat( 18 );
		press( -5 ); // equip the first one
		assertEquals( 2, leader.getStat( 2 ) );
		assertEquals( attack - ItemData.table[ weapon * 12 + 2 ] + ItemData.table[ 2 * 12 + 2 ], leader.getStat( 18 ) );
		assertEquals( 0, Hero.inventory[ 2 ] );
		assertEquals( 1, Hero.inventory[ weapon ] );
		press( -7 );
		press( -7 );
		assertFalse( GameScreen.sideMenuOpen );
	}
}
