/*
 * Checks the menu's jobs on the headless phone, one phone per test, stopped in tearDown. The tests
 * go from the splash screens to each menu item and back, checking state numbers, private fields
 * and sampled pixels. One test instead builds GameScreen's private LoopTask by reflection, to
 * check how the frame loop waits for a task that has already run. The last test removes one game
 * data value, so starting a game fails into the error screen.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
* The menu's jobs, played in the headless phone: start, menu, rules, help, credits, quit, error screen.
*/
public class MenuJobsTest
{
	@After
	public void tearDown() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void startLoadsThenShowsBothSplashesThenTheMenu() throws Exception
	{
		// SPLASH is only reached once loading is complete; key 0 moves on to the second splash and
		// then to the menu.
		Phone.start( Phone.SPLASH );
		assertEquals( 100, Phone.getInt( Phone.game, "loadProgress" ) );
		assertEquals( 0xc0c0c0, Phone.pixel( GameScreen.getCenterX(), GameScreen.getCenterY() ) );

		Phone.press( Canvas.KEY_NUM0 );
		Phone.awaitState( Phone.SPLASH2 );
		Phone.press( Canvas.KEY_NUM0 );
		Phone.awaitState( Phone.MENU );
		// the state is set before the soft key hint
		Phone.await( "the OK hint", new Phone.Check() { public boolean ok() throws Exception {
			return "OK".equals( Phone.get( Phone.game, "leftHint" ) );
		} } );
	}

	@Test
	public void theGamesThreadGoesOnAtOnceWhenThePhoneRanItsFrameTaskFirst() throws Exception
	{
		// The no-argument constructor builds the task without a screen.
		Constructor<?> make = Class.forName( "GameScreen$LoopTask" ).getDeclaredConstructor();
		make.setAccessible( true );
		Runnable task = ( Runnable )make.newInstance();
		Method waitTick = task.getClass().getDeclaredMethod( "waitTick" );
		waitTick.setAccessible( true );

		// Running the task first means the tick has already happened, so waitTick must come back
		// at once, well under 500 ms.
		task.run();
		long start = System.currentTimeMillis();
		waitTick.invoke( task );
		assertTrue( "the frame waited for a task that had run", System.currentTimeMillis() - start < 500 );
	}

	@Test
	public void menuCursorWrapsAndFireOpensTheItem() throws Exception
	{
		Phone.start( Phone.MENU );
		// UP from the first of six items wraps to index 5, and DOWN wraps back to 0.
		Phone.action( Canvas.UP );
		assertEquals( 5, Phone.getInt( Phone.game, "menuIndex" ) );
		Phone.action( Canvas.DOWN );
		assertEquals( 0, Phone.getInt( Phone.game, "menuIndex" ) );
		Phone.open( 2 );
		assertEquals( Phone.HISCORE, Phone.state() );
	}

	@Test
	public void rulesShowTheBallColoursAndPickups() throws Exception
	{
		Phone.start( Phone.MENU );
		Phone.open( 1 );
		assertEquals( Phone.LEGEND, Phone.state() );

		// the legend's first row is the red ball (10 points), drawn at the right
		Image red = ( ( ImageCache )Phone.get( Phone.game, "imageCache" ) ).get( "football_bg_red0" );
		// The legend's seven rows, each one ball height plus 2, are centred on the screen, and the
		// sample is 4 pixels into the first row, 20 from the right edge.
		int top = GameScreen.getCenterY() - ( 7 * ( red.getHeight() + 2 ) ) / 2 + 1;
		assertEquals( 0xd02020, Phone.pixel( GameScreen.getScreenWidth() - 20, top + 4 ) );

		Phone.action( Canvas.FIRE );
		assertEquals( Phone.MENU, Phone.state() );
	}

	@Test
	public void helpShowsTheKeysAndPagesWithFire() throws Exception
	{
		Phone.start( Phone.MENU );
		Phone.open( 3 );
		assertEquals( Phone.HELP, Phone.state() );
		assertNotNull( ( ( ImageHolder )Phone.get( Phone.game, "numpad5Image" ) ).getImage() );

		int pages = 0;
		while ( Phone.state() == Phone.HELP )
		{
			// Renders the page before helpIndex is read.
			Phone.pixel( 0, 0 );
			int first = Phone.getInt( Phone.game, "helpIndex" );
			Phone.action( Canvas.FIRE );
			// Each FIRE either turns to a later page or leaves help, and leaving resets the page
			// to 0 for the next visit.
			if ( Phone.state() == Phone.HELP )
				assertTrue( Phone.getInt( Phone.game, "helpIndex" ) > first );
			pages++;
		}
		assertTrue( "help has more than one page", pages > 1 );
		assertEquals( Phone.MENU, Phone.state() );
		assertEquals( 0, Phone.getInt( Phone.game, "helpIndex" ) );
	}

	@Test
	public void creditsScroll() throws Exception
	{
		Phone.start( Phone.MENU );
		Phone.open( 4 );
		final CreditsScreen credits = ( CreditsScreen )Phone.get( Phone.game, "creditsScreen" );
		// The scroll position falling by more than 10 shows the credits are moving.
		final int y = Phone.getInt( credits, "scrollY" );
		Phone.await( "the credits to scroll", new Phone.Check() { public boolean ok() {
			return Phone.getInt( credits, "scrollY" ) < y - 10;
		} } );
		Phone.action( Canvas.FIRE );
		assertEquals( Phone.MENU, Phone.state() );
	}

	@Test
	public void quitAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception
	{
		Phone.start( Phone.MENU );
		Phone.open( 5 );
		assertEquals( Phone.EXITQUERY, Phone.state() );
		// On the quit question FIRE on the first choice answers no; DOWN then FIRE answers yes,
		// the game's thread ends within 10 seconds, and midpbase is no longer the current midlet.
		Phone.action( Canvas.FIRE );
		assertEquals( Phone.MENU, Phone.state() );

		Phone.open( 5 );
		Phone.action( Canvas.DOWN );
		Phone.action( Canvas.FIRE );
		Phone.thread.join( 10000 );
		assertFalse( Phone.thread.isAlive() );
		assertFalse( MIDletBridge.getCurrentMIDlet() instanceof midpbase );
	}

	@Test
	public void missingGameDataShowsTheErrorScreenAndAKeyEndsTheMidlet() throws Exception
	{
		Phone.start( Phone.MENU );
		// Removing level 1's background entry makes starting a game fail, which the game shows as
		// the error state with this first message; any key then ends the midlet.
		StringTable variables = ( StringTable )Phone.get( MainGame.class, "variables" );
		( ( Hashtable )Phone.get( variables, "table" ) ).remove( "LEVEL_1_BACKGROUNDIMAGE" );

		Phone.open( 0 );
		Phone.await( "the error's messages", new Phone.Check() { public boolean ok() {
			return Phone.state() == Phone.ERROR && "mainGame.update exception".equals( ( ( String[] )Phone.get( Phone.game, "errorMessages" ) )[ 0 ] );
		} } );
		assertEquals( 0x000080, Phone.pixel( GameScreen.getScreenWidth() - 1, GameScreen.getScreenHeight() / 2 ) );

		Phone.press( Canvas.KEY_NUM1 );
		Phone.thread.join( 10000 );
		assertFalse( Phone.thread.isAlive() );
	}
}
