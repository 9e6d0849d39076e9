/*
 * Answers licence questions for the control panel by building RegistrationSupport licence objects
 * from user names and registration codes and querying them. A web licence and a server licence are
 * checked separately; where a web user name is empty, the regular user name stands in.
 */
package telvabex.catdv.controlpanel.logic;

import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.util.StringUtils;

public class LicenceManager
{
	public static boolean hasWebCustomisationOption( String webRegUser, String webRegCode )
	{
		RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence( webRegCode, webRegUser );
		return webLicence.isValid() && webLicence.hasWebCustomisationOption();
	}

	/**
	 * A non-empty web code alone decides the answer; with no web code, a valid enterprise server
	 * licence is needed.
	 */
	public static boolean hasAnyWebAccess( String regUser, String regCode, String webRegUser, String webRegCode )
	{
		if ( !StringUtils.isNullOrEmpty( webRegCode ) )
		{
			RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence( webRegCode, !StringUtils.isNullOrEmpty( webRegUser ) ? webRegUser : regUser );
			return webLicence.isValid();
		}

		RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence( regCode, regUser );
		return serverLicence.isValid() && serverLicence.isEnterprise();
	}

	public static int getServerEdition( String regUser, String regCode )
	{
		RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence( regCode, regUser );
		// Returns -1 when the server licence is invalid, otherwise its edition field.
		return serverLicence.isValid() ? serverLicence.edition : -1;
	}

	public static String getClientLicenceDescription( String regUser, String regCode )
	{
		RegistrationSupport.ClientLicence clientLicence = new RegistrationSupport.ClientLicence( regCode, regUser );		
		return clientLicence.getDescription();
	}

	public static String getLicenseDescription( boolean detailed, String regUser, String regCode, String webRegUser, String webRegCode )
	{
		RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence( regCode, regUser );
		String licenceDescription = serverLicence.getDescription( detailed, webRegCode == null );
		// Unlike hasAnyWebAccess, this tests only for null, so an empty web code still adds a web
		// licence description.
		if ( webRegCode != null )
		{
			RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence( webRegCode, !StringUtils.isNullOrEmpty( webRegUser ) ? webRegUser : regUser );
			licenceDescription += ".\n" + webLicence.getDescription( detailed );
		}
		else if ( serverLicence.isEnterprise() )
		{
			licenceDescription += ".\n" + "Administration only web access";
		}
		return licenceDescription;
	}
}
