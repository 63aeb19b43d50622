import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

//================================================================================
/**
* Store the game hi-score table.
*/
public final class HiScoreTable
{
	//Persistant store data
	RecordStore			store;
	
	//Variables
	private long		scrollTimer;
	private int			scrollY;
	
	private	String		names[];
	private	int			scores[];
	
	HiScoreTable() { }

	//--------------------------------------------------------------------------
	/**
	* Initialise screen data.
	*
	* @return True if successful.
	*/
	public final boolean init()
	{	
		names				= new String[ 10 ];
		names[ 0 ]			= new String( "AAA" );
		names[ 1 ]			= new String( "BBB" );
		names[ 2 ]			= new String( "CCC" );
		names[ 3 ]			= new String( "DDD" );
		names[ 4 ]			= new String( "EEE" );
		names[ 5 ]			= new String( "FFF" );
		names[ 6 ]			= new String( "GGG" );
		names[ 7 ]			= new String( "HHH" );
		names[ 8 ]			= new String( "III" );
		names[ 9 ]			= new String( "JJJ" );
			
		scores				= new int[ 10 ];
		scores[ 0 ]			= 4600;
		scores[ 1 ]			= 4200;
		scores[ 2 ]			= 3800;
		scores[ 3 ]			= 3200;
		scores[ 4 ]			= 2500;
		scores[ 5 ]			= 2000;
		scores[ 6 ]			= 1500;
		scores[ 7 ]			= 1000;
		scores[ 8 ]			= 500;
		scores[ 9 ]			= 100;
	
		//Set the starting Y position for the text
		resetScroll();
			
		try 
		{  
			// If opening fails, store stays null and readRecords leaves the built-in table in
			// place.
			store = RecordStore.openRecordStore( "headsUpHISCORES", true );
		}
		catch( Exception e ) { }
			
		return true; 
	}
	
