/*
 * Loads key=value lines from a class resource into a Hashtable and uses them to translate text.
 * Entries are read either as modified-UTF strings from DataInputStream, or as single-byte lines
 * ended by a carriage return plus one following byte. translate returns the mapped value, or the
 * text itself when no key matches. splitString is a standalone helper that splits on a single
 * character.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class StringTable
{
    //<editor-fold defaultstate="collapsed" desc="Fields">

    public Hashtable entries;

    //</editor-fold>

    public StringTable( String path, boolean isUTF ) throws IOException
    {
        this.entries = new Hashtable();

        this.load( path, isUTF );
    }

    //<editor-fold defaultstate="collapsed" desc="Tasks">

    /**
     * readEntry
     * ========================================================================
     * @param dis
     * @param toUTF
     *
     * @throws IOException
     */
    private static String readEntry( DataInputStream dis, boolean toUTF ) throws IOException
    {
        // read entry
        if (toUTF == true)
        {
            // readUTF reads a two-byte length and then modified UTF-8; at end of stream it throws
            // EOFException, which load catches to stop.
            return( dis.readUTF() );
        }
        else
        {
            int b;
            StringBuffer sb = new StringBuffer();

            try
            {
                // Each byte becomes one char, so only single-byte text maps directly; reading
                // stops at 0x0d and the byte after it is skipped.
                while ( (b = dis.readUnsignedByte()) != 0x0d ) { sb.append( (char) b ); }

                dis.readByte();
            }
            catch ( Exception e ) { /*******/ }

            // An empty line, or end of input with nothing read, returns null, which ends load's
            // loop, so lines after a blank one are not loaded.
            if (sb.length() > 0) { return( sb.toString() ); }
        }

        return( null );
    }

    /**
     * load
     * ========================================================================
     * @param path
     * @param isUTF
     *
     * @throws IOException
     */
    private void load( String path, boolean isUTF ) throws IOException
    {
        InputStream is = AgeOfJapan.instance.getClass().getResourceAsStream( path );
        DataInputStream dis = new DataInputStream( is );

        String line;

        try
        {
            while ( (line = StringTable.readEntry( dis, isUTF )) != null )
            {
                // Splits at the first '=': "a=b=c" gives key "a" and value "b=c". Lines with no
                // '=' are skipped, and a repeated key keeps its last value.
                int pos = line.indexOf( '=' );
                if (pos > -1)
                {
                    String key           = line.substring( 0, pos );
                    String value         = line.substring( pos + 1, line.length() );
                    this.entries.put( key, value );
                }
            }
        }
        catch ( EOFException e ) { /********/ }

        dis.close();
        System.gc();
    }

    /**
     * translate
     * ========================================================================
     * @param text
     * @return
     */
    public final String translate( String text )
    {
        // find this entity in hashtable
        String entity;

        // match key to entries
        if ((entity = (String) this.entries.get( text )) == null)
        {
            // no entry found, return original text
            return( text );
        }
        // return translated string
        else
        {
            return( (String) this.entries.get( text ) );
        }
    }

    /**
     * splitString
     * ========================================================================
     * @param org
     * @param delim
     * @return parts
     */
    public static final String[] splitString( String org, char delim )
    {
        int i;
        int count = 1;

        for ( i = 0; i < org.length(); i++ )
        {
            if (org.charAt( i ) == delim)
            {
                count++;
            }
        }

        String[] parts = new String[count];

        // Splits from the right: "a,b,c" gives count 3, then parts[2]="c" and parts[1]="b",
        // leaving "a" for parts[0]. Empty fields are kept, so "a," gives "a" and "".
        for ( i = --count; i > 0; i-- )
        {
            parts[i] = org.substring( org.lastIndexOf( delim ) + 1 );
            org = org.substring( 0, org.lastIndexOf( delim ) );
        }

        parts[0] = org;

        return( parts );
    }

    //</editor-fold>
}
