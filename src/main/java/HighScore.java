import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds a set of information about a person and the score they got while playing
 * a particular level. Also holds the set up information for a challenge
 */
public class HighScore
{
    public int kind;
    public int trackIndex;
    public String name;
    public int level;
    public int startSlot;
    public int score;
    public int time;
    public CarStyle style;
    public byte[] data;
    public int userId;
    public int mode;
    /**
     * Zero means no slot yet; save allocates a new one through storeKey.
     */
    public int slot = 0;        // when loaded holds the slot in game data where we're stored
    
    private static int HISCORE_COUNT = 5;
    
    private static String STR_MOVEMENT_HISCORE = "hiscore";
    private static String STR_TIMEATTACK_HISCORE = "challenge";
    
    public HighScore()
    {
    }
    
    /**
     * Gets a hiscore packet that contains the player's current game information
     */
    public static HighScore fromCurrentGame()
    {
        HighScore hi = new HighScore();
        // Kind 1 is stored under the hiscore prefix, kind 2 under the challenge name; storeKey and
        // storageName rely on this value.
        hi.kind = 1;
        hi.trackIndex = RaceGame.trackId;
        hi.userId = RaceGame.canvas.userId;
        hi.name = RaceGame.canvas.nick;
        hi.level = RaceGame.trackId;
        hi.startSlot = RaceGame.startSlot;
        hi.score = RaceGame.raceTime;
        hi.style = CarStyle.getStyle( RaceGame.selectedCar );
        hi.time = 0;
        // Modes other than 2, 4 and 5 leave mode at 0, which also becomes part of the record name.
        switch ( RaceGame.gameMode )
        {
        case 2:
            hi.mode = 2;
            break;
        case 4:
        case 5:
            hi.mode = 3;
            break;
        }
        return hi;
    }
    
    /**
     * Returns null when no record exists for the slot.
     */
    public static HighScore loadChallenge( int slot )
    {
        HighScore hi = null;
        byte[] data = RaceGame.loadRecord( STR_TIMEATTACK_HISCORE + slot );
        if ( data == null )
            return hi;
        hi = new HighScore();
        hi.slot = slot;
        hi.kind = 2;
        hi.readBytes( data );
        return hi;
    }
    
    // Loads the hiscore data from disk
    public static HighScore load( int mode, int level, int slot )
    {
        HighScore hi = null;
        byte[] data = RaceGame.loadRecord( hiscorePrefix( mode, level ) + "_" + slot );
        if ( data == null )
            return hi;
        hi = new HighScore();
        hi.slot = slot;
        hi.kind = 1;
        hi.readBytes( data );
        return hi;
    }
    
    /**
     * The field order here must match toBytes exactly; the read returns false on any exception,
     * leaving fields already read in place.
     */
    public boolean readBytes( byte[] data )
    {
        return read( new ByteArrayInputStream( data ) );
    }
    
    public boolean read( InputStream stream )
    {
        try
        {
            userId = RaceGame.readInt( stream, 2 );
            trackIndex = RaceGame.readInt( stream, 4 );
            mode = RaceGame.readInt( stream, 1 );
            name = RaceGame.readLine( stream );
            level = RaceGame.readInt( stream, 2 );
            startSlot = RaceGame.readInt( stream, 1 );
            score = RaceGame.readInt( stream, 2 );
            time = RaceGame.readInt( stream, 4 );
            style = CarStyle.readStyle( stream );
            // A length of 0 leaves data untouched, so a record saved without movement data keeps
            // data null on a fresh object.
            int movelen = RaceGame.readInt( stream, 2 );
            if ( movelen > 0 )
            {
                data = new byte[movelen];
                // A single read call may return fewer bytes than requested; the remainder is not
                // read again.
                stream.read( data, 0, movelen );
            }
            // Fall back to the current user id if none was stored
            if ( userId == 0 )
                userId = RaceGame.canvas.userId;
            stream.close();
            return true;
        }
        catch ( Exception e )
        {
        }
        return false;
    }
    
    public int storeKey()
    {
        if ( kind == 1 )
            return RaceGame.nextStoreId( hiscorePrefix( mode, level ) + "_" );
        else if ( kind == 2 )
            return RaceGame.nextStoreId( STR_TIMEATTACK_HISCORE );
        return 0;
    }
    
