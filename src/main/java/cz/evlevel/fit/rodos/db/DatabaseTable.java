package cz.evlevel.fit.rodos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseTable.
 */
public abstract class DatabaseTable {

	/**
	 * Subclasses open their statements through this manager; only the constructor sets it.
	 */
	protected DatabaseManager dm;

	/**
	 * The constructor.
	 * 
	 * @param dm
	 */
	public DatabaseTable(final DatabaseManager dm) {
		this.dm = dm;
	}

	/**
	 * Reads every row of a result set.
	 */
	protected interface RowReader<T> {
		List<T> getRows(ResultSet rs) throws SQLException;
	}

	/**
	 * Runs an hourly sum query whose placeholders are the detector id and the half-open date
	 * range, as TollGateTable does.
	 * 
	 * @param sql
	 * @param reader
	 * @param gid
	 * @param dateStart
	 * @param dateEnd
	 * @return
	 */
	protected <T> List<T> getSumByHour(final String sql, final RowReader<T> reader, final int gid,
			final String dateStart, final String dateEnd) throws SQLException {
		final List<T> rows = new ArrayList<T>();

		try (final StatementManager sm = new StatementManager(this.dm);) {
			final PreparedStatement ps = sm.prepareStatement(sql);
			int i = 0;
			ps.setInt(++i, gid);
			ps.setString(++i, dateStart);
			ps.setString(++i, dateEnd);
			rows.addAll(reader.getRows(ps.executeQuery()));
		}

		return rows;
	}

}
