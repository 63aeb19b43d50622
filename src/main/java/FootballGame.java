/*
 * Runs one level of a falling-ball juggling game on a MIDP canvas. init loads images and builds a
 * fixed pool of footballs, four pickups and the player sprite. startLevel parses
 * semicolon-terminated level strings into spawn, lane and pickup timetables and then sets state to
 * 1. After that the host calls update each tick, paint each frame and the key handlers on input.
 * update advances a level clock, spawns pooled balls into lanes when their time comes, and
 * resolves hits against the player's kick, knee and header zones, which either score points or
 * cost lives. Scores collect in a round total that startLevel folds into a saved total, so
 * getScore spans levels until resetCounters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * update, paint and the key handlers do nothing until startLevel has set state to 1. startLevel in
 * turn relies on init having built the ball pool, sprite, pickups and animations.
 */
public final class FootballGame {   
    
    // Tuning values read through MainGame
    private int ballSpacing = 20;
    /**
     * These field initialisers run during construction, before the constructor body, so MainGame
     * must already answer these keys when a FootballGame is created. spinSpeed becomes the frame
     * delay of all four ball spin animations.
     */
    private int spinSpeed = MainGame.getIntVariable("FOOTBALL_SPIN_ANIM_SPEED");
    /**
     * Kick, knee and header each have a normal and a powershot ball height. The zone the ball hits
     * selects the pair, and the boot pickup selects the powershot value.
     */
    private int kickBallHeight = MainGame.getIntVariable("PLAYER_KICK_BALL_HEIGHT");
    private int kickBallHeightPowershot = MainGame.getIntVariable("PLAYER_KICK_BALL_HEIGHT_POWERSHOT");
    private int kneeBallHeight = MainGame.getIntVariable("PLAYER_KNEE_BALL_HEIGHT");
    private int kneeBallHeightPowershot = MainGame.getIntVariable("PLAYER_KNEE_BALL_HEIGHT_POWERSHOT");
    private int headerBallHeight = MainGame.getIntVariable("PLAYER_HEADER_BALL_HEIGHT");
    private int headerBallHeightPowershot = MainGame.getIntVariable("PLAYER_HEADER_BALL_HEIGHT_POWERSHOT");
    /**
     * Sideways speeds given to a ball after a hit: negated for the left zones, positive for the
     * right zones.
     */
    private int kickBallOffset = MainGame.getIntVariable("PLAYER_KICK_BALL_OFFSET");
    private int kneeBallOffset = MainGame.getIntVariable("PLAYER_KNEE_BALL_OFFSET");
    private int headerBallOffset = MainGame.getIntVariable("PLAYER_HEADER_BALL_OFFSET");
    /**
     * Points per bounce. A finished or exploding ball scores bounces * kickPoints, and each
     * spawned ball adds 3 * kickPoints to the attainable bonus.
     */
    private int kickPoints;
    /**
     * Used only when the bomb is detonated from a key release, where each destroyed ball scores
     * headerPoints * bounces.
     */
    private int headerPoints;
    /**
     * Passed as the last argument of Pickup.drop when update drops the matching pickup.
     */
    private int bombPickupShowtime;
    private int slomoPickupShowtime;
    private int bootPickupShowtime;
    private int lifePickupShowtime;
    /**
     * Size of the football pool. It also caps how many balls are in play at once, because spawning
     * only happens while fewer than this many are active.
     */
    private int maxFootballs;
    // Level-specific data
    private int spawnTimes[];
    /**
     * Lane number for each spawn, multiplied by cellSize to get the spawn x.
     */
    private int spawnLanes[];
    /**
     * Drop times for each pickup kind. The last decimal digit of each value also selects the lane
     * the pickup drops in.
     */
    private int bombTimes[];
    private int slomoTimes[];
    private int bootTimes[];
    private int lifeTimes[];
    // Counters (used to traverse the arrays above)
    private int spawnIndex;
    private int bombIndex;
    private int slomoIndex;
    private int bootIndex;
    private int lifeIndex;
    
    /**
     * Fixed slots: 0 bomb, 1 extra life, 2 boot (powershot), 3 slomo. update and the key handlers
     * address them by these indices.
     */
    private Pickup[] powerUps;
    /**
     * One floating text shared by all balls, so a new score or life message replaces any message
     * still showing.
     */
    private FloatingText popup;
    
    // Game states
    private int state; // Actual game state
    
    /**
     * Starts at 0 for each level. update sets it to 1 on the first counted tick, then adds ticks *
     * 10, but only while a ball slot is free.
     */
    private int elapsedTime; // Time elapsed since the start of the level
    
    /**
     * Starts at the number of parsed spawn times. It drops by one whenever a ball is lost at the
     * bottom, finishes, explodes or is bombed.
     */
    private int footballCount; // Number of footballs left in the level
    
    private Image background; // Background image for the current scene
    private Football[] footballs; // Array of footballs created at startup (and reused)
    private PlayerSprite player;
    
