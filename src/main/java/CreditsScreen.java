import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//================================================================================
/**
* Displays game credits
*/
public final class CreditsScreen 
{
	//Variables
	private long	scrollTimer;
	private int		scrollY;
	private	String	lines[];
	
	private	Font	normalFont;
	private	Font	headingFont;
	
	CreditsScreen() { }

	//--------------------------------------------------------------------------
	/**
	* Load the credit fonts and text lines.
	*
	* @return True if successful.
	*/
	public final boolean loadCredits()
	{	
		// paint uses these fonts and the lines array, so loadCredits must run before paint. After
		// unload, lines is null until loadCredits runs again.
		this.normalFont		= Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		this.headingFont	= Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		
		// The count 19 is also written into unload, update and paint, and the heading indices in
		// paint depend on this order, so all of them must change together.
		lines			= new String[ 19 ];
		
		lines[ 0 ]		= new String( "-- Credits --" );
		lines[ 1 ]		= new String( "" );
		lines[ 2 ]		= new String( "Design" );
		lines[ 3 ]		= new String( "Jane Doe" );
		lines[ 4 ]		= new String( "" );
		lines[ 5 ]		= new String( "Grafik" );
		lines[ 6 ]		= new String( "Max Muster" );
		lines[ 7 ]		= new String( "Erika Beispiel" );
		lines[ 8 ]		= new String( "" );
		lines[ 9 ]		= new String( "Programmierung" );
		lines[ 10 ]		= new String( "Sam Sample" );
		lines[ 11 ]		= new String( "Pat Placeholder" );
		lines[ 12 ]		= new String( "Chris Example" );
		lines[ 13 ]		= new String( "" );
		lines[ 14 ]		= new String( "(C)Sample Studio" );
		lines[ 15 ]		= new String( "Ltd." );
		lines[ 16 ]		= new String( "" );
		lines[ 17 ]		= new String( "Besuch uns bei" );
		lines[ 18 ]		= new String( "www.samplestudio.example" );
		
		return true; 
	}

	//--------------------------------------------------------------------------
	/**
	* Reset the title scroll position.
	*/
	public final void resetScroll()
	{
		// scrollY starts at screen height minus 10. paint's strict bound excludes that position,
		// so the first line appears after one update.
		scrollTimer = 0;
		
		// Start off-screen
		scrollY = GameScreen.getScreenHeight() - 10;
	}

	//--------------------------------------------------------------------------
	/**
	* Free all screen data. Now back in pre-load state.
	*/
	public final void unload()
	{
		for( int i = 0 ; i < 19 ; i++ )
		{
			lines[ i ] = null;
		}
		
		lines = null;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Scroll the credits.
	*
	* @param delta	The time delta frame.
	* @return True if successful.
	*/
	public final boolean update( long delta )
	{
		// The delta argument is not used. Each call adds 10000, which is never below 400, so
		// scrollY falls by exactly one pixel per call. The reset bound of -(15 × 19) = -285 puts
		// the last line at y = -285 + 18 × 15 = -15, above the drawn band.
		scrollTimer += 10000;
		if( scrollTimer >= 400 )
		{
			scrollTimer -= 400;
			scrollY--;
		}
		
		// Completely scolled off screen?
		if( scrollY < ( -( 15 * 19 ) ) ) resetScroll();
		
		return true;
	}
		
	//--------------------------------------------------------------------------
	/**
	* Draw the credits.
	*
	* @param g		The graphics object to draw to
	* @return True if successful.
	*/
	public final boolean paint(Graphics g )
	{
		int y;
		
		// Set the entire text block to be white
		g.setColor( 255, 255, 255 );
		
		for( int i = 0 ; i < 19 ; i++ )
		{
			// These indices pick the heading-font lines and must match the array built in
			// loadCredits.
			if( i == 0 || i == 2 || i == 5 || i == 9 || i == 14 || i == 15 || i == 17 || i == 18  )
			{
				g.setFont( headingFont );	
			}
			else
			{
				g.setFont( normalFont );
			}
				
			// Calculate the proposed Y pos
			y = scrollY + ( i * 15 );
			
			// A line is drawn only while strictly inside 10 pixels of the top and bottom edges, so
			// it appears and disappears whole rather than being clipped.
			if( y > 10 && y < GameScreen.getScreenHeight() - 10 )
			{
				g.drawString( lines[ i ], GameScreen.getCenterX(), y, Graphics.TOP | Graphics.HCENTER  );
			}
		}
				
		return true;
	}
}
