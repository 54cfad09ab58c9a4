import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main class of the game. Controls the flow of the whole application, i.e. the thread for the game
 * etc. Also handles suspending/resuming and shutting down the game
 */
public class SuperBuggies extends MIDlet implements Runnable {
    private GameCanvas game;
    public boolean running = true;
    /**
     * The counter starts at 0, so the first eleven passes of the loop only wait; setSpeed moves
     * the start point so fewer or more idle passes come before updates resume.
     */
    public int tickCount = 0;   // counts the ticks; the game is only updated once this passes 10
    public int delay = 0;
    public int pending = 0;
    public long startTime = System.currentTimeMillis(); // timestamp of when the MIDlet was created
    
    /**
     * Starts the application. Creates the game canvas and the thread. This can be called multiple times
     * if the game is suspended and resumed.
     */
    public void startApp() {
        // Later resumes skip this block, so the canvas, display and thread are created once; a
        // resumed game stays on whatever commands pauseApp installed.
        if (game == null) {  // first run of the game
            // create the game and get the display
            game = new GameCanvas(this);
            Display d = Display.getDisplay(this);
            d.setCurrent(game);
            // Save the display in the game
            game.display = d;
            // start the game thread
            game.startThread();
        }
    }

    /**
     * Pauses the application so the game has an option to pause itself if it wants
     */
    public void pauseApp() {
        // pauseApp assumes startApp has already run, since game is dereferenced without a null
        // check.
        game.setPaused( true );
        // Be sure to check if the game is paused or not in case game.setPaused() decided that
        // the game shouldn't be paused
        if ( game.paused )
        {
            // The old commands are removed before new ones are added so the canvas never shows
            // both sets at once.
            game.removeCommands();
            game.exitCommand = null;
            game.selectCommand = null;
            game.exitCommand = new Command( "\u8fd4\u56de", Command.OK, 1 );
            game.selectCommand = new Command( "\u7ee7\u7eed", Command.BACK, 1 );
            game.addCommand( game.exitCommand );
            game.addCommand( game.selectCommand );
        }
    }

    /**
     * Destroy and clean up the application
     * 
     * @param unconditional if it's a request or if it has to be done
     */
    public void destroyApp(boolean unconditional) {
        game.shutdown();
    }
    
    /**
     * Main running loop for the game. Updates the game until shutdown is called.
     */
    public void run() {
        try
        {
            while ( running == true )
            {
                long tick = System.currentTimeMillis();
                
                // only update the game once enough ticks have passed
                if ( tickCount > 10 )
                {
                    game.update();
                    // Check if the game is still running so we don't waste time with delays when not needed
                    if ( running == false )
                        break;
                }
                tickCount++;
                
                // make the game run at the appropriate rate
                tick = System.currentTimeMillis() - tick;
                // Each pass is padded out to about 80 ms; a pass that already took 80 ms or more
                // only yields, so a slow update is not followed by a further wait.
                if ( tick < 80 )
                {
                    synchronized ( this )
                    {
                        // Waiting on this monitor lets another thread cut the wait short with
                        // notify on the same object.
                        wait( 80 - tick );
                    }
                }
                else
                    Thread.yield();
            }
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }
    }
    
    // Stop the game loop
    public void stopLoop() {
        running = false;
    }
    
    // Resets the tick counter so that updates resume once it passes 10 again
    public void setSpeed( int speed )
    {
        // A speed of 0 puts the counter at 10, so the next pass increments it to 11 and the pass
        // after that updates; a speed of 5 puts it at 5, giving six idle passes first.
        tickCount = 10 - speed;
    }
}
