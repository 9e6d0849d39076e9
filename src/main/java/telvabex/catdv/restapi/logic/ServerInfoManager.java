/*
 * Builds the server status and diagnostic reports returned by the REST API, and answers property
 * lookups by name. getServerInfo fills an Info object with version, API range, time, edition and a
 * status chosen from the web client licence count, and adds the multi-line text from
 * getDetailedServerInfo only when asked. getDetailedServerInfo and getDatabaseInfo each take a
 * repository from GlobalContext and disconnect it in a finally block. getPropertyValues applies
 * getPropertyValue to each name in turn.
 */
package telvabex.catdv.restapi.logic;

import telvabex.catdv.restapi.dto.Info;
import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.logic.FieldSetManager;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.common.rest.RequestContext;
import telvabex.util.Timestamp;

/**
 * This class provides information on the CatDV server.
 */
public class ServerInfoManager
{

    /**
     * The version of the REST API supported by this server.
     */
    public static final int API_VERSION = 4;

    /**
     * Oldest API version clients may still use; together with API_VERSION it gives the range
     * reported as minAPIVersion and apiVersion.
     */
    private static final int MIN_API_VERSION = 1;


    /**
     * Return the general details of the current CatDV Server.
     */
    public static Info getServerInfo(RequestContext context, boolean detailed)
    {
        Info info = new Info();
        info.version = "CatDV Web Interface " + BuildVersion.getVersion();
        info.apiVersion = API_VERSION;
        info.minAPIVersion = MIN_API_VERSION;
        info.time = Timestamp.now().toString();
        info.edition = (GlobalContext.isEnterprise() ? "enterprise" : "workgroup");

        // Any positive licence count means the web client is served too; zero or a negative count
        // reports web services only.
        int numWebClientLicenses = GlobalContext.getWebClientLicenses();
        if (numWebClientLicenses > 0)
        {
            info.status = "Web Client and Web Services running";
        }
        else
        {
            info.status = "Web Services running";
        }


        if (detailed)
        {
            info.details = getDetailedServerInfo(context);
        }

        return info;
    }

    /**
     * Return a formatted string describing the server and client connections.
     */
    public static String getDetailedServerInfo(RequestContext context)
    {
        String info = "CatDV Web Interface " + BuildVersion.getVersion() + "\nCopyright (C) 2009-2014 Example Vendor Inc.\n\n";
        SQLRepository repository = null;
        // Each line is appended as soon as its value is read, so if a step throws, the text
        // gathered so far is kept and the exception's string form follows it.
        try
        {
            info += "Config File: " + GlobalContext.getPropertyFilePath() + "\n";
            info += FieldSetManager.getSummary();
            info += "Licensed To: " + GlobalContext.getRegisteredUser() + "\n";
            info += "Media Map: " + GlobalContext.getMediaLocator().showSummary() + "\n";
            // A null expiry means no trial limit, and the line is left out.
            Timestamp expires = GlobalContext.getExpiry();
            if (expires != null)
            {
                info += "Trial Expires: " + expires.toShortString() + "\n";
            }
            info += "Web Client Sessions: " + SessionManager.getWebClientSessionCount() + " of " + GlobalContext.getWebClientLicenses() + "\n";
            info += "Server Client Sessions: " + SessionManager.getDesktopClientSessionCount() + " of " + GlobalContext.getCatDVServerLicenses() + "\n";
            info += "DB Schema: ";
            // Assigned before use so the finally block can disconnect it; if getRepository itself
            // throws, repository stays null and nothing is disconnected.
            repository = GlobalContext.getRepository();
            String schema = repository.getSchemaVersion();
            // unlock runs right after the schema version is read, before the connection is
            // released in the finally block.
            repository.unlock();
            info += schema;
        }
        catch(Exception ex)
        {
            info += ex;
        }
        finally
        {
            if (repository != null)
            {
                repository.disconnect();
            }
        }
        return info;
    }


    /**
     * Returns a string describing the current state of the server,
     * containing diagnostic materials.
     */
    public static  String getDatabaseInfo(RequestContext context) throws Exception
    {
        SQLRepository repository = null;
        try
        {
            repository = GlobalContext.getRepository();

            // The connection runs with no user set, and with "Web Interface" and the caller's
            // remote host passed to setLogUser.
            repository.setUser(null);

            String logUser = "Web Interface";
            String hostname = context.getRequest().getRemoteHost();
            repository.setLogUser(logUser, hostname);

            // appendStats writes its report into the buffer; any exception reaches the caller
            // after the finally block disconnects.
            StringBuffer buff = new StringBuffer();
            repository.appendStats(buff);
            return buff.toString();
        }
        finally
        {
            if (repository != null)
            {
                repository.disconnect();
            }
        }
    }



    /**
     * Return the values of a number of properties.  Note that some
     * return the CatDV Server's JVM property values, e.g. user.home
     */
    public static String[] getPropertyValues(CatDVRequestContext context, String[] propertyNames)
    {
            // The result is index-aligned with the input: propertyValues[i] answers
            // propertyNames[i], and a name with no value leaves null in that slot.
            String[] propertyValues = new String[propertyNames.length];

            for(int i=0; i<propertyNames.length; i++)
            {
                propertyValues[i] = getPropertyValue(context, propertyNames[i]);
            }

            return propertyValues;
    }

    /**
     * Return the specified server property (CatDV Server's JVM property) as a string.
     * Special case allows to obtain the CatDV date format string.
     */
    public static String getPropertyValue(CatDVRequestContext context, String propertyName)
    {
            // The reserved names are checked first and any other name falls through to the JVM
            // system property; a null name throws NullPointerException here.
            if (propertyName.equals("builtin.dateformat"))
            {
                return Timestamp.getFormatString();
            }

            if (propertyName.equals("catdv.edition"))
            {
                return (GlobalContext.isEnterprise() ? "enterprise" : "workgroup");
            }

            if (propertyName.equals("jsessionid"))
            {
                return context.getSessionState().getSessionID();
            }
            // Only this name is matched without regard to case, so "CATDV.DATABASE" also gets the
            // fixed text.
            if (propertyName.equalsIgnoreCase("catdv.database"))
            {
                return "Access denied";
            }

            return System.getProperty(propertyName);
    }


}
