/*
 * Holds the tile map, the camera and the per-frame pass over the Grid live list, all in static
 * state shared with Grid and Hero. loadLevel reads the map layers and spawns the level's units,
 * and startLevel then resets the scene flags and places the camera. Each paint updates and moves
 * the listed units, follows the camera target, and draws the tile layers, then the units with
 * their effects, then the flash. Tiles are 16 px squares, so a pixel coordinate shifted right by 4
 * gives a column or row.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene
{
	static int		viewWidth;
	static int		viewHeight;
	static int		cols;
	static int		rows;
	static int		tileSprite;
	static byte[][]	layers;
	static int		cameraX;
	static int		cameraY;
	static int[]	cameraBounds;
	static int		cameraSpeed;
	static int		cameraSteps;
	static Hero		cameraTarget;
	static boolean	battleMode;
	static boolean	inputEnabled;
	static boolean	exitRequested;
	static int		nextLevel;
	static int		fadeColor;
	static boolean	flashing;
	static boolean	shaking;
	static int		frameTick;
	static Vector	snapshot;
	static short[]	movedBounds;
	static
	{
		Static.regClass( 13 );
		cinitclone();
	}

	static void setViewSize( final int w, final int h )
	{
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * x and y are pixels; with cols 10, the point (40, 20) lands in tile row 1, column 2, which is
	 * index 12 of the layer. The & 0xFF reads the signed byte as a code from 0 to 255.
	 */
	static int tileAt( final int layer, final int x, final int y )
	{
		// Everything outside the map reads as code 1, a wall for every unit.
		if( x < 0 || y < 0 || x >= cols << 4 || y >= rows << 4 )
		{
			return 1;
		}
		return layers[ layer ][ ( y >> 4 ) * cols + ( x >> 4 ) ] & 0xFF;
	}

	/**
	 * The stream holds cols and rows as shorts, the tile sprite index and the layer count as
	 * bytes, then each layer as cols*rows bytes row by row. A short unit count follows, and each
	 * unit is a type byte, id, animation, x and y, four area shorts and a dialog byte. removeUnits
	 * runs first, so persistent units carry over.
	 */
	static void loadLevel( final DataInputStream stream ) throws IOException
	{
		try
		{
			removeUnits();
			cameraX = 0;
			cameraY = 0;
			cols = stream.readShort();
			rows = stream.readShort();
			tileSprite = stream.readByte();
			layers = new byte[ stream.readByte() ][ cols * rows ];
			for( int l = 0; l < layers.length; ++l )
			{
				stream.readFully( layers[ l ] );
			}
			// This must follow the reads of cols and rows, because the default bounds are the
			// whole map in pixels.
			clearCameraBounds();
			final int count = stream.readShort();
			for( int i = 0; i < count; ++i )
			{
				final int type = stream.readByte();
				final int id = stream.readShort();
				final int anim = stream.readShort();
				final int x = stream.readShort();
				final int y = stream.readShort();
				final int ax1 = stream.readShort();
				final int ay1 = stream.readShort();
				final int ax2 = stream.readShort();
				final int ay2 = stream.readShort();
				final int dialog = stream.readByte();
				final Grid unit = Grid.spawn( type, anim, x, y );
				// This overrides the id that spawn gave by type. The cast below requires every
				// pool unit to be a Hero.
				unit.unitId = id;
				unit.setArea( ax1, ay1, ax2, ay2 );
				( ( Hero )unit ).dialogIndex = dialog;
			}
		}
		catch( final Exception e )
		{
			// The caller swallows the failure and restarts loading, so it is logged here.
			e.printStackTrace();
			throw e;
		}
	}

	static void startLevel()
	{
		exitRequested = false;
		battleMode = false;
		flashing = false;
		shaking = false;
		// With no pan steps left, the moveCamera below snaps straight onto the target.
		cameraSteps = 0;
		Hero.enterLevel();
		removePlacedTwins();
		inputEnabled = true;
		if( cameraTarget != null )
		{
			moveCamera( cameraTarget.posX, cameraTarget.posY );
		}
	}

	static void paint( final Graphics g )
	{
		frameTick++;
		if( inputEnabled )
		{
			// Updates walk a copy of the list, because an update may remove or spawn units. The
			// listed check skips a unit that an earlier unit removed in this same pass. Units
			// spawned during the pass are first updated on the next frame.
			snapshot.removeAllElements();
			for( Grid unit = Grid.head; unit != null; unit = unit.next )
			{
				snapshot.addElement( unit );
			}
			for( int i = 0; i < snapshot.size(); ++i )
			{
				final Grid unit = ( Grid )snapshot.elementAt( i );
				if( unit.listed && !unit.paused && unit.updating )
				{
					unit.update();
					step( unit );
					unit.postUpdate();
				}
			}
			snapshot.removeAllElements();
		}
		if( !battleMode && cameraTarget != null )
		{
			moveCamera( cameraTarget.posX, cameraTarget.posY );
		}
		int viewX = cameraX;
		int viewY = cameraY;
		if( shaking )
		{
			// A shake moves the view 2 px one way on even ticks and 2 px the other way on odd
			// ticks, on both axes.
			viewX += ( frameTick & 1 ) == 0 ? 2 : -2;
			viewY += ( frameTick & 1 ) == 0 ? 2 : -2;
		}
		g.setColor( 0 );
		g.fillRect( 0, 0, viewWidth, viewHeight );
		if( layers != null )
		{
			final SpriteData tiles = GameScreen.spriteTable[ tileSprite ];
			// Only tiles that overlap the view are drawn, clamped to the map. With viewX 40 and
			// viewWidth 176, columns 2 to 13 are drawn.
			final int col0 = Math.max( 0, viewX >> 4 );
			final int col1 = Math.min( cols - 1, viewX + viewWidth - 1 >> 4 );
			final int row0 = Math.max( 0, viewY >> 4 );
			final int row1 = Math.min( rows - 1, viewY + viewHeight - 1 >> 4 );
			// Layer 0 is never drawn; only layers 1 and up are painted, in order.
			for( int l = 1; l < layers.length; ++l )
			{
				for( int row = row0; row <= row1; ++row )
				{
					for( int col = col0; col <= col1; ++col )
					{
						tiles.drawFrame( g, layers[ l ][ row * cols + col ] & 0xFF, ( col << 4 ) - viewX, ( row << 4 ) - viewY, false );
					}
				}
			}
		}
		// Units are drawn in list order, with no sorting. Spawn links a new unit at the head, so
		// it is drawn before older units and ends up under them.
		for( Grid unit = Grid.head; unit != null; unit = unit.next )
		{
			if( unit.visible && !unit.paused )
			{
				unit.drawCurrentFrame( g, unit.posX - viewX, unit.posY - viewY );
				if( unit.effect != null )
				{
					unit.effect.drawCurrentFrame( g, unit.posX - viewX, unit.posY - viewY );
				}
			}
		}
		// The flash covers the whole view on even ticks only, so it blinks.
		if( flashing && ( frameTick & 1 ) == 0 )
		{
			g.setColor( fadeColor );
			g.fillRect( 0, 0, viewWidth, viewHeight );
		}
	}

	private static void step( final Grid unit )
	{
		unit.blockCount = 0;
		if( ( unit.speedX | unit.speedY ) != 0 )
		{
			// worldX and speedX are in 1/256 px, so the target pixel is their sum shifted right by
			// 8. For example, 0x1280 plus 0x100 gives pixel 19.
			final int nx = unit.worldX + unit.speedX >> 8;
			final int ny = unit.worldY + unit.speedY >> 8;
			// Tile bit 0x08 stops the party, bit 0x10 every other unit.
			boolean refused = ( unit.tileFlags( nx, ny ) & ( unit.type <= 1 ? 0x08 : 0x10 ) ) != 0;
			if( !refused && unit.blocking )
			{
				final int dx = nx - unit.posX;
				final int dy = ny - unit.posY;
				movedBounds[ 0 ] = ( short )( unit.bounds[ 0 ] + dx );
				movedBounds[ 1 ] = ( short )( unit.bounds[ 1 ] + dy );
				movedBounds[ 2 ] = ( short )( unit.bounds[ 2 ] + dx );
				movedBounds[ 3 ] = ( short )( unit.bounds[ 3 ] + dy );
				// The bounds, shifted by the planned move, are tested against each visible unit.
				// The first overlap that collisionFlags accepts refuses the move and ends the
				// loop.
				for( Grid other = Grid.head; other != null && !refused; other = other.next )
				{
					refused = other != unit && other.visible && MathUtil.rectsOverlap( movedBounds, other.bounds ) && unit.collisionFlags( other ) != 0;
				}
			}
			if( refused )
			{
				// blockCount was reset above, so after a step it is 0 or 1.
				unit.blockCount++;
			}
			else
			{
				unit.moveBy( unit.speedX, unit.speedY, true );
			}
		}
		// The difference is taken before advanceFrame, so the test below sees it both before and
		// after the frame advances.
		final int marker = unit.params[ 0 ] - unit.posX;
		unit.advanceFrame();
		unit.updateCorners();
		// The hit latch rises when rectangle B's marker appears; the unit clears it itself.
		if( marker == 0 && unit.params[ 0 ] - unit.posX != 0 )
		{
			unit.hitLatch = true;
		}
		if( unit.effect != null )
		{
			unit.effect.advanceFrame();
			if( unit.effect.finished )
			{
				unit.effect = null;
			}
		}
	}

	// After a link or a load the party already holds the recruit that the level places again
	// under the same id; the placed copy goes, so that the id finds the party member.
	private static void removePlacedTwins()
	{
		for( int m = 0; m < Hero.teamSizes[ 0 ]; ++m )
		{
			for( int i = 0; i < Grid.pool.length; ++i )
			{
				// Only team 0 is checked, and the pool is scanned once for each of its members.
				if( Grid.pool[ i ].active && Grid.pool[ i ] != Hero.teams[ 0 ][ m ] && Grid.pool[ i ].unitId == Hero.teams[ 0 ][ m ].unitId )
				{
					Grid.pool[ i ].remove( false );
				}
			}
		}
	}

	// Removes every allocated unit that does not survive a level change.
	private static void removeUnits()
	{
		for( int i = 0; i < Grid.pool.length; ++i )
		{
			if( Grid.pool[ i ].active && !Grid.pool[ i ].persistent )
			{
				Grid.pool[ i ].remove( false );
			}
		}
	}

	static void unload()
	{
		removeUnits();
		layers = null;
		exitRequested = false;
	}

	/**
	 * This only records the request; nothing in this code switches the level.
	 */
	static void changeScene( final int level )
	{
		nextLevel = level;
		exitRequested = true;
	}

	static void moveCamera( final int x, final int y )
	{
		// The target is centered in the view. The right and bottom limits apply first, then the
		// left and top, so a map narrower than the view pins the camera to cameraBounds[0].
		int tx = x - ( viewWidth >> 1 );
		int ty = y - ( viewHeight >> 1 );
		if( tx > cameraBounds[ 2 ] - viewWidth )
		{
			tx = cameraBounds[ 2 ] - viewWidth;
		}
		if( tx < cameraBounds[ 0 ] )
		{
			tx = cameraBounds[ 0 ];
		}
		if( ty > cameraBounds[ 3 ] - viewHeight )
		{
			ty = cameraBounds[ 3 ] - viewHeight;
		}
		if( ty < cameraBounds[ 1 ] )
		{
			ty = cameraBounds[ 1 ];
		}
		if( cameraSteps > 0 )
		{
			// Each call covers 1/cameraSteps of what is left, so the pan ends after cameraSteps
			// calls.
			cameraX += ( tx - cameraX ) / cameraSteps;
			cameraY += ( ty - cameraY ) / cameraSteps;
			cameraSteps--;
		}
		else
		{
			cameraX = tx;
			cameraY = ty;
		}
	}

	static void setCameraBounds( final int x1, final int y1, final int x2, final int y2, final int unused )
	{
		cameraBounds[ 0 ] = x1;
		cameraBounds[ 1 ] = y1;
		cameraBounds[ 2 ] = x2;
		cameraBounds[ 3 ] = y2;
	}

	static void clearCameraBounds()
	{
		setCameraBounds( 0, 0, cols << 4, rows << 4, 0 );
	}

	static void setBattleMode( final boolean on )
	{
		// In battle mode paint stops following cameraTarget, so the camera stays where it was last
		// put.
		battleMode = on;
	}

	static void startFlash()
	{
		flashing = true;
	}

	static void stopFlash()
	{
		flashing = false;
	}

	static void startShake()
	{
		shaking = true;
	}

	static void stopShake()
	{
		shaking = false;
	}

	static void cinitclone()
	{
		cameraBounds = new int[ 4 ];
		snapshot = new Vector();
		movedBounds = new short[ 4 ];
		// The flash color defaults to white.
		fadeColor = 0xFFFFFF;
	}

	static void clears()
	{
		layers = null;
		cameraBounds = null;
		cameraTarget = null;
		snapshot = null;
		movedBounds = null;
	}
}
