/*
 * Plays MIDI tracks through the MIDP media API on a background thread. The constructor creates one
 * Player per resource name, then starts a low-priority thread that polls about every 10 ms. play
 * only records a pending track and loop count under the object lock. The thread starts that track
 * once no current player is in the STARTED state, so a new request waits until the running track
 * stops or stopCurrent is called. shutdown stops playback, ends the poll loop and joins the
 * thread.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer implements Runnable
{
    //<editor-fold defaultstate="collapsed" desc=" Fields ">

    private Thread t; // main thread for play loop

    /**
     * Declared volatile so the polling thread sees a request flagged by play from another thread
     * without first taking the lock.
     */
    private volatile boolean playRequestPending = false;

    public Player[] players; // array of midi player tracks
    private Player currentPlayer; // track currently playing

    private Player playerPending;
    private int loopCount = 1;

    private boolean isRunning;

    public static boolean soundEnabled = false;

    //</editor-fold>

    public MidiPlayer( String[] audio )
    {
        this.players = new Player[audio.length];

        // A resource that cannot be opened or turned into a player leaves a null slot, which play
        // skips.
        for ( int i = 0; i < audio.length; i++ ) { this.players[i] = this.createPlayer( audio[i] ); } // load

        this.isRunning = true;

        this.t = new Thread( this );

        this.t.setPriority( Thread.MIN_PRIORITY );

        this.t.start();
    }

    //<editor-fold defaultstate="collapsed" desc=" Tasks ">

    public final void run()
    {
        while ( this.isRunning ) // main thread hold
        {
            // check if need to play pending
            if (this.playRequestPending) synchronized ( this )
            {
                // Runs under the same lock as play, so the pending track and loop count cannot
                // change between the check and the start.
                if (this.startPlayer( this.playerPending ))
                {
                    this.playRequestPending = false;
                    this.playerPending = null;
                }
            }

            Thread.yield();

            try
            {
                Thread.sleep( 10 );
            }
            catch ( InterruptedException ignored ) { }
        }
    }

    /**
     * createPlayer
     * ========================================================================
     * @param path
     */
    private Player createPlayer( String path )
    {
        Player player = null;
        InputStream mus;

        try
        {
            // The resource name gets ".mid" appended; any Throwable, including one from a missing
            // stream, makes this return null.
            player = Manager.createPlayer( mus = this.getClass().getResourceAsStream( (new StringBuffer()).append( path ).append( ".mid" ).toString() ), "audio/midi" );
        }
        catch ( Throwable t ) { /* ignore (path not found) */ }

        return player;
    }

    /**
     * play
     * ========================================================================
     * @param trackIndex
     * @param times
     */
    public final synchronized void play( int trackIndex, int times )
    {
        // trackIndex must be within players. A second call made before the thread picks up the
        // first replaces the pending track and its loop count.
        if ((! MidiPlayer.soundEnabled) || (this.players[trackIndex] == null)) { return; } // player not created

        this.loopCount = times;

        this.playerPending = this.players[trackIndex];

        this.playRequestPending = true;
    }

    private boolean startPlayer( Player pendingPlayer )
    {
        // currently playing;
        if ((this.currentPlayer != null) && (this.currentPlayer.getState() == Player.STARTED)) { return false; }

        pendingPlayer.setLoopCount( this.loopCount );

        try { pendingPlayer.realize(); }
        catch ( Exception e ) { /*unable to realize midi*/ }

        try { pendingPlayer.prefetch(); }
        catch ( Exception e ) { /*unable to prefetch midi*/ }

        try
        {
            try { pendingPlayer.setMediaTime( -1 ); }
            catch ( Throwable t ) { t.printStackTrace(); } //error accessing midi file

            pendingPlayer.start();

            this.currentPlayer = pendingPlayer;
        }
        catch ( MediaException me ) { me.printStackTrace(); }

        // Returns true even if start threw, so a failed request is dropped rather than retried.
        return true;
    }

    /**
     * stopCurrent
     * ========================================================================
     */
    public final void stopCurrent()
    {
        if (this.currentPlayer != null)
        {
            // Only a started player is stopped and deallocated; in any other state the reference
            // is just dropped.
            if (this.currentPlayer.getState() == Player.STARTED)
            {
                try
                {
                    this.currentPlayer.stop();
                    this.currentPlayer.deallocate();
                }
                catch ( Throwable t ) { /**********/ }
            }

            this.currentPlayer = null;
        }
    }

    /**
     * shutdown
     * ========================================================================
     */
    public final void shutdown()
    {
        this.stopCurrent();

        // Clearing the flag lets the poll loop finish its current pass, and join then waits for
        // the thread to exit.
        this.isRunning = false;

        this.players = null;

        try
        {
            this.t.join();
        }
        catch ( Exception e ) { /******/ }

        this.t = null;
    }

    /**
     * setPriorityByName
     * ========================================================================
     * @param preference
     */
    public final void setPriorityByName( final String preference )
    {
        final int ID;

        // Any name other than the three listed leaves the priority unchanged; preference must be
        // non-null because equals is called on it.
        if (preference.equals( "NORM_PRIORITY" )) { ID = Thread.NORM_PRIORITY; }
        else if (preference.equals( "MIN_PRIORITY" )) { ID = Thread.MIN_PRIORITY; }
        else if (preference.equals( "MAX_PRIORITY" )) { ID = Thread.MAX_PRIORITY; }
        else { return; }

        this.t.setPriority( ID );
    }

    //</editor-fold>
}
