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

	@Test
	public void aHeroWithNoListedSkillOpensAnEmptySkillPage()
	{
		newGame();
		playIntro();
		// as op 34 leaves a leader whose last skill it took
		Hero.leader.stats[ 29 ] = 0;
		press( -6 ); // in-game menu
		press( -5 ); // party page
		press( -5 ); // the leader's skill page
		assertTrue( GameScreen.skillListOpen );
		press( -2 );
		press( -5 ); // nothing to use
		assertFalse( canvas.scene.useOpen );
		press( -7 );
		assertFalse( GameScreen.skillListOpen );
		press( -7 );
		press( -7 );
		assertFalse( GameScreen.sideMenuOpen );
	}

	@Test
	public void thePopupActionsEquipAndUnequipTheSlotOfTheItemsKind()
	{
		newGame();
		final Hero leader = Hero.getUnit( 0, 0 );
		final int experience = leader.getStat( 1 );
		Hero.addItem( 2, 1 );
		// the iron sword, kind 0: the weapon slot (stat 2)
		GameScreen.selectedOffset = 2 * 12;
		GameScreen.popupSub = 0;
		GameScreen.menuIndex = 0;
		GameScreen.applyPopupAction( 1 );
		assertEquals( 2, leader.getStat( 2 ) );
		GameScreen.applyPopupAction( 2 );
		assertEquals( 0, leader.getStat( 2 ) );
		assertEquals( experience, leader.getStat( 1 ) );
	}
}
