/**
 * Answers capability queries with fixed values: isAvailable and isEnabled both return true
 * unconditionally.
 */
public final class Capabilities
{
    //<editor-fold defaultstate="collapsed" desc=" Fields ">
    
    public static StringBuffer buffer;

    //</editor-fold>

    public static boolean isAvailable()
    {
        return ( true );
    }

    public static boolean isEnabled()
    {
        return ( true );
    }
}
