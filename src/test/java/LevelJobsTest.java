/*
 * Runs real levels on the game's own thread in the headless phone, starting a fresh phone and
 * level 1 for each test. To force an outcome, a test pauses with the left soft key, edits private
 * fields of the level or game by reflection while the thread is held, and resumes with the same
 * key. It then waits for the state the game's thread reaches. endLevel ends a level this way with
 * a chosen score. awaitEnd waits for the end screen's rank line and, when asked, samples the cup's
 * pixel colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
* The jobs of a running level, played in the headless phone: play, level order, hidden levels,
* pickups, pause and quit, game over, game finished, the phone's pause.
*/
public class LevelJobsTest
{
	private FootballGame level;

	@Before
	public void setUp() throws Exception
	{
		Phone.start( Phone.MENU );
		level = Phone.play();
	}

	@After
	public void tearDown() throws Exception
	{
		Phone.stop();
	}

	private Football[] balls()
	{
		return ( Football[] )Phone.get( level, "footballs" );
	}

	/** Ends the paused level with the given score by emptying its balls, then resumes it. */
	private void endLevel( int currentLevel, int score ) throws Exception
	{
		// currentLevel decides what follows the level; 10 with enough score leads to the hidden
		// levels, and 13 is the last.
		Phone.set( Phone.game, "currentLevel", new Integer( currentLevel ) );
		Phone.set( level, "savedScore", new Integer( 0 ) );
		Phone.set( level, "roundScore", new Integer( score ) );
		// Emptying footballCount is what ends the level on its next update; the score fields are
		// set first so the end is judged on the given score.
		Phone.set( level, "footballCount", new Integer( 0 ) );
		Phone.press( Phone.LEFT_SOFT );
	}

	/** Waits for the game's thread to finish the screen that ends the game: its rank text and cup. */
	private void awaitEnd( final String rank, final int cupColour ) throws Exception
	{
		Phone.await( "rank " + rank, new Phone.Check() { public boolean ok() {
			String[] lines = ( String[] )Phone.get( Phone.game, "resultLines" );
			// The game's thread builds resultLines, whose first line is the rank text.
			return lines != null && lines[ 0 ].equals( rank );
		} } );
		// A colour of 0 skips the cup check. Otherwise the pixel is sampled only after the cup
		// image has loaded, or it would read the background.
		if ( cupColour != 0 )
		{
			Phone.await( "the cup", new Phone.Check() { public boolean ok() {
				ImageHolder cup = ( ImageHolder )Phone.get( Phone.game, "cupImage" );
				return cup != null && cup.getImage() != null;
			} } );
			assertEquals( cupColour, Phone.pixel( GameScreen.getCenterX(), GameScreen.getOffsetY() + 4 ) );
		}
	}

	@Test
	public void aLevelDropsBallsThatThePlayerKicksOrLoses() throws Exception
	{
		assertEquals( 1, Phone.getInt( Phone.game, "currentLevel" ) );
		assertEquals( 3, level.getLives() );
		// No key is pressed, so this waits for a ball that lands on the player and goes back up:
		// active, hit at least once and moving upward.
		Phone.await( "a kicked ball", new Phone.Check() { public boolean ok() {
			Football[] balls = balls();
			for ( int i = 0; i < balls.length; i++ )
				if ( balls[ i ].active && balls[ i ].bounces > 0 && balls[ i ].fallSpeed < 0 )
					return true;
			return false;
		} } );
		// Left alone, a later ball reaches the ground and lives go from 3 to 2.
		Phone.await( "a lost life", new Phone.Check() { public boolean ok() { return level.getLives() == 2; } } );
		assertEquals( "-1 LEBEN", Phone.get( Phone.get( level, "popup" ), "text" ) );

		final PlayerSprite player = ( PlayerSprite )Phone.get( level, "player" );
		final int x = player.getX();
		// Holding 6 through the screen's own handler moves the player right; the key is released
		// afterwards so it is not still held when the test ends.
		Phone.screen.keyPressed( Canvas.KEY_NUM6 );
		Phone.await( "the player to move right", new Phone.Check() { public boolean ok() { return player.getX() > x; } } );
		Phone.screen.keyReleased( Canvas.KEY_NUM6 );
	}

