/*
 * Maps an asim result set, such as the hourly sums AsimTable.getSumByHour selects, to one AsimRow
 * per row. Each column is read by the label AsimTable defines, so a query must alias its
 * expressions to those names.
 */
package cz.evlevel.fit.rodos.db.rows;

import cz.evlevel.fit.rodos.db.tables.AsimTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AsimRow.
 */
public class AsimRow extends TableRow {

	public int id;
	public int detector;
	public Date start;
	public Date updated;
	public int category_1_amount;
	public int category_2_amount;
	public int category_3_amount;
	public int category_4_amount;
	public int category_5_amount;
	public int category_6_amount;

	/**
	 * Reads every row of the result set by AsimTable's column names.
	 * 
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	public static List<AsimRow> getRows(final ResultSet rs) throws SQLException {
		final List<AsimRow> rows = new ArrayList<AsimRow>();

		// Reads forward from the cursor's current position until next() is false, so an empty
		// result set gives an empty list. getInt gives 0 for SQL NULL, so a category whose hourly
		// sum is NULL reads as 0.
		while (rs.next()) {
			final AsimRow row = new AsimRow();
			row.id = rs.getInt(AsimTable.COL_ID);
			row.detector = rs.getInt(AsimTable.COL_GID);
			row.start = rs.getTimestamp(AsimTable.COL_START);
			row.updated = rs.getTimestamp(AsimTable.COL_UPDATED);
			row.category_1_amount = rs.getInt(AsimTable.COL_CATEGORY_1);
			row.category_2_amount = rs.getInt(AsimTable.COL_CATEGORY_2);
			row.category_3_amount = rs.getInt(AsimTable.COL_CATEGORY_3);
			row.category_4_amount = rs.getInt(AsimTable.COL_CATEGORY_4);
			row.category_5_amount = rs.getInt(AsimTable.COL_CATEGORY_5);
			row.category_6_amount = rs.getInt(AsimTable.COL_CATEGORY_6);
			rows.add(row);
		}

		return rows;
	}

}
