/*
 * Maps a tollgate result set to one TollGateRow per row, reading the id, detector, two timestamps
 * and three axle columns by the labels TollGateTable defines, so a query must alias its columns to
 * those names.
 */
package cz.evlevel.fit.rodos.db.rows;

import cz.evlevel.fit.rodos.db.tables.TollGateTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * TollGateRow.
 */
public class TollGateRow extends TableRow {

	public int id;
	public int detector;
	public Date start;
	public Date updated;
	public int axes2;
	public int axes3;
	public int axes4;

	/**
	 * Reads every row of the result set by TollGateTable's column names.
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static List<TollGateRow> getRows(final ResultSet rs) throws SQLException {
		final List<TollGateRow> rows = new ArrayList<TollGateRow>();

		// Consumes the result set from its current position, and none left gives an empty list. A
		// NULL count reads as 0 through getInt, a NULL time as null.
		while (rs.next()) {
			final TollGateRow row = new TollGateRow();
			row.id = rs.getInt(TollGateTable.COL_ID);
			row.detector = rs.getInt(TollGateTable.COL_GID);
			row.start = rs.getTimestamp(TollGateTable.COL_START);
			row.updated = rs.getTimestamp(TollGateTable.COL_UPDATED);
			row.axes2 = rs.getInt(TollGateTable.COL_AXES_2);
			row.axes3 = rs.getInt(TollGateTable.COL_AXES_3);
			row.axes4 = rs.getInt(TollGateTable.COL_AXES_4);
			rows.add(row);
		}

		return rows;
	}

}
