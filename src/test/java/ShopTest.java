import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ShopTest extends GameTestBase
{
	/** Opens the shop as the trigger's op 42 does. */
	static void openShop( final int money )
	{
		newGame();
		playIntro();
		Hero.money = money;
		GameScreen.goTo( 16 );
		Hero.shopIndex = 0;
		frames( 2 );
	}

	@Test
	public void buyingThroughThePopupTakesTheMoneyAndFillsTheBag()
	{
		openShop( 2000 );
		// Item 1 costs 1650: select opens the popup, select again applies "buy".
		assertEquals( 12, GameScreen.itemList.selectedValue( 0 ) );
		press( -5 );
		assertTrue( GameScreen.popupOpen );
		press( -5 );
		assertEquals( 350, Hero.money );
		assertEquals( 1, Hero.inventory[1] );
		// The sell page pays half the price back.
		press( -4 );
		frames( 1 );
		press( -5 );
		press( -5 );
		assertEquals( 1175, Hero.money );
		assertEquals( 0, Hero.inventory[1] );
		// Too little money: only the message opens.
		press( -4 );
		frames( 1 );
		press( -5 );
		assertTrue( GameScreen.popupOpen );
		press( -5 );
		assertEquals( 1175, Hero.money );
		assertEquals( 0, Hero.inventory[1] );
		// An item without an overlay icon (-1) draws nothing over its cell.
		GameScreen.selectSprite.drawAligned( g, -1, new int[ 6 ], Graphics.HCENTER | Graphics.VCENTER, null );
	}

	@Test
	public void theBattleShopStillSellsAfterItsMoneyMessage()
	{
		newGame();
		playIntro();
		( (Hero) Grid.findById( 24 ) ).select();
		frames( 60 );
		// Command wheel: three steps left is action 12, the battle shop (page 12).
		press( -5 );
		press( -3 );
		press( -3 );
		press( -3 );
		press( -5 );
		frames( 1 );
		assertEquals( 17, GameScreen.screenState );
		assertEquals( 12, GameScreen.menuRow );
		press( -5 );
		assertTrue( GameScreen.popupOpen );
		press( -5 );
		Hero.money = 1000;
		press( -5 );
		press( -5 );
		frames( 1 );
		// Item 9 costs 950.
		assertEquals( 50, Hero.money );
	}
}
