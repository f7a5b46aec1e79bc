package cz.evlevel.fit.rodos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Holds the MariaDB connection settings and opens connections with them.
 */
public class DatabaseManager {

	private String host = "localhost";
	private int port = 3306;
	private String database = "";
	private String user = "root";
	private String password = "";

	public void setHost(final String host) {
		this.host = host;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public void setDatabase(final String database) {
		this.database = database;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * Opens a new connection; the caller closes it.
	 * 
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database, user, password);
	}

}
