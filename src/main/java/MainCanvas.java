/*
 * Drives the game's MIDP canvas. run(), as a Runnable, requests a repaint every frameDelayMs while
 * the canvas is shown. paint() walks through staged start-up steps and then hands each frame to
 * the GameScreen. Key and pointer events set bits in the static keyState words. updateKeyState
 * folds those bits into held-key bits once per frame, and isKeyDown, consumeKey and anyKeyPressed
 * query them through checkKeyBits and applyKeyOp. A key code may be looked up through frameMap or
 * may name a group of keys stored in keyMap.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Minimum milliseconds from the start of one repaint request to the next in run; cinitclone
	 * sets it to 60.
	 */
	public static int			frameDelayMs;
	static boolean				running;
	static boolean				visible;
	static int					screenWidth;
	static int					screenHeight;
	static int					centerX;
	static int					centerY;
	/**
	 * Set while paint runs, so a nested paint call returns at once.
	 */
	boolean						painting	= false;
	/**
	 * Start-up stage: 0 sets up the screen and frameMap, 1 to 4 only advance, 5 measures the
	 * screen and loads resources, and 6 paints every frame from then on.
	 */
	int							paintStep	= 0;
	GameScreen					scene		= new GameScreen();
	static Graphics				graphics;
	static Font					font;
	/**
	 * Six words as three pairs of 64 key bits: words 0-1 are held, 2-3 pressed since the last
	 * frame, 4-5 released since the last frame.
	 */
	public static int[]			keyState;
	/**
	 * Bits matched by the last op 2 or 7 query, one per word pair position; op 6 clears exactly
	 * these bits.
	 */
	public static int[]			prevKeyState;
	/**
	 * Eight slots of 64 key bits, two words per slot, filled by setKeyMapping and read when a key
	 * code carries 0x8000.
	 */
	public static int[]			keyMap;
	/**
	 * Seven key codes looked up by resolveFrame for codes carrying 0x4000; filled by loadFrameMap.
	 */
	public static byte[]		frameMap;
	protected static String[]	phoneModels;
	protected static byte[][]	frameSequences;
	public static int			pointerX;
	public static int			pointerY;
	/**
	 * Records of six shorts: indexes 1 to 4 are minX, minY, maxX, maxY and index 5 is the key code
	 * reported for a touch inside; index 0 is not read here.
	 */
	public static short[]		touchRegions;
	public static short[]		auxRegions;
	static
	{
		Static.regClass( 7 );
		cinitclone();
	}

	public void run()
	{
		while( MainCanvas.running )
		{
			final long startTime = System.currentTimeMillis();
			if( MainCanvas.visible )
			{
				repaint();
			}
			else
			{
				Thread.yield();
			}
			// Yields until frameDelayMs has passed since this iteration began, so the period
			// counts from the start of the iteration, not from its end.
			for( long crrTime = System.currentTimeMillis(); crrTime - startTime < MainCanvas.frameDelayMs; crrTime = System.currentTimeMillis() )
			{
				Thread.yield();
			}
		}
		// Reached only once running turns false, which ends the MIDlet.
		CMidlet.instance.destroyApp( true );
	}

	protected void hideNotify()
	{
		// Stops run from requesting repaints while the canvas is hidden.
		MainCanvas.visible = false;
		scene.checkPause();
	}

	protected void showNotify()
	{
		MainCanvas.visible = true;
		scene.onPause();
	}

	public void initScreen( final Graphics g )
	{
		setFullScreenMode( true );
		MainCanvas.font = Font.getFont( 0, 0, 8 );
	}

	protected void paint( final Graphics g )
	{
		if( painting )
		{
			return;
		}
		painting = true;
		MainCanvas.graphics = g;
		switch( paintStep )
		{
			case 0:
			{
				initScreen( g );
				loadFrameMap();
				++paintStep;
				break;
			}
			case 5:
			{
				// Read at this stage rather than at stage 0, because setFullScreenMode, called
				// earlier, can change getWidth and getHeight.
				MainCanvas.screenWidth = getWidth();
				MainCanvas.screenHeight = getHeight();
				MainCanvas.centerX = MainCanvas.screenWidth >> 1;
				MainCanvas.centerY = MainCanvas.screenHeight >> 1;
				scene.loadResources();
				clearKeyState();
				++paintStep;
				break;
			}
			case 6:
			{
				// Folds the events since the last frame into the held bits before the scene reads
				// them.
				updateKeyState();
				scene.paintFrame( g );
				break;
			}
			default:
			{
				++paintStep;
				break;
			}
		}
		painting = false;
	}

	protected void keyPressed( final int keyCode )
	{
		setKeyState( 2, keyCode );
	}

	protected void keyReleased( final int keyCode )
	{
		setKeyState( 4, keyCode );
	}

	protected void pointerPressed( final int x, final int y )
	{
		MainCanvas.pointerX = x;
		MainCanvas.pointerY = y;
		// A touch counts as a press of the region's key code, or of 63 when it hits no region.
		setKeyState( 2, regionCodeAt( x, y ) );
	}

	protected void pointerDragged( final int x, final int y )
	{
		MainCanvas.pointerX = x;
		MainCanvas.pointerY = y;
		setKeyState( 2, regionCodeAt( x, y ) );
	}

	protected void pointerReleased( final int x, final int y )
	{
		// Only code 63 is marked released; a region code pressed by pointerPressed is not released
		// here.
		setKeyState( 4, 63 );
	}

	/**
	 * state is the word offset: 2 records a press and 4 a release. For a single key, op 0 ORs the
	 * bit in; a group code (0x8000) would overwrite both words with the group's mask.
	 */
	public static void setKeyState( final int state, final int keyCode )
	{
		checkKeyBits( MainCanvas.keyState, state, keyCode, 0 );
	}

	public static void clearKeyState()
	{
		for( int i1 = 0; i1 < 2; ++i1 )
		{
			MainCanvas.keyState[ 2 + i1 ] = 0;
			MainCanvas.keyState[ i1 ] = 0;
		}
	}

	/**
	 * For one bit: pressed and released within the same frame is set and then cleared from held,
	 * so it is never seen as held. Pressed alone stays held and latched in the pressed word until
	 * a release or consumeKey clears it.
	 */
	public static void updateKeyState()
	{
		for( int i = 0; i < 2; ++i )
		{
			MainCanvas.keyState[ i ] |= MainCanvas.keyState[ 2 + i ];
			MainCanvas.keyState[ i ] &= ~( MainCanvas.keyState[ i ] & MainCanvas.keyState[ 4 + i ] );
			MainCanvas.keyState[ 2 + i ] &= ~MainCanvas.keyState[ 4 + i ];
			MainCanvas.keyState[ 4 + i ] = 0;
			// Resetting the record each frame keeps one frame's consume from clearing bits in the
			// next.
			MainCanvas.prevKeyState[ i ] = 0;
		}
	}

	/**
	 * Resolves key, then applies op either to words idx and idx+1 using the slot's masks from
	 * keyMap, or to the single word idx + code/32 with bit code%32. For example, code 37 touches
	 * word idx+1, bit 5. For single keys op 0 becomes 3, so the bit is ORed in rather than
	 * replacing the word.
	 */
	public static boolean checkKeyBits( final int[] bits, final int idx, final int key, final int op )
	{
		final int resolved = resolveFrame( key );
		int result = 0;
		// Bit 0x8000 selects a mapped key group instead of a single key bit
		if( ( resolved & 0x8000 ) != 0x0 )
		{
			// Drops the group flag; slot n reads keyMap[2n] and keyMap[2n+1].
			final int base = ( resolved & 0xFFFF7FFF ) * 2;
			for( int k = 0; k < 2; ++k )
			{
				result |= applyKeyOp( bits, idx + k, MainCanvas.keyMap[ base + k ], op );
			}
		}
		else
		{
			result = applyKeyOp( bits, idx + ( resolved >> 5 ), 1 << ( resolved & 0x1F ), ( op == 0 ) ? 3 : op );
		}
		return result != 0;
	}

	/**
	 * op 0 stores mask, 1 clears the word, 3 ORs mask in, 4 tests mask, 5 tests the whole word, 2
	 * tests and records the matched bits in prevKeyState, 7 does this for every bit, and 6 clears
	 * the bits last recorded. Cases 7, 2 and 4 fall through into one another. i % 2 lets the held
	 * and pressed words of the same position share one record.
	 */
	public static int applyKeyOp( final int[] bits, final int i, int mask, final int op )
	{
		int result = 0;
		switch( op )
		{
			case 0:
			{
				bits[ i ] = mask;
				break;
			}
			case 1:
			{
				bits[ i ] = 0;
				break;
			}
			case 7:
			{
				mask = -1;
			}
			case 2:
			{
				MainCanvas.prevKeyState[ i % 2 ] = ( bits[ i ] & mask );
			}
			case 4:
			{
				result |= ( bits[ i ] & mask );
				break;
			}
			case 3:
			{
				bits[ i ] |= mask;
				break;
			}
			case 5:
			{
				result |= ( bits[ i ] & ~0 );
				break;
			}
			case 6:
			{
				bits[ i ] &= ~MainCanvas.prevKeyState[ i % 2 ];
				break;
			}
		}
		return result;
	}

	/**
	 * Negative codes are made positive first. For example, 0x4002 becomes frameMap[2], which is 3
	 * with the row that loadFrameMap copies.
	 */
	public static int resolveFrame( int value )
	{
		if( value < 0 )
		{
			value = -value;
		}
		if( ( value & 0x4000 ) != 0x0 )
		{
			value = MainCanvas.frameMap[ value & 0xFFFFBFFF ];
		}
		return value;
	}

	/**
	 * Each six-short record starts with a header whose four nibbles, high nibble first, choose
	 * what to add to the next four shorts: 1 adds the screen width, 2 the height, 3 centerX, 4
	 * centerY, and any other value adds nothing. For example, header 0x3400 adds centerX to the
	 * first value and centerY to the second. Values change in place, so the screen size must
	 * already be set, and each record must be processed only once.
	 */
	public static void resolveScriptValues( final short[][] scripts )
	{
		for( final short[] script : scripts )
		{
			for( int i2 = 0; i2 < script.length; i2 += 6 )
			{
				for( int i3 = 0; i3 < 4; ++i3 )
				{
					int value = 0;
					switch( script[ i2 ] >> ( 3 - i3 ) * 4 & 0xF )
					{
						case 1:
						{
							value = MainCanvas.screenWidth;
							break;
						}
						case 2:
						{
							value = MainCanvas.screenHeight;
							break;
						}
						case 3:
						{
							value = MainCanvas.centerX;
							break;
						}
						case 4:
						{
							value = MainCanvas.centerY;
							break;
						}
					}
					final short[] array = script;
					final int n = i2 + i3 + 1;
					array[ n ] += ( short )value;
				}
			}
		}
	}

	/**
	 * The first matching region wins, with edges included; returns 63 when no region matches or
	 * none are set.
	 */
	public static int regionCodeAt( final int x, final int y )
	{
		if( MainCanvas.touchRegions != null )
		{
			for( int i3 = 0; i3 < MainCanvas.touchRegions.length; i3 += 6 )
			{
				if( MathUtil.rectOffsetContains( MainCanvas.touchRegions, i3 + 1, x, y ) )
				{
					return MainCanvas.touchRegions[ i3 + 5 ];
				}
			}
		}
		return 63;
	}

	public void loadFrameMap()
	{
		final int n = 0;
		// frameSequences[0][0] selects the row; it is 1, so frameMap receives 1 to 7.
		System.arraycopy( MainCanvas.frameSequences[ MainCanvas.frameSequences[ 0 ][ n ] ], 0, MainCanvas.frameMap, 0, 7 );
	}

	/**
	 * Passing 32768 with op 1 clears the slot's two words; then each key's bit is ORed in.
	 */
	public static void setKeyMapping( final int slot, final int[] keys )
	{
		final int base = slot * 2;
		checkKeyBits( MainCanvas.keyMap, base, 32768, 1 );
		for( int i3 = 0; i3 < keys.length; ++i3 )
		{
			checkKeyBits( MainCanvas.keyMap, base, keys[ i3 ], 0 );
		}
	}

	public static boolean isKeyDown( final int key )
	{
		return checkKeyBits( MainCanvas.keyState, 0, key, 4 );
	}

	/**
	 * Returns whether key is held, then clears it from both the held and pressed words, so it
	 * reports true once per press.
	 */
	public static boolean consumeKey( final int key )
	{
		final boolean was = checkKeyBits( MainCanvas.keyState, 0, key, 2 );
		checkKeyBits( MainCanvas.keyState, 0, key, 6 );
		checkKeyBits( MainCanvas.keyState, 2, key, 6 );
		return was;
	}

	public static boolean anyKeyPressed()
	{
		// Op 7 ignores the group mask, so this tests and then clears every held and pressed key.
		final boolean was = checkKeyBits( MainCanvas.keyState, 0, 32768, 7 );
		checkKeyBits( MainCanvas.keyState, 0, 32768, 6 );
		checkKeyBits( MainCanvas.keyState, 2, 32768, 6 );
		return was;
	}

	public static boolean touchInRect( final int[] xywh )
	{
		// True only if the pointer lies in the x, y, width, height rectangle, edges included, and
		// code 63 is held; that press is then consumed.
		return MathUtil.rectContainsPointXYWH( xywh, MainCanvas.pointerX, MainCanvas.pointerY ) && consumeKey( 63 );
	}

	public static boolean touchInRect4( final int x1, final int y1, final int x2, final int y2 )
	{
		return MathUtil.rectContainsPointRaw( x1, y1, x2, y2, MainCanvas.pointerX, MainCanvas.pointerY ) && consumeKey( 63 );
	}

	/**
	 * Creates the store if it is missing. A write pads the store with empty records until the
	 * count reaches recordId and returns length. A read returns the byte count, or 0 when fewer
	 * than recordId records exist. An exception before the transfer completes leaves the result 0.
	 */
	public static int readWriteRecord( final String storeName, final boolean write, final int recordId, final byte[] buffer, final int offset, final int length )
	{
		int bytes = 0;
		try
		{
			final RecordStore store = RecordStore.openRecordStore( storeName, true );
			try
			{
				if( write )
				{
					while( store.getNumRecords() < recordId )
					{
						store.addRecord( buffer, 0, 0 );
					}
					store.setRecord( recordId, buffer, offset, length );
					bytes = length;
				}
				else if( store.getNumRecords() >= recordId )
				{
					bytes = store.getRecord( recordId, buffer, offset );
				}
			}
			finally
			{
				// Closes the store even when the transfer throws.
				store.closeRecordStore();
			}
		}
		catch( final Exception ex )
		{}
		return bytes;
	}

	public static Image loadImage( final String path )
	{
		try
		{
			return Image.createImage( path );
		}
		catch( final Exception ex )
		{
			// Callers get null for a missing or unreadable image.
			return null;
		}
	}

	public static void setClipScreen( final Graphics g )
	{
		g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
	}

	/**
	 * Draws with the Graphics captured by the latest paint, so it belongs inside the paint path.
	 */
	public static void fillScreen( final int color )
	{
		MainCanvas.graphics.setColor( color );
		MainCanvas.graphics.fillRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
	}

	/**
	 * Sets the static defaults at class load; clears drops them again.
	 */
	public static void cinitclone()
	{
		MainCanvas.frameDelayMs = 60;
		MainCanvas.running = true;
		MainCanvas.visible = true;
		MainCanvas.keyState = new int[ 6 ];
		MainCanvas.prevKeyState = new int[ 2 ];
		MainCanvas.keyMap = new int[ 16 ];
		MainCanvas.frameMap = new byte[ 7 ];
		MainCanvas.phoneModels = new String[] { "Nokia", "Motorokr", "Motorola", "SonyEricsson", "Samsung", "j2me", "SunMicrosystems_wtk", "MX6", "MotoA668" };
		MainCanvas.frameSequences = new byte[][] { { 1, 3, 2, 1, 1, 1, 1, 2, 4 }, { 1, 2, 3, 4, 5, 6, 7 }, { 1, 6, 2, 5, 20, 21, 22 }, { 1, 2, 3, 4, 5, 21, 22 }, { 15, 16, 17, 18, 24, 22, 21 } };
	}

	public static void clears()
	{
		MainCanvas.frameDelayMs = 0;
		MainCanvas.running = false;
		MainCanvas.visible = false;
		MainCanvas.screenWidth = 0;
		MainCanvas.screenHeight = 0;
		MainCanvas.centerX = 0;
		MainCanvas.centerY = 0;
		MainCanvas.graphics = null;
		MainCanvas.font = null;
		MainCanvas.keyState = null;
		MainCanvas.prevKeyState = null;
		MainCanvas.keyMap = null;
		MainCanvas.frameMap = null;
		MainCanvas.phoneModels = null;
		MainCanvas.frameSequences = null;
		MainCanvas.pointerX = 0;
		MainCanvas.pointerY = 0;
		MainCanvas.touchRegions = null;
		MainCanvas.auxRegions = null;
	}
}
