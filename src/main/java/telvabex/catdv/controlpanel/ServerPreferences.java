/*
 * Holds the server's editable settings in public fields, read from and written back to a Java
 * properties file. A single shared instance is obtained through getInstance; load fills the fields
 * from the file and save validates them, writes them to a temporary file and moves that file over
 * the real one. Keys that load does not recognise are kept as "key = value" lines in
 * otherProperties, and writePreferences merges them back in. This lets hand-added settings survive
 * an edit. LDAP group mappings are stored as numbered pairs of group and role keys and held in
 * memory as a list of LDAPMapEntry.
 */
package telvabex.catdv.controlpanel;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.model.UserMessageException;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.SortedEnumeration;
import telvabex.util.Timestamp;

public class ServerPreferences
{
	/**
	 * One LDAP-to-role mapping row, built by load from a pair of keys that share a suffix.
	 * catdvRole is null when the matching role key is missing.
	 */
	public static class LDAPMapEntry
	{
		public String ldapGroups;
		public String catdvRole;

		public LDAPMapEntry(String ldapGroups, String catdvRole)
		{
			this.ldapGroups = ldapGroups;
			this.catdvRole = catdvRole;
		}

		/**
		 * Joins the groups and the role with a separator character for display. A null field
		 * appears as the text "null".
		 */
		public String toString()
		{
			return ldapGroups + " \u21d2 " + catdvRole;
		}
	}

	// registration
	public String registeredUser;
	public String registrationCode;
	public boolean isSample;
	public String	webRegisteredUser;
	public String webRegistrationCode;

	// server network params
	public String rmiHost = "";
	public String rmiPort = "1099";
	public String databaseUrl;

	// security
	public boolean allowAnonymous = false;

	// operation
	public boolean useRecycleBin;
	public boolean extraDetails;
	public boolean performHousekeeping = true;
	public boolean useRoles;
	public String htmlFieldDefs;

	// web download
	public boolean enableWebDownloadProxies	= true;
	public boolean enableWebDownloadOriginals	= true;
	public boolean enableWebUploads = false;
	public boolean enableWebCatalogs = true;
	public boolean enableWebSmartFolders = true;
	public boolean webUIFromGroup = false;
	public int webMaxRows = 1000;
	public String	webTitle;
	public String	webLogo;
	public String	webDocumentRoot;

	// web server
	public boolean webServerEnabled = true;
	public int webServerPort = 8080;
	public String webServerWorkingDir;
	public String webUploadPath;


	// LDAP
	public String ldapUrl;
	public boolean ldapUseFirstRoot;
	public String ldapRootDN;
	public String ldapServerType;
	public String ldapRequiredGroup;
	public List<LDAPMapEntry> ldapGroupMappings;

	// general
	public int timestampFormat;
	public String	otherProperties;

	public String clientRegUser;
	public String clientRegCode;

	/**
	 * Created lazily by getInstance and then reused, so every caller sees and edits the same field
	 * values.
	 */
	private static ServerPreferences theServerPreferences = null;

	public static ServerPreferences getInstance()
	{
		if (theServerPreferences == null)
			theServerPreferences = new ServerPreferences();
		
		return theServerPreferences;
	}	

	private ServerPreferences()
	{
		// Starts from the configured default database URL, so the field still has a value when no
		// file supplies catdv.database.
		databaseUrl	= ServerConfiguration.getInstance().getDefaultDbUrl();
	}

	public void load() throws Exception
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();	
		
		File propsFile = serverConfig.getPropertiesFile();
		// With no real properties file, falls back to sample.properties in the install folder and
		// sets isSample. If that file is also absent, props stays empty and every field keeps its
		// default.
		if (!propsFile.exists())
		{
			propsFile = new File(serverConfig.getInstallPath(), "sample.properties");
			isSample = true;
		}

		Properties props = new Properties();
		if (propsFile.exists())
		{
			FileInputStream fis = new FileInputStream(propsFile);
			props.load(fis);
			fis.close();
		}

		// Both are rebuilt from scratch on each load, so calling load again replaces earlier
		// mappings and leftover lines instead of adding to them.
		ldapGroupMappings = new ArrayList<LDAPMapEntry>();
		StringBuffer otherBuff = new StringBuffer();

