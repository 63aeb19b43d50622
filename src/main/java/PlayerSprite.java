import javax.microedition.lcdui.Graphics;

//================================================================================
/**
* Display and control the player sprite.
*/
public final class PlayerSprite 
{
	//Variables
	private	int						drawOffset;			//Amount of pixels to offset when drawing the sprite, depending on the images alignment
		
	private	int						animFrame;			//The animation frame for this cycle
	private	int						animTimer;			//The time between each animation frame
	private	int						animInterval;		//The delay (in millis) between each animation frame 
	private	int						moveSpeed;			//Speed of lateral movement
	private	int						animSpeed;			//Base animation speed
	
	private	int						bottomY;			//Y position of the bottom edge
	private	int						maxX;				//Maximum X position for the sprite
	private	int						minX;				//Minimum x position for the sprite
	
	private	int						spriteWidth;		//Width of the sprite
	private	int						spriteHeight;		//Height of the sprite
	private	int						halfWidth;			//Half sprite width
	private	int						footHeight;			//The height of the sprite's `feet`
	private	int						hitWidth;			//Width of the sprite's hit detection box
	private	int						hitOffset;			//Hit box height
	private	int						halfHit;			//Half the hit detection width
	
	private	int						state;				//Current sprite state 
	private	int						x,y;				//Position of the sprite
	
	private	TileStrip				sprite;				//Player sprite strip
	
