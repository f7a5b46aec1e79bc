/*
 * Reads hourly traffic totals for one detector from the tollgate table. getSumByHour builds a
 * grouped SQL query, binds the detector id and a date range, and runs it through a
 * StatementManager opened on the inherited DatabaseManager. It then hands the result set to
 * TollGateRow.getRows to build the returned list.
 */
package cz.evlevel.fit.rodos.db.tables;

import cz.evlevel.fit.rodos.db.DatabaseManager;
import cz.evlevel.fit.rodos.db.DatabaseTable;
import cz.evlevel.fit.rodos.db.StatementManager;
import cz.evlevel.fit.rodos.db.rows.TollGateRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ucd")
public class TollGateTable extends DatabaseTable {

    /**
     * Define fields.
     */
    public static final String TABLE_NAME = "tollgate";
    /**
     * These column names are spliced straight into the SQL text, so each one must match the
     * table's real column name exactly.
     */
    public static final String COL_ID = "id";
    public static final String COL_GID = "detector";
    /**
     * In results, start holds the hour-truncated timestamp string, and id is always -1 because
     * each row merges several stored rows.
     */
    public static final String COL_START = "start";
    /**
     * Updated becomes the latest update time within each hour group.
     */
    public static final String COL_UPDATED = "updated";
    public static final String COL_AXES_2 = "axes2";
    public static final String COL_AXES_3 = "axes3";
    public static final String COL_AXES_4 = "axes4";

    /**
     * Constructor.
     * @param dm
     */
    public TollGateTable(final DatabaseManager dm) {
        super(dm);
    }

    /**
     * Get traffic sum.
     * @return
     */
    public List<TollGateRow> getSumByHour(final int gid, final String dateStart, final String dateEnd)
            throws SQLException {
        // Rows.
        final List<TollGateRow> rows = new ArrayList<TollGateRow>();

        // SQL statement.
        final String sql = 
                "SELECT "
                + "    -1 " + COL_ID + ", "
                + "    " + COL_GID + ", "
                + "    DATE_FORMAT(" + COL_START + ", \"%Y-%m-%d %H:00:00\") " + COL_START + ", "
                + "    MAX(" + COL_UPDATED + ") " + COL_UPDATED + ", "
                + "    SUM(" + COL_AXES_2 + ") " + COL_AXES_2 + ", "
                + "    SUM(" + COL_AXES_3 + ") " + COL_AXES_3 + ", "
                + "    SUM(" + COL_AXES_4 + ") " + COL_AXES_4 + " "
                + "FROM "
                + "    " + TABLE_NAME + " "
                + "WHERE "
                + "    " + COL_GID + " = ? AND "
                + "    DATE(" + COL_START + ") >= ? AND "
                + "    DATE(" + COL_START + ") < ? "
                + "GROUP BY "
                + "    DATE(" + COL_START + "), "
                + "    HOUR(" + COL_START + ") "
                + "ORDER BY "
                + "    DATE(" + COL_START + ") ASC, "
                + "    HOUR(" + COL_START + ") ASC; ";

        // Rows are copied into the list inside this block, before the StatementManager is closed
        // at its end.
        try (final StatementManager sm = new StatementManager(this.dm);) {
            // Create statement.
            PreparedStatement ps = sm.prepareStatement(sql);

            // Placeholders bind in order: detector, inclusive start date, exclusive end date. With
            // equal start and end dates, no row can pass both checks, so the list comes back
            // empty.
            int i = 0;
            ps.setInt(++i, gid);
            ps.setString(++i, dateStart);
            ps.setString(++i, dateEnd);

            // Execute the query.
            final ResultSet rs = ps.executeQuery();

            // Get rows.
            rows.addAll(TollGateRow.getRows(rs));

        }

        // Return rows.
        return rows;
    }

}
