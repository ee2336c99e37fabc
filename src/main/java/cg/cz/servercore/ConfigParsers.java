package cg.cz.servercore;

import org.postgresql.jdbcurlresolver.PgPassParser;

/**
 * Reads settings that the server keeps outside its own configuration.
 */
public class ConfigParsers {

	/**
	 * The password of user cgm on 127.0.0.1 port 12379, any database, from PostgreSQL's password
	 * file (PGPASSFILE, else the user's default); null where it holds none.
	 */
	public static String findPasswordInPgpassFile() {
		// Fixed user name; the other overload takes any user.
		return findPasswordInPgpassFile("cgm");
	}

	/**
	 * The same for any user.
	 */
	public static String findPasswordInPgpassFile(String user) {
		return PgPassParser.getPassword("127.0.0.1", "12379", "*", user);
	}
}
