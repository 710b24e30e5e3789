import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class BattleTest extends GameTestBase
{
	static int	fieldX, fieldY;

	/** New game and its intro; the leader walks right, then down into the roaming enemy's box and waits there until its wipe has opened the battle. */
	static void walkIntoTheEnemy()
	{
		// A fight another test left open is closed first, as the game closes one.
		GameScreen.setBattleScreen( false, 0 );
		GameScreen.closePopup();
		newGame();
		playIntro();
		walk( -4, 100 );
		canvas.keyPressed( -2 );
		for( int i = 0; i < 600 && GameScreen.slideX < 0; i++ )
		{
			frames( 1 );
		}
		canvas.keyReleased( -2 );
		fieldX = Hero.leader.posX;
		fieldY = Hero.leader.posY;
		for( int i = 0; i < 100 && GameScreen.slideX >= 0; i++ )
		{
			frames( 1 );
		}
		assertTrue( GameScreen.battleOpen );
		// The fight itself rolls from a fixed seed.
		Hero.random = new Random( 7 );
	}

	/** Opens the command wheel, turns it to the given place (0 attack, 1 skill, 2 item, 4 flee, 5 defend) and selects it. */
	static void command( final int place )
	{
		press( -5 );
		while( GameScreen.statLevels[ Hero.getUnit( 0, GameScreen.selectedOffset ).type ] != place )
		{
			press( -3 );
		}
		press( -5 );
	}

	@Test
	public void aFightWonByAttacksGivesItsRewards()
	{
		walkIntoTheEnemy();
		final Hero leader = Hero.leader;
		final Hero enemy = Hero.teams[ 1 ][ 0 ];
		final int money = Hero.money;
		final int partyHp = leader.getStat( 8 ) + Hero.teams[ 0 ][ 1 ].getStat( 8 );
		// Each round: both heroes attack and confirm the target, and the enemies answer unless they have fallen.
		for( int round = 0; round < 8 && GameScreen.battleState != 7; round++ )
		{
			final int enemyHp = enemy.getStat( 8 ) + Hero.teams[ 1 ][ 1 ].getStat( 8 );
			command( 0 );
			press( -5 );
			command( 0 );
			press( -5 );
			for( int i = 0; i < 60 && GameScreen.battleState != 0 && GameScreen.battleState != 7; i++ )
			{
				frames( 1 );
			}
			assertTrue( enemy.getStat( 8 ) + Hero.teams[ 1 ][ 1 ].getStat( 8 ) < enemyHp );
		}
		assertTrue( leader.getStat( 8 ) + Hero.teams[ 0 ][ 1 ].getStat( 8 ) < partyHp );
		// Experience (with the level gained), money and the dropped item, one message after another.
		final int item = Hero.rewards[ 2 ];
		assertTrue( GameScreen.popupOpen );
		for( int i = 0; i < 6 && GameScreen.battleOpen; i++ )
		{
			press( -5 );
		}
		frames( 1 );
		assertFalse( GameScreen.battleOpen );
		assertEquals( money + Hero.rewards[ 1 ], Hero.money );

		assertEquals( 1, Hero.rewardCount );
		assertEquals( 1, Hero.inventory[ item ] );
		assertEquals( fieldX, leader.posX );
		assertEquals( fieldY, leader.posY );
	}

	@Test
	public void aFightWonWithAnItemButNoMoneyGivesTheItemOnce()
	{
		walkIntoTheEnemy();
		Hero.teams[ 1 ][ 0 ].setStat( 8, 1 );
		Hero.teams[ 1 ][ 1 ].setStat( 8, 0 );
		// one round: the first attack fells the last enemy standing
		command( 0 );
		press( -5 );
		command( 0 );
		press( -5 );
		for( int i = 0; i < 60 && GameScreen.battleState != 7; i++ )
		{
			frames( 1 );
		}
		assertTrue( GameScreen.popupOpen );
		// the spare sword and no money
		Hero.rewards[ 1 ] = 0;
		Hero.rewardCount = 1;
		Hero.rewards[ 2 ] = 2;
		Hero.rewards[ 3 ] = 1;
		final int money = Hero.money;
		final int swords = Hero.inventory[ 2 ];
		for( int i = 0; i < 6 && GameScreen.battleOpen; i++ )
		{
			press( -5 );
		}
		frames( 1 );
		assertFalse( GameScreen.battleOpen );
		assertEquals( money, Hero.money );
		assertEquals( swords + 1, Hero.inventory[ 2 ] );
	}

	@Test
	public void aUnitFacingAlongTheDiagonalTurnsHalfAQuarter()
	{
		// moveTo's angle: the tangent table holds 45 degrees exactly
		assertEquals( MathUtil.size >> 1, MathUtil.atan2Angle( 40, 40, false ) );
	}

	@Test
	public void anAttackSkillFromScreen17HitsTheEnemy()
	{
		walkIntoTheEnemy();
		final Hero enemy = Hero.teams[ 1 ][ 0 ];
		final int mp = Hero.leader.getStat( 13 );
		command( 1 );
		assertEquals( 17, GameScreen.screenState );
		// The second skill, "Chiêu 1": 30 more damage for 20 MP.
		press( -2 );
		press( -5 );
		press( -5 );
		for( int i = 0; i < 30 && enemy.hpDelta == 0; i++ )
		{
			frames( 1 );
		}
		assertEquals( mp - 20, Hero.leader.getStat( 13 ) );
		assertTrue( enemy.hpDelta < -30 );
		assertEquals( enemy.getStat( 9 ) + enemy.hpDelta, enemy.getStat( 8 ) );
		frames( 30 );
		Hero.endBattle( true );
	}

	@Test
	public void aPartyAtZeroHpReachesScreen12()
	{
		walkIntoTheEnemy();
		Hero.leader.setStat( 8, 1 );
		Hero.teams[ 0 ][ 1 ].setStat( 8, 1 );
		command( 5 );
		command( 5 );
		for( int i = 0; i < 60 && GameScreen.screenState == 7; i++ )
		{
			frames( 1 );
		}
		assertEquals( 12, GameScreen.screenState );
	}
}
