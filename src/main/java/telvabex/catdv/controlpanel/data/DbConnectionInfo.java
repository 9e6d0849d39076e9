/*
 * Holds the settings for one database connection and converts between them and a JDBC URL for H2,
 * MySQL, Oracle, SQL Server via jTDS, PostgreSQL or Derby. One constructor gives defaults for a
 * server type, and another parses a URL. If the URL is empty or cannot be parsed, that constructor
 * falls back to the embedded H2 database under the server's default data directory. getUrl
 * rebuilds a URL from the fields, and getServerTypeName and lookupServerType map between the type
 * constants and short names.
 */
package telvabex.catdv.controlpanel.data;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.controlpanel.ServerConfiguration;

public class DbConnectionInfo {
	public static final int SERVERTYPE_EMBEDDED	= 1;
	public static final int SERVERTYPE_MYSQL	= 2;
	public static final int SERVERTYPE_ORACLE	= 3;
	public static final int SERVERTYPE_SQLSERVER= 4;
	public static final int SERVERTYPE_POSTGRES	= 5;
	public static final int SERVERTYPE_JAVADB	= 6;

	/**
	 * Public fields with these defaults; the no-argument constructor leaves them as they are.
	 */
	public int ServerType = SERVERTYPE_EMBEDDED;
	public String Host = "";
	public String Port = "";
	public String Database = "";
	public String Username = "";
	public String Password = "";

	public DbConnectionInfo() { }
	
	/**
	 * File-based embedded setups get "N/A" placeholders; network servers get localhost, the type's
	 * default port and "catdv" names. Only MySQL gets a default password. Any type other than
	 * embedded that getDefaultPort does not know makes this constructor throw
	 * IllegalArgumentException.
	 */
	public DbConnectionInfo(int serverType) 
	{
		ServerType = serverType;	
		if (ServerType == SERVERTYPE_EMBEDDED) {
			Host = "N/A";
			Port = "N/A";
			Database = getDefaultEmbeddedDbPath();
			Username = "N/A";
			Password = "N/A";		
		} else {
			Host = "localhost";
			Port = Integer.toString(getDefaultPort(ServerType));
			Database = "catdv";
			Username = "catdv";
			Password = (ServerType == SERVERTYPE_MYSQL ? "catdv" : "");
		}
	}
	