    public void save( boolean save_data )
    {
        // An existing slot is overwritten, so saving with false strips movement data from a stored
        // record in place.
        if ( slot == 0 )
        {
            // Allocate a new slot in the persistence
            slot = storeKey();
        }
        
        RaceGame.saveRecord( storageName(), toBytes( save_data ) );
    }
    
    public byte[] toBytes( boolean save_data )
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            RaceGame.writeInt( stream, userId, 2 );
            RaceGame.writeInt( stream, trackIndex, 4 );
            RaceGame.writeInt( stream, mode, 1 );
            RaceGame.writeString( stream, name );
            RaceGame.writeInt( stream, level, 2 );
            RaceGame.writeInt( stream, startSlot, 1 );
            // Score is written in 2 bytes, so the same width limits what read can return.
            RaceGame.writeInt( stream, score, 2 );
            RaceGame.writeInt( stream, time, 4 );
            stream.write( style.toBytes() );
            // When movement data is left out a zero length is still written, keeping the layout
            // readable by read.
            if ( data != null && save_data == true )
            {
                RaceGame.writeInt( stream, data.length, 2 );
                stream.write( data );
            }
            else
                RaceGame.writeInt( stream, 0, 2 );
            
            byte[] bytes = stream.toByteArray();
            stream.close();
            return bytes;
        }
        catch ( Exception e )
        {
        }
        return null;
    }
    
    public String getLevelName()
    {
        return RaceGame.trackName( trackIndex );
    }
    
    public static int[] challengeKeys()
    {
        return RaceGame.matchingStoreIds( STR_TIMEATTACK_HISCORE );
    }
    
    /**
     * Gets the levels that have at least one stored hi-score or challenge
     */
    public static int[] listKeysWithData()
    {
        int[] tracks = RaceGame.trackIds();
        int trackCount = 0; // amount of tracks with data
        int[] trklist = new int[tracks.length]; // room for all the tracks, but many will be unused
        for ( int i = 0; i < tracks.length; i++ )
        {
            HighScore[] hi = HighScore.listForLevel( tracks[i] );
            // listForLevel always returns an array, possibly empty, so the length check is enough.
            if ( hi.length != 0 ) // there is data for this level
            {
                trklist[trackCount++] = tracks[i];
            }
        }
        
        // Trim the trklist to the correct size and return the listing
        int[] r = new int[trackCount];
        for ( int i = 0; i < trackCount; i++ )
            r[i] = trklist[i];
        return r;
    }
    
    public static HighScore[] listForLevel( int level )
    {
        int[] keys = keysFor( 3, level );
        // build array of HighScore records and count those that actually contain data
        int[] challenges = challengeKeys();
        int count = 0;
        // Sized for the worst case of every key matching; only the first count entries are filled
        // and copied out.
        HighScore[] found = new HighScore[keys.length + challenges.length];
        for ( int i = 0; i < keys.length; i++ )
        {
            HighScore hi = HighScore.load( 3, level, keys[i] );
            if ( hi.data != null )
                found[count++] = hi;
        }
        // add the challenges for this level
        for ( int i = 0; i < challenges.length; i++ )
        {
            HighScore hi = HighScore.loadChallenge( challenges[i] );
            // Challenges are stored outside the per-level prefix, so each one is loaded and
            // filtered by its level.
            if ( hi.level == level )
                found[count++] = hi;
        }
        HighScore[] hi = new HighScore[count];
        for ( int i = 0; i < hi.length; i++ )
            hi[i] = found[i];
        return hi;
    }
    
    public static int[] keysFor( int mode, int level )
    {
        return RaceGame.matchingStoreIds( hiscorePrefix( mode, level ) + "_" );
    }
    
    public String storageName()
    {
        if ( kind == 1 )
            return entryName( mode, level, slot );
        else if ( kind == 2 )
            return STR_TIMEATTACK_HISCORE + slot;
        return null;
    }
    
    // Gets the persistence name for the hi-score prefix
    private static String hiscorePrefix( int mode, int level )
    {
        return STR_MOVEMENT_HISCORE + mode + "_" + level;
    }
    
    // Gets the persistence name for the hi-score plus the slot
    private static String entryName( int mode, int level, int slot )
    {
        return hiscorePrefix( mode, level ) + "_" + slot;
    }
    
    /**
     * Gets the ranking of the current hi-score
     */
    public int rank()
    {
        // The rank counts other stored entries with a strictly lower score; ties do not raise it.
        int rank = 0;
        int[] comp = HighScore.keysFor( mode, level );
        for ( int i = 0; i < comp.length; i++ )
        {
            int key = comp[i];
            if ( key == slot )
                continue;   // don't compare to ourselves
            HighScore hi = HighScore.load( mode, level, key );
            if ( hi.score < score )
                rank++;
        }
        return rank;
    }
    
    /**
     * Loads the storage for a level and combines into an array which then gets sorted
     *
     * @param level the level to list scores for
     * @return unpruned array of sorted hiscores
     */
    public static HighScore[] listSorted( int mode, int level )
    {
        HighScore[] list = null;
        int[] positions = HighScore.keysFor( mode, level );
        list = new HighScore[positions.length];
        for ( int i = 0; i < positions.length; i++ )
        {
            list[i] = HighScore.load( mode, level, positions[i] );
        }
        // Sort the list from lowest to highest
        boolean swap;
        HighScore tmp;
        do
        {
            swap = false;
            for ( int i = 0; i < list.length - 1; i++ )
            {
                // Ascending by score, so lower scores come first and are the ones kept by
                // pruneLevel; equal scores keep their relative order because only strictly greater
                // pairs swap.
                if ( list[i].score > list[i + 1].score )
                {
                    tmp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = tmp;
                    swap = true;
                }
            }
        }
        while ( swap == true );
        return list;
    }
    
    /**
     * Prunes the hi-scores for a level: only the first sorted entry keeps its movement data,
     * and all but the first 5 sorted entries are removed.
     */
    public static void pruneLevel( int mode, int level )
    {
        // Entry 0 keeps its data; entries 1 to 4 are resaved without data; entries 5 and on are
        // deleted.
        HighScore[] list = listSorted( mode, level );
        
        // Strip the movement data from the other kept entries
        for ( int i = 1; i < RaceGame.minValue( list.length, HISCORE_COUNT ); i++ )
        {
            HighScore hi = list[i];
            if ( hi.data != null )
                hi.save( false );
        }
        
        // Remove the extra scores -- these need to be deleted totally (persistence included)
        for ( int i = HISCORE_COUNT; i < list.length; i++ )
        {
            HighScore hi = list[i];
            hi.delete();
        }
    }
    
    /**
     * Loads all of the mode 3 hi-scores that carry movement data, for all the levels
     */
    public static HighScore[] loadAll()
    {
        int[] tracks = RaceGame.trackIds();
        int hiscount = 0;
        // Sized for the worst case of every mode 3 entry carrying data
        int[][] keys = new int[tracks.length][];
        int total = 0;
        for ( int i = 0; i < tracks.length; i++ )
        {
            keys[i] = HighScore.keysFor( 3, tracks[i] );
            total += keys[i].length;
        }
        HighScore[] tmp = new HighScore[total];
        for ( int i = 0; i < tracks.length; i++ )
        {
            // Get the highscores for each track
            int[] entries = keys[i];
            for ( int j = 0; j < entries.length; j++ )
            {
                HighScore hi = HighScore.load( 3, tracks[i], entries[j] );
                if ( hi.data != null )
                    tmp[hiscount++] = hi;
            }
        }
        
        // Copy the data to an array with just enough room
        HighScore[] hi = new HighScore[hiscount];
        for ( int i = 0; i < hiscount; i++ )
            hi[i] = tmp[i];
        
        return hi;
    }
    
    public static HighScore[] loadAllChallenges()
    {
        HighScore[] hi = null;
        int[] entries = HighScore.challengeKeys();
        hi = new HighScore[entries.length];
        for ( int i = 0; i < entries.length; i++ )
        {
            hi[i] = HighScore.loadChallenge( entries[i] );
        }
        return hi;
    }
    
    // Clears the hiscore from the records
    public void delete()
    {
        // Delete the level scoreset slot for it
        RaceGame.deleteRecord( this.storageName() );
    }
}
