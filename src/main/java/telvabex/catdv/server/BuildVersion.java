/*
 * Formats the build constants into one version string such as "7.1.3-8333", with a parenthesised
 * suffix holding the build time in some cases.
 */
package telvabex.catdv.server;

/**
 * Provides version number for build.
 */
public class BuildVersion {
	public static final String buildTime = "2016-12-16 15:35:17";
	public static final String buildVersion = "7.1.3";
	public static final String buildUser = "builder";
	public static final String buildRevision = "8333";
	
	public static String getVersion() {
		String msg = BuildVersion.buildVersion + "-" + BuildVersion.buildRevision;
	    
		boolean plainBuildRevision;
		try {
			int v = Integer.parseInt(BuildVersion.buildRevision);
			// Converting to int and back rejects revisions that parse but print differently, such
			// as "08333"; the catch covers revisions that are not numeric at all.
			plainBuildRevision = Integer.toString(v).equals(BuildVersion.buildRevision);
		} catch (Exception ex) {
			plainBuildRevision = false;
		}
		
		boolean versionsMatch = BuildVersion.buildVersion == null || BuildVersion.buildVersion.equals("${version}") || BuildVersion.buildVersion.equals(BuildVersion.buildVersion);
	    // With the constants shown, "8333" is plain and versionsMatch holds, so no suffix is added
	    // and the result stays "7.1.3-8333".
	    if (!plainBuildRevision || !versionsMatch)
	    	msg = msg + " (" + (versionsMatch ? "" : (BuildVersion.buildVersion + " ")) + BuildVersion.buildTime + ")";
	    
	    return msg;
	}	
}
