/*
 * Runs the game's screens as a state machine driven by three entry points: update advances timed
 * and gameplay-driven states once per tick, render draws the current state and then the border
 * frame, and keyDown/keyUp turn key presses into transitions. Every transition goes through
 * setState, which frees the images the new state does not ask for, loads the ones it does, and
 * passes a menu mode to GameScreen. init only picks fonts and enters the loading state. The next
 * update then builds the static variables table, the image cache, the FootballGame level manager
 * and the high-score table. Level parameters are read from the variables table under keys built
 * from the current level number.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGame
{
	// game states
	private static final int	STATE_LOADING		= 100;
	private static final int	STATE_SPLASH		= 200;
	private static final int	STATE_SPLASH2		= 300;
	private static final int	STATE_MENU			= 400;
	private static final int	STATE_HELP			= 500;
	private static final int	STATE_LOAD_LEVEL	= 600;
	private static final int	STATE_PLAYLEVEL		= 700;
	private static final int	STATE_LEVEL_INFO	= 800;
	private static final int	STATE_HISCORE		= 900;
	private static final int	STATE_INITIALSCREEN	= 1000;
	private static final int	STATE_GAMEOVER		= 1100;
	private static final int	STATE_GAMEFINISHED	= 1200;
	private static final int	STATE_CREDITS		= 1300;
	private static final int	STATE_LEGEND		= 1400;
	private static final int	STATE_EXITQUERY		= 1500;
	private static final int	STATE_INGAMEQUERY	= 1600;
	private static final int	STATE_QUIT			= 1800;
	private static final int	STATE_ERROR			= 1900;

	// menu modes passed on to the game screen
	private static final int	MENU_NONE			= 0;
	private static final int	MENU_INGAMEMENU		= 1;
	private static final int	MENU_GAMEMENU		= 2;
	private static final int	MENU_INITIALSCREEN	= 3;

	/**
	 * Score needed after level 10 to go on to levels 11 to 13. It is read from the variables table
	 * during loading and shown on the help, level-info and game-over screens.
	 */
	private int			extraLevelsScore = 0;

	private GameScreen	gameScreen;
	private FootballGame	levelManager;

	private CreditsScreen	creditsScreen;
	private HiScoreTable	hiScoreTable;

	/**
	 * Static so the static getVariable and getIntVariable can reach it. It is null before
	 * loadResources and after release.
	 */
	private static StringTable	variables;
	/**
	 * Rows drawn on the error screen, one per font height from the top-left corner. Each path that
	 * enters STATE_ERROR replaces it.
	 */
	private String[]			errorMessages = new String[] { "No Error" };

	private int					state = 0;
	/**
	 * Countdown in update calls for the two splash screens; a key release sets it to 0 to skip
	 * ahead.
	 */
	private int					timer;

	private Image		splashImage;
	private Image		secondSplashImage;

	/**
	 * Guards loadControlImages and unloadControlImages, so the six key images and the credits
	 * screen are created once and freed once however often setState asks for them.
	 */
	private boolean		menuLoaded = false;
	private ImageHolder	logoImage;
	private ImageHolder	menuBackImage;
	private ImageHolder	pumpkinCupImage;
	private ImageHolder	cursorImage;

	private ImageHolder	joyDownImage;
	private ImageHolder	joyLeftImage;
	private ImageHolder	joyRightImage;

	private ImageHolder	numpad4Image;
	private ImageHolder	numpad5Image;
	private ImageHolder	numpad6Image;

	private ImageHolder	cupImage;
	/**
	 * Rank message picked in update when a game ends, then joined into one "RANG:" line by render.
	 */
	private String[]	resultLines;

	private static String[]		menuItems =
	{
			"Start",
			"Spielregeln",
			"Hi-Scores", "Hilfe",
			"Credits",
			"Beenden"
	};

	/**
	 * Indexed directly by currentLevel, so entry 0 is filler and the last entry is for level 13,
	 * the highest level update lets a game reach.
	 */
	private String[] 			levelHints =
	{
			"",
			"[Totenholz]",
			"[Totenholz]",
			"[Garten der Gespenster]",
			"[Garten der Gespenster]",
			"[Koboldenfriedhof]",
			"[Koboldenfriedhof]",
			"[Verhextes Haus]",
			"[Verhextes Haus]",
			"[Spukender Sumpf]",
			"[Spukender Sumpf]",
			"[Geheimer Level]\n[Grotte des Kürbisses]",
			"[Geheimer Level]\n[Grotte des Kürbisses]",
			"[Geheimer Level]\n[Grotte des Kürbisses]"
	};

	/**
	 * Shared cursor: a main-menu row (0 to 5) in STATE_MENU, and 0 for the first choice or 1 for
	 * the second in the two yes/no queries.
	 */
	private int		menuIndex;
	/**
	 * Character position being edited in initials, kept between 0 and initials.length() - 1 by the
	 * LEFT/RIGHT handling.
	 */
	private int		initialsCursor = 0;
	private String	initials;
	private int		currentLevel;

	private boolean	paused = false;

	private boolean drawOverlay = false;

	private int		loadProgress = 0;

	private Font	textFont = Font.getDefaultFont();
	private Font	initialsFont;
	private Font	titleFont;

	/**
	 * helpIndex is the first help line of the page on screen. helpPageEnd is written by render
	 * with the first line that did not fit, and keyUp uses it to turn the page.
	 */
	private int	helpIndex = 0;
	private int	helpPageEnd = 0;

	private ImageCache imageCache;

	/**
	 * Number of rendered frames during which every key event is dropped. render decrements it, and
	 * confirm actions set it to 5 so the next few key events are ignored after a screen change.
	 */
	private int inputCooldown;

	/**
	 * Labels drawn by drawFrame in the bottom corners; an empty string means nothing is drawn on
	 * that side.
	 */
	private String rightHint = "";
	private String leftHint = "";

	/**
	 * Does no work; init must run before update or render, because both use gameScreen and the
	 * fonts it sets.
	 */
	MainGame()
	{
	}

	/**
	 * Fonts are fetched first; if that throws, the error screen is set up and loading never
	 * starts. Otherwise the heavy loading is left to the next update call in STATE_LOADING, so the
	 * loading screen can be painted at 0% first.
	 */
	public final void init( GameScreen _ui )
	{
		gameScreen = _ui;

		try
		{
			textFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
			initialsFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		}
		catch ( Exception e )
		{
			errorMessages = new String[ 2 ];
			errorMessages[ 0 ] = "Error creating fonts";
			errorMessages[ 1 ] = e.toString();
			setState( STATE_ERROR );
			return;
		}

		loadProgress = 0;
		setState( STATE_LOADING );
		gameScreen.repaint();
	}

	/**
	 * Runs inside one update call in STATE_LOADING. It raises loadProgress and requests a repaint
	 * between steps, and ends by moving to STATE_SPLASH, or to STATE_ERROR if the level manager
	 * fails to initialise. Because update's try block surrounds it, any exception here also ends
	 * on the error screen.
	 */
	private final void loadResources()
	{
		variables = new StringTable();
		variables.load( "variables.mob" );

		loadProgress = 10;
		gameScreen.repaint();
		// getIntVariable parses with Integer.parseInt, so a non-numeric entry throws here and
		// update's catch shows the error screen.
		extraLevelsScore = getIntVariable( "UNLOCK_EXTRA_LEVELS_SCORE" );

		// Room for 30 entries; 14 are added below. The keys are what the legend screen later
		// fetches with imageCache.get.
		imageCache = new ImageCache();
		imageCache.allocate( 30 );
		imageCache.add( "/football/football_white0.png", "football_bg_white0" );
		imageCache.add( "/football/football_yellow0.png", "football_bg_yellow0" );
		imageCache.add( "/football/football_orange0.png", "football_bg_orange0" );
		imageCache.add( "/football/football_red0.png", "football_bg_red0" );

		loadProgress = 20;
		gameScreen.repaint();

		imageCache.add( "/gui/gui-locator.png", "gui_arrow_up" );
		imageCache.add( "/gui/gui-health.png", "gui_heart_filled" );
		imageCache.add( "/gui/pickup-boot.png", "gui_pickup_boot" );
		imageCache.add( "/gui/pickup-nuke.png", "gui_pickup_nuke" );
		imageCache.add( "/gui/pickup-eggtimer.png", "gui_pickup_time" );
		imageCache.add( "/gui/pickup-health.png", "gui_pickup_heart" );
		imageCache.add( "/gui/gui-balls.png", "gui_balls_left" );
		imageCache.add( "/gui/gui-nuke.png", "gui_pickup_nuke_invent" );
		imageCache.add( "/gui/gui-boot.png", "gui_pickup_boot_invent" );
		imageCache.add( "/gui/gui-eggtimer.png", "gui_pickup_time_invent" );

		// Menu and exit-query cursor, loaded from the same file as the orange ball. It is kept
		// outside the cache, and only release frees it.
		cursorImage = new ImageHolder();
		cursorImage.load( "/football/football_orange0.png" );

		System.gc();

		loadProgress = 30;
		gameScreen.repaint();

		System.gc();

		// The level manager receives the shared cache. A false result sets STATE_ERROR, and the
		// early return keeps loadResources from overwriting that state with STATE_SPLASH.
		levelManager = new FootballGame();
		if ( levelManager.init( gameScreen, imageCache ) == false )
		{
			errorMessages = null;
			errorMessages = new String[ 1 ];
			errorMessages[ 0 ] = "m_levelManager::create() failed";
			setState( STATE_ERROR );
			return;
		}

		loadProgress = 60;
		gameScreen.repaint();

		hiScoreTable = new HiScoreTable();
		hiScoreTable.init();
		hiScoreTable.readRecords();

		// With the post-decrement check in update, a timer of 25 holds the splash for 26 calls:
		// the checks see 25, 24, … 0, and only 0 passes.
		timer = 25;
		// A missing splash image is tolerated; the splash state then draws a plain white screen.
		try
		{
			splashImage = Image.createImage( "/playerX-splash.png" );
		}
		catch( Exception e )
		{
		}

		loadProgress = 100; 
		gameScreen.repaint();
		setState( STATE_SPLASH );
	}

	/**
	 * Only the level number and pause flag are reset; lives and counters are reset by loadLevel
	 * when it sees level 1.
	 */
	final void resetGame()
	{
		currentLevel = 1;
		paused = false;
	}

	/**
	 * STATE_QUIT is set and painted first, so the quit message shows while resources are released.
	 * That setState call already drops the back, logo and cup images and the control images,
	 * because STATE_QUIT asks for none. Each later step checks for null before releasing and then
	 * nulls the field.
	 */
	public final void release()
	{
		setState( STATE_QUIT );

		gameScreen.repaint();

		if ( menuBackImage != null )
		{
			menuBackImage.unload();
			menuBackImage = null;
		}

		if ( hiScoreTable != null )
		{
			hiScoreTable.release();
			hiScoreTable = null;
		}

		unloadControlImages();

		splashImage = null;
		secondSplashImage = null;

		if ( levelManager != null )
		{
			levelManager.release();
			levelManager = null;
		}

		if ( variables != null )
		{
			variables.clear();
			variables = null;
		}
		
		if ( imageCache != null )
		{
			imageCache.clear();
			imageCache = null;
		}

		if ( cursorImage != null )
		{
			cursorImage.unload();
			cursorImage = null;
		}
	}

	/**
	 * Creates the three joystick and three keypad images drawn on the first help page, and the
	 * credits screen, the first time a state needs them. It returns true on every path.
	 */
	public final boolean loadControlImages()
	{
		if ( menuLoaded == false )
		{
			joyDownImage = new ImageHolder();
			joyLeftImage = new ImageHolder();
			joyRightImage = new ImageHolder();

			numpad4Image = new ImageHolder();
			numpad5Image = new ImageHolder();
			numpad6Image = new ImageHolder();

			joyDownImage.load( "/gui/joy-down.png" );
			joyLeftImage.load( "/gui/joy-left.png" );
			joyRightImage.load( "/gui/joy-right.png" );

			numpad4Image.load( "/gui/numpad4.png" );
			numpad5Image.load( "/gui/numpad5.png" );
			numpad6Image.load( "/gui/numpad6.png" );

			creditsScreen = new CreditsScreen();
			creditsScreen.loadCredits();

			menuLoaded = true;
		}

		return true;
	}

	/**
	 * Also drops pumpkinCupImage, so setState reloads the pumpkin cup after calling this when the
	 * new state wants it.
	 */
	public final boolean unloadControlImages()
	{
		if ( menuLoaded == true )
		{
			menuLoaded = false;

			if ( joyDownImage != null )
			{
				joyDownImage.unload();
				joyDownImage = null;
			}

			if ( joyLeftImage != null )
			{
				joyLeftImage.unload();
				joyLeftImage = null;
			}

			if ( joyRightImage != null )
			{
				joyRightImage.unload();
				joyRightImage = null;
			}

			if ( numpad4Image != null )
			{
				numpad4Image.unload();
				numpad4Image = null;
			}

			if ( numpad5Image != null )
			{
				numpad5Image.unload();
				numpad5Image = null;
			}

			if ( numpad6Image != null )
			{
				numpad6Image.unload();
				numpad6Image = null;
			}

			if ( pumpkinCupImage != null )
			{
				pumpkinCupImage.unload();
				pumpkinCupImage = null;
			}

			if ( creditsScreen != null )
			{
				creditsScreen.unload();
				creditsScreen = null;
			}

			System.gc();
		}

		return true;
	}

	/**
	 * Reads the parameters for currentLevel from the variables table, for example
	 * "LEVEL_3_BOMBPICKUPSPAWNTIMES" for level 3, and starts the level. Level 1 resets counters
	 * and starts with 3 lives; later levels carry over the level manager's remaining lives. A
	 * false result from startLevel leaves the state at STATE_ERROR.
	 */
	private final boolean loadLevel()
	{
		System.gc();

		if ( currentLevel == 1 )
			levelManager.resetCounters();

		String ballDropTimes = getVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_BALLDROPTIMES" );
		String ballDropPositions = getVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_BALLDROP_POSITION" );
		String bombTiming = getVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_BOMBPICKUPSPAWNTIMES" );
		String lifeTiming = getVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_LIFEPICKUPSPAWNTIMES" );
		String bootTiming = getVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_BOOTPICKUPSPAWNTIMES" );
		String	slomoTiming = getVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_SLOWMOPICKUPSPAWNTIMES" );
		int backgroundIndex = getIntVariable( "LEVEL_" + Integer.toString( currentLevel ) + "_BACKGROUNDIMAGE" );
		int lives = ( currentLevel == 1 ) ? 3 : levelManager.getLives();

		if ( levelManager.startLevel( ballDropTimes, ballDropPositions, backgroundIndex, lives, bombTiming, lifeTiming, bootTiming, slomoTiming ) == false )
		{
			errorMessages = new String[ 5 ];
			errorMessages[ 0 ] = "Ungenügend Memory!";
			// Second error row shows free and total heap as "free/total", read from Runtime at the
			// moment of failure.
			errorMessages[ 1 ] = new StringBuffer().append( Long.toString( Runtime.getRuntime().freeMemory() ) ).append( "/" ).append( Long.toString( Runtime.getRuntime().totalMemory() ) ).toString();
			errorMessages[ 2 ] = "Sie müssen andere Files";
			errorMessages[ 3 ] = "schließen bevor Sie";
			errorMessages[ 4 ] = "das Spiel öffnen.";
			setState( STATE_ERROR );
			return false;
		}

		return true;
	}

	/**
	 * Advances the current state by one tick. Any exception switches to the error screen with its
	 * text and returns false; every other path returns true.
	 */
	public final boolean update( long _ticks )
	{
		try
		{
			switch ( state )
			{
				case STATE_LOADING:
				{
					loadResources();
					break;
				}
	
				case STATE_SPLASH:
				{
					// The second splash is loaded while the first is showing, so it is ready when
					// the switch comes. On failure the field stays null and the load is tried
					// again next tick.
					if ( secondSplashImage == null )
					{
						try
						{
							secondSplashImage = Image.createImage( "/qbranch-splash.png" );
							System.gc();
						}
						catch( Exception e )
						{
						}
					}

					if ( timer-- <= 0 )
					{
						splashImage = null;
						System.gc();
						timer = 25;
						setState( STATE_SPLASH2 );
					}
					break;
				}

				case STATE_SPLASH2:
				{
					if ( timer-- <= 0 )
					{
						// setState(STATE_MENU) leaves menuIndex alone, so the cursor is reset to
						// the top entry here.
						secondSplashImage = null;
						System.gc();
						setState( STATE_MENU );
						menuIndex = 0;
					}
					break;
				}

				case STATE_LOAD_LEVEL:
				{
					if ( loadLevel() )
						setState( STATE_LEVEL_INFO );
					break;
				}

				case STATE_PLAYLEVEL:
				{
					// Checked once per tick while playing and not paused: running out of lives is
					// tested before the ball count, so losing the last life on the tick the last
					// ball goes counts as a loss.
					if ( levelManager != null && !paused )
					{
						levelManager.update( _ticks );
						if ( levelManager.getLives() <= 0 )
						{
							setState( STATE_GAMEOVER );
							int score = levelManager.getScore();

							// Score bands for a loss in levels 1–10: 0–500, 501–1000, 1001–2000,
							// 2001–3000, 3001–4000 and above. For example, 2500 falls into the
							// third branch, the 2001–3000 band.
							if ( score >= 4001 )
							{
								resultLines = null;
								resultLines = new String[ 2 ];
								resultLines[ 0 ] = "So nah dran!";
								resultLines[ 1 ] = "Gib nicht auf";
							}
							else if ( score >= 3001 )
							{
								resultLines = null;
								resultLines = new String[ 2 ];
								resultLines[ 0 ] = "Nice moves.";
								resultLines[ 1 ] = "Versuch's noch mal";
							}
							else if ( score >= 2001 )
							{
								resultLines = null;
								resultLines = new String[ 2 ];
								resultLines[ 0 ] = "Nicht schlecht. Du";
								resultLines[ 1 ] = "hast etwas Talent.";
							}
							else if ( score >= 1001 )
							{
								resultLines = null;
								resultLines = new String[ 2 ];
								resultLines[ 0 ] = "Komm zurück";
								resultLines[ 1 ] = "wenn du älter bist";
							}
							else if ( score >= 501 )
							{
								resultLines = null;
								resultLines = new String[ 1 ];
								resultLines[ 0 ] = "Zwei linke Füße";
							}
							else
							{
								resultLines = null;
								resultLines = new String[ 2 ];
								resultLines[ 0 ] = "Je an einen";
								resultLines[ 1 ] = "Schreibtischjob gedacht?";
							}

							// Losing in a hidden level still counts as finishing the game, with a
							// bronze cup. The following ifs overwrite each other, so the highest
							// threshold met wins: 6500 passes 5501 and 6401 but not 7310 and shows
							// the 6401 text. setState runs before cupImage is created, so its
							// cleanup cannot drop the new cup.
							if ( currentLevel > 10 )
							{
								// lost all lives in one of the hidden levels
								setState( STATE_GAMEFINISHED );
								cupImage = new ImageHolder();
								cupImage.load( "/bronze-cup.png" );

								resultLines = null;
								resultLines = new String[ 2 ];
								resultLines[ 0 ] = "Gute Arbeit";
								resultLines[ 1 ] = "";

								if ( score >= 5501 )
								{
									resultLines = null;
									resultLines = new String[ 1 ];
									resultLines[ 0 ] = "Welche Kontrolle!";
								}

								if ( score >= 6401 )
								{
									resultLines = null;
									resultLines = new String[ 2 ];
									resultLines[ 0 ] = "Sie singen";
									resultLines[ 1 ] = "deinen Namen";
								}

								if ( score >= 7310 )
								{
									resultLines = null;
									resultLines = new String[ 1 ];
									resultLines[ 0 ] = "Großartige Leistung";
								}

								// Leaves the switch and reaches the final return true, the same
								// result as the return below.
								break;
							}

							return true;
						}
						// All balls gone means the level is cleared. Levels up to 10 always
						// continue. Going into 11, 12 or 13 requires score >= extraLevelsScore.
						// Anything else ends the game: clearing level 10 below the threshold, or
						// clearing level 13, because currentLevel becomes 14.
						if ( levelManager.getFootballCount() <= 0 )
						{
							int score = levelManager.getScore();
							currentLevel++;
							if ( currentLevel < 11 )
							{
								setState( STATE_LOAD_LEVEL );
								return true;
							}
							else if ( score >= extraLevelsScore && currentLevel < 14 )
							{
								setState( STATE_LOAD_LEVEL );
								return true;
							}
							else
							{
								setState( STATE_GAMEFINISHED );
								cupImage = new ImageHolder();
								// 6500 or more earns the gold cup, with an extra line when the
								// score equals getPossibleScore. The early return keeps the silver
								// cup below from being loaded over it. Every lower score gets the
								// silver cup.
								if ( score >= 6500 )
								{
									resultLines = null;
									if ( score == levelManager.getPossibleScore() )
									{
										resultLines = new String[ 2 ];
										resultLines[ 0 ] = "Volle Punktzahl !";
										resultLines[ 1 ] = "Spuklegende!";
									}
									else
									{
										resultLines = new String[ 1 ];
										resultLines[ 0 ] = "Spuklegende!";
									}
									cupImage.load( "/gold-cup.png" );
									return true;
								}
								else if ( score >= 6000 )
								{
									resultLines = null;
									resultLines = new String[ 1 ];
									resultLines[ 0 ] = "Kürbismeister";
								}
								else if ( score >= 5500 )
								{
									resultLines = null;
									resultLines = new String[ 2 ];
									resultLines[ 0 ] = "Du bist ein Star!";
									resultLines[ 1 ] = "Alle lieben dich";
								}
								else if ( score >= 4600 )
								{
									resultLines = null;
									resultLines = new String[ 2 ];
									resultLines[ 0 ] = "Du hast es geschafft.";
									resultLines[ 1 ] = "Herzlichen Glückwunsch";
								}
								else
								{
									resultLines = null;
									resultLines = new String[ 2 ];
									resultLines[ 0 ] = "Gute Arbeit";
									resultLines[ 1 ] = "";
								}

								cupImage.load( "/silver-cup.png" );
								return true;
							}
						}
					}
					break;
				}

				case STATE_HISCORE:
				{
					// The high-score and credits screens receive ticks, for scrolling, only
					// through these calls.
					hiScoreTable.update( _ticks );
					break;
				}

				case STATE_CREDITS:
				{
					creditsScreen.update( _ticks );
					break;
				}
			}
		}
		catch ( Exception e )
		{
			setState( STATE_ERROR );

			errorMessages = new String[ 2 ];
			errorMessages[ 0 ] = "mainGame.update exception";
			errorMessages[ 1 ] = e.toString();

			return false;
		}

		return true;
	}

	/**
	 * Draws one frame for the current state and then the border frame. inputCooldown is counted
	 * down here, so cooldowns are measured in rendered frames. An exception switches to the error
	 * screen and returns false.
	 */
	public final boolean render( Graphics _gfx )
	{
		try
		{

			if ( inputCooldown > 0 )
				inputCooldown--;

			int width = GameScreen.getScreenWidth();
			int height = GameScreen.getScreenHeight();
			int midY = GameScreen.getCenterY();
			int midX = GameScreen.getCenterX();

			_gfx.setFont( textFont );

			switch ( state )
			{
				case STATE_LOADING:
				{
					_gfx.setColor( 0, 0, 0 );
					_gfx.fillRect( 0, 0, width, height );

					_gfx.setColor( 16, 242, 3 );
					// Bar width is the panel width minus 16, filled in proportion to loadProgress.
					// For example, a 176-pixel panel gives a 160-pixel bar, and 60% fills 96
					// pixels.
					int playWidth = GameScreen.getPanelWidth() - 16;
					_gfx.fillRoundRect( ( width / 2 ) - ( playWidth / 2 ), ( height / 3 ) * 2, ( playWidth * loadProgress ) / 100, 5, 5, 5 );

					_gfx.setColor( 255, 255, 255 );
					_gfx.drawRoundRect( ( width / 2 ) - ( playWidth / 2 ), ( height / 3 ) * 2, playWidth, 5, 5, 5 );
					_gfx.drawString( "WIRD GELADEN " + Integer.toString( loadProgress ) + "%", midX, ( ( height / 3 ) * 2 ) - 20, Graphics.TOP | Graphics.HCENTER );
					break;
				}

				case STATE_SPLASH:
				{
					_gfx.setColor( 255, 255, 255 );
					_gfx.fillRect( 0, 0, width, height );
					if ( splashImage != null )
						_gfx.drawImage( splashImage, midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					break;
				}

				case STATE_SPLASH2:
				{
					_gfx.setColor( 255, 255, 255 );
					_gfx.fillRect( 0, 0, width, height );
					if ( secondSplashImage != null )
						_gfx.drawImage( secondSplashImage, midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					break;
				}

				case STATE_MENU:
				{
					_gfx.setColor( 0, 0, 0 );
					_gfx.fillRect( 0, 0, width, height );

					// logoImage is loaded by setState(STATE_MENU), which is the only way into this
					// state.
					_gfx.drawImage( logoImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					_gfx.setColor( 255, 255, 255 );

					int lineHeight = _gfx.getFont().getHeight();

					int baseY;
					int playY;
					// Items are stacked so the last row ends at the bottom edge. With a 14-pixel
					// line and the bottom edge at 200, the six items start at 116.
					playY = baseY = GameScreen.getBottomEdge() - ( menuItems.length * lineHeight );

					for( int index = 0; index < menuItems.length; index++ )
					{
						_gfx.drawString( menuItems[ index ], midX, playY, Graphics.TOP | Graphics.HCENTER );
						playY += lineHeight;
					}

					// The cursor sits 40 pixels left of centre on row menuIndex. It is shifted
					// down by half the gap between the font's baseline and the cursor height, so
					// it lines up with the text.
					_gfx.drawImage( cursorImage.getImage(),
								 ( midX - 40 ),
								 baseY + ( menuIndex * lineHeight ) + ( ( _gfx.getFont().getBaselinePosition() - cursorImage.getImage().getHeight() ) / 2 ),
								 Graphics.TOP | Graphics.HCENTER );
					break;
				}

				case STATE_HELP:
				{
					// Draws one help page starting at helpIndex. On the first page the three key
					// rows go above the text. Lines are wrapped to 95% of the screen width, and
					// the first line that would run past the bottom of the panel is stored in
					// helpPageEnd.
					_gfx.drawImage( menuBackImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					_gfx.setColor( 255, 255, 255 );
					_gfx.setFont( textFont );

					int baseY = _gfx.getFont().getHeight() + 1;
					int originY = baseY + getTopOffset();
					int playY = originY;
					int index = helpIndex;

					String[] helpLines = getHelpLines();

					if ( index == 0 )
					{
						int keyHeight = numpad6Image.getImage().getHeight();
						int keyWidth = numpad6Image.getImage().getWidth();
						int imageWidth = joyRightImage.getImage().getWidth();
						int baseX = width;
						// Padding is 5% of the width, 8 pixels on a 176-pixel screen. The keypad
						// image is right-aligned at the padding, the joystick image to its left,
						// and the label right-aligned one joystick width plus padding further
						// left.
						int borderPadding = ( baseX * 5 ) / 100;

						_gfx.drawImage( numpad6Image.getImage(), baseX - borderPadding, playY, Graphics.TOP | Graphics.RIGHT );
						_gfx.drawImage( joyRightImage.getImage(), ( baseX - borderPadding ) - keyWidth, playY, Graphics.TOP | Graphics.RIGHT );
						_gfx.drawString( "NACH RECHTS", ( ( baseX - borderPadding ) - keyWidth ) - imageWidth - borderPadding, playY + 2, Graphics.TOP | Graphics.RIGHT );

						_gfx.drawImage( numpad4Image.getImage(), baseX - borderPadding, playY + keyHeight, Graphics.TOP | Graphics.RIGHT );
						_gfx.drawImage( joyLeftImage.getImage(), ( baseX - borderPadding ) - keyWidth, playY + keyHeight, Graphics.TOP | Graphics.RIGHT );
						_gfx.drawString( "NACH LINKS", ( ( baseX - borderPadding ) - keyWidth ) - imageWidth - borderPadding, playY + 2 + keyHeight, Graphics.TOP | Graphics.RIGHT );

						_gfx.drawImage( numpad5Image.getImage(), baseX - borderPadding, playY + keyHeight + keyHeight, Graphics.TOP | Graphics.RIGHT );
						_gfx.drawImage( joyDownImage.getImage(), ( baseX - borderPadding ) - keyWidth, playY + keyHeight + keyHeight, Graphics.TOP | Graphics.RIGHT );
						_gfx.drawString( "ACTION", ( ( baseX - borderPadding ) - keyWidth ) - imageWidth - borderPadding, playY + 2 + keyHeight + keyHeight, Graphics.TOP | Graphics.RIGHT );

						playY += 3 * keyHeight;
						playY += baseY / 2;
					}

					for( ; index < helpLines.length; index++ )
					{
						String[] lineWraps = wrapText( helpLines[ index ], _gfx.getFont(), ( width * 95 ) / 100 );

						// A wrapped line is drawn only if all its rows plus the half-line gap
						// still fit above the bottom of the panel. Otherwise the page ends at this
						// line.
						if ( ( playY + ( lineWraps.length * baseY ) + ( baseY / 2 ) ) > ( getTopOffset() + getPlayHeight() ) )
							break;

						for ( int j = 0; j < lineWraps.length; j++ )
						{
							_gfx.drawString( lineWraps[ j ], midX, playY, Graphics.TOP | Graphics.HCENTER );
							playY += baseY;
						}
						playY += baseY / 2;
					}

					helpPageEnd = index;
					break;
				}

				case STATE_LOAD_LEVEL:
				{
					_gfx.setColor( 0, 0, 0 );
					_gfx.fillRect( 0, 0, width, height );

					if ( currentLevel == 1 )
					{
						if ( logoImage != null )
							_gfx.drawImage( logoImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					}
					_gfx.setColor( 255, 255, 255 );
					_gfx.drawString( "WIRD GELADEN", midX, midY, Graphics.TOP | Graphics.HCENTER );
					break;
				}

				case STATE_PLAYLEVEL:
				{
					if ( levelManager != null )
					{
						levelManager.paint( _gfx, drawOverlay );
						_gfx.setColor( 255, 255, 255 );
						if ( paused )
							_gfx.drawString( "PAUSE", midX, midY, Graphics.TOP | Graphics.HCENTER );
					}
					break;
				}

				// Spreads the rows evenly down the panel. elements counts text rows and spaces
				// counts gaps, and the gap is (panelHeight - elements * rowHeight) / spaces, never
				// below 0. With a 200-pixel panel and 14-pixel rows, level 1 gets (200 - 42) / 4 =
				// 39, and level 5 gets (200 - 98) / 7 = 14.
				case STATE_LEVEL_INFO:
				{
					if ( levelManager != null )
					{
						_gfx.setColor( 0, 0, 0 );
						_gfx.fillRect( 0, 0, width, height );

						int elements = 3;
						int spaces = 4;

						if ( currentLevel > 1 )
						{
							elements += 2;
							spaces += 2;

							if ( currentLevel < 11 )
							{
								elements += 2;
								spaces++;
							}
						}

						int elementHeight = textFont.getHeight() + 1;
						int elementOffset = Math.max( 0, ( GameScreen.getPanelHeight() - ( elements * elementHeight ) ) / spaces );

						int textY = 0;
						int baseY;
						baseY = textY = getTopOffset() + elementOffset + elementOffset;

						if ( currentLevel > 1 )
						{
							_gfx.setColor( 255, 255, 255 );
							_gfx.setFont( textFont );
							// drawCenteredText returns the wrapped height, so a line that wraps
							// pushes the following rows down beyond the counted layout.
							textY += drawCenteredText( "PUNKTE: " + levelManager.getScore(), textY, _gfx );
							textY += drawCenteredText( "MÖGLICH: " + levelManager.getPossibleScore(), textY, _gfx );
							if ( currentLevel < 11 )
							{
								textY += elementOffset;
								textY += drawCenteredText( "" + Integer.toString( extraLevelsScore ) + " - aktiviere die versteckten Levels.", textY, _gfx );
							}
							baseY = textY + elementOffset + elementOffset;
						}
						_gfx.setColor( 255, 255, 255 );
						_gfx.setFont( textFont );

						baseY += drawCenteredText( "Level " + currentLevel, baseY, _gfx );
						baseY += drawCenteredText( levelHints[ currentLevel ], baseY, _gfx );
						drawCenteredText( "Bereit ?", baseY + elementOffset, _gfx );
					}
					break;
				}

				case STATE_HISCORE:
				{
					_gfx.drawImage( menuBackImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					hiScoreTable.paint( _gfx );
					break;
				}

				case STATE_INITIALSCREEN:
				{
					_gfx.drawImage( menuBackImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					_gfx.setColor( 255, 255, 255 );
					_gfx.setFont( titleFont );
					_gfx.drawString( "HI SCORE !", midX, midY - 59, Graphics.TOP | Graphics.HCENTER );
					_gfx.setFont( textFont );
					_gfx.drawString( "Gib deine Initialen ein", midX, midY - 39, Graphics.TOP | Graphics.HCENTER );
					_gfx.setFont( initialsFont );
					// Initials are drawn one character at a time, 15 pixels apart starting at midX
					// - 20. The 5-pixel underline below follows the same spacing, so a cursor at 2
					// underlines from midX + 10.
					for ( int last = initials.length() - 1, i = 0; i <= last; i++ )
					{
						_gfx.drawString( initials.substring( i, i + 1 ), midX - 20 + ( 15 * i ), midY - 19, Graphics.TOP | Graphics.LEFT );
					}

					_gfx.drawLine( midX - 20 + ( 15 * initialsCursor ), midY - 4, midX - 20 + ( 15 * initialsCursor ) + 5, midY - 4 );

					_gfx.setFont( textFont );
					_gfx.drawString( "Buchstabe = Auf/Ab", midX, midY + 6, Graphics.TOP | Graphics.HCENTER );
					_gfx.drawString( "Nächster = Rechts", midX, midY + 21, Graphics.TOP | Graphics.HCENTER );
					_gfx.drawString( "Zurück = Links", midX, midY + 36, Graphics.TOP | Graphics.HCENTER );
					break;
				}

				case STATE_GAMEOVER:
				{
					// Same even-gap layout as the level-info screen. The title row is counted
					// separately at title-font height, and the three lines about unlocking the
					// hidden levels are counted only before level 11.
					int elements = 2 + resultLines.length;
					int spaces = 4;

					if ( currentLevel < 11 )
					{
						elements += 3;
						spaces += 1;
					}

					int textHeight = titleFont.getHeight() + 1;
					int elementHeight = textFont.getHeight() + 1;
					int elementOffset = Math.max( 0, ( GameScreen.getPanelHeight() - ( ( 1 * textHeight ) + ( elements * elementHeight ) ) ) / spaces );

					int textY = getTopOffset() + elementOffset;

					_gfx.setColor( 0, 0, 0 );
					_gfx.fillRect( 0, 0, width, height );

					_gfx.setColor( 255, 255, 255 );
					_gfx.setFont( titleFont );
					textY += drawCenteredText( "SPIEL AUS", textY, _gfx );
					textY += elementOffset;
					_gfx.setFont( textFont );
					textY += drawCenteredText( "PUNKTE: " + levelManager.getScore(), textY, _gfx );
					textY += drawCenteredText( "MÖGLICH: " + levelManager.getPossibleScore(), textY, _gfx );

					textY += elementOffset;

					String rankText = "";
					// Rank lines are joined with a trailing space each into one string, which
					// drawCenteredText then wraps again to the panel width.
					for ( int i = 0; i < resultLines.length; i++ )
					{
						rankText = new StringBuffer().append( rankText ).append( resultLines[ i ] ).append( " " ).toString();
					}

					textY += drawCenteredText( "RANG: " + rankText, textY, _gfx );
					textY += elementOffset;

					if ( currentLevel < 11 )
					{
						textY += drawCenteredText( "ERZIELE EINE HÖCHSTLEISTUNG VON " + Integer.toString( extraLevelsScore ) + " UND AKTIVIERE DIE GEHEIMEN LEVELS !", textY, _gfx );
					}

					break;
				}

				// The cup is centred at the top and the pumpkin cups are drawn at both screen
				// edges. Only the pumpkin height moves y down. The remaining space down to the
				// bottom edge is split into five gaps around the title, the status line, the score
				// block and the rank.
				case STATE_GAMEFINISHED:
				{
					if ( menuBackImage != null )
						_gfx.drawImage( menuBackImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );

					int x = midX;
					int y = getTopOffset();
					int wrapWidth = ( width * 95 ) / 100;

					if ( cupImage != null )
						_gfx.drawImage( cupImage.getImage(), x, y, Graphics.TOP | Graphics.HCENTER );
					if ( pumpkinCupImage != null )
					{
						_gfx.drawImage( pumpkinCupImage.getImage(), 0, y, Graphics.TOP | Graphics.LEFT );
						_gfx.drawImage( pumpkinCupImage.getImage(), width, y, Graphics.TOP | Graphics.RIGHT );
						y += pumpkinCupImage.getImage().getHeight();
					}

					_gfx.setColor( 255, 255, 255 );

					int elements = 3 + resultLines.length;
					int spaces = 5;

					int textHeight = titleFont.getHeight() + 1;
					int elementHeight = textFont.getHeight() + 1;
					int elementOffset = Math.max( 0, ( GameScreen.getBottomEdge() - y - ( ( 1 * textHeight ) + ( elements * elementHeight ) ) ) / spaces );

					y += elementOffset;

					_gfx.setFont( titleFont );
					y += drawWrappedText( "HERZLICHEN GLÜCKWUNSCH !", x, y, wrapWidth, _gfx );
					y += elementOffset;
					_gfx.setFont( textFont );
					y += drawWrappedText( "SPIEL BEENDET !", x, y, wrapWidth, _gfx );
					y += elementOffset;

					y += drawWrappedText( "PUNKTE: " + levelManager.getScore(), x, y, wrapWidth, _gfx );
					y += drawWrappedText( "MÖGLICH: " + levelManager.getPossibleScore(), x, y, wrapWidth, _gfx );
					y += elementOffset;

					String rankText = "";
					for ( int i = 0; i < resultLines.length; i++ )
					{
						rankText = new StringBuffer().append( rankText ).append( resultLines[ i ] ).append( " " ).toString();
					}

					drawWrappedText( "RANG: " + rankText, x, y, wrapWidth, _gfx );
					break;
				}

				case STATE_CREDITS:
				{
					_gfx.drawImage( menuBackImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					creditsScreen.paint( _gfx );
					break;
				}

				case STATE_LEGEND:
				{
					_gfx.drawImage( menuBackImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );

					Image yellowImage = imageCache.get("football_bg_yellow0");
					Image whiteImage = imageCache.get("football_bg_white0");
					Image redImage = imageCache.get("football_bg_red0");

					Image heartImage = imageCache.get("gui_pickup_heart");
					Image nukeImage = imageCache.get("gui_pickup_nuke");
					Image timeImage = imageCache.get("gui_pickup_time");
					Image bootImage = imageCache.get("gui_pickup_boot");

					int offset = 5;
					// Centres seven rows vertically, each one yellow-ball height plus 2 pixels
					// apart. The labels start 15 pixels from the left and 5 pixels below the row
					// top, and the images are right-aligned 15 pixels from the right edge.
					int adjustY = midY - ( ( 7 * ( yellowImage.getHeight() + 2 ) ) / 2 ) + 1;

					_gfx.setColor( 255, 255, 255 );
					_gfx.setFont( textFont );

					if ( redImage != null )
						_gfx.drawImage( redImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "10 Punkte", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += yellowImage.getHeight() + 2;

					if ( yellowImage != null )
						_gfx.drawImage( yellowImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "20 Punkte", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += redImage.getHeight() + 2;

					if ( whiteImage != null )
						_gfx.drawImage( whiteImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "30 Punkte", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += redImage.getHeight() + 2;

					if ( heartImage != null )
						_gfx.drawImage( heartImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "Extra Leben", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += heartImage.getHeight() + 2;

					if ( nukeImage != null )
						_gfx.drawImage( nukeImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "Zerschmetter alle", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += nukeImage.getHeight() + 2;

					if ( timeImage != null )
						_gfx.drawImage( timeImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "Verlangsame alle", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += timeImage.getHeight() + 2;

					if ( bootImage != null )
						_gfx.drawImage( bootImage, width - 15, adjustY, Graphics.TOP | Graphics.RIGHT );

					_gfx.drawString( "Power Schuss", 15, adjustY + offset, Graphics.TOP | Graphics.LEFT );

					adjustY += bootImage.getHeight();

					break;
				}

				case STATE_EXITQUERY:
				{
					if ( logoImage != null )
						_gfx.drawImage( logoImage.getImage(), midX, midY, Graphics.HCENTER | Graphics.VCENTER );
					_gfx.setColor( 255, 255, 255 );
					_gfx.setFont( titleFont );
					_gfx.drawString( "BEENDEN ?", midX, GameScreen.getOffsetY() + 32, Graphics.TOP | Graphics.HCENTER );

					_gfx.setFont( textFont );
					// The two choices sit 15 pixels apart. The cursor below is right-aligned 10
					// pixels left of centre on row menuIndex, matching the values keyUp sets for
					// UP and DOWN.
					_gfx.drawString( "Nein", midX, midY, Graphics.TOP | Graphics.LEFT );
					_gfx.drawString( "Ja", midX, midY + 15, Graphics.TOP | Graphics.LEFT );

					if ( cursorImage != null )
					{
						_gfx.drawImage(	cursorImage.getImage(),		
										( midX - 10 ),
										midY + ( menuIndex * 15 ) + ( ( _gfx.getFont().getBaselinePosition() - cursorImage.getImage().getHeight() ) / 2 ),
									  	Graphics.TOP | Graphics.RIGHT );
					}
					break;
				}

				case STATE_INGAMEQUERY:
				{
					_gfx.setColor( 0, 0, 0 );
					_gfx.fillRect( 0, 0, width, height );

					_gfx.setColor( 255, 255, 255 );
					_gfx.setFont( titleFont );
					_gfx.drawString( "Level beenden ?", midX, midY - 59, Graphics.TOP | Graphics.HCENTER );
					_gfx.setFont( textFont );
					_gfx.drawString( "Nein", midX, midY, Graphics.TOP | Graphics.LEFT );
					_gfx.drawString( "Ja", midX, midY + 15, Graphics.TOP | Graphics.LEFT );

					// This query takes its cursor ball from levelManager.getResources() rather
					// than from cursorImage.
					Image cursorBall = levelManager.getResources().get("football_bg_orange0");
					if ( cursorBall != null )
					{
						_gfx.drawImage( cursorBall,		
										( midX - 10 ),
										midY + ( menuIndex * 15 ) + ( ( _gfx.getFont().getBaselinePosition() - cursorBall.getHeight() ) / 2 ),
									  	Graphics.TOP | Graphics.RIGHT );
					}
					break;
				}

				case STATE_QUIT:
				{
					_gfx.setColor( 0, 0, 0 );
					_gfx.fillRect( 0, 0, width, height );
					_gfx.setFont( textFont );
					_gfx.setColor( 255, 255, 255 );
					_gfx.drawString( "Beenden...", midX, midY, Graphics.TOP | Graphics.HCENTER );
					break;
				}

				case STATE_ERROR:
				{
					// The clip is reset to the full screen so the blue fill covers everything. The
					// early return skips drawFrame, so no border or hints are drawn over the
					// messages.
					_gfx.setClip( 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() );
					_gfx.setColor( 0, 0, 128 );
					_gfx.fillRect( 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() );
					_gfx.setColor( 255, 255, 255 );

					int index = 0;
					int playY = 0;
					int charHeight = _gfx.getFont().getHeight();

					for ( index = 0; index < errorMessages.length; index++ )
					{
						_gfx.drawString( errorMessages[ index ], 0, playY, Graphics.TOP | Graphics.LEFT );
						playY += charHeight;
					}

					_gfx.drawString( "Taste drücken um zu beenden", midX, GameScreen.getScreenHeight() - 15, Graphics.TOP | Graphics.HCENTER );
					return true;
				}
			}

			drawFrame( _gfx );

		}
		catch ( Exception e )
		{
			setState( STATE_ERROR );

			errorMessages = new String[ 2 ];
			errorMessages[ 0 ] = "mainGame.render exception";
			errorMessages[ 1 ] = e.toString();

			return false;
		}

		return true;
	}

	/**
	 * Returns 0 until init has set the title font.
	 */
	public final int getTitleHeight()
	{
		if ( titleFont != null )
			return titleFont.getHeight();
		return 0;
	}

	/**
	 * Fills the four margins outside the play panel: above getOffsetY, below getBottomEdge, left
	 * of getOffsetX and right of getRightEdge. They are white on the splash screens to match their
	 * background and black elsewhere, then any corner hints are drawn in the title font.
	 */
	public final void drawFrame( Graphics _gfx )
	{
		if ( state == STATE_SPLASH || state == STATE_SPLASH2 )
			_gfx.setColor( 255, 255, 255 );
		else
			_gfx.setColor ( 0, 0, 0 );

		int width = GameScreen.getScreenWidth();
		int height = GameScreen.getScreenHeight();

		_gfx.setClip( 0, 0, width, height );

		_gfx.fillRect( 0, 0, width, GameScreen.getOffsetY() );
		_gfx.fillRect( 0, GameScreen.getBottomEdge(), width, height - GameScreen.getBottomEdge() );
		_gfx.fillRect( 0, 0, GameScreen.getOffsetX(), height );
		_gfx.fillRect( GameScreen.getRightEdge(), 0, width - GameScreen.getRightEdge(), height );

		if ( leftHint.length() != 0 )
		{
			_gfx.setColor( 255, 255, 255 );
			_gfx.setFont( titleFont );
			_gfx.drawString( leftHint, 5, height, Graphics.BOTTOM | Graphics.LEFT );
		}
		if ( rightHint.length() != 0 )
		{
			_gfx.setColor( 255, 255, 255 );
			_gfx.setFont( titleFont );
			_gfx.drawString( rightHint, width - 5, height, Graphics.BOTTOM | Graphics.RIGHT );
		}
	}

	public final void setHint( String _hint, boolean _isLeft )
	{
		if ( _isLeft )
			leftHint = _hint;
		else
			rightHint = _hint;
	}

	/**
	 * Acts only during play. Key code -6 toggles pause and -7 opens the quit-level query. Pause is
	 * toggled before the key is forwarded, so the press that pauses is not passed to the level
	 * manager, while the press that unpauses is.
	 */
	public final void keyDown( int _keyCode, int _gameAction )
	{
		if ( inputCooldown > 0 )
			return;

		try
		{
			switch( state )
			{
				case STATE_PLAYLEVEL:
				{
					if ( _keyCode == -6 )
						togglePause();
					if ( _keyCode == -7 )
						setState( STATE_INGAMEQUERY );
	
					if ( paused == false && levelManager != null )
						levelManager.keyPressed( _keyCode, _gameAction );
					break;
				}
			}
		}
		catch ( Exception e )
		{
			setState( STATE_ERROR );

			errorMessages = new String[ 2 ];
			errorMessages[ 0 ] = "mainGame.keyDown exception";
			errorMessages[ 1 ] = e.toString();
		}
	}

	/**
	 * Most navigation happens on key release. The first switch handles play input, leaving the
	 * error screen, and skipping the splashes. passOn is true only during play, so menu handling
	 * in the second switch never sees gameplay keys.
	 */
	public final void keyUp( int _keyCode, int _gameAction )
	{
		if ( inputCooldown > 0 )
			return;

		try
		{
			boolean passOn = false;

			switch ( state )
			{
				case STATE_PLAYLEVEL:
				{
					passOn = true;
					if ( levelManager != null && paused == false )
						levelManager.keyReleased( _keyCode, _gameAction );
					break;
				}

				case STATE_ERROR:
				{
					gameScreen.stop();
					break;
				}

				case STATE_SPLASH:
				{
					timer = 0;
					break;
				}

				case STATE_SPLASH2:
				{
					// The cooldown keeps the key events right after the skip from also acting on
					// the menu that appears next.
					inputCooldown = 5;
					timer = 0;
					break;
				}
			}

			if ( passOn == false )
			{
				switch ( state )
				{
					case STATE_INGAMEQUERY:
					case STATE_EXITQUERY:
					{
						// FIRE, key code -6 and 0x457 are all folded into 0x457, so one case below
						// handles confirmation.
						if ( _gameAction == 0x457 || _gameAction == Canvas.FIRE || _keyCode == -6 )
							_gameAction = 0x457;			
						switch ( _gameAction )
						{
							case Canvas.UP:
							{
								menuIndex = 0;
								break;
							}
	
							case Canvas.DOWN:
							{
								menuIndex = 1;
								break;
							}
	
							case 0x457:
							{
								// After the quit-level branch sets STATE_MENU, the STATE_EXITQUERY
								// test below is false, so a single release never acts on both
								// queries.
								if ( state == STATE_INGAMEQUERY )
								{
									if ( menuIndex == 1 )
									{
										inputCooldown = 5;
										paused = false;
										levelManager.clearLevelData();
										setState( STATE_MENU );
										menuIndex = 0;
									}
									else
									{
										setState( STATE_PLAYLEVEL );
										menuIndex = 0;
									}
								}
								if ( state == STATE_EXITQUERY )
								{
									if ( menuIndex == 1 )
										gameScreen.stop();
									else
									{
										inputCooldown = 5;
										setState( STATE_MENU );
										menuIndex = 0;
									}
								}

								break;
							}
						}
						break;
					}
	
					case STATE_MENU:
					{
						if ( _keyCode == -6 )
							_gameAction = 0x457;
						switch ( _gameAction )
						{
							case Canvas.UP:
							{
								// Up and down wrap around: with 6 items, UP from 0 gives 5, and
								// DOWN from 5 gives 0.
								if ( menuIndex-- <= 0 )
									menuIndex = menuItems.length - 1;
								break;
							} 
	
							case Canvas.DOWN:
							{
								if ( ++menuIndex >= menuItems.length )
									menuIndex = 0;
								break;
							}
	
							case Canvas.FIRE:
							case 0x457:
							{
								// Row numbers follow the order of menuItems: start, rules legend,
								// high scores, help, credits, exit query.
								switch ( menuIndex )
								{
									case 0:
									{
										resetGame();
										inputCooldown = 5;
										setState( STATE_LOAD_LEVEL );
										break;
									}
		
									case 1:
									{
										inputCooldown = 5;
										setState( STATE_LEGEND );
										break;
									}
		
									case 2:
									{
										inputCooldown = 5;
										hiScoreTable.resetScroll();
										setState( STATE_HISCORE );
										break;
									}
	
									case 3:
									{
										inputCooldown = 5;
										setState( STATE_HELP );
										break;
									}
	
									case 4:
									{
										inputCooldown = 5;
										setState( STATE_CREDITS );
										// resetScroll comes after setState because
										// setState(STATE_CREDITS) loads the control images, which
										// creates creditsScreen when it is not already loaded.
										creditsScreen.resetScroll();
										break;
									}
		
									case 5:
									{
										setState( STATE_EXITQUERY );
										break;
									}
								}
							}
						}
						break;
					}
	
					case STATE_CREDITS:
					case STATE_HELP:
					case STATE_HISCORE:
					case STATE_GAMEOVER:
					case STATE_GAMEFINISHED:
					{
						// Confirm leaves these screens. On the high-score screen the table is
						// written out first. A finished or lost game goes to initials entry when
						// rankFor gives a rank of 0 or more, and to the menu otherwise.
						if ( _gameAction == Canvas.FIRE || _gameAction == 0x457 || _keyCode == -6 )
						{
							inputCooldown = 5;
							if ( state == STATE_HISCORE )
								hiScoreTable.writeRecords();
	
							if ( state == STATE_GAMEOVER || state == STATE_GAMEFINISHED )
							{
								if ( hiScoreTable.rankFor( levelManager.getScore() ) >= 0 )
								{
									setState( STATE_INITIALSCREEN );
								}
								else
									setState( STATE_MENU );
							}
							else
							{
								if ( state == STATE_HELP )
								{
									// Help pages forward: if lines remain past this page, the next
									// page starts there and the break stays on the help screen.
									// After the last page, helpIndex returns to 0 for the next
									// visit.
									if ( helpPageEnd < getHelpLines().length )
									{
										helpIndex = helpPageEnd;
										break;
									}
									helpIndex = 0;
								}
	
								setState( STATE_MENU );
								System.gc();
							}
						}
						break;
					}

					case STATE_LEVEL_INFO:
					{
						if ( _gameAction == Canvas.FIRE || _gameAction == 0x457 || _keyCode == -6 )
							setState( STATE_PLAYLEVEL );
						break;
					}
	
					case STATE_INITIALSCREEN:
					{
						char[] oldInitials;
						// Digit keys cycle letters at the cursor as on a phone keypad: 2 gives
						// A→B→C→A, and 7 and 9 cycle four letters. A character outside the key's
						// group jumps to the group's first letter, so 3 on an 'A' gives 'D'.
						switch ( _keyCode )
						{
							case Canvas.KEY_NUM2:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'A' )
									oldInitials[ initialsCursor ] = 'B';
								else if ( oldInitials[ initialsCursor ] == 'B' )
									oldInitials[ initialsCursor ] = 'C';
								else
									oldInitials[ initialsCursor ] = 'A';
								initials = null;
								initials = new String( oldInitials );

								break;
							}
	
							case Canvas.KEY_NUM3:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'D' )
									oldInitials[ initialsCursor ] = 'E';
								else if ( oldInitials[ initialsCursor ] == 'E' )
									oldInitials[ initialsCursor ] = 'F';
								else
									oldInitials[ initialsCursor ] = 'D';
								initials = null;
								initials = new String( oldInitials );
								break;
							}
	
							case Canvas.KEY_NUM4:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'G' )
									oldInitials[ initialsCursor ] = 'H';
								else if ( oldInitials[ initialsCursor ] == 'H' )
									oldInitials[ initialsCursor ] = 'I';
								else
									oldInitials[ initialsCursor ] = 'G';
								initials = null;
								initials = new String( oldInitials );
								break;
							}

							case Canvas.KEY_NUM5:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'J' )
									oldInitials[ initialsCursor ] = 'K';
								else if ( oldInitials[ initialsCursor ] == 'K' )
									oldInitials[ initialsCursor ] = 'L';
								else
									oldInitials[ initialsCursor ] = 'J';
								initials = null;
								initials = new String( oldInitials );
								break;
							}
	
							case Canvas.KEY_NUM6:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'M' )
									oldInitials[ initialsCursor ] = 'N';
								else if ( oldInitials[ initialsCursor ] == 'N' )
									oldInitials[ initialsCursor ] = 'O';
								else
									oldInitials[ initialsCursor ] = 'M';
								initials = null;
								initials = new String( oldInitials );
								break;
							}

							case Canvas.KEY_NUM7:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'P' )
									oldInitials[ initialsCursor ] = 'Q';
								else if ( oldInitials[ initialsCursor ] == 'Q' )
									oldInitials[ initialsCursor ] = 'R';
								else if ( oldInitials[ initialsCursor ] == 'R' )
									oldInitials[ initialsCursor ] = 'S';
								else
									oldInitials[ initialsCursor ] = 'P';
								initials = null;
								initials = new String( oldInitials );
								break;
							}
	
							case Canvas.KEY_NUM8:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'T' )
									oldInitials[ initialsCursor ] = 'U';
								else if ( oldInitials[ initialsCursor ] == 'U' )
									oldInitials[ initialsCursor ] = 'V';
								else
									oldInitials[ initialsCursor ] = 'T';
								initials = null;
								initials = new String( oldInitials );
								break;
							}

							case Canvas.KEY_NUM9:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( oldInitials[ initialsCursor ] == 'W' )
									oldInitials[ initialsCursor ] = 'X';
								else if ( oldInitials[ initialsCursor ] == 'X' )
									oldInitials[ initialsCursor ] = 'Y';
								else if ( oldInitials[ initialsCursor ] == 'Y' )
									oldInitials[ initialsCursor ] = 'Z';
								else
									oldInitials[ initialsCursor ] = 'W';
								initials = null;
								initials = new String( oldInitials );
								break;
							}
						}
	
						// Digit keys clear the game action, so a digit that the device also
						// reports as a game action does not step the letter or move the cursor a
						// second time.
						if (	_keyCode == Canvas.KEY_NUM2 ||
								_keyCode == Canvas.KEY_NUM6 || 
								_keyCode == Canvas.KEY_NUM4 || 
								_keyCode == Canvas.KEY_NUM8 ||
								_keyCode == Canvas.KEY_NUM1 ||
								_keyCode == Canvas.KEY_NUM3 || 
								_keyCode == Canvas.KEY_NUM5 || 
								_keyCode == Canvas.KEY_NUM7 ||
								_keyCode == Canvas.KEY_NUM9 )
							_gameAction = 0;
	
						if ( _keyCode == -5 || _keyCode == -6 )
							_gameAction = Canvas.FIRE;
	
						switch ( _gameAction )
						{
							case Canvas.LEFT:
							{
								// LEFT and RIGHT move the cursor and clamp it to the 0–2 range of
								// the three-letter initials.
								initialsCursor--;
								if ( initialsCursor < 0 )
									initialsCursor = 0;
								break;
							}
	
							case Canvas.RIGHT:
							{
								initialsCursor++;
								if ( initialsCursor > ( initials.length() - 1 ) )
									initialsCursor = initials.length() - 1;
								break;
							}
	
							case Canvas.UP:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								// UP steps the character up to 'z' and then wraps to '!'. DOWN
								// steps down while the result stays above 32, so '!' wraps to 'z'.
								// The cycle covers '!' to 'z'.
								if ( ( oldInitials[ initialsCursor ] + 1 ) < 'z' + 1 )
									oldInitials[ initialsCursor ]++;
								else
									oldInitials[ initialsCursor ] = '!';
								initials = null;
								initials = new String( oldInitials );
								break;
							}
	
							case Canvas.DOWN:
							{
								oldInitials = new char[ 3 ];
								initials.getChars( 0, 3, oldInitials, 0 );
								if ( ( oldInitials[ initialsCursor ] - 1 ) > 32 )
									oldInitials[ initialsCursor ]--;
								else
									oldInitials[ initialsCursor ] = 'z';
								initials = null;
								initials = new String( oldInitials );
								break;
							}
	
							case Canvas.FIRE:
							{
								// Saves the initials with the current score, then opens the table
								// scrolled back to its start.
								inputCooldown = 5;
								hiScoreTable.insertScore( initials, levelManager.getScore() );
								hiScoreTable.resetScroll();
								setState( STATE_HISCORE );
								break;
							}
						}
						break;
					}

					case STATE_LEGEND:
					{
						if ( _gameAction == Canvas.FIRE || _gameAction == 0x457 || _keyCode == -6 )
							setState( STATE_MENU );
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
		catch ( Exception e )
		{
			setState( STATE_ERROR );

			errorMessages = new String[ 2 ];
			errorMessages[ 0 ] = "mainGame.keyUp exception";
			errorMessages[ 1 ] = e.toString();
		}
	}

	/**
	 * Throws if the looked-up value is not a decimal integer; callers rely on the surrounding try
	 * blocks in update and render.
	 */
	public static final int getIntVariable( String _name )
	{
		return Integer.parseInt( variables.lookup( _name ) );
	}

	public static final String getVariable( String _name )
	{
		return variables.lookup( _name );
	}

	/**
	 * The single place the state changes. The switch records which images and menu mode the new
	 * state needs. Unneeded images are freed before any are loaded, which keeps peak memory down,
	 * and state is assigned only after the resources are in place.
	 */
	public final void setState( int _state )
	{
		System.gc();

		boolean loadControls = false;
		boolean loadMenuBackImage = false;
		boolean loadMenuLogoImage = false;
		boolean loadPumpkinCup = false;
		boolean loadTopCup = false;
		int menuState = MENU_NONE;

		switch( _state )
		{
			case STATE_ERROR:
			{
				break;
			}

			case STATE_MENU:
			{
				loadControls = true;
				loadMenuLogoImage = true;
				menuState = MENU_GAMEMENU;
				break;
			}

			case STATE_PLAYLEVEL:
			{
				loadControls = false;
				menuState = MENU_INGAMEMENU;
				break;
			}

			case STATE_LOAD_LEVEL:
			{
				menuState = MENU_NONE;
				break;
			}

			case STATE_LEVEL_INFO:
			{
				menuState = MENU_GAMEMENU;
				break;
			}

			case STATE_HELP:
			case STATE_CREDITS:
			case STATE_HISCORE:
			case STATE_LEGEND:
			{
				loadControls = true;
				loadMenuBackImage = true;
				menuState = MENU_GAMEMENU;
				break;
			}

			case STATE_INITIALSCREEN:
			{
				initialsCursor = 0;
				// Every high-score entry starts from "AAA" with the cursor on the first letter;
				// the key handling relies on a length of 3.
				initials = new String( "AAA" );
				loadControls = true;
				loadMenuBackImage = true;
				menuState = MENU_INITIALSCREEN;
				break;
			}

			case STATE_EXITQUERY:
			{
				menuIndex = 0;
				loadMenuLogoImage=true;
				menuState = MENU_GAMEMENU;
				break;
			}

			case STATE_INGAMEQUERY:
			{
				menuIndex = 0;
				menuState = MENU_GAMEMENU;
				break;
			}

			case STATE_QUIT:
			{
				menuState = MENU_NONE;
				break;
			}

			case STATE_GAMEOVER:
			{
				levelManager.clearLevelData();
				loadTopCup = true;
				menuState = MENU_GAMEMENU;
				break;
			}

			case STATE_GAMEFINISHED:
			{
				levelManager.clearLevelData();
				menuState = MENU_GAMEMENU;
				loadMenuBackImage = true;
				loadTopCup = true;
				loadPumpkinCup = true;
				break;
			}
		}

		// "previous" state does not feed into new
		// state so unload any resources used by it

		if ( loadMenuBackImage == false && menuBackImage != null )
		{
			menuBackImage.unload();
			menuBackImage = null;
		}

		if ( loadMenuLogoImage == false && logoImage != null )
		{
			logoImage.unload();
			logoImage = null;
		}

		if ( loadPumpkinCup == false && pumpkinCupImage != null )
		{
			pumpkinCupImage.unload();
			pumpkinCupImage = null;
		}

		if ( loadTopCup == false && cupImage != null )
		{
			cupImage.unload();
			cupImage = null;
		}

		// Relinquish control images if we
		// are not keeping them around

		if ( loadControls == false )
			unloadControlImages();

		// enable required control images for this state

		if ( loadControls == true )
			loadControlImages();

		// Skipped when the image is already loaded, so moving between states that both use the
		// back image, such as initials entry to the high-score table, keeps the same image.
		if ( loadMenuBackImage == true && menuBackImage == null )
		{
			menuBackImage = new ImageHolder();
			menuBackImage.load( "/menu-back.png" );
		}

		if ( loadMenuLogoImage == true && logoImage == null )
		{
			logoImage = new ImageHolder();
			logoImage.load( "/logo-8bit.png" );
		}

		// Needed even when coming from a state that had the pumpkin cup, because
		// unloadControlImages above may already have freed it.
		if ( loadPumpkinCup == true && pumpkinCupImage == null )
		{
			pumpkinCupImage = new ImageHolder();
			pumpkinCupImage.load( "/pumpkin-cup.png" );
		}

		state = _state;
		gameScreen.setMenuState( menuState );

		System.gc();
	}

	public final void togglePause()
	{
		// Pausing is possible only during play, and any other state clears the flag. During play
		// it flips: false becomes true, and true becomes false.
		paused = ( state == STATE_PLAYLEVEL && paused == false );
	}

	public final void setPaused( boolean _isPaused )
	{
		// Same rule as togglePause, but it sets the value instead of flipping it.
		paused = ( state == STATE_PLAYLEVEL && _isPaused == true );
	}

	private final int getPlayHeight()
	{
		return GameScreen.getPanelHeight();
	}

	private final int getTopOffset()
	{
		return GameScreen.getOffsetY();
	}

	private final String[] getHelpLines()
	{
		// Built on each call so the unlock line shows the threshold loaded at run time. render and
		// keyUp both use its length of 6 to page through the help.
		return new String[]
		{
			"Benutze des Spielers Kopf, Knie oder Füße um den Kürbis in der Luft zu behalten.",
			"Triff den Kürbis 3x um ihn zu platzen.",
			"Platze alle oder schieß sie außer Sichtweite um ein Level zu beenden.",
			"Aktiviere Pickups mit der Taste 5 um dir zu helfen.",
			new StringBuffer().append( "Erreiche Punktzahl " ).append( Integer.toString( extraLevelsScore ) ).append( " - aktiviere die versteckten Levels." ).toString(),
			"Viel Glück !"
		};
	}

	private final int drawCenteredText( String _text, int _y, Graphics _gfx )
	{
		// Wraps to 95% of the panel width around the screen centre and returns the height used.
		// For example, a 176-pixel panel gives a 167-pixel wrap width.
		int textWidth = 95;

		int x = GameScreen.getCenterX();
		int y = _y;

		int stringLengthPixels = ( GameScreen.getPanelWidth() * textWidth ) / 100;

		return drawWrappedText( _text, x, y, stringLengthPixels, _gfx );
	}

	// draws the text wrapped to the given width and
	// returns the height it took up

	private final int drawWrappedText( String _text, int _x, int _y, int _width, Graphics _gfx )
	{
		int y = 0;
		String[] lines = wrapText( _text, _gfx.getFont(), _width );
		// Each row takes the font height plus 1 pixel, so three rows in a 12-pixel font return 39.
		int lineHeight = _gfx.getFont().getHeight() + 1;

		for ( int i = 0; i < lines.length; i++ )
		{
			_gfx.drawString( lines[ i ], _x, _y + y, Graphics.TOP | Graphics.HCENTER );
			y += lineHeight;
		}

		return y;
	}

	/**
	 * Greedy word wrap. Each word is added to the current line with its following space or tab if
	 * the result fits within _width; otherwise the current line is closed and the word starts a
	 * new one. A newline closes the line without a width check. A word wider than _width still
	 * gets a line of its own, unbroken.
	 */
	private final String[] wrapText( String _text, Font _font, int _width )
	{
		// The extra trailing space makes the loop flush the last word, which would otherwise stay
		// in the word buffer.
		_text = new String( new StringBuffer().append( _text ).append( " " ).toString() );

		Vector v = new Vector();
		StringBuffer output = new StringBuffer();
		StringBuffer word = new StringBuffer();

		for ( int i = 0; i < _text.length(); i++ )
		{
			char c = _text.charAt( i );
			if ( c == ' ' || c == '\t' || c == '\n' )
			{
				if ( c == '\n' )
				{
					output.append( word );
					v.addElement( output );
					output = new StringBuffer();
				}
				else 
				{
					// The width test includes the separator. For "ab cd", a width that fits "ab "
					// but not "ab cd " gives the lines "ab " and "cd ", trailing spaces included.
					if ( _font.stringWidth( new StringBuffer().append( output ).append( word.toString() ).append( c ).toString() ) > _width )
					{
						if ( output.length() > 0 )
							v.addElement( output );
						output = new StringBuffer( new StringBuffer().append( word.toString() ).append( c ).toString() );
					}
					else
					{
						output.append( word );
						output.append( c );
					}
				}
				word.setLength( 0 );
			}
			else
			{
				word.append( c );
			}
		}

		if ( output.length() > 0 )
			v.addElement( output );

		// Runs backwards so that removing an element does not shift entries not yet checked. Lines
		// that begin with a space are dropped.
		for ( int i = v.size() - 1; i >= 0; i-- )
		{
			String s;
			s = v.elementAt( i ).toString();
			if ( s.charAt( 0 ) == ' ' )
				v.removeElementAt( i );
		}

		String result[] = new String[v.size()];
		for ( int i = 0; i < result.length; i++ )
			result[ i ] = v.elementAt( i ).toString();

		return result;
	}
}
