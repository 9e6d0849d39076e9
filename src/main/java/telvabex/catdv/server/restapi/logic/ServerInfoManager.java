/*
 * Reports server status, licensing details and configuration properties to REST clients.
 * getServerInfo builds the summary Info object and, when detailed is set, includes the multi-line
 * text from getDetailedServerInfo. The property accessors map a few reserved names to server
 * values and pass all other names through to JVM system properties. The JVM properties are shared
 * by every caller in the process, so setPropertyValue affects what later getPropertyValue calls
 * return.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.HashMap;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.restapi.dto.settings.Info;
import telvabex.util.Timestamp;

public class ServerInfoManager {

	/**
	 * Every name listed here is reported to clients as a supported feature with the value true.
	 */
	private static final String[] SERVER_FEATURES = { "newMetadataModel",
			"simpleSearchForms", "uploadForms", "querylimits", "clipIdQueries" };

	public static Info getServerInfo(CatDVRestRequestContext context,
			boolean detailed) {
		Info info = new Info();
		info.version = "CatDV Server " + BuildVersion.getVersion();
		info.apiVersion = CatDVRestService.API_VERSION;
		info.minAPIVersion = CatDVRestService.MIN_API_VERSION;
		info.time = Timestamp.now().toString();
		info.edition = ServerSettings.getServerEditionName().toLowerCase();

		// The status text says the web client is running only when at least one web client licence
		// is registered.
		int numWebClientLicenses = RegistrationSupport.numWebLicences();
		if (numWebClientLicenses > 0) {
			info.status = "Web Client and Web Services running";
		} else {
			info.status = "Web Services running";
		}

		if (detailed) {
			info.details = getDetailedServerInfo(context);
		}

		info.features = new HashMap<String, Boolean>();
		for (String feature : SERVER_FEATURES) {
			info.features.put(feature, true);
		}

		return info;
	}

	/**
	 * Builds the text line by line. If any lookup throws, the exception text is appended after the
	 * lines already written and the method still returns normally.
	 */
	public static String getDetailedServerInfo(CatDVRestRequestContext context) {

		String info = "CatDV Web Interface " + BuildVersion.getVersion() + "\n"
				+ "Copyright (C) 2009-2014 Acme Media Co.\n\n";
		try {
			info += "Config File: " + ServerSettings.getPropertyFilePath()
					+ "\n";

			info += "Licensed To: " + ServerSettings.getRegisteredUser() + "\n";
			info += "Media Stores: " + MediaLocator.getSummary(context) + "\n";

			Timestamp expires = RegistrationSupport.getExpiryDate();
			if (expires != null) {
				info += "Trial Expires: " + expires.toShortString() + "\n";
			}

			info += "Web Client Sessions: "
					+ SessionManager.getWebClientSessionCount() + " of "
					+ RegistrationSupport.numWebLicences() + "\n";

			info += "Server Client Sessions: "
					+ SessionManager.getPremierePluginSessionCount() + " of "
					+ RegistrationSupport.numServerLicences() + "\n";

			info += "DB Schema: "
					+ context.getRepository().getSchemaVersion();
		} catch (Exception ex) {
			info += ex;
		}

		return info;
	}

	public static String getDatabaseInfo(CatDVRestRequestContext context)
			throws Exception {
			SQLRepository repository = context.getRepository();
			StringBuffer buff = new StringBuffer();
			repository.appendStats(buff);
			return buff.toString();
	}

	/**
	 * The result array is parallel to the input, so index i holds the value for propertyNames[i],
	 * which may be null.
	 */
	public static String[] getPropertyValues(CatDVRestRequestContext context,
			String[] propertyNames) {
		String[] propertyValues = new String[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++) {
			propertyValues[i] = getPropertyValue(context, propertyNames[i]);
		}
		return propertyValues;
	}

	/**
	 * Four reserved names are answered directly. "catdv.database" is matched case-insensitively
	 * and always returns a fixed "Access denied" string. Any other name reads a JVM system
	 * property and yields null when it is unset.
	 */
	public static String getPropertyValue(CatDVRestRequestContext context,
			String propertyName) {

		if (propertyName.equals("builtin.dateformat")) {
			return Timestamp.getJavaFormatString();
		} else if (propertyName.equals("catdv.edition")) {
			return ServerSettings.getServerEditionName().toLowerCase();
		} else if (propertyName.equals("jsessionid")) {
			return context.getSessionState().getSessionID();
		} else if (propertyName.equalsIgnoreCase("catdv.database")) {
			return "Access denied";
		}

		return System.getProperty(propertyName);
	}

	/**
	 * Writes a JVM-wide system property, which later getPropertyValue calls read back through
	 * their fallback path.
	 */
	public static void setPropertyValue(String propertySelector, String value) {
		System.setProperty(propertySelector, value);
	}
}