	@Test
	public void levelsFollowInOrderWithTheirOwnData() throws Exception
	{
		// A static array, indexed by each level's LEVEL_n_BACKGROUNDIMAGE value.
		String[] backgrounds = ( String[] )Phone.get( FootballGame.class, "backgroundPaths" );
		for ( int n = 1; n <= 10; n++ )
		{
			String times = MainGame.getVariable( "LEVEL_" + n + "_BALLDROPTIMES" );
			assertEquals( "balls of level " + n, times.split( ";" ).length, ( ( int[] )Phone.get( level, "spawnTimes" ) ).length );
			String background = backgrounds[ MainGame.getIntVariable( "LEVEL_" + n + "_BACKGROUNDIMAGE" ) ];
			// The top-left pixel of the loaded file and of the level's background stand in for the
			// whole image.
			assertEquals( "background of level " + n, colour( Image.createImage( background ) ), colour( ( Image )Phone.get( level, "background" ) ) );

			Phone.pause();
			Phone.set( level, "footballCount", new Integer( 0 ) );
			Phone.press( Phone.LEFT_SOFT );
			// After level 10 with a score of 0, which is below the unlock score, there is no level
			// info screen and the game goes to FINISHED.
			if ( n == 10 )
				break;
			Phone.awaitState( Phone.LEVEL_INFO );
			assertEquals( n + 1, Phone.getInt( Phone.game, "currentLevel" ) );
			Phone.action( Canvas.FIRE );
			Phone.awaitState( Phone.PLAYLEVEL );
		}
		Phone.awaitState( Phone.FINISHED );
	}

	private static int colour( Image img )
	{
		int[] rgb = new int[ 1 ];
		// Unlike Phone.pixel this keeps alpha, which is fine because both sides are read the same
		// way.
		img.getRGB( rgb, 0, 1, 0, 0, 1, 1 );
		return rgb[ 0 ];
	}

	@Test
	public void hiddenLevelsFollowLevelTenOnlyAtTheUnlockScore() throws Exception
	{
		int unlock = MainGame.getIntVariable( "UNLOCK_EXTRA_LEVELS_SCORE" );
		assertTrue( "unlock score below the gold cup", unlock > 0 && unlock < 6500 );

		Phone.pause();
		// Exactly the unlock score opens level 11, and ten less finishes the game, so the check is
		// at least, not more than.
		endLevel( 10, unlock );
		Phone.awaitState( Phone.LEVEL_INFO );
		assertEquals( 11, Phone.getInt( Phone.game, "currentLevel" ) );

		Phone.action( Canvas.FIRE );
		Phone.awaitState( Phone.PLAYLEVEL );
		Phone.pause();
		endLevel( 10, unlock - 10 );
		Phone.awaitState( Phone.FINISHED );
	}

	@Test
	public void aCaughtBombBurstsEveryBallOnTheField() throws Exception
	{
		Phone.pause();
		String bomb = MainGame.getVariable( "LEVEL_1_BOMBPICKUPSPAWNTIMES" );
		// The bomb's first spawn time, taken from the text before the first ';'.
		int time = Integer.parseInt( bomb.substring( 0, bomb.indexOf( ';' ) ) );
		int[] spawns = ( int[] )Phone.get( level, "spawnTimes" );
		int due = 0;
		// spawnIndex skips the balls due before that time, so setting the clock forward does not
		// drop them all at once.
		while ( spawns[ due ] < time )
			due++;
		Phone.set( level, "spawnIndex", new Integer( due ) );
		// Starting 10 units early makes the bomb drop within the next few updates.
		Phone.set( level, "elapsedTime", new Integer( time - 10 ) );
		final Pickup pickup = ( ( Pickup[] )Phone.get( level, "powerUps" ) )[ 0 ];
		Phone.press( Phone.LEFT_SOFT );
		Phone.await( "the bomb to drop", new Phone.Check() { public boolean ok() { return Phone.getInt( pickup, "remainingTime" ) > 0; } } );
		// A quarter of the image width added to x gives the lane's line, so a time ending in 3
		// puts it at 3 cells.
		int x = Phone.getInt( pickup, "x" ) + Phone.getInt( pickup, "imageWidth" ) / 4;
		assertEquals( "the time's last digit is the lane", GameScreen.getPanelWidth() / 8 * ( time % 10 ), x );

		Phone.pause();
		// With the player 8 to the left of that line and the pickup already at its fall limit, the
		// next update catches it.
		Phone.set( Phone.get( level, "player" ), "x", new Integer( x - 8 ) );
		Phone.set( pickup, "y", Phone.get( pickup, "fallLimit" ) );
		Phone.press( Phone.LEFT_SOFT );
		Phone.await( "the bomb caught", new Phone.Check() { public boolean ok() { return pickup.isCollected(); } } );
		// The bomb is only worth testing with a ball in play, so the test waits for one below the
		// top.
		Phone.await( "a ball on the field", new Phone.Check() { public boolean ok() {
			Football[] balls = balls();
			for ( int i = 0; i < balls.length; i++ )
				if ( balls[ i ].active && balls[ i ].y > 0 )
					return true;
			return false;
		} } );

		int count = level.getFootballCount();
		// Releasing 5 uses the bomb. Every ball is inactive afterwards, fewer balls are left to
		// play, and the bomb is spent.
		Phone.press( Canvas.KEY_NUM5 );
		for ( int i = 0; i < balls().length; i++ )
			assertFalse( balls()[ i ].active );
		assertTrue( level.getFootballCount() < count );
		assertFalse( pickup.isCollected() );
	}

