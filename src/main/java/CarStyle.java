import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A car style definition: a name, the palette used for each of the seven parts of the vehicle,
 * a body type and whether the style is fixed. The palettes are applied to the vehicle image
 * to draw the car.
 */
public class CarStyle
{
    public String name;
    public byte[] paletteIndices;
    public byte bodyType;
    public boolean fixed;
    public int styleId = 0; // stored id of the style (if not built in)

    // Cached list of the built-in and stored styles
    public static CarStyle[] cache;

    // CRC-32 lookup table
    private static int[] crcTable;

    public static int imageLength; // length to use in the image buffer

    public CarStyle( String n, byte[] pi, byte b, boolean f )
    {
        this.name = n;
        this.paletteIndices = pi;
        this.bodyType = b;
        this.fixed = f;
    }

    // Loads the style definition for a stored style identification
    public static CarStyle loadStyle( int id )
    {
        CarStyle n = null;
        try
        {
            ByteArrayInputStream b
                = new ByteArrayInputStream( RaceGame.loadRecord( "style" + id ) );
            n = readStyle( b );
            n.styleId = id;
            b.close();
        }
        catch ( Exception e )
        {
        }
        return n;
    }

    // Reads a carstyle from the given input
    public static CarStyle readStyle( InputStream b )
    {
        String n = RaceGame.readLine( b );
        // Known built-in English names are replaced by localized display names on every read;
        // other names pass through as stored.
        if ( n.equals(  "Meanie" ) )
            n = "\u8ff7\u4f60";
        else if ( n.equals( "Nina" ) )
            n = "\u59ae\u5a1c";
        else if ( n.equals(  "Bumblebee" ) )
            n = "\u5c0f\u871c\u8702";
        else if ( n.equals(  "Bluebird" ) )
            n = "\u84dd\u9e1f";
        else if ( n.equals(  "Brownie" ) )
            n = "\u5e03\u6717\u59ae";
        else if ( n.equals(  "Medic" ) )
            n = "\u9ea6\u8fea\u514b";
        else if ( n.equals(  "Fireball" ) )
            n = "\u706b\u9f99";
        else if ( n.equals(  "Purple x" ) )
            n = "\u7d2b\u514b";
        else if ( n.equals(  "The beam" ) )
            n = "\u8c4c\u8c46";
        else if ( n.equals(  "Doodle" ) )
            n = "\u6d82\u8c46";
        // Seven palette indices are read, one per part, matching the loop count in applyPalette.
        byte[] pi = new byte[7];
        for ( int i = 0; i < pi.length; i++ )
            pi[i] = (byte)RaceGame.readInt( b, 1 );
        byte e = (byte)RaceGame.readInt( b, 1 );
        boolean w = RaceGame.readBoolean( b );
        return new CarStyle( n, pi, e, w );
    }

    public void saveStyle()
    {
        if ( styleId == 0 )
        {
            // Find a new id
            styleId = RaceGame.nextStoreId( "style" );
        }
        RaceGame.saveRecord( "style" + styleId, this.toBytes() );
        clearCache();
    }

