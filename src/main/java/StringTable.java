import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

//================================================================================
/**
* Loads a language string table from a resource file
*/
public final class StringTable 
{
	Hashtable table;
	
	StringTable() { }
	
	//-----------------------------------------------------------------------------------
	/**
	* Load a language specific string table from file.
	*
	* @param 	fileName		The file name of the data file to load
	*
	* @return True if successful
	*/
	public final boolean load( String fileName )
	{
		try 
		{
			String str;
			
			// The file holds an entry count on its first line, then alternating name and text
			// lines. Bytes are decoded with the platform default encoding.
			InputStream is = getClass( ).getResourceAsStream( fileName );

			//Open the stream for reading			
			InputStreamReader isr = new InputStreamReader( is );
			
			//The number of entries in the file 
			int lines = 0;
			try 
			{ 
				//Get number of entries in file 
				str		= readLine( isr );
				lines	= Integer.parseInt( str );
			}  
			catch( NumberFormatException e ) 
			{ 
				return false;
			}

			//Create the table
			table = new Hashtable();
				
			String name;
			String text;
			
			// If the file ends early, readLine returns empty strings, which are still stored. A
			// repeated name replaces the earlier text.
			while( lines-- > 0 ) 
			{
				//Read the name			
				name = readLine( isr);
				//Read the text
				text = readLine( isr);

				table.put( name, text );
			}
			
			isr.close();
			
			return true;
		}
		catch( IOException e ) 
		{
			return false;
		}
	}

	//--------------------------------------------------------------------------
	/**
	* Read a line of text from the given InputStreamReader object.
	*
	* @param 	isr			The InputStreamReader object to read from
	*
	* @return String result
	*/
	final String readLine( InputStreamReader isr ) throws IOException
	{
		StringBuffer s = new StringBuffer();
		char c = 'a';
		int read;
		while ( c != '\n' ) 
		{
			//Stop at the end of the stream
			if ( ( read = isr.read() ) == -1 ) break;
			// Carriage returns and line feeds are dropped. Reading stops after a line feed or at
			// the end of the stream, so a final line without a newline is still returned.
			if ( ( c = ( char )read ) != '\r' && c != '\n' ) s.append( c );
		}
		
		return s.toString();
	}

	//--------------------------------------------------------------------------
	public final void clear()
	{
		//Free memory
		if( table != null )
		{
			table.clear();
			table = null;
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	* Return some string data from the language string table.
	*
	* @param 	t		 		The text to lookup
	*
	* @return The stored text, or "NOT-FOUND" if there is none
	*/
	public final String lookup( String t )
	{
		Object o;
		// lookup needs a successful load first. After clear, table is null.
		if( ( o = table.get( t ) ) != null )
		{
			return( String )o;
		}
		else
		{
			return "NOT-FOUND";
		}
	}
}