	//--------------------------------------------------------------------------
	PlayerSprite( ) 
	{
		// drawOffset is passed to TileStrip.load, and paint draws at x - drawOffset / 2, which is
		// 37 pixels left of x.
		drawOffset		= 75;
		moveSpeed 		= MainGame.getIntVariable( "PLAYER_MOVEMENT_SPEED" );
		animSpeed 		= MainGame.getIntVariable( "PLAYER_ANIM_SPEED" );
		state			= 0;
		x				= 0;
		y				= 0;
		spriteWidth		= 0;
		spriteHeight	= 0;
		halfWidth		= 0;
		footHeight		= 0;
		hitWidth		= 0;
		hitOffset		= 0;
		halfHit			= 0;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Load the player sprite images into memory.
	*
	* @param ic 		The image cache to load the sprites into 
	*/
	public final boolean load( ImageCache ic )
	{			
		//The player sprite
		sprite = new TileStrip(); 
		sprite.load( "/player strip.png", drawOffset );
		
		//Calculate various size dimensions for the sprite
		spriteWidth		= 71;
		// Integer division applies throughout. halfWidth is 35 and halfHit is 7. If the height
		// were 90, footHeight would be 30.
		spriteHeight	= sprite.getImageHeight();
		halfWidth		= spriteWidth / 2;
		footHeight		= spriteHeight / 3;
		hitWidth		= 15;
		hitOffset		= 15;
		halfHit			= hitWidth / 2;
		
		// reset uses halfWidth and spriteHeight, so it must run after the sizes above are set.
		reset();
		
		return true;
	}
		
	//--------------------------------------------------------------------------
	/**
	* Unload all the sprite data images.
	*/
	public final void release()
	{
		if( sprite != null ) sprite.unload();
		sprite = null;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Reset the sprite start position.
	*
	* @return True if successful.
	*/
	public final boolean reset()
	{
		bottomY			= GameScreen.getBottomEdge();
		maxX			= GameScreen.getRightEdge();
		minX			= GameScreen.getOffsetX();
		
		animInterval	= animSpeed * 2;
		animTimer		= 0;
		animFrame		= 0;
		state			= 0;
		// x is the centre minus 35. y leaves the sprite bottom 6 pixels above bottomY, the same
		// 6-pixel margin used by every zone test.
		x				= GameScreen.getCenterX() - this.halfWidth;
		y				= bottomY - this.spriteHeight - 6;
		
		return true;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Update the sprite position.
	*
	* @param delta 		The delta time frame
	* @return Always true
	*/
	public final boolean update( long delta )
	{
		// States from 2 upwards are animated
		if( state >= 2 )
		{
			// Only states 2 and up move or animate. States 0 and 1 only clamp x, and paint has no
			// case for state 1, so nothing is drawn in that state.
			switch( state )
			{
				//Moving left
				case 3:
				{
					// The product is computed as a long and cast back to int by the compound
					// assignment. With moveSpeed 5 and delta 50 the sprite moves 250 / 100 = 2
					// pixels. The remainder is dropped, so a small delta may move it 0 pixels.
					x -= ( this.moveSpeed * delta ) / 100;
				}
				break;
				
				//Moving right
				case 4:
				{
					x += ( this.moveSpeed * delta ) / 100;
				}
				break;
			}
			
			//Update animation timer
			animTimer += delta;
			// At most one frame advances per update, and any excess time carries over in
			// animTimer.
			if( animTimer >= animInterval )
			{
				//Reset the timer and move to the next frame
				animTimer -= animInterval; 
				animFrame++;

				//The number of frames in this animation cycle
				int animFrames = 0;
				switch( state )
				{
					case 2:
					{
						animFrames = 2;
					}
					break;
					
					case 3:
					{
						animFrames = 3;
					}
					break;
					
					case 4:
					{
						animFrames = 3;
					}
					break;
					
					case 5:
					case 6:
					case 7:
					case 8:
					{
						animFrames = 1;
					}
					break;
				}
				
				//Come back to the first frame for the next cycle
				if( animFrame >= animFrames )
				{
					// States 3 and 4 loop over frames 1 and 2, so frame 0 shows only when the
					// movement starts. States 2 and 5 to 8 play once and then return to state 0.
					animFrame = 0;
					switch( state )
					{
						case 2:
						{
							//Return back to normal
							setState( 0 );
						}
						break;
						
						case 3:
						{
							//Still moving left
							animFrame = 1;
						}
						break;
						
						case 4:
						{
							//Still moving right
							animFrame = 1;
						}
						break;
						
						case 5:
						case 6:
						case 7:
						case 8:
						{
							//Return back to normal
							setState( 0 );
						}
						break;
					}
				}
			}
		}
		
		//Ensure we don't go off screen
		if( x < minX )
		{
			x = minX;
		}
		if( x > maxX )
		{
			x = maxX;
		}
		
		return true;
	}
		
	//--------------------------------------------------------------------------
	/**
	* Draw the sprite.
	*
	* @param g 		Graphics object to draw to
	* @return True if successful.
	*/
	public final boolean paint( Graphics g )
	{
		switch( state )
		{
			// Strip frames by state: 0 → 0, 7 → 1, 8 → 2, 5 → 3, 6 → 4, 4 → 5 to 7, 3 → 8 to 10, 2
			// → 11 and 12.
			case 0:
			{
				sprite.draw( g, 0, x - ( drawOffset / 2 ), y, true );
			}
			break;
			
			case 2:
			{
				sprite.draw( g, 11 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;
		
			case 3:
			{
				sprite.draw( g, 8 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;
			
			case 4:
			{
				sprite.draw( g, 5 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;
			
			case 5:
			{
				sprite.draw( g, 3 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;
			case 6:
			{
				sprite.draw( g, 4 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;
			
			case 7:
			{
				sprite.draw( g, 1 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;

			case 8:
			{
				sprite.draw( g, 2 + animFrame, x - ( drawOffset / 2 ), y, true );
			}
			break;
		}
		
		return true;
	}

	//--------------------------------------------------------------------------
	/**
	* Set the current state of the player.
	*
	* @param newState	The new state to set the player to
	* @return True if successful.
	*/
	public final boolean setState( int newState )
	{
		// Setting the current state again returns false and keeps the running animation. Valid
		// states are 0 to 8.
		if( newState == state ) return false;
		
		if( ( newState > -1 ) && ( newState < 9 ) )
		{
			this.state		= newState;
			this.animTimer	= 0;
			this.animFrame	= 0;
		
			return true;
		}
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Check to see if the Player sprite has been touched at the given screen coordinates.
	*
	* @param x		The x position of the touch
	* @param y		The y position of the touch
	* @return The zone touched (0 left, 1 middle, 2 right) or -1 if no zones touched
	*/
	public final int zoneAt( int x, int y  )
	{
		//Check the bounds
		int s_y = this.y;
		// While bottomY is unchanged since reset, this equals this.y + hitOffset, so the touch
		// band is the top 15 pixels of the sprite, with both ends excluded.
		int e_y = this.bottomY - ( this.spriteHeight - this.hitOffset ) - 6;
		
		if( y > s_y && y < e_y )
		{
			//What hit layer zone?
			int zoneWidth	= hitWidth / 3;
			int s_x			= this.x - this.halfHit;
			int e_x			= this.x + this.halfHit;
			
			//Is a moving state?
			if( state == 3 && ( x > s_x && x < e_x ) )
			{
				return 0;
			}
			else
			if( state == 4 && ( x > s_x && x < e_x ) )
			{
				return 2;
			}
			else
			//Is within the sprites viewing area?
			if( x > s_x && x < ( s_x + zoneWidth  ) )
			{
				return 0;
			}
			else 
			if( x >= ( ( s_x + zoneWidth ) ) && x <= ( e_x - zoneWidth ) )
			{
				return 1;
			}
			else 
			if( x > ( e_x - zoneWidth ) && x < e_x )
			{
				return 2;
			}
		}
		
		return -1;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Check to see if the Player sprite's `feet` have been touched at the given screen coordinates.
	* This zone is to detect if there has been a touch on the left side of the player's
	* feet.
	*
	* @param x		The x position of the touch
	* @param y		The y position of the touch
	*
	* @return True if zone touched
	*/
	public final boolean inLeftZone( int x, int y )
	{
		// The upper foot band runs from bottomY - 1.5 × footHeight - 6 to bottomY - footHeight -
		// 6, with both ends excluded. With footHeight 30 that is bottomY - 51 to bottomY - 36. The
		// left zones include x itself and the right zones do not, so a touch exactly at x counts
		// as left.
		int s_x		= this.x - this.halfWidth;
		int e_x		= this.x;
		int s_y		= this.bottomY - this.footHeight - ( this.footHeight / 2 ) - 6;
		int e_y		= this.bottomY - this.footHeight - 6;
		
		//Is within the sprites viewing area?
		if( x > s_x && x <= e_x && y > s_y && y < e_y )
		{
			return true;
		}

		return false;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Check to see if the Player sprite's `feet` have been touched at the given screen coordinates.
	* This zone is to detect if there has been a touch on the right side of the player's
	* feet.
	*
	* @param x		The x position of the touch
	* @param y		The y position of the touch
	*
	* @return True if zone touched
	*/
	public final boolean inRightZone( int x, int y )
	{
		int s_x		= this.x;
		int e_x		= this.x + this.halfWidth;
		int s_y		= this.bottomY - this.footHeight - ( this.footHeight / 2 ) - 6;
		int e_y		= this.bottomY - this.footHeight - 6;
		
		//Is within the sprites viewing area?
		if( x > s_x && x < e_x && y > s_y && y < e_y )
		{
			return true;
		}
		
		return false;
	}

	//--------------------------------------------------------------------------
	/**
	* Check to see if the Player sprite's `feet` have been touched at the given screen coordinates.
	* This zone is to detect if there has been a touch on the lower left side of the player's
	* feet.
	*
	* @param x		The x position of the touch
	* @param y		The y position of the touch
	*
	* @return True if zone touched
	*/
	public final boolean inLeftLowerZone( int x, int y )
	{
		int s_x		= this.x - this.halfWidth;
		int e_x		= this.x;
		// The lower band continues from bottomY - footHeight - 6 down to bottomY - 6. Because both
		// bands exclude the shared edge, y = bottomY - footHeight - 6 falls in neither.
		int s_y		= this.bottomY - this.footHeight - 6;
		int e_y		= this.bottomY - 6;
		
		//Is within the sprites viewing area?
		if( x > s_x && x <= e_x && y > s_y && y < e_y )
		{
			return true;
		}

		return false;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Check to see if the Player sprite's `feet` have been touched at the given screen coordinates.
	* This zone is to detect if there has been a touch on the lower right side of the player's
	* feet.
	*
	* @param x		The x position of the touch
	* @param y		The y position of the touch
	*
	* @return True if zone touched
	*/
	public final boolean inRightLowerZone( int x, int y )
	{
		int s_x		= this.x;
		int e_x		= this.x + this.halfWidth;
		int s_y		= this.bottomY - this.footHeight - 6;
		int e_y		= this.bottomY - 6;
		
		//Is within the sprites viewing area?
		if( x > s_x && x < e_x && y > s_y && y < e_y )
		{
			return true;
		}
		
		return false;
	}
	
	//----------------------------------------------------------------------------------
	public final int					getX()						{ return x; }
	public final int					getY()						{ return y; }
	public final int					getSpriteHeight()			{ return spriteHeight; }
}
