package cz.evlevel.fit.rodos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a connection of its own and closes it, with every statement it prepared, on close.
 */
public class StatementManager implements AutoCloseable {

	private final Connection connection;
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();

	/**
	 * The constructor.
	 * 
	 * @param dm
	 * @throws SQLException
	 */
	public StatementManager(final DatabaseManager dm) throws SQLException {
		this.connection = dm.getConnection();
	}

	/**
	 * Prepares a statement that close() closes.
	 * 
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(final String sql) throws SQLException {
		final PreparedStatement ps = this.connection.prepareStatement(sql);
		this.statements.add(ps);
		return ps;
	}

	@Override
	public void close() throws SQLException {
		try {
			for (final PreparedStatement ps : this.statements) {
				ps.close();
			}
		} finally {
			this.connection.close();
		}
	}

}