    private int roundScore; // Score accumulated in the current attempt
    private int roundBonus; // Maximum attainable score for the current attempt (not counting powerups)
    private int savedScore; // Score from previous rounds (not counting the current attempt)
    /**
     * Bonus totals of earlier rounds, folded in by startLevel in the same way as savedScore.
     */
    private int savedBonus; 
    /**
     * Drawn as hearts by drawHearts. An extra life pickup raises it, capped at 5, and each ball
     * reaching the bottom lowers it by one.
     */
    private int lives;
    // Pre-loaded images
    private Image heartImage;
    private Image arrowImage;
    private Image ballIcon;
    /**
     * One spin animation per colour. paint picks the colour from a ball's bounce count and
     * repositions the shared animation for every ball of that colour, so those balls show the same
     * frame.
     */
    private Animation whiteBallAnim;
    private Animation yellowBallAnim;
    private Animation orangeBallAnim;
    private Animation redBallAnim;
    /**
     * Shared by every exploding ball: paint sets its frame from each ball's explosionFrame and
     * draws it at that ball's position.
     */
    private Animation explosionAnim;
    
    private ImageCache resources;
    private GameScreen screen;
    /**
     * Width of one lane, an eighth of the panel width; 0 until init runs.
     */
    private int cellSize;
    private Font font;
    
    // Array to store background image file paths
    // Used by startLevel()
    private final static String[] backgroundPaths
            = new String[]{"/deadwood.png",
        "/garden.png",
        "/graveyard.png",
        "/house.png",
        "/swamp.png",
        "/pumpkin.png"};

    /**
     * Reads the score, pickup show-time and pool-size settings. State -1 keeps update, paint and
     * key handling inert until startLevel runs.
     */
    FootballGame() {
        kickPoints = MainGame.getIntVariable("BALL_KICK_POINTS");
        headerPoints = MainGame.getIntVariable("BALL_HEADER_POINTS");
        bombPickupShowtime = MainGame.getIntVariable("BOMB_PICKUP_SHOWTIME");
        slomoPickupShowtime = MainGame.getIntVariable("SLOMO_PICKUP_SHOWTIME");
        bootPickupShowtime = MainGame.getIntVariable("BOOT_PICKUP_SHOWTIME");
        lifePickupShowtime = MainGame.getIntVariable("LIFE_PICKUP_SHOWTIME");
        maxFootballs = MainGame.getIntVariable("MAX_FOOTBALLS");
        state = -1;
        cellSize = 0;
    }

   
    /**
     * Returns false and changes nothing if either argument is null. Otherwise it registers the
     * ball and explosion images, builds the ball pool, sprite, animations and pickups, clears all
     * counters and computes cellSize. Must run before startLevel, update or paint.
     */
    public final boolean init(GameScreen gs,ImageCache imgcache) {
        
        boolean result = false;
        
        if (gs != null && imgcache != null) {
            
            resources = imgcache;
            screen = gs;
            
            // A monospace font gives every digit the same advance, so the score and ball counter
            // keep a steady width as they change.
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            // These keys share the prefixes football_bg_white, football_bg_yellow,
            // football_bg_orange, football_bg_red and football_explosion, which the Animation.load
            // calls below take as their name prefix.
            resources.add("/football/football_white1.png", "football_bg_white1");
            resources.add("/football/football_white2.png", "football_bg_white2");
            resources.add("/football/football_white3.png", "football_bg_white3"); resources.add("/football/football_yellow1.png", "football_bg_yellow1");
            resources.add("/football/football_yellow2.png", "football_bg_yellow2");
            resources.add("/football/football_yellow3.png", "football_bg_yellow3");
            resources.add("/football/football_orange1.png", "football_bg_orange1");
            resources.add("/football/football_orange2.png", "football_bg_orange2");
            resources.add("/football/football_orange3.png", "football_bg_orange3");
            resources.add("/football/football_red1.png", "football_bg_red1");
            resources.add("/football/football_red2.png", "football_bg_red2");
            resources.add("/football/football_red3.png", "football_bg_red3");
            resources.add("/football/ball-burst0.png", "football_explosion0");
            resources.add("/football/ball-burst1.png", "football_explosion1");
            resources.add("/football/ball-burst2.png", "football_explosion2");
            resources.add("/football/ball-burst3.png", "football_explosion3");
            gs.repaint();
           
            
            popup = new FloatingText();
            
            // Create the footballs and preload their images
            footballs = new Football[maxFootballs];
            // Every slot is created and loaded up front. Spawning later only reuses inactive
            // slots, so no ball objects are created during play.
            for (int i = 0; i < maxFootballs; i++) {
                footballs[i] = new Football();
                footballs[i].load(resources);
            }
            
            // Create the player sprite
            player = new PlayerSprite();
            player.load(resources);
            
            // Assign pre-loaded images
            heartImage = resources.get("gui_heart_filled");
            arrowImage = resources.get("gui_arrow_up");
            ballIcon = resources.get("gui_balls_left");
            
            // The ball animations are started here and advanced by update every tick. The
            // explosion animation below is only reset, and paint sets its frame for each ball.
            whiteBallAnim = new Animation();
            whiteBallAnim.load(imgcache, 4, "football_bg_white", true);
            whiteBallAnim.setFrameDelay(spinSpeed);
            whiteBallAnim.start();
            yellowBallAnim = new Animation();     
            yellowBallAnim.load(imgcache, 4, "football_bg_yellow", true);
            yellowBallAnim.setFrameDelay(spinSpeed);
            yellowBallAnim.start();
            orangeBallAnim = new Animation();
            orangeBallAnim.load(imgcache, 4, "football_bg_orange", true);
            orangeBallAnim.setFrameDelay(spinSpeed);
            orangeBallAnim.start();
            redBallAnim = new Animation();  
            redBallAnim.load(imgcache, 4, "football_bg_red", true); 
            redBallAnim.setFrameDelay(spinSpeed);
            redBallAnim.start();
            // Uses the white frame width. For example, 20 px frames give ballSpacing 20, so a ball
            // in lane 3 with cellSize 30 spawns at x = 90 - 20 = 70.
            ballSpacing = whiteBallAnim.getFrameWidth();
            explosionAnim = new Animation();
            explosionAnim.load(imgcache, 4, "football_explosion", false); 
            explosionAnim.reset();
            // The slot order here fixes the indices that update, paint and the key handlers rely
            // on.
            powerUps = new Pickup[4];
            for (int i = 0; i < 4; i++) {
                powerUps[i] = new Pickup();
            }
            
            powerUps[0].setup(resources, 1); // bomb
            powerUps[1].setup(resources, 2); // extra life
            powerUps[2].setup(resources, 3); // boot (powershot)
            powerUps[3].setup(resources, 4); // slomo
            
            spawnIndex = 0;
            bombIndex = 0;
            slomoIndex = 0;
            bootIndex = 0;
            lifeIndex = 0;
            roundBonus = 0;
            roundScore = 0;
            lives = 0;
            savedScore = 0;
            savedBonus = 0;
            // Example: a 240 px panel gives 30 px lanes, so lane digits 0 to 7 map to x from 0 to
            // 210.
            cellSize = GameScreen.getPanelWidth() / 8;
            result = true;
        }
        return result;
    }

