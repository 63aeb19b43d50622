/*
 * Plays the hi-score flow end to end, with a fresh phone and an emptied RecordStore for each test.
 * gameOver forces a game over with a chosen score by editing the paused level's fields, then
 * confirms the result screen once the game's thread has built it. The tests drive the initials
 * editor with number keys and directions, and read the table's names and scores arrays by
 * reflection. The last test writes the table and restarts the phone without clearing the store, so
 * it can read the table back.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
* The hi-score jobs, played in the headless phone: initials entry and the table kept in the RecordStore.
*/
public class HiScoreJobsTest
{
	@Before
	public void setUp() throws Exception
	{
		// Starting per test empties the store, so each test sees the default table.
		Phone.start( Phone.MENU );
	}

	@After
	public void tearDown() throws Exception
	{
		Phone.stop();
	}

	/** Loses the last life with the given score and goes on from the game over screen. */
	private void gameOver( final int score ) throws Exception
	{
		FootballGame level = Phone.play();
		// The fields are set while the level is paused, then the soft key resumes it, and the
		// game's thread sees zero lives on its next update.
		Phone.pause();
		Phone.set( level, "roundScore", new Integer( score ) );
		Phone.set( level, "lives", new Integer( 0 ) );
		Phone.press( Phone.LEFT_SOFT );
		// FIRE is sent only after resultLines exist, so it reaches the finished game over screen.
		Phone.await( "the game over screen", new Phone.Check() { public boolean ok() {
			return Phone.state() == Phone.GAMEOVER && Phone.get( Phone.game, "resultLines" ) != null;
		} } );
		Phone.action( Canvas.FIRE );
	}

	private static String initials()
	{
		return ( String )Phone.get( Phone.game, "initials" );
	}

	private static HiScoreTable table()
	{
		return ( HiScoreTable )Phone.get( Phone.game, "hiScoreTable" );
	}

	@Test
	public void aRankedScoreAsksForInitialsAndStoresThem() throws Exception
	{
		// In the default table 3000 ranks at index 4, and initials start as "AAA".
		gameOver( 3000 );
		assertEquals( Phone.INITIALS, Phone.state() );
		assertEquals( "AAA", initials() );

		// Key 2 cycles A, B, C, so two presses turn the first letter to C. RIGHT then moves to the
		// second letter, key 3 sets the first letter on that key, and UP steps it once, which
		// gives "CEA".
		Phone.press( Canvas.KEY_NUM2 );
		Phone.press( Canvas.KEY_NUM2 );
		Phone.action( Canvas.RIGHT );
		Phone.press( Canvas.KEY_NUM3 );
		Phone.action( Canvas.UP );
		assertEquals( "CEA", initials() );

		Phone.action( Canvas.FIRE );
		assertEquals( Phone.HISCORE, Phone.state() );
		assertEquals( "CEA", ( ( String[] )Phone.get( table(), "names" ) )[ 4 ] );
		assertEquals( 3000, ( ( int[] )Phone.get( table(), "scores" ) )[ 4 ] );
	}

	@Test
	public void initialsKeysCycleTheirLettersAndTheCursorStaysInside() throws Exception
	{
		gameOver( 5000 );
		Phone.action( Canvas.RIGHT );
		// Each string is a key digit followed by the letters that successive presses give, ending
		// back at the key's first letter.
		String[] cycles = { "2BCA", "7PQRSP", "9WXYZW", "4GHIG", "6MNOM" };
		for ( int c = 0; c < cycles.length; c++ )
		{
			// Digit key codes are consecutive from KEY_NUM0, so adding the digit gives its key.
			int key = Canvas.KEY_NUM0 + ( cycles[ c ].charAt( 0 ) - '0' );
			for ( int i = 1; i < cycles[ c ].length(); i++ )
			{
				Phone.press( key );
				assertEquals( cycles[ c ].charAt( i ), initials().charAt( 1 ) );
			}
		}
		assertEquals( "a letter key does not move the cursor", 1, Phone.getInt( Phone.game, "initialsCursor" ) );

		// Two LEFTs from position 1 stop at 0; the cursor does not wrap.
		Phone.action( Canvas.LEFT );
		Phone.action( Canvas.LEFT );
		assertEquals( 0, Phone.getInt( Phone.game, "initialsCursor" ) );
		// UP steps through the character set, wraps from 'z' to '!', and DOWN wraps back.
		while ( initials().charAt( 0 ) != 'z' )
			Phone.action( Canvas.UP );
		Phone.action( Canvas.UP );
		assertEquals( '!', initials().charAt( 0 ) );
		Phone.action( Canvas.DOWN );
		assertEquals( 'z', initials().charAt( 0 ) );

		// Four RIGHTs from 0 stop at 2, the last of the three letters.
		for ( int i = 0; i < 4; i++ )
			Phone.action( Canvas.RIGHT );
		assertEquals( 2, Phone.getInt( Phone.game, "initialsCursor" ) );
	}

	@Test
	public void leavingTheTableWritesItAndTheNextStartReadsItBack() throws Exception
	{
		// Item 2 is the table. The arrays are edited once it is scrolling, leaving it writes them
		// to the store, and restart keeps that store; the untouched entry 9 still has its default.
		Phone.open( 2 );
		final int y = Phone.getInt( table(), "scrollY" );
		Phone.await( "the table to scroll", new Phone.Check() { public boolean ok() {
			return Phone.getInt( table(), "scrollY" ) < y - 10;
		} } );
		( ( String[] )Phone.get( table(), "names" ) )[ 0 ] = "XYZ";
		( ( int[] )Phone.get( table(), "scores" ) )[ 0 ] = 9000;
		Phone.action( Canvas.FIRE );
		assertEquals( Phone.MENU, Phone.state() );

		Phone.restart( Phone.MENU );
		assertEquals( "XYZ", ( ( String[] )Phone.get( table(), "names" ) )[ 0 ] );
		assertEquals( 9000, ( ( int[] )Phone.get( table(), "scores" ) )[ 0 ] );
		assertEquals( "JJJ", ( ( String[] )Phone.get( table(), "names" ) )[ 9 ] );
	}
}
