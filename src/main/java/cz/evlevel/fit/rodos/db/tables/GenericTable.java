package cz.evlevel.fit.rodos.db.tables;

import cz.evlevel.fit.rodos.db.DatabaseManager;
import cz.evlevel.fit.rodos.db.DatabaseTable;
import cz.evlevel.fit.rodos.db.rows.GenericRow;

import java.sql.SQLException;
import java.util.List;

/**
 * A custom table whose name and detector, time and amount columns come from the command line.
 */
public class GenericTable extends DatabaseTable {

    /**
     * Aliases of the selected columns, which GenericRow reads.
     */
    public static final String COL_TIME = "time";
    public static final String COL_AMOUNT = "amount";

    private final String table;
    private final String colDetector;
    private final String colTime;
    private final String colAmount;

    /**
     * Constructor.
     * @param dm
     * @param table
     * @param colDetector
     * @param colTime
     * @param colAmount
     */
    public GenericTable(final DatabaseManager dm, final String table, final String colDetector,
            final String colTime, final String colAmount) {
        super(dm);
        this.table = table;
        this.colDetector = colDetector;
        this.colTime = colTime;
        this.colAmount = colAmount;
    }

    /**
     * Get traffic sum of one detector by hour over the half-open range [dateStart, dateEnd).
     * @return
     */
    public List<GenericRow> getSumByHour(final int gid, final String dateStart, final String dateEnd)
            throws SQLException {
        // Table and column names go into the text; the values are parameters.
        final String sql =
                "SELECT "
                + "    DATE_FORMAT(" + colTime + ", \"%Y-%m-%d %H:00:00\") " + COL_TIME + ", "
                + "    SUM(" + colAmount + ") " + COL_AMOUNT + " "
                + "FROM "
                + "    " + table + " "
                + "WHERE "
                + "    " + colDetector + " = ? AND "
                + "    DATE(" + colTime + ") >= ? AND "
                + "    DATE(" + colTime + ") < ? "
                + "GROUP BY "
                + "    DATE(" + colTime + "), "
                + "    HOUR(" + colTime + ") "
                + "ORDER BY "
                + "    DATE(" + colTime + ") ASC, "
                + "    HOUR(" + colTime + ") ASC; ";

        return getSumByHour(sql, GenericRow::getRows, gid, dateStart, dateEnd);
    }

}