    /**
     * Drops every reference built by init and startLevel. After this, init must run again before
     * startLevel, update or paint, because those dereference the nulled fields. resources and
     * screen are kept.
     */
    public final void release() {
    	for (int i = 0; i < 4; i++) {
            powerUps[i].release();
            powerUps[i] = null;
        }
        powerUps = null;
        explosionAnim.release();
        explosionAnim = null;
        whiteBallAnim.release();
        yellowBallAnim.release();
        orangeBallAnim.release();
        redBallAnim.release();
        whiteBallAnim = null;
        yellowBallAnim = null;
        orangeBallAnim = null;
        redBallAnim = null;
        player.release();
        player = null;
        for (int i = 0; i < maxFootballs; i++) {
            footballs[i] = null;
        }
        footballs = null;
        background = null;
        heartImage = null;
        arrowImage = null;
        ballIcon = null;
        popup = null;
        spawnTimes = null;
        spawnLanes = null;
        bombTimes = null;
        slomoTimes = null;
        bootTimes = null;
        lifeTimes = null;
    }

    /**
     * Resets the saved and round scores and bonus scores to zero.
     */
    final void resetCounters() {
        // Separate from startLevel, which keeps savedScore and savedBonus and only folds the round
        // totals into them. Call this to start a new score run.
        savedScore = 0;
        savedBonus = 0;
        roundScore = 0;
        roundBonus = 0;
    }

