import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest extends GameTestBase
{
	@Test
	public void theIntroRunsToItsEndAndAChestGivesItsRewardOnce()
	{
		newGame();
		frames( 1 );
		// The intro trigger in view has started by itself: the placed recruit (id 1) joined the
		// leader (id 0).
		assertSame( Hero.leader, Grid.findById( 0 ) );
		assertSame( Hero.teams[ 0 ][ 1 ], Grid.findById( 1 ) );
		assertTrue( Hero.scriptRunning );
		playIntro();
		assertTrue( Hero.getFlag( 0 ) );
		assertFalse( Hero.scriptRunning );
		assertEquals( 7, GameScreen.screenState );
		walkToTheChest();
		assertEquals( 37, Hero.targetUnit.type );
		final int count = Hero.inventory[ 2 ];
		press( -5 );
		assertEquals( count + 1, Hero.inventory[ 2 ] );
		assertTrue( GameScreen.popupOpen );
		press( -5 );
		frames( 2 );
		assertNull( Grid.findById( 26 ) );
		// Select now talks to the intro's actor beside it; the right soft key closes that dialog.
		press( -5 );
		press( -7 );
		assertEquals( count + 1, Hero.inventory[ 2 ] );
		assertFalse( GameScreen.detailOpen );
	}

	@Test
	public void backThroughALinkTheLevelDoesNotPlaceTheRecruitAgain()
	{
		newGame();
		playIntro();
		// From (0, 0) to the door (200, 100) to level 1, and back.
		walk( -4, 60 );
		walk( -2, 120 );
		walk( -4, 140 );
		walk( -1, 20 );
		useLink();
		assertEquals( 1, GameScreen.currentLevel );
		useLink();
		assertEquals( 0, GameScreen.currentLevel );
		int count = 0;
		for( int i = 0; i < Grid.pool.length; i++ )
		{
			if( Grid.pool[ i ].active && Grid.pool[ i ].unitId == 1 )
			{
				count++;
			}
		}
		assertEquals( 1, count );
		assertSame( Hero.teams[ 0 ][ 1 ], Grid.findById( 1 ) );
	}

	@Test
	public void anEqualGoldTestTakesItsBranchAndAFlagRangeStepsOverItsOperands()
	{
		newGame();
		playIntro();
		Hero.money = 120;
		// gold == 120 sets flags 200 and 201, skips the other branch (202, 203) and ends
		run( 1033, 61, 120, 1028, 200, 202, 1, 1034, 1028, 202, 204, 1, 1035, -1 );
		assertTrue( Hero.getFlag( 200 ) && Hero.getFlag( 201 ) );
		assertFalse( Hero.getFlag( 202 ) || Hero.getFlag( 203 ) );
		assertFalse( Hero.scriptRunning );
	}

	@Test
	public void aLevelResetLearnsEachSkillOnceAndASkillRaiseRaisesThatSkillAlone()
	{
		newGame();
		playIntro();
		final Hero leader = Hero.leader;
		run( 27, 0, 20, -1 );
		final int skills = leader.stats[ 29 ];
		run( 27, 0, 20, -1 );
		assertEquals( skills, leader.stats[ 29 ] );
		final short[] levels = (short[]) leader.skillLevels.clone();
		levels[ 1 ]++;
		run( 35, leader.stats[ 31 ], 1, -1 );
		assertArrayEquals( levels, leader.skillLevels );
	}

	/** Runs a script on a trigger of its own until it ends or waits. */
	static void run( final int... code )
	{
		final Hero trigger = new Hero();
		trigger.scriptCode = new short[ code.length ];
		for( int i = 0; i < code.length; i++ )
		{
			trigger.scriptCode[ i ] = (short) code[ i ];
		}
		trigger.state = 1;
		trigger.runScript();
	}

	/** Select on a door, then the loading screens until the map shows again. */
	static void useLink()
	{
		press( -5 );
		for( int i = 0; i < 200 && GameScreen.screenState != 7; i++ )
		{
			frames( 1 );
		}
	}
}