	/**
	 * Any exception from parsing, such as a short split or an unknown prefix, is printed and then
	 * falls through to the embedded defaults. Those defaults overwrite all six fields, so no
	 * partly parsed values are kept.
	 */
	public DbConnectionInfo(String url)
	{ 
		if (url != null && url.length() > 0) {
			try {
				String[] bits;
				if (url.startsWith("jdbc:mysql://")) {
					ServerType = SERVERTYPE_MYSQL;
					
					bits = url.substring("jdbc:mysql://".length()).split("[/?&]");
					if (bits.length < 2)
						throw new IllegalArgumentException("Invalid url");
		
					String serverName = bits[0];
					// "host:" with nothing after the colon splits into one part, so reading
					// nameBits[1] throws and the catch applies the embedded fallback.
					if (serverName.contains(":")) {
						String[] nameBits = serverName.split(":");
						Host = nameBits[0];
						Port = nameBits[1];
					} else {
						Host = bits[0];
						Port = Integer.toString(getDefaultPort(ServerType));
					}
					Database = bits[1];
					
					Map<String,String> props = parseArgs(bits, 2);
					// A missing user or password key falls back to "catdv".
					Username = (props.containsKey("user") ? props.get("user") : "catdv");
					Password = (props.containsKey("password") ? props.get("password") : "catdv");
				}
				else  if (url.startsWith("jdbc:oracle:thin:")) {
					ServerType = SERVERTYPE_ORACLE;
					
					// "jdbc:oracle:thin:u/p@h:1521:orcl" gives ["u/p", "h:1521:orcl"]. An extra
					// '@', '/' or ':' changes the part counts and is rejected.
					bits = url.substring("jdbc:oracle:thin:".length()).split("@");
					if (bits.length != 2)
						throw new IllegalArgumentException("Invalid url");
					
					String[] userBits = bits[0].split("/");
					if (userBits.length != 2)
						throw new IllegalArgumentException("Invalid url - missing credentials");
					Username = userBits[0];
					Password = userBits[1];
					
					String[] fileBits = bits[1].split(":");
					if (fileBits.length != 3)
						throw new IllegalArgumentException("Invalid url");
					
					Host = fileBits[0];
					Port = fileBits[1];
					Database = fileBits[2];
				}
				else if (url.startsWith("jdbc:jtds:sqlserver://")) {
					ServerType = SERVERTYPE_SQLSERVER;
					
					// Splits on '/' and ';': "h:1433/catdv;user=u;password=p" gives four parts,
					// and adding a domain gives five. Any other count is rejected.
					bits = url.substring("jdbc:jtds:sqlserver://".length()).split("[/;]");
					if (bits.length != 4 && bits.length != 5)
						throw new IllegalArgumentException("Invalid url");
		
					String serverName = bits[0];
					if (serverName.contains(":")) {
						String[] nameBits = serverName.split(":");
						Host = nameBits[0];
						Port = nameBits[1];
					} else {
						Host = bits[0];
						Port = Integer.toString(getDefaultPort(ServerType));
					}
					Database = bits[1];
					
					Map<String,String> props = parseArgs(bits, 2);
					Username = (props.containsKey("user") ? props.get("user") : "catdv");
					if (props.containsKey("domain")) {
						Username = props.get("domain") + "\\" + Username;
					}
					Password = (props.containsKey("password") ? props.get("password") : "catdv");
				}
				else if (url.startsWith("jdbc:postgresql://")) {
					ServerType = SERVERTYPE_POSTGRES;
					
					bits = url.substring("jdbc:postgresql://".length()).split("[/?&]");
					if (bits.length < 2)
						throw new IllegalArgumentException("Invalid url");
		
					String serverName = bits[0];
					if (serverName.contains(":")) {
						String[] nameBits = serverName.split(":");
						Host = nameBits[0];
						Port = nameBits[1];
					} else {
						Host = bits[0];
						Port = Integer.toString(getDefaultPort(ServerType));
					}
					Database = bits[1];
					
					Map<String,String> props = parseArgs(bits, 2);
					Username = (props.containsKey("user") ? props.get("user") : "catdv");
					Password = (props.containsKey("password") ? props.get("password") : "catdv");
				}

				else if (url.startsWith("jdbc:h2:")) {
					ServerType = SERVERTYPE_EMBEDDED;
					
					// Only the path before the first ';' is kept; getUrl adds its own options.
					bits = url.substring("jdbc:h2:".length()).split(";");
					if (bits.length == 0)
						throw new IllegalArgumentException("Invalid url");
					
					Database = bits[0];
					Host = "N/A";
					Port = "N/A";
					Username = "N/A";
					Password = "N/A";
				}
				else if (url.startsWith("jdbc:derby:")) {
					ServerType = SERVERTYPE_JAVADB;
					
					bits = url.substring("jdbc:derby:".length()).split(";");
					if (bits.length == 0)
						throw new IllegalArgumentException("Invalid url");
					
					Database = bits[0];
					Host = "N/A";
					Port = "N/A";
					Username = "N/A";
					Password = "N/A";
					
				}
				else {
					throw new IllegalArgumentException("Invalid url - unknown provider");
				}
				// Returning here skips the embedded fallback below.
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// If the URL is busted, just set embedded:
		ServerType = SERVERTYPE_EMBEDDED;
		Database = getDefaultEmbeddedDbPath();
		Host = "N/A";
		Port = "N/A";
		Username = "N/A";
		Password = "N/A";		
	}
	
	/**
	 * Returns the default path of the embedded database, creating its parent directory
	 */
	private String getDefaultEmbeddedDbPath()
	{
    	ServerConfiguration.getInstance();
    	String dataDir = ServerConfiguration.getDefaultDataDirectory();
        File file = new File(new File(dataDir, "db"), "catdv");
        // Creates the db directory; the catdv database file itself is not created here.
        file.getParentFile().mkdirs();
        return file.getAbsolutePath();
	}
	
	/**
	 * Returns the default port for a server type or -1 if not set or embedded.
	 */
	public static int getDefaultPort(int serverType)
	{ 
		// The file-based types, embedded and JavaDB, have no port and return -1.
		switch (serverType) {
		    case SERVERTYPE_EMBEDDED:
		    	return -1;
		    case SERVERTYPE_MYSQL:
		    	return 3306;
		    case SERVERTYPE_ORACLE:
		    	return 1521;
		    case SERVERTYPE_SQLSERVER:
		    	return 1433;
		    case SERVERTYPE_POSTGRES:
		    	return 5432;
		    case SERVERTYPE_JAVADB:
		    	return -1;
		    default:
		    	throw new IllegalArgumentException("Unknown server type");
		}
	}
	
	/**
	 * Generates a valid JDBC connection URL
	 */
	public String getUrl()
	{
		// Stays null for a ServerType that matches no case.
		String url = null;
		switch (ServerType) {
			case SERVERTYPE_EMBEDDED:
				// Username and Password are ignored here; the embedded URL always carries fixed
				// credentials, and AUTO_SERVER lets H2 accept connections from more than one
				// process. The server's SQL is MySQL's, which H2 accepts in its MySQL mode.
				url = "jdbc:h2:" + Database + ";USER=catdv;PASSWORD=catdv;AUTO_SERVER=TRUE;MODE=MySQL;NON_KEYWORDS=VALUE";
				break;
			case SERVERTYPE_MYSQL:
				url = "jdbc:mysql://" + Host;
				// An empty port leaves out the colon, so the driver's default port applies.
				if (Port != null && Port.length() > 0)
					url += ":" + Port;
				url += "/";
				if (Database != null)
					url += Database;
				// Username and password go into the query string unencoded.
				url += "?user=" + Username + "&password=" + Password;
				break;
			case SERVERTYPE_ORACLE:
				url = "jdbc:oracle:thin:" + Username + "/" + Password + "@" + Host;
				if (Port != null && Port.length() > 0)
					url += ":" + Port;
				// Produces the same shape the constructor parses, for example
				// "jdbc:oracle:thin:u/p@h:1521:orcl".
				url += ":" + Database;
				break;
			case SERVERTYPE_SQLSERVER:
				url = "jdbc:jtds:sqlserver://" + Host;
				if (Port != null && Port.length() > 0)
					url += ":" + Port;
				url += "/" + Database;
				String[] userBits = Username.split("\\\\");
				if (userBits.length > 1) {
					url += ";domain=" + userBits[0];
					url += ";user=" + userBits[1];
				} else {
					url += ";user=" + Username;
				}
				url += ";password=" + Password;
				break;	
			case SERVERTYPE_POSTGRES:
				url = "jdbc:postgresql://" + Host;
				if (Port != null && Port.length() > 0)
					url += ":" + Port;
				url += "/" + Database;
				url += "?user=" + Username + "&password=" + Password;
				break;
			case SERVERTYPE_JAVADB:
				// create=true lets Derby create the database if it does not exist yet.
				url = "jdbc:derby:" + Database + ";create=true";
				break;
		}
		return url;
	}

	@Override
	public String toString()
	{
		return getUrl();
	}

	/**
	 * Returns the server type in short form
	 */
	public String getServerTypeName() {
		switch (ServerType) {
			case SERVERTYPE_EMBEDDED:
				return "h2";
			case SERVERTYPE_MYSQL:
				return "mysql";
			case SERVERTYPE_ORACLE:
				return "oracle";
			case SERVERTYPE_SQLSERVER:
				return "mssql";
			case SERVERTYPE_POSTGRES:
				return "postgres";
			case SERVERTYPE_JAVADB:
				return "javadb";
		}
		// Any unknown type is named "sql".
		return "sql";
	}

	/**
	 * @return The server type ID as a SERVERTYPE_ constant, or -1 if not found
	 */
	public static int lookupServerType(String serverType)
	{
		// Case-insensitive inverse of getServerTypeName; "sql" and any unknown name give -1.
		if (serverType.equalsIgnoreCase("h2")) {
			return SERVERTYPE_EMBEDDED; 
		} else if (serverType.equalsIgnoreCase("mysql")) {
			return SERVERTYPE_MYSQL; 
		} else if (serverType.equalsIgnoreCase("mssql")) {
			return SERVERTYPE_SQLSERVER; 
		} else if (serverType.equalsIgnoreCase("oracle")) {
			return SERVERTYPE_ORACLE; 
		} else if (serverType.equalsIgnoreCase("postgres")) {
			return SERVERTYPE_POSTGRES; 
		} else if (serverType.equalsIgnoreCase("javadb")) {
			return SERVERTYPE_JAVADB; 
		} else {
			return -1; 
		}
	}

	/**
	 * Returns a human-readable description of the database
	 */
	public String toFriendlyString()
	{
		if (ServerType == SERVERTYPE_EMBEDDED) {
			return "CatDV Server Built-in database";
		} else {
			return getServerTypeName() + " database on " + Host;
		}
	}
	
	/**
	 * Collects the name=value pairs found in fields from offset onwards.
	 */
	private Map<String,String> parseArgs(String[] fields, int offset)
	{
		Map<String,String> map = new HashMap<String,String>();
		for (int i = offset; i < fields.length; i++) {
			// Only parts with exactly one '=' are kept, so "password=a=b" is dropped and the
			// caller's default applies. A later duplicate key overwrites an earlier one.
			String[] kv = fields[i].split("=");
			if (kv.length == 2) {
				map.put(kv[0], kv[1]);
			}
		}
		return map;
	}
}
