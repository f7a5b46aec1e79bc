/*
 * Builds the hourly-sum query over the asim table and hands it, with the detector and date range,
 * to DatabaseTable.getSumByHour along with AsimRow::getRows as the row reader. Every aggregate is
 * aliased back to its own column name, so AsimRow reads summed rows exactly as it reads raw ones.
 */
package cz.evlevel.fit.rodos.db.tables;

import cz.evlevel.fit.rodos.db.DatabaseManager;
import cz.evlevel.fit.rodos.db.DatabaseTable;
import cz.evlevel.fit.rodos.db.rows.AsimRow;

import java.sql.SQLException;
import java.util.List;

public class AsimTable extends DatabaseTable {

    /**
     * Define fields.
     */
    public static final String TABLE_NAME = "asim";
    /**
     * getSumByHour always returns -1 here, because a summed row has no single id.
     */
    public static final String COL_ID = "id";
    public static final String COL_GID = "detector";
    public static final String COL_START = "start";
    public static final String COL_UPDATED = "updated";
    public static final String COL_CATEGORY_1 = "category_1_amount";
    public static final String COL_CATEGORY_2 = "category_2_amount";
    public static final String COL_CATEGORY_3 = "category_3_amount";
    public static final String COL_CATEGORY_4 = "category_4_amount";
    public static final String COL_CATEGORY_5 = "category_5_amount";
    public static final String COL_CATEGORY_6 = "category_6_amount";

    /**
     * Constructor.
     * @param dm
     */
    public AsimTable(final DatabaseManager dm) {
        super(dm);
    }

    /**
     * Get traffic sum of one detector by hour over the half-open range [dateStart, dateEnd).
     * @return
     */
    public List<AsimRow> getSumByHour(final int gid, final String dateStart, final String dateEnd)
            throws SQLException {
        // Truncates start to the hour, e.g. 2024-01-01 13:40:00 becomes 2024-01-01 13:00:00, and
        // groups by date and hour, so records at 13:10 and 13:40 add into one row. updated becomes
        // the latest in that hour. The detector column needs no aggregate because the WHERE clause
        // fixes it to one value. DATE() drops the time before comparing, so a dateEnd of
        // 2024-01-03 excludes that whole day, and an hour with no records yields no row.
        final String sql =
                "SELECT "
                + "    -1 " + COL_ID + ", "
                + "    " + COL_GID + ", "
                + "    DATE_FORMAT(" + COL_START + ", \"%Y-%m-%d %H:00:00\") " + COL_START + ", "
                + "    MAX(" + COL_UPDATED + ") " + COL_UPDATED + ", "
                + "    SUM(" + COL_CATEGORY_1 + ") " + COL_CATEGORY_1 + ", "
                + "    SUM(" + COL_CATEGORY_2 + ") " + COL_CATEGORY_2 + ", "
                + "    SUM(" + COL_CATEGORY_3 + ") " + COL_CATEGORY_3 + ", "
                + "    SUM(" + COL_CATEGORY_4 + ") " + COL_CATEGORY_4 + ", "
                + "    SUM(" + COL_CATEGORY_5 + ") " + COL_CATEGORY_5 + ", "
                + "    SUM(" + COL_CATEGORY_6 + ") " + COL_CATEGORY_6 + " "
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

        // The three placeholders appear as detector, start bound, end bound, the order of the
        // arguments passed here.
        return getSumByHour(sql, AsimRow::getRows, gid, dateStart, dateEnd);
    }

}
