/*
 * Collects fixed-point helpers: bit-set reads, big-endian int packing, index wrapping, rectangle
 * tests, a distance estimate without a square root, table-driven sine, cosine and arctangent, and
 * bounded random numbers. The trigonometry needs loadTables to have read shift, scaleShift,
 * fracBits and the two tables first. One full turn is 4 * size angle units. cinitclone allocates
 * the scratch arrays and the Random at class load, and clears resets all static state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class MathUtil
{
	/**
	 * log2 of size; also the shift that extracts the quadrant from an angle.
	 */
	public static int	shift;
	/**
	 * Angle units per quarter turn, 1 << shift.
	 */
	public static int	size;
	/**
	 * Right shift applied after a radius is multiplied by a table entry.
	 */
	public static int	scaleShift;
	/**
	 * Fraction bits of the tangent ratios compared against atanTable.
	 */
	public static int	fracBits;
	static short[]		cosTable;
	static short[]		atanTable;
	static short[]		scratchA;
	static short[]		scratchB;
	static short[]		scratchC;
	static Random		random;
	static
	{
		Static.regClass( 5 );
		cinitclone();
	}

	public static int[] readBits( final DataInputStream stream, final int bitCount ) throws IOException
	{
		// Rounds up to whole ints: 33 bits need 2 ints, 32 bits need 1.
		final int i1 = ( bitCount >> 5 ) + ( ( bitCount & 0x1F ) != 0 ? 1 : 0 );
		final int[] array = new int[ i1 ];
		for( int j = 0; j < i1; ++j )
		{
			array[ j ] = stream.readInt();
		}
		return array;
	}

	public static boolean testBit( final int[] bits, int bitIndex )
	{
		return ( bits[ bitIndex >> 5 ] & 1 << ( bitIndex & 0x1F ) ) != 0x0;
	}

	static int readIntBE( final byte[] buf, int offset )
	{
		return ( ( buf[ offset++ ] & 0xFF ) << 24 ) | ( ( buf[ offset++ ] & 0xFF ) << 16 ) | ( ( buf[ offset++ ] & 0xFF ) << 8 ) | ( buf[ offset++ ] & 0xFF );
	}

	static void writeIntBE( final byte[] buf, int offset, final int val )
	{
		buf[ offset++ ] = ( byte )( 0xFF & ( val >> 24 ) );
		buf[ offset++ ] = ( byte )( 0xFF & ( val >> 16 ) );
		buf[ offset++ ] = ( byte )( 0xFF & ( val >> 8 ) );
		buf[ offset++ ] = ( byte )( 0xFF & val );
	}

	/**
	 * Wraps by one step only: values at or above maxV go to minV, and values below minV go to
	 * maxV-1, with no modulo. For example, with 0 and 5, the value 5 becomes 0, -1 becomes 4, and
	 * 9 becomes 0.
	 */
	static int wrapInRange( int val, final int minV, final int maxV )
	{
		if( val >= maxV )
		{
			val = minV;
		}
		else if( val < minV )
		{
			val = maxV - 1;
		}
		return val;
	}

	static int wrapIndex( int val, final int range )
	{
		if( val >= range )
		{
			val = 0;
		}
		else if( val < 0 )
		{
			val = range - 1;
		}
		return val;
	}

	/**
	 * Rectangles are [x1, y1, x2, y2]; one with x1 == x2 counts as empty, and rectangles that only
	 * touch at an edge do not overlap.
	 */
	static boolean rectsOverlap( final short[] rectA, final short[] rectB )
	{
		return rectA[ 0 ] != rectA[ 2 ] && rectB[ 0 ] != rectB[ 2 ] && rectA[ 0 ] < rectB[ 2 ] && rectA[ 2 ] > rectB[ 0 ] && rectA[ 1 ] < rectB[ 3 ] && rectA[ 3 ] > rectB[ 1 ];
	}

	static boolean rectsOverlapChecked( final short[] rectA, final short[] rectB )
	{
		return ( rectA[ 0 ] != rectA[ 2 ] && rectB[ 0 ] != rectB[ 2 ] ) && rectA[ 0 ] != rectA[ 2 ] && rectB[ 0 ] != rectB[ 2 ] && rectA[ 0 ] < rectB[ 2 ] && rectA[ 2 ] > rectB[ 0 ] && rectA[ 1 ] < rectB[ 3 ] && rectA[ 3 ] > rectB[ 1 ];
	}

	/**
	 * A dest with x1 > x2 is treated as empty and replaced by src.
	 */
	static void unionRect( final int[] dest, final int[] src )
	{
		if( dest[ 0 ] > dest[ 2 ] )
		{
			System.arraycopy( src, 0, dest, 0, 4 );
		}
		else
		{
			dest[ 0 ] = ( ( dest[ 0 ] < src[ 0 ] ) ? dest[ 0 ] : src[ 0 ] );
			dest[ 1 ] = ( ( dest[ 1 ] < src[ 1 ] ) ? dest[ 1 ] : src[ 1 ] );
			dest[ 2 ] = ( ( dest[ 2 ] > src[ 2 ] ) ? dest[ 2 ] : src[ 2 ] );
			dest[ 3 ] = ( ( dest[ 3 ] > src[ 3 ] ) ? dest[ 3 ] : src[ 3 ] );
		}
	}

	/**
	 * alignment is a low-bit mask such as 7. Expanding moves the min corner down and the max
	 * corner up to multiples of alignment+1; otherwise the rectangle shrinks inward. For example,
	 * with 7, x from 5 to 13 becomes 0 to 16 when expanded and 8 to 8 when shrunk.
	 */
	static void alignRect( final short[] rect, final int alignment, final boolean expand )
	{
		if( expand )
		{
			rect[ 0 ] -= ( short )( rect[ 0 ] & alignment );
			rect[ 1 ] -= ( short )( rect[ 1 ] & alignment );
			rect[ 2 ] = ( short )( rect[ 2 ] + alignment & ~alignment );
			rect[ 3 ] = ( short )( rect[ 3 ] + alignment & ~alignment );
		}
		else
		{
			rect[ 2 ] -= ( short )( rect[ 2 ] & alignment );
			rect[ 3 ] -= ( short )( rect[ 3 ] & alignment );
			rect[ 0 ] = ( short )( rect[ 0 ] + alignment & ~alignment );
			rect[ 1 ] = ( short )( rect[ 1 ] + alignment & ~alignment );
		}
	}

	static boolean rectContainsPoint( final short[] r, final int x, final int y )
	{
		return r[ 0 ] <= x && r[ 2 ] >= x && r[ 1 ] <= y && r[ 3 ] >= y;
	}

	static boolean rectContainsPointInts( final int[] r, final int x, final int y )
	{
		return r[ 0 ] <= x && r[ 2 ] >= x && r[ 1 ] <= y && r[ 3 ] >= y;
	}

	/**
	 * Treats r as x, y, width, height, with edges included.
	 */
	static boolean rectContainsPointXYWH( final int[] r, final int x, final int y )
	{
		return r[ 0 ] <= x && r[ 0 ] + r[ 2 ] >= x && r[ 1 ] <= y && r[ 1 ] + r[ 3 ] >= y;
	}

	/**
	 * Reads the four corners starting at offset, so packed records can be tested in place.
	 */
	static boolean rectOffsetContains( final short[] r, final int offset, final int x, final int y )
	{
		return r[ 0 + offset ] <= x && r[ 2 + offset ] >= x && r[ 1 + offset ] <= y && r[ 3 + offset ] >= y;
	}

	static boolean rectContainsPointRaw( final int minX, final int minY, final int maxX, final int maxY, final int x, final int y )
	{
		return minX <= x && maxX >= x && minY <= y && maxY >= y;
	}

	// Approximates the length of the vector (a, b) without a square root.
	static int approxMagnitude( int a, int b )
	{
		if( a < 0 )
		{
			a = -a;
		}
		if( b < 0 )
		{
			b = -b;
		}
		int max;
		int min;
		if( a > b )
		{
			max = a;
			min = b;
		}
		else
		{
			max = b;
			min = a;
		}
		// Computes max + min * (1 - 1/2 - 1/4 + 1/8). For example, (3, 4) gives 4 + 3 - 1 = 6
		// against a true length of 5, and (100, 100) gives 137 against 141.
		return max + min - ( min >> 1 ) - ( min >> 2 ) + ( min >> 3 );
	}

	/**
	 * The stream holds three bytes, then size+1 interleaved pairs of cos and atan shorts. The
	 * extra entry covers slot == size, which odd quadrants reach by mirroring slot 0.
	 */
	public static void loadTables( final DataInputStream stream ) throws IOException
	{
		shift = ( stream.readByte() & 0xFF );
		scaleShift = ( stream.readByte() & 0xFF );
		fracBits = ( stream.readByte() & 0xFF );
		size = 1 << shift;
		final int n = size + 1;
		cosTable = new short[ n ];
		atanTable = new short[ n ];
		for( int i1 = 0; i1 < n; ++i1 )
		{
			cosTable[ i1 ] = stream.readShort();
			atanTable[ i1 ] = stream.readShort();
		}
	}

	static int cosine( final int radius, int angle )
	{
		if( angle < 0 )
		{
			// Adds one full turn, so angles down to -4 * size are brought into range.
			angle += size << 2;
		}
		// For example, with shift 6 (size 64), angle 70 is quadrant 1, slot 6, mirrored to 58.
		final int quadrant = angle >> shift;
		int slot = angle & ( size - 1 );
		if( ( quadrant & 0x1 ) != 0x0 )
		{
			slot = size - slot;
		}
		return ( ( ( quadrant < 2 ) ? radius : ( -radius ) ) * cosTable[ slot ] ) >> scaleShift;
	}

	static int sine( final int radius, int angle )
	{
		if( angle < 0 )
		{
			angle += size << 2;
		}
		final int quadrant = angle >> shift;
		int slot = angle & ( size - 1 );
		if( ( quadrant & 0x1 ) != 0x0 )
		{
			slot = size - slot;
		}
		// Reads the mirrored entry size - slot, with a negative result in quadrants 1 and 2.
		return ( ( ( quadrant == 1 || quadrant == 2 ) ? ( -radius ) : radius ) * cosTable[ size - slot ] ) >> scaleShift;
	}

	/**
	 * Without resolveQuadrant, returns the first-quadrant angle, 0 to size, for |y/x|. With it,
	 * the angle is placed in the right quadrant of the 4 * size turn.
	 */
	static int atan2Angle( final int x, final int y, final boolean resolveQuadrant )
	{
		if( x == 0 )
		{
			if( y == 0 )
			{
				return 0;
			}
			return ( y <= 0 && resolveQuadrant ) ? ( size * 3 ) : size;
		}
		else
		{
			// The tangent as a fixed-point value with fracBits fraction bits; the sign is dropped
			// here and restored from the quadrant below.
			int ratio = ( y << fracBits ) / x;
			if( ratio < 0 )
			{
				ratio = -ratio;
			}
			// The search relies on atanTable ascending.
			int low = 0;
			int high = size;
			int mid = size >> 1;
			// Binary search of the tangent table
			while( mid != low )
			{
				final short entry = atanTable[ mid ];
				if( entry > ratio )
				{
					high = mid;
				}
				else
				{
					if( entry >= ratio )
					{
						break;
					}
					low = mid;
				}
				mid = low + high >> 1;
			}
			// Picks whichever of the two bracketing entries lies closer to ratio.
			final int result = ( ( atanTable[ high ] - ratio < ratio - atanTable[ mid ] ) ? high : mid );
			if( resolveQuadrant )
			{
				// For example, with size 64, result 10 becomes 118 for x < 0 and y >= 0, 138 for x
				// < 0 and y < 0, and 246 for x > 0 and y < 0.
				if( x < 0 )
				{
					return ( y >= 0 ) ? ( ( size << 1 ) - result ) : ( result + ( size << 1 ) );
				}
				if( y < 0 )
				{
					return ( size << 2 ) - result;
				}
			}
			return result;
		}
	}

	static int randomRange( final int min, final int max )
	{
		// Both min and max are included.
		return Math.abs( MathUtil.random.nextInt() ) % ( max - min + 1 ) + min;
	}

	public static void cinitclone()
	{
		scratchA = new short[ 33 ];
		scratchB = new short[ 65 ];
		scratchC = new short[ 65 ];
		MathUtil.random = new Random();
	}

	public static void clears()
	{
		MathUtil.shift = 0;
		MathUtil.size = 0;
		MathUtil.scaleShift = 0;
		MathUtil.fracBits = 0;
		MathUtil.cosTable = null;
		MathUtil.atanTable = null;
		MathUtil.scratchA = null;
		MathUtil.scratchB = null;
		MathUtil.scratchC = null;
		MathUtil.random = null;
	}
}
