/*
 * Checks two start-up results: the screen and text tables reached after the base class's start-up
 * frames, and that sprites read from resource "/a" in tiny pieces match the sprites loaded at
 * start-up.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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

	@Test
	public void theSpritesLoadAlikeFromAStreamThatGivesOneByteARead() throws IOException
	{
		final DataInputStream in = new DataInputStream( new FilterInputStream( GameScreen.class.getResourceAsStream( "/a" ) )
		{
			public int read( final byte[] b, final int off, final int len ) throws IOException
			{
				// Each bulk read returns at most one byte, so the test passes only if load keeps
				// reading until every buffer is full; a zero-length request stays zero.
				return super.read( b, off, len > 0 ? 1 : 0 );
			}
		} );
		// Sprites are read in order from the start of the stream, so the n-th one read must equal
		// table entry n.
		for( int n = 0; n < GameScreen.spriteCount; n++ )
		{
			final SpriteData sprite = new SpriteData();
			sprite.load( in );
			assertArrayEquals( GameScreen.spriteTable[ n ].pixelData, sprite.pixelData );
			assertArrayEquals( GameScreen.spriteTable[ n ].frames, sprite.frames );
			assertArrayEquals( GameScreen.spriteTable[ n ].animations, sprite.animations );
			assertArrayEquals( GameScreen.spriteTable[ n ].offsets, sprite.offsets );
		}
	}
}
