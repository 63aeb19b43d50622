import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
* Starts midpbase in MicroEmulator's headless phone and drives it the way the phone does:
* keys go through GameScreen's key handlers, states are read from MainGame.
*/
final class Phone
{
	/**
	 * These must equal the values MainGame keeps in its state field, because state() compares
	 * against them directly.
	 */
	static final int	SPLASH		= 200;
	static final int	SPLASH2		= 300;
	static final int	MENU		= 400;
	static final int	HELP		= 500;
	static final int	PLAYLEVEL	= 700;
	static final int	LEVEL_INFO	= 800;
	static final int	HISCORE		= 900;
	static final int	INITIALS	= 1000;
	static final int	GAMEOVER	= 1100;
	static final int	FINISHED	= 1200;
	static final int	CREDITS		= 1300;
	static final int	LEGEND		= 1400;
	static final int	EXITQUERY	= 1500;
	static final int	INGAMEQUERY	= 1600;
	static final int	ERROR		= 1900;

	/**
	 * These are the soft keys' codes as GameScreen's key handlers receive them.
	 */
	static final int	LEFT_SOFT	= -6;
	static final int	RIGHT_SOFT	= -7;

	static GameScreen	screen;
	static MainGame		game;
	static Thread		thread;

	interface Check { boolean ok() throws Exception; }

	/** Starts the game on a phone with an empty RecordStore and waits for the given state. */
	static void start( int until ) throws Exception
	{
		// With "--rms file" the RecordStore lives under this directory, so deleting it starts the
		// game with an empty store.
		deleteStore( new File( System.getProperty( "user.home" ), ".microemulator" ) );
		restart( until );
	}

	/** Starts the game again on the same phone, keeping its RecordStore. */
	static void restart( final int until ) throws Exception
	{
		stop();
		// The system class loader makes the MIDlet's classes the same ones the tests use, so casts
		// and reflection reach the running game.
		Headless.main( new String[] { "--usesystemclassloader", "--rms", "file", "midpbase" } );
		// The MIDlet starts on the emulator's threads. This polls until its current screen is a
		// GameScreen with a game.
		await( "the game's screen", new Check() { public boolean ok() {
			Object m = MIDletBridge.getCurrentMIDlet();
			Object c = m instanceof midpbase ? Display.getDisplay( ( MIDlet )m ).getCurrent() : null;
			screen = c instanceof GameScreen ? ( GameScreen )c : null;
			game = screen == null ? null : screen.getGameState();
			return game != null;
		} } );
		thread = screen.thread;
		await( "state " + until, new Check() { public boolean ok() throws Exception {
			// Splashes are skipped with key 0 unless the caller waits for one. A key sent during
			// the cooldown would not be taken.
			if ( until != SPLASH && ( state() == SPLASH || state() == SPLASH2 ) && cooldown() == 0 )
				press( Canvas.KEY_NUM0 );
			return state() == until;
		} } );
	}

	static void stop() throws Exception
	{
		// This does nothing when no game runs, so tests may call it twice.
		if ( screen != null )
		{
			screen.stop();
			thread.join( 10000 );
			screen = null;
			game = null;
		}
	}

	private static void deleteStore( File f )
	{
		File[] files = f.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion.
		for ( int i = 0; files != null && i < files.length; i++ )
			deleteStore( files[ i ] );
		f.delete();
	}

	static void await( String what, Check c ) throws Exception
	{
		// This polls every 5 ms for up to 30 s. A failure names the state and the game's error
		// messages.
		long end = System.currentTimeMillis() + 30000;
		while ( !c.ok() )
		{
			if ( System.currentTimeMillis() > end )
				fail( "timed out waiting for " + what + " (state " + ( game == null ? "-" : state() + " " + java.util.Arrays.toString( ( String[] )get( game, "errorMessages" ) ) ) + ")" );
			Thread.sleep( 5 );
		}
	}

	static void awaitState( final int s ) throws Exception
	{
		await( "state " + s, new Check() { public boolean ok() { return state() == s; } } );
	}

	static int state()
	{
		return ( ( Integer )get( game, "state" ) ).intValue();
	}

	static int cooldown()
	{
		return ( ( Integer )get( game, "inputCooldown" ) ).intValue();
	}

	/** Presses and releases a key once the game takes keys again. */
	static void press( int keyCode ) throws Exception
	{
		// The game does not take keys while inputCooldown is set, so the press waits for it to
		// reach 0.
		await( "keys", new Check() { public boolean ok() { return cooldown() == 0; } } );
		screen.keyPressed( keyCode );
		screen.keyReleased( keyCode );
	}

	static void action( int gameAction ) throws Exception
	{
		press( screen.getKeyCode( gameAction ) );
	}

	/** Opens the main menu's item by moving the cursor down to it. */
	static void open( int item ) throws Exception
	{
		for ( int i = 0; i < item; i++ )
			action( Canvas.DOWN );
		action( Canvas.FIRE );
	}

	/** Starts level 1 and plays it. */
	static FootballGame play() throws Exception
	{
		open( 0 );
		awaitState( LEVEL_INFO );
		action( Canvas.FIRE );
		awaitState( PLAYLEVEL );
		return level();
	}

	/** Pauses the running level with the left soft key and lets the game's thread settle. */
	static void pause() throws Exception
	{
		press( LEFT_SOFT );
		// This leaves time for an update in flight to finish before the test changes the level's
		// fields.
		Thread.sleep( 200 );
	}

	/** The colour of a pixel of the screen as the game draws it now. */
	static int pixel( int x, int y )
	{
		Image img = Image.createImage( GameScreen.getScreenWidth(), GameScreen.getScreenHeight() );
		// The frame must have been drawn for the pixel to mean anything.
		assertTrue( "render", game.render( img.getGraphics() ) );
		int[] rgb = new int[ 1 ];
		img.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xffffff;
	}

	static FootballGame level()
	{
		return ( FootballGame )get( game, "levelManager" );
	}

	static int getInt( Object o, String name )
	{
		return ( ( Integer )get( o, name ) ).intValue();
	}

	static Object get( Object o, String name )
	{
		try
		{
			return field( o, name ).get( o );
		}
		catch ( IllegalAccessException e )
		{
			// Reflection failures fail the test as an AssertionError, so callers need not catch
			// them.
			throw new AssertionError( e );
		}
	}

	static void set( Object o, String name, Object value )
	{
		try
		{
			field( o, name ).set( o, value );
		}
		catch ( IllegalAccessException e )
		{
			throw new AssertionError( e );
		}
	}

	private static Field field( Object o, String name )
	{
		try
		{
			// A Class reads its own static field. getDeclaredField sees only fields declared by
			// that exact class, not inherited ones.
			Field f = ( o instanceof Class ? ( Class )o : o.getClass() ).getDeclaredField( name );
			f.setAccessible( true );
			return f;
		}
		catch ( NoSuchFieldException e )
		{
			throw new AssertionError( e );
		}
	}
}
