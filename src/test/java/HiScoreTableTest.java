/*
 * Tests HiScoreTable alone, without the phone, against the default entries that init fills in. The
 * lowest default entry is 100, at index 9. An equal score takes the entry's own place, so 4200
 * ranks at 1 and 4199 at 2, while 99 does not rank (-1). Inserting 4000 puts it at index 2 and
 * moves "CCC" 3800 down to 3. The old index 8, "III" 500, moves to 9, and the old last entry is
 * dropped. A score of 50 ranks nowhere, so insertScore refuses it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
* The hi-score table's ranking and insertion.
*/
public class HiScoreTableTest
{
	@Test
	public void aScoreRanksAboveTheFirstEqualOrLowerEntry()
	{
		HiScoreTable table = new HiScoreTable();
		table.init();
		assertEquals( 0, table.rankFor( 9999 ) );
		assertEquals( 1, table.rankFor( 4200 ) );
		assertEquals( 2, table.rankFor( 4199 ) );
		assertEquals( 9, table.rankFor( 100 ) );
		assertEquals( -1, table.rankFor( 99 ) );
	}

	@Test
	public void insertingShiftsTheLowerEntriesDownAndDropsTheLast()
	{
		HiScoreTable table = new HiScoreTable();
		table.init();
		assertFalse( table.insertScore( "LOW", 50 ) );
		assertTrue( table.insertScore( "NEW", 4000 ) );

		String[] names = ( String[] )Phone.get( table, "names" );
		int[] scores = ( int[] )Phone.get( table, "scores" );
		assertEquals( "NEW", names[ 2 ] );
		assertEquals( 4000, scores[ 2 ] );
		assertEquals( "CCC", names[ 3 ] );
		assertEquals( 3800, scores[ 3 ] );
		assertEquals( "III", names[ 9 ] );
		assertEquals( 500, scores[ 9 ] );
	}
}