    /**
     * Parses five semicolon-terminated number lists; for example, spawns "100;250;" gives
     * spawnTimes {100, 250}, and any text after the final ';' is not stored. It then loads the
     * background, folds the round scores into the saved totals, resets the sprite, balls, pickups,
     * clock and indices, and sets state 1. If the background cannot be created it returns false,
     * with the new timetables, lives and ball count already stored but scores and state untouched.
     */
    public final boolean startLevel(String spawns,
            String lanes,
            int backgroundID,
            int _lives,
            String bombs,
            String lifes,
            String boots,
            String slomos) {
        
        boolean result = false;
        char tempChar;
        int lastPos = 0;
        int pos = 0;
        int[] grown;
        
        // Parse spawn times without Java regex
        spawnTimes = null;
        // The array grows by one for each ';' and copies the old entries each time, so parsing n
        // values allocates n arrays.
        spawnTimes = new int[0];
        while (pos < spawns.length()) {
            tempChar = spawns.charAt(pos);
            if (tempChar == ';') {
                grown = new int[spawnTimes.length + 1];
                for (int i = 0; i < grown.length - 1; i++) {
                    grown[i] = spawnTimes[i];
                }
                // Parses the characters from the current token start up to, but not including, the
                // ';'.
                grown[grown.length - 1] = Integer.parseInt(spawns.substring(lastPos, pos));
                spawnTimes = grown;
                // The next token starts just after the ';'.
                lastPos = pos + 1;
            } else if (tempChar < 48 || tempChar > 57) {
                // Any non-digit other than ';' moves the token start one place, which skips
                // leading characters. In " 30;" the space sets lastPos to 1, and substring(1, 3)
                // parses as 30.
                lastPos++;
            }
            pos++;
        }

        // Parse spawn lanes without Java regex
        lastPos = 0;
        pos = 0;
        int laneCount = 0;

        // Pre-allocated to the number of spawn times
        spawnLanes = null;
        // Sized from the spawn count, so lane k belongs to spawn k. If lanes holds fewer values,
        // the remaining lanes stay 0.
        spawnLanes = new int[spawnTimes.length];
        while (pos < lanes.length()) {
            tempChar = lanes.charAt(pos);
            if (tempChar == ';') {
                laneCount++;
                // laneCount is incremented first, so the k-th ';' writes index k - 1.
                spawnLanes[laneCount - 1] = Integer.parseInt(lanes.substring(lastPos, pos));
                lastPos = pos + 1;
            } else if (tempChar < 48 || tempChar > 57) {
                lastPos++;
            }
            pos++;
        }

        // Every spawn time needs a lane
        if (spawnLanes.length != spawnTimes.length) {
            return false;
        }


        // Parse bomb times
        lastPos = 0;
        pos = 0;


        // Same grow-by-one parsing as spawnTimes, used for all four pickup lists. An empty string
        // leaves a zero-length array, which update checks for before reading.
        bombTimes = null;
        bombTimes = new int[0];
        while (pos < bombs.length()) {
            tempChar = bombs.charAt(pos);
            if (tempChar == ';') {
                grown = new int[bombTimes.length + 1];
                for (int i = 0; i < grown.length - 1; i++) {
                    grown[i] = bombTimes[i];
                }
                grown[grown.length - 1] = Integer.parseInt(bombs.substring(lastPos, pos));
                bombTimes = grown;
                lastPos = pos + 1;
            } else if (tempChar < 48 || tempChar > 57) {
                lastPos++;
            }
            pos++;
        }


        // Parse slomo times



        lastPos = 0;
        pos = 0;


        slomoTimes = null;
        slomoTimes = new int[0];
        while (pos < slomos.length()) {
            tempChar = slomos.charAt(pos);
            if (tempChar == ';') {
                grown = new int[slomoTimes.length + 1];
                for (int i = 0; i < grown.length - 1; i++) {
                    grown[i] = slomoTimes[i];
                }
                grown[grown.length - 1] = Integer.parseInt(slomos.substring(lastPos, pos));
                slomoTimes = grown;
                lastPos = pos + 1;
            } else if (tempChar < 48 || tempChar > 57) {
                lastPos++;
            }
            pos++;
        }


        // Parse boot times



        lastPos = 0;
        pos = 0;


        bootTimes = null;
        bootTimes = new int[0];
        while (pos < boots.length()) {
            tempChar = boots.charAt(pos);
            if (tempChar == ';') {
                grown = new int[bootTimes.length + 1];
                for (int i = 0; i < grown.length - 1; i++) {
                    grown[i] = bootTimes[i];
                }
                grown[grown.length - 1] = Integer.parseInt(boots.substring(lastPos, pos));
                bootTimes = grown;
                lastPos = pos + 1;
            } else if (tempChar < 48 || tempChar > 57) {
                lastPos++;
            }
            pos++;
        }


        // Parse life times



        lastPos = 0;
        pos = 0;


        lifeTimes = null;
        lifeTimes = new int[0];
        while (pos < lifes.length()) {
            tempChar = lifes.charAt(pos);
            if (tempChar == ';') {
                grown = new int[lifeTimes.length + 1];
                for (int i = 0; i < grown.length - 1; i++) {
                    grown[i] = lifeTimes[i];
                }
                grown[grown.length - 1] = Integer.parseInt(lifes.substring(lastPos, pos));
                lifeTimes = grown;
                lastPos = pos + 1;
            } else if (tempChar < 48 || tempChar > 57) {
                lastPos++;
            }
            pos++;
        }


        // Set ball count & lives



        footballCount = spawnTimes.length;
        lives = _lives;


        // Set background

        String filename;
        // IDs at or beyond the table length fall back to the swamp image.
        if (backgroundID < backgroundPaths.length) {
            filename = backgroundPaths[backgroundID];
        } else {
            filename = "/swamp.png";
        }
        try {
            if (background != null) {
                background = null;
            }
            // The old image reference is dropped and a collection is requested before the new
            // image is decoded, so the old background can be reclaimed first.
            System.gc();
            background = Image.createImage(filename);
            result = true;
        } catch (Exception e) {
            return false;
        }
        
        // The previous round's totals move into the saved totals here, so getScore and
        // getPossibleScore keep counting across levels. A failed background load above returns
        // before this step.
        savedScore += roundScore;
        savedBonus += roundBonus;
        roundScore = 0;
        roundBonus = 0;
        
        // Round setup
        player.reset();
        for (int i = 0; i < maxFootballs; i++) {
            // -1 means there is no explosion to draw; paint only draws the explosion animation for
            // balls whose explosionFrame is above -1.
            footballs[i].explosionFrame = -1;
            footballs[i].active = false;
            footballs[i].slowMotion = false;
        }
        explosionAnim.reset();
        for (int i = 0; i < 4; i++) {
            powerUps[i].reset();
        }
        // A clock of 0 makes the first update set it to 1, so spawn and pickup times of 0 or 1
        // fire on that first tick.
        elapsedTime = 0;
        popup.expire();
        spawnIndex = 0;
        bombIndex = 0;
        slomoIndex = 0;
        bootIndex = 0;
        lifeIndex = 0;
        // State 1 is the only state that update, paint, keyPressed and keyReleased act on.
        state = 1;

        // Return success
        return result;
    }

    /**
     * Clears level information once the level is no longer required.
     * This is to free up as much memory as possible.
     */
    public final void clearLevelData() {
        // Set level data to null for the garbage collector
        spawnTimes = null;
        spawnLanes = null;
        bombTimes = null;
        slomoTimes = null;
        bootTimes = null;
        lifeTimes = null;
        background = null;

    }