	@Test
	public void softKeysPauseAndQuitTheLevel() throws Exception
	{
		// The left soft key toggles the pause; the right opens the in-game question, where FIRE on
		// the first choice returns to play and DOWN then FIRE quits to the menu.
		Phone.press( Phone.LEFT_SOFT );
		assertTrue( ( ( Boolean )Phone.get( Phone.game, "paused" ) ).booleanValue() );
		Phone.press( Phone.LEFT_SOFT );
		assertFalse( ( ( Boolean )Phone.get( Phone.game, "paused" ) ).booleanValue() );

		Phone.press( Phone.RIGHT_SOFT );
		assertEquals( Phone.INGAMEQUERY, Phone.state() );
		Phone.action( Canvas.FIRE );
		assertEquals( Phone.PLAYLEVEL, Phone.state() );

		Phone.press( Phone.RIGHT_SOFT );
		Phone.action( Canvas.DOWN );
		Phone.action( Canvas.FIRE );
		assertEquals( Phone.MENU, Phone.state() );
	}

	@Test
	public void theLastLifeLostEndsTheGameWithARank() throws Exception
	{
		Phone.pause();
		// Zero lives with 2500 points gives a game over; the rank text depends on the score, and
		// the score is kept.
		Phone.set( level, "roundScore", new Integer( 2500 ) );
		Phone.set( level, "lives", new Integer( 0 ) );
		Phone.press( Phone.LEFT_SOFT );
		Phone.awaitState( Phone.GAMEOVER );
		awaitEnd( "Nicht schlecht. Du", 0 );
		assertEquals( 2500, level.getScore() );
	}

	@Test
	public void theLastLifeLostInAHiddenLevelFinishesTheGameWithTheBronzeCup() throws Exception
	{
		Phone.pause();
		// Losing the last life in a hidden level finishes the game instead of ending it, and shows
		// the cup colour for the bronze.
		Phone.set( Phone.game, "currentLevel", new Integer( 11 ) );
		Phone.set( level, "lives", new Integer( 0 ) );
		Phone.press( Phone.LEFT_SOFT );
		Phone.awaitState( Phone.FINISHED );
		awaitEnd( "Gute Arbeit", 0xcd7f32 );
	}

	@Test
	public void theLastLevelFinishesTheGameWithACupByScore() throws Exception
	{
		Phone.pause();
		// Level 13 with 6600, above the 6500 of the gold cup, finishes the game with the gold
		// cup's colour.
		endLevel( 13, 6600 );
		Phone.awaitState( Phone.FINISHED );
		awaitEnd( "Spuklegende!", 0xffd700 );
	}

	@Test
	public void thePhonePausesTheLevel() throws Exception
	{
		// The midlet's pauseApp pauses the level, and startApp does not resume it; only the soft
		// key does. hideNotify pauses it again.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue( ( ( Boolean )Phone.get( Phone.game, "paused" ) ).booleanValue() );
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue( ( ( Boolean )Phone.get( Phone.game, "paused" ) ).booleanValue() );

		Phone.press( Phone.LEFT_SOFT );
		Phone.screen.hideNotify();
		assertTrue( ( ( Boolean )Phone.get( Phone.game, "paused" ) ).booleanValue() );
	}
}