	//----------------------------------------------------------------------------------
	public	final	boolean	release()
	{
		try
		{
			if( store != null ) store.closeRecordStore();
			store = null;
		}
		catch( Exception e ) { }

		//Free data
		for( int i = 0 ; i < 10 ; i++ )
		{
			names[ i ] = null;
		}
		
		scores = null;
		names = null;

		return true;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Reset the title scroll position.
	*/
	public final void resetScroll()
	{
		scrollTimer = 0;
		
		// Start off-screen
		scrollY = GameScreen.getScreenHeight() - 10;
	}	
	
	//--------------------------------------------------------------------------
	/**
	* Return the position on the table
	*
	* @param score			Score to test
	* @return rank			The position ranking of the given score, or -1 if not ranked
	*/
	public final int rankFor( int score )
	{
		// The scan runs from the bottom up and keeps overwriting rank, so the result is the
		// highest position whose score is at or below the given one. With 4600, 4200, … a score of
		// 4200 gives rank 1, placing it above the existing 4200. This assumes the table is sorted
		// in descending order.
		int rank = -1;
		
		for( int i = 9 ; i >= 0 ; i-- )
		{
			if( score >= this.scores[ i ] )
			{
				rank = i;
			}
		}
		
		return rank;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Insert a new score at the appropriate position in the table
	*
	* @param name			Name to store with the score
	* @param score			Score to insert
	* @return True if the score was inserted
	*/
	public final boolean insertScore( String name, int score )
	{
		int rank;
		
		if( ( rank = rankFor( score ) )  >= 0 )
		{
			// Shift the table down
			for( int j = 9 ; j > rank ; j-- )
			{
				// Each entry moves down one place and the old entry 9 is dropped. The loop runs
				// from the bottom so no entry is overwritten before it is copied.
				this.scores[ j ]		= scores[ j - 1 ];
				this.names[ j ]			= names[ j - 1 ];
			}
			
			this.scores[ rank ]		= score;
			this.names[ rank ]		= name;
			
			return true;
		}
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Update the hi-score display.
	*
	* @param delta 		The delta time frame for update
	* @return True if successful.
	*/
	public final boolean update( long delta )
	{
		// As in the credits screen, delta is not used and scrollY drops one pixel per call. The
		// reset bound is 15 × 10 = -150.
		scrollTimer += 10000;
		if( scrollTimer >= 400 )
		{
			scrollTimer -= 400;
			scrollY--;
		}
		
		// Completely scolled off screen?
		if( scrollY < ( -( 15 * 10 ) ) ) resetScroll();
		return true;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Draw the hi-scores.
	*
	* @param g		The graphics object to draw to
	* @return True if successful.
	*/
	public final boolean paint( Graphics g )
	{
		// Set the entire text block to be white
		g.setColor( 255, 255, 255 );
		
		// Columns are placed relative to the panel centre x. The rank is right-aligned at x - 30,
		// the name left-aligned at x - 25, and the score right-aligned at x + 40.
		int x = GameScreen.getOffsetX() + ( GameScreen.getPanelWidth() / 2 );
		int y = scrollY;
		
		// Display 'Hi-Scores' title
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );
		g.drawString( "-- " + "Hi-Scores".toUpperCase() + " --", x, y, Graphics.TOP | Graphics.HCENTER  );
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		// The title takes 25 pixels, and each row adds 15 before it is drawn, so row i sits at
		// scrollY + 40 + 15 × i.
		y += 25;
		
		for( int i = 0 ; i < 10 ; i++ )
		{
			y += 15;
			g.drawString( names[ i ], x - 25, y, Graphics.TOP | Graphics.LEFT );
			g.drawString( Integer.toString( ( i + 1 ) ) + " ) ", x - 30, y, Graphics.TOP | Graphics.RIGHT );
			g.drawString( Integer.toString( scores[ i ] ), x + 40, y, Graphics.TOP | Graphics.RIGHT );
		}
		
		return true;	
	}

	//--------------------------------------------------------------------------
	/**
	* Read data from the persistant store and store in memory
	*
	* @return True if successful.
	*/	
	public final boolean readRecords()
	{
		String str;
		
		if( store != null )
		{
			try 
			{
				int recordCount = 1;

				// Records are read in pairs starting at id 1: odd ids hold names and even ids hold
				// scores. writeRecords recreates the store so the ids run from 1 with no gaps. If
				// a read fails, the entries read so far stay and the rest keep their current
				// values.
				for( int i = 0 ; i < ( store.getNumRecords() / 2 ) ; i++ )
				{
					byte buffer[] = null;
				
					buffer		= store.getRecord( recordCount );
					str			= new String( buffer );
					names[ i ]  = str;
					recordCount++;
					
					buffer	 	= store.getRecord( recordCount );
					str			= new String( buffer );
					scores[ i ] = Integer.parseInt( str );
					recordCount++;
				}
			}
			catch( Exception e )
			{
			}
		}
			
		return true;
	}
	
	//--------------------------------------------------------------------------
	/**
	* Store data in persistant store
	*
	* @return True if successful.
	*/
	public final boolean writeRecords()
	{
		String str;
		
		try 
		{
			if( store != null )
			{
				store.closeRecordStore();
			}
			
			// The store is closed first because deleteRecordStore refuses a store that is still
			// open. Deleting and recreating restarts record ids at 1 for readRecords.
			RecordStore.deleteRecordStore( "headsUpHISCORES" );
			store = RecordStore.openRecordStore( "headsUpHISCORES", true );
			
			// Record the names and scores
			for( int i = 0 ; i < 10 ; i++ )
			{
				store.addRecord( names[ i ].getBytes(), 0, names[ i ].length() );
				str = new String( Integer.toString( scores[ i ] ) );
				store.addRecord( str.getBytes(), 0, str.length() );
			}
		}
		catch( Exception e )
		{
		}
		
		return true;	
	}
}
