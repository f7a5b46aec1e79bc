package cz.evlevel.fit.rodos.db.rows;

import cz.evlevel.fit.rodos.db.tables.GenericTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * GenericRow: one hourly sum of a custom table.
 */
public class GenericRow extends TableRow {

	public Date time;
	public double amount;

	/**
	 * Reads every row of the result set by GenericTable's column aliases.
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static List<GenericRow> getRows(final ResultSet rs) throws SQLException {
		final List<GenericRow> rows = new ArrayList<GenericRow>();

		while (rs.next()) {
			final GenericRow row = new GenericRow();
			row.time = rs.getTimestamp(GenericTable.COL_TIME);
			row.amount = rs.getDouble(GenericTable.COL_AMOUNT);
			rows.add(row);
		}

		return rows;
	}

}
