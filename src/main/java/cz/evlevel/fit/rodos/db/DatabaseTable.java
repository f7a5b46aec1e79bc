package cz.evlevel.fit.rodos.db;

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

}