    /**
     * Hearts are laid out right to left from the panel's right edge, one per life, each heartImage
     * width + 2 px apart. With 3 lives and 16 px hearts they are drawn at rightEdge - 18, - 36 and
     * - 54.
     */
    public final void drawHearts(Graphics g) {
        // Calculate heart offset
        int offsetx = heartImage.getWidth() + 2;
        int px = GameScreen.getRightEdge();
        int py = GameScreen.getOffsetY() + 5;
        for (int i = 0; i < lives; i++) {
            px -= offsetx;
            g.drawImage(heartImage, px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Advances the running level by the given ticks.
     * @return always true
     */
    public final boolean update(long ticks) {
        // result is never set to false, so callers always get true.
        boolean result = true;

        switch (state) {

            case 1:

                // Check extra life collection
                if (powerUps[1].isCollected()) {  // collect the life pickup
                    // Reset before the collectable check below, so a collected life never counts
                    // as a held pickup.
                    powerUps[1].reset();
                    // Lives are capped at 5; a life collected at 5 is used up without effect.
                    if (lives < 5) {
                        lives++;
                    }
                }

                // Set the footballs' slow motion flag depending on whether the
                // slomo pickup is still active
                if (powerUps[3].isCollected()) {
                    // Slow motion lasts while the slomo pickup's active time is above 1. Once that
                    // time is 1 or less, the flag is cleared on every ball. While slomo is not
                    // collected, the flags are left as they are.
                    if (powerUps[3].getActiveTime() > 1) {
                        for (int i = 0; i < maxFootballs; i++) {
                            footballs[i].slowMotion = true;
                        }
                    } else {
                        for (int i = 0; i < maxFootballs; i++) {
                            footballs[i].slowMotion = false;
                        }
                    }
                }

                // Only allow pickup collection if there isn't one already
                boolean collectable = true;
                // Holding any collected pickup blocks collecting another one in this tick.
                if (powerUps[0].isCollected()) {
                    collectable = false;
                }
                if (powerUps[1].isCollected()) {
                    collectable = false;
                }
                if (powerUps[2].isCollected()) {
                    collectable = false;
                }
                if (powerUps[3].isCollected()) {
                    collectable = false;
                }

                // Always allow extra life collection, otherwise only allow one collectable
                powerUps[1].checkPickup(player.getX(), player.getSpriteHeight());
                // The life pickup was already checked before the loop, so inside the loop it is
                // only updated. The other pickups are only checked while nothing is held. The
                // first pickup collected here breaks the loop, so it and the pickups after it are
                // not updated this tick.
                for (int i = 0; i < 4; i++) {
                    if (!collectable || (i == 1 && collectable)) {
                        powerUps[i].update(ticks);
                    } else if (!powerUps[i].checkPickup(player.getX(), player.getSpriteHeight())) {
                        powerUps[i].update(ticks);
                    } else {
                        break;
                    }
                }

                // Update floating text
                popup.update();

                // Update ball background animation
                whiteBallAnim.update(ticks);
                yellowBallAnim.update(ticks);
                orangeBallAnim.update(ticks);
                redBallAnim.update(ticks);

                // Update all footballs
                for (int i = 0; i < maxFootballs; i++) {
                    // Every pooled ball is updated, active or not; only active balls are scored or
                    // hit-tested below.
                    footballs[i].update(ticks);

                    if (footballs[i].active) {
                        // Check if the football has reached the bottom


                        if (footballs[i].hasReachedBottom()) {
                            footballs[i].active = false;
                            lives--;
                            footballCount--;
                            popup.init("-1 LEBEN", 20, 1, footballs[i].x, footballs[i].y);
                            result = true;
                            continue; // On to the next football
                        }

                        // Ball is finished: award points for its bounces
                        if (footballs[i].checkBounds()) {
                            // Example: a ball with 2 bounces and kickPoints 10 scores 20, shown as
                            // a popup at the ball's position.
                            int points = footballs[i].bounces * kickPoints;
                            roundScore += points;
                            String scoreText = "" + points;
                            popup.init(scoreText, 20, 1, footballs[i].x, footballs[i].y);
                            footballs[i].active = false;
                            footballCount--;
                            result = true;
                            continue;
                        }

                        // Check for collisions with the football only when it is
                        // travelling downwards.
                        if (footballs[i].fallSpeed > 0) {
                            // A ball with more than two bounces explodes
                            if (footballs[i].bounces > 2) {
                                // The bounce test only runs while fallSpeed is positive, so a
                                // falling ball with 3 bounces explodes. At 10 kickPoints it scores
                                // 30, which matches the 3 * kickPoints added to roundBonus when it
                                // spawned.
                                footballs[i].explosionFrame = 0; // Show explosion animation
                                int points = footballs[i].bounces * kickPoints;
                                roundScore += points;
                                String scoreText = "" + points;
                                popup.init(scoreText, 20, 1, footballs[i].x, footballs[i].y);
                                footballs[i].active = false;
                                footballCount--;
                            }
                            // Once hit is set, later zones are not tried, which gives the zone
                            // order described below.
                            boolean hit = false;

                            // Hit zones are checked in order, the first hit wins:
                            // 1. Lower zones (left/right) - kick animation
                            // 2. Upper zones (left/right) - knee animation
                            // 3. Header zone - header animation
                            int footx = footballs[i].x + 8;
                            // The test point is offset by (8, 14) from the ball's position, and
                            // collision is only tested once that point reaches the sprite's top y.
                            int footy = footballs[i].y + 14;

                            // Check if the player sprite is colliding
                            if (footy >= player.getY()) {

                                int playerZone;



                                if (!hit) {
                                    // Check lower zone
                                    if (player.inLeftLowerZone(footx, footy)) {
                                        // Lower zones give a kick. If the boot pickup is collected
                                        // and its active time is above 0, the ball gets the
                                        // powershot height instead.
                                        player.setState(7); // kick left
                                        // Check if powershot is enabled
                                        if (powerUps[2].isCollected() && powerUps[2].getActiveTime() > 0) {
                                            footballs[i].kick(kickBallHeightPowershot);
                                        } else {
                                            footballs[i].kick(kickBallHeight);
                                        }
                                        // A negative sideSpeed moves a ball kicked from the left
                                        // lower zone towards smaller x; the right zone uses the
                                        // positive offset.
                                        footballs[i].sideSpeed = -kickBallOffset;
                                        hit = true; // Only need to know if it was hit at least once
                                    }

                                }

                                if (!hit) {
                                    if (player.inRightLowerZone(footx, footy)) {
                                        player.setState(8); // kick right
                                        // Check if powershot is enabled
                                        if (powerUps[2].isCollected() && powerUps[2].getActiveTime() > 0) {
                                            footballs[i].kick(kickBallHeightPowershot);
                                        } else {
                                            footballs[i].kick(kickBallHeight);
                                        }
                                        footballs[i].sideSpeed = kickBallOffset;
                                        hit = true;
                                    }
                                }

                                // The knee zones use their own heights and offsets; states 5 and 6
                                // are the knee animations.
                                if (!hit) {
                                    // Check upper zone
                                    if (player.inLeftZone(footx, footy)) {
                                        player.setState(5); // knee left
                                        // Check if powershot is enabled
                                        if (powerUps[2].isCollected() && powerUps[2].getActiveTime() > 0) {
                                            footballs[i].kick(kneeBallHeightPowershot);
                                        } else {
                                            footballs[i].kick(kneeBallHeight);
                                        }
                                        footballs[i].sideSpeed = -kneeBallOffset;
                                        hit = true;
                                    }
                                }

                                if (!hit) {
                                    if (player.inRightZone(footx, footy)) {
                                        player.setState(6); // knee right
                                        // Check if powershot is enabled
                                        if (powerUps[2].isCollected() && powerUps[2].getActiveTime() > 0) {
                                            footballs[i].kick(kneeBallHeightPowershot);
                                        } else {
                                            footballs[i].kick(kneeBallHeight);
                                        }
                                        footballs[i].sideSpeed = kneeBallOffset;
                                        hit = true;
                                    }
                                }

                                // The header is tried last. zoneAt returns -1 for no hit; zone 0
                                // or 2 biases the ball left or right, and any other zone keeps
                                // sideSpeed 0.
                                if (!hit) {
                                    if ((playerZone = player.zoneAt(footx, footy)) > -1) {
                                        // Check if powershot is enabled
                                        if (powerUps[2].isCollected() && powerUps[2].getActiveTime() > 0) {
                                            footballs[i].kick(headerBallHeightPowershot);
                                        } else {
                                            footballs[i].kick(headerBallHeight);
                                        }
                                        int offset = 0;
                                        if (playerZone == 0) {
                                            offset = -headerBallOffset;
                                        }
                                        if (playerZone == 2) {
                                            offset = headerBallOffset;
                                        }
                                        player.setState(2); // header
                                        footballs[i].sideSpeed = offset;
                                    }
                                }
                            }
                        }
                    }
                }

                // Update the player sprite
                player.update(ticks);

                // Count active footballs
                int activeFootballs = 0;
                // Counted after the ball loop, so slots freed during this tick are available for
                // spawning in the same tick.
                for (int i = 0; i < maxFootballs; i++) {
                    if (footballs[i].active) {
                        activeFootballs++;
                    }
                }

                // If there are maxFootballs or more, don't process spawn times
                if (activeFootballs < maxFootballs) {
                    // Check if it should spawn a ball
                    if (elapsedTime == 0) {
                        // The clock only runs while a slot is free. With all maxFootballs balls in
                        // play, both spawning and pickup drops wait.
                        elapsedTime = 1;
                    } else {
                    	// Example: 3 ticks add 30. The long sum is narrowed back to int by the
                    	// compound assignment.
                    	elapsedTime += ticks * 10L;
                    }
                    if (spawnTimes.length > 0) {
                        if (spawnIndex < spawnTimes.length) {
                            // At most one ball spawns per tick, even when several spawn times are
                            // already due; the rest follow on later ticks.
                            if (spawnTimes[spawnIndex] <= elapsedTime) {
                                boolean spawned = false;
                                
                                // Iterate through the process to find an
                                // inactive football, then spawn it.
                                for (int i = 0; i < maxFootballs && !spawned; i++) {
                                    // The free-slot count above guarantees this loop finds an
                                    // inactive ball.
                                    if (!footballs[i].active) {
                                        footballs[i].reset();
                                        // Example: lane 4, cellSize 30 and ballSpacing 20 give x =
                                        // 100. y = -20 starts the ball above y 0.
                                        footballs[i].x = cellSize * spawnLanes[spawnIndex]
                                                - (ballSpacing);
                                        footballs[i].y = -20;
                                        spawned = true;

                                        // Maximum attainable score grows with every spawned ball
                                        roundBonus += kickPoints * 3;
                                    }
                                }
                                // spawnIndex moves on once per due time, after the ball has been
                                // placed.
                                spawnIndex++; // Read next spawn time value
                            }
                        }
                    }
                }
                
                
                
                

                // Spawn bomb; the last digit of the time is the drop lane
                if (bombTimes.length > 0 && bombIndex < bombTimes.length) {
                    // A bomb drops only when its time is reached and no bomb is held. While a bomb
                    // is held the timetable waits, so the next bomb time is kept, not skipped.
                    if (elapsedTime >= bombTimes[bombIndex] && !powerUps[0].isCollected()) {
                        String val = Long.toString(bombTimes[bombIndex]);
                        // The drop lane is the time's last decimal digit: a bomb time of 1203
                        // drops at x = cellSize * 3, y = -10.
                        int x = Integer.parseInt(val.substring(val.length() - 1));
                        bombIndex++;
                        powerUps[0].reset();
                        powerUps[0].drop(cellSize * x, -10, bombPickupShowtime);
                    }
                }
                
                // Spawn slomo
                if (slomoTimes.length > 0 && slomoIndex < slomoTimes.length) {
                    // Slomo, boot and life follow the same rule, each with its own index, slot and
                    // show time.
                    if (elapsedTime >= slomoTimes[slomoIndex] && !powerUps[3].isCollected()) {
                        String val = Long.toString(slomoTimes[slomoIndex]);
                        int x = Integer.parseInt(val.substring(val.length() - 1));
                        slomoIndex++;
                        powerUps[3].reset();
                        powerUps[3].drop(cellSize * x,
                                -10,
                                slomoPickupShowtime);
                    }
                }
                
                // Spawn boot
                if (bootTimes.length > 0 && bootIndex < bootTimes.length) {
                    if (elapsedTime >= bootTimes[bootIndex] && !powerUps[2].isCollected()) {
                        String val = Long.toString(bootTimes[bootIndex]);
                        int x = Integer.parseInt(val.substring(val.length() - 1));
                        bootIndex++;
                        powerUps[2].reset();
                        powerUps[2].drop(cellSize * x,
                                -10,
                                bootPickupShowtime);
                    }
                }
                
                // Spawn life
                if (lifeTimes.length > 0 && lifeIndex < lifeTimes.length) {
                    if (elapsedTime >= lifeTimes[lifeIndex] && !powerUps[1].isCollected()) {
                        
                        String val = Long.toString(lifeTimes[lifeIndex]);
                        int x = Integer.parseInt(val.substring(val.length() - 1));
                        lifeIndex++;
                        powerUps[1].reset();
                        powerUps[1].drop(cellSize * x,
                                -10,
                                lifePickupShowtime);
                    }
                }
        }

        return result;
    }

    /**
     * Draws only in state 1, in layers: background, hearts, ball counter, player, pickups,
     * explosions and balls, floating text, and finally the score on top. The transparency flag is
     * not read here.
     */
    public final void paint(Graphics g, boolean transparency) {
        int cx;
        int cy;
        
        g.setFont(font);
        
        switch (state) {

            case 1:
                
                // The background is centred on the panel's horizontal middle and the screen's
                // centre y, so a larger image overhangs equally on both sides.
                cx = GameScreen.getOffsetX() + GameScreen.getPanelWidth() / 2;
                cy = GameScreen.getCenterY();
                int by = GameScreen.getOffsetY();
                // Draw scene
                if (background != null) {
                    g.drawImage(background,
                            cx - background.getWidth() / 2,
                            cy - background.getHeight() / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                
                drawHearts(g);
                
                // Draw the extra ball counter
                g.setColor(255, 255, 255);
                // Ball icon at the top left, with "x" and the remaining ball count to its right,
                // for example "x12".
                g.drawImage(ballIcon, GameScreen.getOffsetX() + 5, by + 5,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString("x" + Integer.toString(footballCount),
                        GameScreen.getOffsetX() + ballIcon.getWidth() + 5,
                        by + 7,
                        Graphics.TOP | Graphics.LEFT);

                player.paint(g);


                // Paint the powerups
                for (int i = 0; i < 4; i++) {
                    powerUps[i].draw(g);
                }

                // Paint football
                for (int i = 0; i < maxFootballs; i++) {
                    // explosionFrame is read whether or not the ball is still active, because an
                    // exploding ball is deactivated when its explosion starts.
                    if (footballs[i].explosionFrame > -1) {
                        explosionAnim.setPosition(
                                footballs[i].x,
                                footballs[i].y + 3);
                        explosionAnim.setFrame(footballs[i].explosionFrame);
                        explosionAnim.draw(g);
                    }
                    if (footballs[i].active) {
                        // A ball above the panel's top edge, such as a newly spawned one at y -20,
                        // is marked by an arrow drawn at its x on that edge.
                        if (footballs[i].y < by) {
                            g.drawImage(arrowImage, footballs[i].x,
                                    by,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        // Draw the football background which changes with each
                        // bounce
                        switch (footballs[i].bounces) {
                            // Colour follows bounces: 0 orange, 1 red, 2 yellow, 3 white. Any
                            // other count draws no ball image.
                            case 0:
                                orangeBallAnim.setPosition(footballs[i].x,
                                        footballs[i].y + 3);
                                orangeBallAnim.draw(g);
                                break;
                            case 1:
                                redBallAnim.setPosition(footballs[i].x,
                                        footballs[i].y + 3);
                                redBallAnim.draw(g);
                                break;
                            case 2:
                                yellowBallAnim.setPosition(footballs[i].x,
                                        footballs[i].y + 3);
                                yellowBallAnim.draw(g);
                                break;
                            case 3:
                                whiteBallAnim.setPosition(footballs[i].x,
                                        footballs[i].y + 3);
                                whiteBallAnim.draw(g);
                                break;
                        }
                    }
                }

                // Print floating text
                popup.draw(g);
                
                // Paint score
                g.setColor(255, 0, 0);

                // Shows getScore, which includes saved totals from earlier levels, right-aligned 2
                // px inside the right edge, below the hearts.
                g.drawString(Integer.toString(getScore()),
                        GameScreen.getRightEdge() - 2,
                        by + 17,
                        Graphics.TOP | Graphics.RIGHT);

                break;
        }
    }

    /**
     * Number keys 4 and 6 are checked first. The device game action is used only when neither
     * matched, so one press never sets the state twice.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        switch (state) {
            case 1:
                boolean handled = false;
                switch (keyCode) {
                    // States 3 and 4 start moving left and right; keyReleased sets state 0 to
                    // stop.
                    case Canvas.KEY_NUM4:
                        player.setState(3); // move left
                        handled = true;
                        break;
                    case Canvas.KEY_NUM6:
                        player.setState(4); // move right
                        handled = true;
                        break;
                }
                // D-Pad support
                if (!handled) {
                    switch (gameAction) {
                        case Canvas.LEFT:
                            player.setState(3);
                            break;
                        case Canvas.RIGHT:
                            player.setState(4);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Releasing 4, 6, LEFT or RIGHT returns the sprite to state 0. Releasing 5 or FIRE detonates a
     * held bomb and then calls activate on every pickup.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        switch (state) {
            case 1:
                boolean handled = false;
                // For 4 and 6, handled stays false, so the game-action switch below also runs for
                // those releases.
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                        // Halt movement
                        player.setState(0);
                        break;
                    case Canvas.KEY_NUM6:
                        player.setState(0);
                        break;
                    case Canvas.KEY_NUM5:
                        
                    	// Detonate the bomb pickup: clear all active footballs
                    	if (powerUps[0].isCollected()) {
                    		// Each active ball explodes, leaves play, lowers the ball count and
                    		// scores headerPoints * bounces; for example, 2 bounces at 5
                    		// headerPoints gives 10. Inactive slots are cleared too.
                    		for (int i = 0; i < maxFootballs; i++) {
	                            if (footballs[i].active) {
	                                footballs[i].explosionFrame = 0;
	                                footballCount--;
	                                roundScore += headerPoints * footballs[i].bounces;
	                            }
	                            footballs[i].active = false;
                        	}
                        
                    		// All four pickups are reset after a detonation, not only the bomb.
                    		for (int i = 0; i < 4; i++) {
                    			powerUps[i].reset();
                    		}
                    	}
                    	
                    	// activate runs on every release of 5, with or without a bomb, and after
                    	// the reset above when a bomb was detonated.
                    	for (int i = 0; i < 4; i++) {
                            powerUps[i].activate();
                        }
                        handled = true;
                        break;
                }
                // D-Pad support
                if (!handled) {
                    switch (gameAction) {
                        case Canvas.LEFT:
                            // Halt movement
                            player.setState(0);
                            break;
                        case Canvas.RIGHT:
                            player.setState(0);
                            break;
                        case Canvas.FIRE:
                        	// The FIRE action repeats the key-5 handling for devices that report
                        	// it as a game action.
                        	if (powerUps[0].isCollected()) {
                        		for (int i = 0; i < maxFootballs; i++) {
    	                            if (footballs[i].active) {
    	                                footballs[i].explosionFrame = 0;
    	                                footballCount--;
    	                                roundScore += headerPoints * footballs[i].bounces;
    	                            }
    	                            footballs[i].active = false;
                            	}
                            
                        		for (int i = 0; i < 4; i++) {
                        			powerUps[i].reset();
                        		}
                        	}
                        	
                        	for (int i = 0; i < 4; i++) {
                                powerUps[i].activate();
                            }
                            handled = true;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Saved totals plus the current round.
     */
    final int getScore() {
        return savedScore + roundScore;
    }

    /**
     * Upper bound for the score, ignoring pickups: 3 * kickPoints for every spawned ball, across
     * all rounds since resetCounters.
     */
    final int getPossibleScore() {
        return savedBonus + roundBonus;
    }
    
    /**
     * update lowers lives for each lost ball without ending the level, so the value can reach 0 or
     * below.
     */
    public final int getLives() {
        return lives;
    }
    
    /**
     * Remaining balls in the level; update and bomb detonation lower it as balls leave play.
     */
    public final int getFootballCount() {
    	return footballCount;
    }
    
    /**
     * The cache passed to init.
     */
    public final ImageCache getResources() {
    	return resources;
    }
}