		// Keys are taken through SortedEnumeration. When two keys set the same field, as
		// catdv.webDownloads and catdv.webDownloadProxies do, the one visited last wins.
		Enumeration iter = new SortedEnumeration(props.propertyNames());
		while (iter.hasMoreElements())
		{
			String key = (String)iter.nextElement();
			String value = props.getProperty(key);

			if (key.equals("reg.user"))
			{
				this.registeredUser = value;
			}
			else if (key.equals("reg.code"))
			{
				this.registrationCode = value;
			}
			else if (key.equals("reg.webuser"))
			{
				this.webRegisteredUser = value;
			}
			else if (key.equals("reg.webcode"))
			{
				this.webRegistrationCode = value;
			}
			else if (key.equals("client.reguser"))
			{
				this.clientRegUser = value;
			}
			else if (key.equals("client.regcode"))
			{
				this.clientRegCode = value;
			}
			else if (key.equals("catdv.rmiport"))
			{
				this.rmiPort = value;
			}
			else if (key.equals("java.rmi.server.hostname"))
			{
				this.rmiHost = value;
			}
			else if (key.equals("catdv.database"))
			{
				this.databaseUrl = value;
			}
			else if( key.equals("reg.info")  || key.equals("reg.expires") )
			{
				//Ignore 
			}
			else if (key.equals("catdv.allowAnonymous"))
			{
				// Only a case-insensitive "true" turns a flag on; any other text, such as "yes" or
				// "1", turns it off, even where the default is on.
				this.allowAnonymous = value.equalsIgnoreCase("true");
			}
			else if (key.equals("catdv.useRecycleBin"))
			{
				this.useRecycleBin = value.equalsIgnoreCase("true");
			}
			else if (key.equals("catdv.extraDetails"))
			{
				this.extraDetails = value.equalsIgnoreCase("true");
			}
			else if (key.equals("catdv.housekeeping"))
			{
				this.performHousekeeping = value.equalsIgnoreCase("true");
			}
			else if (key.equals("catdv.useRoles"))
			{
				this.useRoles = value.equalsIgnoreCase("true");
			}
			else if (key.equals("web.documentroot"))
			{
				this.webDocumentRoot = value;
			}
			else if (key.equals("web.enabled"))
			{
				try
				{
					// Boolean.parseBoolean does not throw; it returns false for anything but a
					// case-insensitive "true".
					this.webServerEnabled = Boolean.parseBoolean(value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					this.webServerEnabled = true;
				}
			}
			else if (key.equals("web.port"))
			{
				try
				{
					// A non-numeric value such as "80a" is logged and the port falls back to 8080
					// rather than failing the load.
					this.webServerPort = Integer.parseInt(value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					this.webServerPort = 8080;
				}
			}
			else if (key.equals("web.workingdir"))
			{
				this.webServerWorkingDir = value;
			}
			else if (key.equals("catdv.fields"))
			{
				this.htmlFieldDefs = value;
			}
			else if (key.equals("catdv.webDownloads") || key.equals("catdv.webDownloadProxies"))
			{
				this.enableWebDownloadProxies = value.equalsIgnoreCase("true");
			}
			else if (key.equals("catdv.webDownloadOriginals"))
			{
				this.enableWebDownloadOriginals = value.equalsIgnoreCase("true");
			}
			else if (key.equals("catdv.webUploads"))
			{
				this.enableWebUploads = value.equalsIgnoreCase("true");
			}
			else if (key.equals("web.uploadPath"))
			{
				this.webUploadPath = value;
			}
			else if (key.equals("webclient.showCatalogs"))
			{
				this.enableWebCatalogs = value.equalsIgnoreCase("true");
			}
			else if (key.equals("webclient.showSmartFolders"))
			{
				this.enableWebSmartFolders = value.equalsIgnoreCase("true");
			}
			else if (key.equals("webclient.loadUIFromGroup"))
			{
				this.webUIFromGroup = value.equalsIgnoreCase("true");
			}
			else if (key.equals("webclient.maxRows"))
			{
				try
				{
					this.webMaxRows = Integer.parseInt(value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					this.webMaxRows = 1000;
				}
			}
			else if (key.equals("webclient.title"))
			{
				this.webTitle = value;
			}
			else if (key.equals("webclient.logo"))
			{
				this.webLogo = value;
			}
			else if (key.equals("ldap.url"))
			{
				this.ldapUrl = value;
			}
			else if (key.equals("ldap.useRoots"))
			{
				this.ldapUseFirstRoot = value.equalsIgnoreCase("true");
			}
			else if (key.equals("ldap.rootDN"))
			{
				this.ldapRootDN = value;
			}
			else if (key.equals("ldap.servertype"))
			{
				this.ldapServerType = value;
			}
			else if (key.equals("ldap.requiredgroup"))
			{
				this.ldapRequiredGroup = value;
			}
			else if (key.startsWith("ldap.map.group"))
			{
				String ldapGroup = value;
				String catdvRole = props.getProperty("ldap.map.catdvrole" + key.substring("ldap.map.group".length()));
				
				LDAPMapEntry mapEntry = new LDAPMapEntry(ldapGroup, catdvRole);
				this.ldapGroupMappings.add(mapEntry);
			}
			else if (key.startsWith("ldap.map.catdvrole"))
			{
				// ignore these as will be collected in LDAP group section above
				continue;
			}
			else if (key.equals("timestamp.format"))
			{
				// Unlike the port and row-count parsers, this one has no catch, so a non-numeric
				// value ends load with a NumberFormatException.
				this.timestampFormat = Integer.parseInt(value);
			}
			else
			{
				// Written as "key = value" lines; writePreferences splits them at the first '=' to
				// restore them.
				otherBuff.append(key).append(" = ").append(value).append("\n");
			}
		}

		this.otherProperties = otherBuff.toString().trim();		
	}

	public boolean save(Component parent) throws Exception
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();	
		
		// store prefs to temp file

		if (this.enableWebUploads && (this.webUploadPath == null || this.webUploadPath.trim().length() == 0))
		{
			throw new UserMessageException("You need to set an upload folder when allowing web client uploads");
		}

		File tempPrefs = File.createTempFile("catdv", ".props");
		writePreferences(tempPrefs);

		// now copy into place

		File stdPrefs = serverConfig.getPropertiesFile();

		// Any earlier backup is removed, then the current file becomes the ".old" backup before
		// the new file is renamed into place.
		File oldPrefs = new File(stdPrefs.getPath() + ".old");
		oldPrefs.delete();
		stdPrefs.renameTo(oldPrefs);

		boolean success = tempPrefs.renameTo(stdPrefs);
		// When a plain rename fails, macOS runs mv then cp through ProcessUtils.authExec, and cp
		// runs only if mv succeeded. Linux copies the temp file over the target with
		// ProcessUtils.exec. Other platforms report the failure.
		if (!success && Platform.isMacOS())
		{
			// copy using Authorisation Services

			success = ProcessUtils.authExec(new String[]{ "/bin/mv", "-f", stdPrefs.getPath(), oldPrefs.getPath() }, parent);
			if (success)
				success = ProcessUtils.authExec(new String[]{ "/bin/cp", "-fp", tempPrefs.getPath(), stdPrefs.getPath() }, parent);
		}
		else if (!success && Platform.isLinux())
		{
			success = ProcessUtils.exec(new String[]{ "/bin/cp", "-fp", tempPrefs.getPath(), stdPrefs.getPath() }, true, parent);
		}

		if (!success)
		{
			MessageBox.showMessage(parent, "Error", "Failed to copy \n'" + tempPrefs + "'\n  to\n'" + stdPrefs + "'");
		}

		return success;
	}

	/**
	 * Builds the complete properties set from the fields and writes it to the given file, with a
	 * header comment naming the user, build version and current time.
	 */
	private void writePreferences(File prefsFile) throws IOException
	{
		// build properties object

		Properties props = new Properties();

		// setProperty skips null and empty values, so those keys are absent from the file and the
		// fields keep their defaults on the next load.
		setProperty(props, "reg.user", this.registeredUser);
		setProperty(props, "reg.code", this.registrationCode);
		setProperty(props, "reg.webuser", this.webRegisteredUser);
		setProperty(props, "reg.webcode", this.webRegistrationCode);
		setProperty(props, "client.reguser", this.clientRegUser);
		setProperty(props, "client.regcode", this.clientRegCode);
		setProperty(props, "catdv.database", this.databaseUrl);
		setProperty(props, "catdv.rmiport", this.rmiPort);
		setProperty(props, "java.rmi.server.hostname", this.rmiHost);
		// Flags are always written as "true" or "false", so they round-trip exactly through the
		// equalsIgnoreCase checks in load.
		setProperty(props, "catdv.allowAnonymous", this.allowAnonymous ? "true" : "false");
		setProperty(props, "catdv.useRecycleBin", this.useRecycleBin ? "true" : "false");
		setProperty(props, "catdv.extraDetails", this.extraDetails ? "true" : "false");
		setProperty(props, "catdv.housekeeping", this.performHousekeeping ? "true" : "false");
		setProperty(props, "catdv.useRoles", this.useRoles ? "true" : "false");
		setProperty(props, "web.enabled", Boolean.toString(this.webServerEnabled));
		setProperty(props, "web.port", Integer.toString(this.webServerPort));
		setProperty(props, "web.documentroot", this.webDocumentRoot);
		setProperty(props, "web.workingdir", this.webServerWorkingDir);
		setProperty(props, "web.uploadPath", this.webUploadPath);
		setProperty(props, "catdv.fields", this.htmlFieldDefs);
		setProperty(props, "catdv.webDownloadProxies", this.enableWebDownloadProxies ? "true" : "false");
		setProperty(props, "catdv.webDownloadOriginals", this.enableWebDownloadOriginals ? "true" : "false");
		setProperty(props, "catdv.webUploads", this.enableWebUploads ? "true" : "false");
		setProperty(props, "timestamp.format", Integer.toString(this.timestampFormat));
		setProperty(props, "webclient.maxRows", Integer.toString(this.webMaxRows));
		setProperty(props, "webclient.title", this.webTitle);
		setProperty(props, "webclient.logo", this.webLogo);
		setProperty(props, "webclient.showCatalogs", this.enableWebCatalogs ? "true" : "false");
		setProperty(props, "webclient.showSmartFolders", this.enableWebSmartFolders ? "true" : "false");
		setProperty(props, "webclient.loadUIFromGroup", this.webUIFromGroup ? "true" : "false");
		setProperty(props, "ldap.url", this.ldapUrl);
		setProperty(props, "ldap.useRoots", this.ldapUseFirstRoot ? "true" : "false");
		setProperty(props, "ldap.rootDN", this.ldapRootDN);
		setProperty(props, "ldap.servertype", this.ldapServerType);
		setProperty(props, "ldap.requiredgroup", this.ldapRequiredGroup);

		for (int i = 0; i < this.ldapGroupMappings.size(); i++)
		{
			LDAPMapEntry entry = this.ldapGroupMappings.get(i);
			// The first mapping has no suffix and later ones get ".index"; with three entries the
			// keys are ldap.map.group, ldap.map.group.1 and ldap.map.group.2, each paired with a
			// catdvrole key of the same suffix.
			String suffix = i == 0 ? "" : "." + i;
			setProperty(props, "ldap.map.group" + suffix, entry.ldapGroups);
			setProperty(props, "ldap.map.catdvrole" + suffix, entry.catdvRole);
		}

		// Merge other properties
		String[] otherPropertyArray = this.otherProperties.split("\n");

		// Leftover lines are merged after the known fields, so a line naming a known key overrides
		// that field's value in the written file.
		for (String otherProperty : otherPropertyArray)
		{
			// The split is at the first '=', so "a = b=c" gives the name "a" and the value "b=c".
			// Lines without '=' are dropped.
			int equalsIndex = otherProperty.indexOf('=');
			if (equalsIndex != -1)
			{
				String name = otherProperty.substring(0, equalsIndex).trim();
				String value = otherProperty.substring(equalsIndex +1).trim();
				setProperty(props, name, value);
			}			
		}

		// write properties to file

		PrintStream out = new PrintStream(new FileOutputStream(prefsFile));
		String comment = "Edited by " + System.getProperty("user.name") + " using " +
			BuildVersion.getVersion() + " on " + Timestamp.now();
		props.store(out, comment);
		out.close();
	}

	/**
	 * Null and empty values are left out instead of written as blank entries.
	 */
	private static void setProperty(Properties props, String key, String value)
	{
		if (value == null || value.length() == 0)
			return;
		props.put(key, value);
	}

	private static void setPropertyAllowNulls(Properties props, String key, String value)
	{
		props.put(key, value);
	}
}
