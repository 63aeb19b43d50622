/*
 * Checks a level's rules by driving the game's own FootballGame directly. The phone starts once
 * for the whole class and stays in the menu, so the test, and not the game's thread, advances the
 * level by calling update and keyReleased. setUp restarts the level with two balls that are not
 * due yet, and caches the player, the ball array, the screen's bottom edge and the ball step time.
 * Tests place balls with drop and move time on in whole steps. They read the results through
 * getters, through private fields read with Phone's reflection, and through the colour of a
 * painted pixel. Game data values are looked up by name, so the assertions follow the data rather
 * than fixed numbers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
* The rules of a level, on the game's own FootballGame: the phone sits in the menu while the test
* drives the level's updates and keys itself.
*/
public class FootballRulesTest
{
	/**
	 * One level manager for the whole class: every test gets the same instance, and start puts it
	 * back into a known state before each test.
	 */
	private FootballGame	level;
	private PlayerSprite	player;
	private Football[]		balls;
	private int				bottom;
	private int				step;		// the time of one ball step

	/**
	 * Runs once per class, so all tests share one phone and one game, and each test relies on
	 * setUp's start to undo what the last test did.
	 */
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start( Phone.MENU );
	}

	@AfterClass
	public static void stopPhone() throws Exception
	{
		Phone.stop();
	}

	@Before
	public void setUp()
	{
		level = Phone.level();
		// Every test begins with two far-off balls, no pickups and three lives; a test that needs
		// pickups calls start again with its own lists.
		start( "", "", "", "", 3 );
		player = ( PlayerSprite )Phone.get( level, "player" );
		balls = ( Football[] )Phone.get( level, "footballs" );
		bottom = GameScreen.getBottomEdge();
		// Passing this to update moves the level on by one ball step, which is the unit drop's
		// one-step offset is built on.
		step = var( "FOOTBALL_UPDATE_DELAY" );
	}

	/** Starts a level of two balls that are not due yet, with the given pickup times. */
	private void start( String bombs, String lifes, String boots, String slomos, int lives )
	{
		// The tests assert exact scores, so the counters are cleared before the level starts.
		level.resetCounters();
		// The arguments are the drop times, one lane per ball, background 0, the lives, and then
		// the bomb, life, boot and slow-motion spawn lists, in that order. A pickup entry is one
		// number whose last digit is its lane, so "10003;" drops at 10003 in lane 3.
		assertTrue( level.startLevel( "99990000;99990001;", "1;1;", 0, lives, bombs, lifes, boots, slomos ) );
	}

	private static int var( String name )
	{
		return MainGame.getIntVariable( name );
	}

	/** Puts a ball in play, one step above the given position, falling. */
	private Football drop( int i, int x, int y, int bounces )
	{
		// Reusing a slot from the level's own array keeps the ball inside the level's update and
		// paint loops; reset clears what the last test left on it.
		Football ball = balls[ i ];
		ball.reset();
		ball.x = x;
		// Two above with a fall speed of 2, so a single update(step) brings the ball to the given
		// y, where the test expects the contact.
		ball.y = y - 2;
		ball.fallSpeed = 2;
		// bounces is the count of hits already taken, and scoring depends on it: a ball at 2 that
		// leaves the screen scores two kicks, and a ball at 3 bursts.
		ball.bounces = bounces;
		return ball;
	}

	private int colourAt( int x, int y )
	{
		// Paints only the level into an off-screen image of screen size, so the check does not
		// depend on the game's own frame.
		Image img = Image.createImage( GameScreen.getScreenWidth(), GameScreen.getScreenHeight() );
		level.paint( img.getGraphics(), false );
		int[] rgb = new int[ 1 ];
		img.getRGB( rgb, 0, 1, x, y, 1, 1 );
		// getRGB returns ARGB, so the mask drops alpha to allow comparison with six-digit RGB
		// literals.
		return rgb[ 0 ] & 0xffffff;
	}

	private String popup()
	{
		return ( String )Phone.get( Phone.get( level, "popup" ), "text" );
	}

	@Test
	public void everyLevelsDataParsesIntoBallsInsideThePanel()
	{
		// The panel is split into eight lanes: lane n sits at n * cell, and its ball is drawn one
		// ball spacing to the left of that.
		int cell = GameScreen.getPanelWidth() / 8;
		int ball = ( ( ImageCache )Phone.get( Phone.game, "imageCache" ) ).get( "football_bg_white0" ).getWidth();
		String[] pickups = { "BOMB", "LIFE", "BOOT", "SLOWMO" };
		int possible = 0;
		int balls = 0;
		// Levels 11 to 13 are included because the hidden levels' data must parse too.
		for ( int n = 1; n <= 13; n++ )
		{
			String l = "LEVEL_" + n + "_";
			assertTrue( "level " + n, level.startLevel( MainGame.getVariable( l + "BALLDROPTIMES" ), MainGame.getVariable( l + "BALLDROP_POSITION" ),
					var( l + "BACKGROUNDIMAGE" ), 3, MainGame.getVariable( l + "BOMBPICKUPSPAWNTIMES" ), MainGame.getVariable( l + "LIFEPICKUPSPAWNTIMES" ),
					MainGame.getVariable( l + "BOOTPICKUPSPAWNTIMES" ), MainGame.getVariable( l + "SLOWMOPICKUPSPAWNTIMES" ) ) );
			int[] times = ( int[] )Phone.get( level, "spawnTimes" );
			int[] lanes = ( int[] )Phone.get( level, "spawnLanes" );
			// Ball n takes lane n, so both lists must be the same length; a missing lane would
			// leave a ball with no place to drop.
			assertEquals( "every ball has a lane in level " + n, MainGame.getVariable( l + "BALLDROP_POSITION" ).split( ";" ).length, times.length );
			// Each level must have more balls than the level before it.
			assertTrue( "more balls in level " + n, times.length > balls );
			balls = times.length;
			for ( int i = 0; i < times.length; i++ )
			{
				// Times must rise strictly, because balls drop in list order as the clock passes
				// each time.
				assertTrue( "times rise in level " + n, i == 0 || times[ i ] > times[ i - 1 ] );
				// The ball is drawn from lane * cell minus its width, so lane 0 would put it off
				// the panel's left edge whenever the image has any width.
				assertTrue( "lane inside in level " + n, lanes[ i ] * cell - ball >= 0 && lanes[ i ] * cell <= GameScreen.getPanelWidth() );
			}
			for ( int p = 0; p < pickups.length; p++ )
			{
				String[] drops = MainGame.getVariable( l + pickups[ p ] + "PICKUPSPAWNTIMES" ).split( ";" );
				for ( int i = 0; i < drops.length; i++ )
				{
					// The last digit of a pickup time is its lane, so 10003 gives lane 3; lane 0
					// and any lane at or beyond 8 cells are rejected.
					int lane = Integer.parseInt( drops[ i ] ) % 10;
					assertTrue( "pickup lane inside in level " + n, lane > 0 && lane * cell < GameScreen.getPanelWidth() );
				}
			}
			// Only levels 1 to 10 count toward the possible score, each ball being worth at most
			// three kicks before it bursts.
			if ( n <= 10 )
				possible += times.length * 3 * var( "BALL_KICK_POINTS" );
		}
		assertTrue( "a perfect run of levels 1-10 passes the gold cup", possible > 6500 );
		assertTrue( "the hidden levels can be unlocked", var( "UNLOCK_EXTRA_LEVELS_SCORE" ) <= possible );
	}

	@Test
	public void ballsDropAtTheirTimesInTheirLanesWhileTheFieldHasRoom()
	{
		// Six balls, ten time units apart and all in lane 4, are enough to fill the field before
		// the list runs out.
		assertTrue( level.startLevel( "10;20;30;40;50;60;", "4;4;4;4;4;4;", 0, 3, "", "", "", "" ) );
		level.update( step );
		assertFalse( balls[ 0 ].active );
		level.update( step );
		assertTrue( balls[ 0 ].active );
		// Lane 4 puts the ball's x at four eighths of the panel, less the spacing.
		assertEquals( 4 * GameScreen.getPanelWidth() / 8 - Phone.getInt( level, "ballSpacing" ), balls[ 0 ].x );
		// The possible score grows by three kicks for each ball that drops, not for each kick
		// made.
		assertEquals( 3 * var( "BALL_KICK_POINTS" ), level.getPossibleScore() );

		// Ten more steps would pass every drop time, but only MAX_FOOTBALLS balls may be in play
		// at once, so the possible score stops at that many.
		for ( int i = 0; i < 10; i++ )
			level.update( step );
		int max = var( "MAX_FOOTBALLS" );
		assertEquals( max * 3 * var( "BALL_KICK_POINTS" ), level.getPossibleScore() );
		// A full field stops elapsedTime, so the remaining balls wait for room and are not
		// skipped.
		int time = Phone.getInt( level, "elapsedTime" );
		level.update( step );
		assertEquals( "the clock waits while the field is full", time, Phone.getInt( level, "elapsedTime" ) );
	}

	@Test
	public void feetKneesAndHeadKickTheBallUpAndItChangesColour()
	{
		int x = player.getX();
		// Eighteen left of the player and 30 above the ground is the foot zone: the ball goes up
		// at the kick height, sideways to the left, and its hit count goes from 0 to 1.
		Football ball = drop( 0, x - 18, bottom - 30, 0 );
		// The sampled point lies 4 pixels inside the ball's drawn image; its colour shows the
		// ball's hit count before and after the kick.
		assertEquals( 0xf08020, colourAt( ball.x + 4, ball.y + 3 + 4 ) );
		level.update( step );
		assertEquals( var( "PLAYER_KICK_BALL_HEIGHT" ), ball.fallSpeed );
		assertEquals( -var( "PLAYER_KICK_BALL_OFFSET" ), ball.sideSpeed );
		assertEquals( 1, ball.bounces );
		assertEquals( 0xd02020, colourAt( ball.x + 4, ball.y + 3 + 4 ) );

		// Two right of the player and 45 up is the knee: the side speed is positive this time, and
		// one hit more takes bounces from 1 to 2.
		ball = drop( 0, x + 2, bottom - 45, 1 );
		level.update( step );
		assertEquals( var( "PLAYER_KNEE_BALL_HEIGHT" ), ball.fallSpeed );
		assertEquals( var( "PLAYER_KNEE_BALL_OFFSET" ), ball.sideSpeed );
		assertEquals( 2, ball.bounces );

		// At 74 up the head sends the ball straight up, with no side speed.
		ball = drop( 0, x - 8, bottom - 74, 0 );
		level.update( step );
		assertEquals( var( "PLAYER_HEADER_BALL_HEIGHT" ), ball.fallSpeed );
		assertEquals( 0, ball.sideSpeed );

		// Sixty to the side the ball meets nothing, so its fall speed stays positive.
		ball = drop( 0, x + 60, bottom - 45, 0 );
		level.update( step );
		assertTrue( "a ball beside the player falls on", ball.fallSpeed > 0 );
	}

	@Test
	public void aBallOutOfSightScoresTenPerHit()
	{
		// A ball at the right edge is out of sight after one step; with two hits it scores two
		// kicks, and the popup shows that sum as "20".
		drop( 0, GameScreen.getRightEdge(), 50, 2 );
		level.update( step );
		assertFalse( balls[ 0 ].active );
		assertEquals( 2 * var( "BALL_KICK_POINTS" ), level.getScore() );
		assertEquals( "20", popup() );

		// The left side also counts once a ball is 16 past the offset. One hit brings the running
		// score to three kicks, and both of the level's balls are now done.
		drop( 1, GameScreen.getOffsetX() - 16, 50, 1 );
		level.update( step );
		assertEquals( 3 * var( "BALL_KICK_POINTS" ), level.getScore() );
		// footballCount starts at the level's two balls and falls by one for each ball scored,
		// burst or lost.
		assertEquals( 0, level.getFootballCount() );
	}

	@Test
	public void aBallHitThreeTimesBurstsForThirty()
	{
		Football two = drop( 0, 100, 50, 2 );
		// The ball at 3 hits bursts at once and its explosion starts at frame 0, while the ball at
		// 2 stays in play; only the burst one is scored.
		Football three = drop( 1, 130, 50, 3 );
		level.update( step );
		assertTrue( two.active );
		assertFalse( three.active );
		assertEquals( 0, three.explosionFrame );
		assertEquals( 3 * var( "BALL_KICK_POINTS" ), level.getScore() );
		assertEquals( 1, level.getFootballCount() );
	}

	@Test
	public void aBallOnTheGroundCostsALife()
	{
		// Sixteen above the bottom, one step lands the ball. That costs one life, from 3 to 2, and
		// the ball counts as done, leaving one.
		drop( 0, 150, bottom - 16, 0 );
		level.update( step );
		assertEquals( 2, level.getLives() );
		assertEquals( 1, level.getFootballCount() );
		assertEquals( "-1 LEBEN", popup() );
	}

	private Pickup[] pickups()
	{
		// Indexed by pickup type in startLevel's order: 0 bomb, 1 life, 2 boot, 3 slow motion.
		return ( Pickup[] )Phone.get( level, "powerUps" );
	}

	/** Lets the pickup drop at its time and the player catch it. */
	private Pickup catchPickup( int type )
	{
		Pickup pickup = pickups()[ type ];
		// Each round moves the player under the pickup and advances 66 units. 500 rounds give
		// 33000 units, well past a spawn time of 10003.
		for ( int i = 0; i < 500 && !pickup.isCollected(); i++ )
		{
			Phone.set( player, "x", Phone.get( pickup, "x" ) );
			level.update( 66 );
		}
		assertTrue( "caught", pickup.isCollected() );
		return pickup;
	}

	@Test
	public void anExtraLifeAddsALifeUpToFive()
	{
		start( "", "10003;", "", "", 3 );
		catchPickup( 1 );
		// One more update is needed after the catch before the life shows in getLives.
		level.update( 66 );
		assertEquals( 4, level.getLives() );

		// Starting with five lives, the catch leaves five, so lives stop at five.
		start( "", "10003;", "", "", 5 );
		catchPickup( 1 );
		level.update( 66 );
		assertEquals( 5, level.getLives() );
	}

	@Test
	public void theBombBurstsAndScoresEveryBallOnTheField()
	{
		start( "10003;", "", "", "", 3 );
		Pickup bomb = catchPickup( 0 );
		Football one = drop( 0, 100, 40, 1 );
		Football two = drop( 1, 130, 60, 2 );
		// Releasing 5 fires the held bomb. Every active ball bursts whatever its hit count, the
		// score is three header points, both of the level's balls are done, and the bomb is spent.
		level.keyReleased( Canvas.KEY_NUM5, 0 );
		assertFalse( one.active || two.active );
		assertEquals( 0, one.explosionFrame );
		assertEquals( 3 * var( "BALL_HEADER_POINTS" ), level.getScore() );
		assertEquals( 0, level.getFootballCount() );
		assertFalse( bomb.isCollected() );
	}

	@Test
	public void theBootGivesPowerShotsOnceFireActivatesIt()
	{
		start( "", "", "10003;", "", 3 );
		Pickup boot = catchPickup( 2 );
		int x = player.getX();
		Football ball = drop( 0, x + 2, bottom - 45, 0 );
		level.update( step );
		// A caught boot changes nothing yet: the knee still gives its normal height.
		assertEquals( "not yet active", var( "PLAYER_KNEE_BALL_HEIGHT" ), ball.fallSpeed );

		// The fire release arrives as key code -5 with the FIRE game action. Its active time
		// starts at BOOT_PICKUP_LASTTIME, and the knee then gives the power shot height.
		level.keyReleased( -5, Canvas.FIRE );
		assertEquals( var( "BOOT_PICKUP_LASTTIME" ), boot.getActiveTime() );
		ball = drop( 0, x + 2, bottom - 45, 0 );
		level.update( step );
		assertEquals( var( "PLAYER_KNEE_BALL_HEIGHT_POWERSHOT" ), ball.fallSpeed );
	}

	@Test
	public void theEggTimerSlowsTheBallsForItsTime()
	{
		start( "", "", "", "10003;", 3 );
		catchPickup( 3 );
		level.keyReleased( Canvas.KEY_NUM5, 0 );
		// Starting 200 above the top, twenty steps of falling let the ball reach its top speed,
		// which slow motion caps at FOOTBALL_MAX_FALL_RATE_SLOMO.
		Football ball = drop( 0, 150, -200, 0 );
		for ( int i = 0; i < 20; i++ )
			level.update( step );
		assertEquals( var( "FOOTBALL_MAX_FALL_RATE_SLOMO" ), ball.fallSpeed );

		// Running as many steps as the slow motion lasts uses it up, so a fresh ball is back at
		// the normal top rate.
		for ( int i = 0; i < var( "SLOMO_PICKUP_LASTTIME" ); i++ )
			level.update( step );
		ball = drop( 0, 150, -200, 0 );
		for ( int i = 0; i < 20; i++ )
			level.update( step );
		assertEquals( var( "FOOTBALL_MAX_FALL_RATE" ), ball.fallSpeed );
	}

	@Test
	public void aHeldPickupBlocksOthersButNotAnExtraLife()
	{
		// The boot and the slow motion both spawn at 10003, and the life at 20003. After the boot
		// is caught, 200 rounds of 66 (13200 units) pass both spawn times. The slow motion is
		// never collected, but the life still is, taking lives from 3 to 4.
		start( "", "20003;", "10003;", "10003;", 3 );
		catchPickup( 2 );
		Pickup slomo = pickups()[ 3 ];
		for ( int i = 0; i < 200; i++ )
			level.update( 66 );
		assertFalse( slomo.isCollected() );
		assertEquals( 4, level.getLives() );
	}
}