    // Gets the index of this style in the list
    public int indexInList()
    {
        // See if there is a style id for this car
        if ( styleId != 0 )
        {
            // Find with the getStyles() list the position of this car
            CarStyle[] styles = CarStyle.getStyles();
            for ( int i = 0; i < styles.length; i++ )
            {
                if ( styles[i].styleId == styleId )
                    return i;
            }
        }

        return 0;
    }

    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            RaceGame.writeString( stream, name );
            for ( int i = 0; i < paletteIndices.length; i++ )
                RaceGame.writeInt( stream, paletteIndices[i], 1 );
            stream.write( bodyType );
            RaceGame.writeBoolean( stream, fixed );
            byte[] bytes = stream.toByteArray();
            stream.close();
            return bytes;
        }
        catch ( Exception e )
        {
        }
        return null;
    }

    // Delete the stored style
    public boolean deleteStored()
    {
        if ( fixed )
            return false;   // we can't delete it

        if ( styleId == 0 )
            return false;

        RaceGame.deleteRecord( "style" + styleId );
        clearCache(); // clear the list of vehicles since we just deleted one
        return true;
    }

    // Get a listing of styles
    public static CarStyle[] getStyles()
    {
        if ( cache == null )
        {
            int[] stored = RaceGame.matchingStoreIds( "style" );
            try
            {
                InputStream b = RaceGame.openResource( "/styles.bin" );
                int count = b.read();
                // The array holds exactly the bundled styles followed by the stored ones.
                cache = new CarStyle[count + stored.length];
                int i;
                for ( i = 0; i < count; i++ )
                {
                    cache[i] = CarStyle.readStyle( b );
                }
                b.close();
                // Read the saved styles
                for ( int j = 0; j < stored.length; j++ )
                    cache[i++] = CarStyle.loadStyle( stored[j] );
            }
            catch ( Exception e )
            {
                // On failure cache may be left partly filled or null, and that value is returned.
                System.out.println( "get_styles  error....." );
            }
        }
        return cache;
    }

    // Clear the cache of styles -- needs to be called if save changes or deletes any of the
    // available styles for a player
    public static void clearCache()
    {
        cache = null;
        RaceGame.stylesChanged();
    }

    /**
     * Specific index style is returned from the group of styles
     *
     * @param index the index to take from the style set
     * @return a CarStyle at the index specified
     */
    public static CarStyle getStyle( int index )
    {
        CarStyle[] list = CarStyle.getStyles();
        return list[index];
    }

    /**
     * Builds the CRC-32 lookup table used to recalculate the checksum of the vehicle image
     */
    public static void initCrcTable()
    {
        // applyPalette reads crcTable without building it, so this must have been called first.
        if ( crcTable == null )  // only build it once
        {
            crcTable = new int[256];
            int c;
            int polynomial = 0xEDB88320;
            // The mask clears the bit that the signed shift copies in, making it act as an
            // unsigned shift; the CRC step below masks with 0xFFFFFF for the same reason.
            int mask = 0x7FFFFFFF;
            for ( int n = 0; n < 256; n++ )
            {
                c = n;
                for ( int k = 0; k < 8; k++ )
                {
                    // shift right and mask off the sign bit
                    int shift = (c >> 1) & mask;
                    int maskedBit = c & 1;
                    if ( maskedBit != 0 )
                        c = polynomial ^ shift;
                    else
                        c = shift;
                }
                crcTable[n] = c;
            }
        }
    }

    public static void resetCrcTable()
    {
        crcTable = null;
    }

    // Reads the image data for the car drawing
    public static void loadImageData()
    {
        try
        {
            InputStream b = RaceGame.openResource( "/vehicle16.png" );

            // A single read may return fewer bytes than the file holds, so reads go on to the end.
            imageLength = 0;
            int n;
            while ( ( n = b.read( RaceGame.trackTiles, imageLength, RaceGame.trackTiles.length - imageLength ) ) > 0 )
                imageLength += n;

            b.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    // Load the car image so that we can use it in the calculations
    public static Image loadImage()
    {
        Image m = null;

        try
        {
            m = Image.createImage( RaceGame.trackTiles, 0, imageLength );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Writes the palette colors of the given style into the PNG data held in memory
     * and recalculates its checksum, so that the car's style shows up in the game
     *
     * @param tmp the data to fill in the palette info
     * @param style the style to fill into the image
     */
    public static boolean applyPalette( byte[] tmp, CarStyle style )
    {
        // Create the style
        InputStream b = RaceGame.openResource( "/sbd.bin" );
        try
        {
            int j = 0;
            // Go through and write the palette to the image in memory
            for ( int k = 0; k < 7; k++ )
            {
                InputStream b2 = RaceGame.openResource( "/palettes/" + style.paletteIndices[k] + ".pal" );
                int segcount = b.read();
                int last = 0;
                // Palette bytes are written starting at offset 41 of the image data; each table
                // entry is 3 bytes.
                int p = 41;

                for ( int i = 0; i < segcount; i++ )
                {
                    int begin = b.read();
                    // A begin above last skips the palette file and the image position forward by
                    // three bytes per skipped entry; otherwise the entries are consecutive.
                    if ( begin > last )
                    {
                        int skip = (begin - last) * 3;
                        b2.skip( skip );
                        last = begin + 1;
                        p += skip;
                    }
                    else
                    {
                        last++;
                    }

                    // Each color is taken from the palette of the part being filled and written as
                    // three bytes.
                    tmp[p++] = (byte)b2.read();
                    tmp[p++] = (byte)b2.read();
                    tmp[p++] = (byte)b2.read();
                }

                b2.close();
            }

            b.close();

            // now recalculate the CRC of the 100 bytes starting at 0x0025
            int c, n, k;
            int begin = 0x0025;
            // The running value starts at all ones and is inverted at the end, as standard CRC-32
            // requires.
            int magicNumber = -1;

            c = magicNumber;
            for ( n = 0; n < 100; n++ )
            {
                int shift = (c >> 8) & 0xFFFFFF;
                c = crcTable[(c ^ tmp[begin + n]) & 0xff] ^ shift;
            }

            c = c ^ magicNumber;

            // store the CRC big-endian at 0x0089
            int place = 0x0089;
            // The shift runs 24, 16, 8, 0 so the most significant byte is stored first.
            j = 24;
            for ( k = 0; k < 4; k++ )
            {
                int val = (c >> j) & 0xFF; // apply mask to the result
                tmp[place + k] = (byte)val;
                j -= 8;
            }
            return true;

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    // Reads the colors that show up on the preview palette in the design car interface
    public static int[] readPaletteColors()
    {
        int[] colors = new int[9];
        for ( int i = 0; i < 9; i++ )
        {
            try
            {
                InputStream b = RaceGame.canvas.getClass().getResourceAsStream( "/palettes/" + i + ".pal" );
                // The first 6 bytes are skipped and the next 3 are read as the preview color.
                b.skip( 6 );
                colors[i] = RaceGame.readInt( b, 3 );
                b.close();
            }
            catch ( Exception e )
            {
            }
        }
        return colors;
    }
}
