package cz.evlevel.fit.rodos.db.rows;

/**
 * TableRow.
 */
public class TableRow {

	/**
	 * Empty constructor.
	 */
	public TableRow() {
		// Empty.
	}

}
