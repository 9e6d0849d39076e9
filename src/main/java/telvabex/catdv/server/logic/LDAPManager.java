package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.util.SortedEnumeration;

/** Responsible for LDAP functionality */
public class LDAPManager {
	
	/** A fatal exception with the LDAP operation */
	public static class LDAPException extends Exception {
		public LDAPException(String msg) {
			super(msg);
		}
		public LDAPException(String msg, Exception e) {
			super(msg, e);
		}
	}
	
	/**
	 * groups holds group common names, not full DNs.
	 */
	private static class LDAPUser {
		/** the userPrincipal used to log in */
		public String userPrincipal;
		public String username;
		/** the groups the user is a member of */
		public Set<String> groups;
	}
	
	public static class LDAPNode {
		public String name;
		public String DN;
		public javax.naming.directory.Attributes attributes;
		
		public LDAPNode(String name, String DN, javax.naming.directory.Attributes attributes) {
			this.name = name;
			this.DN = DN;
			this.attributes = attributes;
		}
	}
	
	/** Represents a mapping between a set of LDAP groups and a CatDV role */
	private static class GroupMapping {
		public String[] ldapGroups;
		public String catDVRole;
		
		public GroupMapping (String[] ldapGroups, String catDVRole) {
			this.ldapGroups = ldapGroups;
			this.catDVRole = catDVRole;
		}
	}
	
	/** Callback interface */
	public static interface LDAPCallback {
		public int saveUser(SUser user);
		public List<SRole> getRoles(int userID);
		public SUser getUser(String userPrincipal);
		public void logError(String title, String detail);
	}
	
	/** Test that an anonymous connection to the LDAP server can be opened. Throws an exception if not */
	public static void testConnection(String ldapUrl) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(javax.naming.Context.PROVIDER_URL, ldapUrl);
		env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "none");
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}
	
	/** Try and authenticate with LDAP. Returns the user if successful or throws an exception if not */
	public static SUser logon(String userPrincipal, String password, LDAPCallback callback) throws Exception {
		boolean updateUser = false;
		LDAPUser ldapUser = getLDAPUser(callback, userPrincipal, password);
		String requiredGroup = getRequiredGroup();
		// Group names are compared exactly and are case-sensitive.
		if (requiredGroup != null && !ldapUser.groups.contains(requiredGroup)) {
			throw new RuntimeException("You must be a member of the '" + requiredGroup + "' group to log onto CatDV Server");
		}
		SUser catdvUser = callback.getUser(userPrincipal); // search based on userPrincipal alone, not user name
		if (catdvUser == null) { // we need to create an account for this LDAP user 
			// The -1 ID marks a new account. The real ID comes back from saveUser.
			catdvUser = new SUser(-1);
			catdvUser.name = ldapUser.userPrincipal;
			catdvUser.password = 0;
			catdvUser.notes = "LDAP linked account";
			updateUser = true;
		}
		// get the CatDV role mapping
		List<SRole> catdvRoles = callback.getRoles(-1 /*userID*/);
		Map<String,SRole> roleLookup = new Hashtable<String, SRole>();
		for (SRole role : catdvRoles) {
			roleLookup.put(role.name, role);
		}
		System.out.println("User: '" + ldapUser.username + "'");
		for (String group : ldapUser.groups) {
			System.out.println("- Member of: '" + group + "'");
		}
		// look for the first mapping whose groups the user belongs to and whose role exists
		boolean validRoleFound = false;
		GroupMapping[] groupMappings = getGroupMap();
		// The first matching mapping, in getGroupMap order, decides the role. A mapping naming an
		// unknown role is logged and skipped, and the search goes on.
		for (int i = 0; i < groupMappings.length; i++) {
			GroupMapping groupMapping = groupMappings[i];
			if (ldapUser.groups.containsAll(Arrays.asList(groupMapping.ldapGroups))) {
				SRole role = roleLookup.get(groupMapping.catDVRole);
				if (role != null) {
					System.out.println("Set '" + catdvUser.name + "' role to '" + groupMapping.catDVRole + "'");
					validRoleFound = true;
					if (catdvUser.roleID != role.ID) {
						catdvUser.roleID = role.ID;
						updateUser = true;
					}
					break;
				} else { 
					System.out.println("ERROR: Bad LDAP Mapping: '" + groupMapping.catDVRole + "' is not a valid CatDV role");
				}
			}
		}
		if (!validRoleFound) {
			throw new LDAPException("You are not a member of the necessary group(s) that allows you to log onto CatDV Server");
		}
		if (updateUser) {
			catdvUser.ID = callback.saveUser(catdvUser);
		}
		return catdvUser;
	}
	
	/** Return an LDAPUser object (for either AD or OD server) */
	private static LDAPUser getLDAPUser(LDAPCallback callback, String userPrincipal, String password) throws Exception {
		String ldapUrl = System.getProperty("ldap.url");
		if (ldapUrl == null) {
			callback.logError("LDAP is not configured", "catdv.property ldap.url not set");
			throw new LDAPException("LDAP is not configured on this server");
		}
		
		String[] usercodeFields = userPrincipal.split("@");
        if (usercodeFields.length != 2) {
        	throw new LDAPException("Invalid user code format: " + userPrincipal);
        }
        String username = usercodeFields[0];
        String domain = usercodeFields[1];
        String domainDN = toDC(domain);
	    // ldap.rootDN replaces the derived DN. With ldap.useRoots set, the first naming context
	    // read after binding replaces both.
	    String ldapRoot = System.getProperty("ldap.rootDN");
	    if (ldapRoot != null) {
	    	domainDN = ldapRoot;
	    }
	    String ldapUseDSERoot = System.getProperty("ldap.useRoots");
	    boolean useLDAPRootDSE = ldapUseDSERoot != null && ldapUseDSERoot.equalsIgnoreCase("true"); 
		
		// check if set to Active Directory server (default) or Open Directory
	    String ldapServerType = System.getProperty("ldap.servertype");
		// Any value other than "AD" (case-insensitive) selects Open Directory. Unset means Active
		// Directory.
		boolean isActiveDirectory = ldapServerType == null || ldapServerType.equalsIgnoreCase("AD");  
		
		DirContext ctx = null;
		try {
			// The bind uses the user's own credentials, so a wrong password shows up here as
			// AuthenticationException.
			ctx = authenticate(ldapUrl, userPrincipal, password, isActiveDirectory);
			if (useLDAPRootDSE) {
	            List<LDAPNode> ldapRoots = listRoot(ctx);
	            if (ldapRoots.size() > 0) {
	            	domainDN = ldapRoots.get(0).DN;
	            } else {
	                System.out.println("Failed to get DSE roots");
	            }
	        }
			System.out.println("LDAP DN:" + domainDN);
			System.out.println("LDAP successfully authenticated '" + userPrincipal + "'");
			if (isActiveDirectory) {
				return getActiveDirectoryLDAPUser(ctx, userPrincipal, username, domain, domainDN, callback);
			} else {
				return getOpenDirectoryLDAPUser(ctx, userPrincipal, username, domain, domainDN, callback);
			}
		} catch (AuthenticationException ex) {
			callback.logError("LDAP Error", ex.toString()); 
			throw new LDAPException("Invalid LDAP user name or password", ex);
		} catch (CommunicationException cex) {
			callback.logError("LDAP Communication Error", "LDAP URL:" + ldapUrl + " " + cex.toString());
			throw new LDAPException("Failed to connect to LDAP server", cex);
		} finally {
			// Closed on every path, after the groups have been collected.
			if (ctx != null) {
				ctx.close();
			}
		}
	}
		
	/** Return an LDAPUser object for Active Directory server */
	private static LDAPUser getActiveDirectoryLDAPUser(DirContext ctx, String userPrincipal, String username, String domain, String domainDN, LDAPCallback callback) throws Exception {
		SearchControls controls = new SearchControls();
	     controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	     
	     // lookup user object and recursively find their groups
	     String ldapUserQueryTemplate = System.getProperty("ldap.userQuery");
	     if (ldapUserQueryTemplate == null) {
	    	 ldapUserQueryTemplate = "(&(userPrincipalName=${userPrincipal})(objectClass=user))"; // Active Directory user search
	     }
	     // Values from the login are escaped so they cannot change the filter. For example "a*b"
	     // becomes "a\2ab". domainDN is inserted as given.
	     String ldapUserQuery = ldapUserQueryTemplate.replace("${userPrincipal}", escapeFilterValue(userPrincipal)).
	           replace("${username}", escapeFilterValue(username)).
	           replace("${domain}", escapeFilterValue(domain)).
	           replace("${domainDN}", domainDN);
	     System.out.println("Running LDAP query '"+domainDN+"', '"+ldapUserQuery+"'");
	     NamingEnumeration<SearchResult> ne = ctx.search(domainDN, ldapUserQuery, controls);
	     SearchResult userEntry;
	     try {
	         if (!ne.hasMore()) {
	             System.out.println("LDAP query returned no results");
	             callback.logError("LDAP Error", "Cannot find userPrincipal:" + userPrincipal+" in "+domainDN);
	             throw new LDAPException("LDAP Error: failed to find user in directory");
	         }
	         // Only the first matching entry is used.
	         userEntry = ne.next();
	     } finally {
	         ne.close();
	     }
	     System.out.println("LDAP query returned '" + userEntry.getNameInNamespace() + "'");
	     Set<String> groups = new HashSet<String>();
	     getActiveDirectoryGroupMembership(ctx, userEntry.getNameInNamespace(), groups);
	     LDAPUser ldapUser = new LDAPUser();
	     ldapUser.userPrincipal = userPrincipal;
	     ldapUser.username = username;
	     ldapUser.groups = groups;
	     return ldapUser;
	}
	
	/** Escape the characters that have a special meaning in an LDAP search filter */
	private static String escapeFilterValue(String value) {
		StringBuilder buf = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': buf.append("\\5c"); break;
			case '*': buf.append("\\2a"); break;
			case '(': buf.append("\\28"); break;
			case ')': buf.append("\\29"); break;
			case '\0': buf.append("\\00"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Recursive. The groups set also records visited groups, so each group is expanded once and
	 * circular nesting ends.
	 */
	private static void getActiveDirectoryGroupMembership(DirContext ctx, String dn, Set<String> groups) throws Exception {
		try {
			 String groupMembershipAttribute = System.getProperty("ldap.groupMembershipAttr", "memberOf");
	         // get the user's direct "memberOf" attribute
	         Attributes memberOfAtts = ctx.getAttributes(dn, new String[] { groupMembershipAttribute });
	         Attribute memberOf = memberOfAtts.get(groupMembershipAttribute);
	         if (memberOf != null) {
		         for (int i = 0; i < memberOf.size(); ++i) {
		        	 String groupDN = memberOf.get(i).toString();
		        	 boolean nameHasSlashes = false;
		        	 String groupCN;
		        	 // The Java literal "\\\\" is two backslash characters.
		        	 if (!groupDN.contains("/") && !groupDN.contains("\\\\")) { // if it doesn't contain "/" or "\\", we can use it for secondary searches 
		        		 Attributes atts = ctx.getAttributes(groupDN, new String[] { "CN" });
				         Attribute att = atts.get("CN");
				         groupCN = att.get().toString();
		        	 } else { // else take the first field of the DN 
		        		 // For example "CN=Sales/EU,OU=Groups,DC=x" splits into
		        		 // ["CN","Sales/EU","OU",...], giving "Sales/EU".
		        		 String[] dnFields = groupDN.split("[=,]"); // split at comma or equals
		        		 groupCN = dnFields.length > 1 ? dnFields[1] : groupDN;
		        		 groupCN = groupCN.replace("\\\\", "\\"); // replace double backslash with single backslash
		        		 nameHasSlashes = true; 
		        	 }
		        	 if (!groups.contains(groupCN)) {
		        		 groups.add(groupCN);
				         System.out.println("'" + dn + "' is memberOf:'" + groupCN + "' (DN='"+groupDN+"')");
				         // a DN containing "/" or "\\" can't be used for subsequent queries so don't try
				         if (!nameHasSlashes) {
				        	 getActiveDirectoryGroupMembership(ctx, groupDN, groups);
				         } else { // the name of the group has "/" or "\\" chars - we can't search for nested groups for this
				        	 System.out.println("WARNING: '" + groupDN + "' contains '/' or '\\' and cannot be queried for nested group membership. ");
				         }
		        	 }
		         }
	         }
		} catch (NameNotFoundException ex) {
			// log a warning but continue anyway
			System.out.println("WARNING: Failed to get 'memberOf' attribute from DN='"+dn+"'.\n"+ex.toString());
		} 
	}
	
	/** Return an LDAPUser object for Open Directory Server */
	private static LDAPUser getOpenDirectoryLDAPUser(DirContext ctx, String userPrincipal, String username, String domain, String domainDN, LDAPCallback callback) throws Exception {
		System.out.println("Running LDAP query '"+domainDN+"', (|(objectClass=apple-group)(objectClass=posixGroup))");
		Set<String> groups = new HashSet<String>();
		SearchControls controls = new SearchControls();
	     controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> ne = ctx.search(domainDN, "(|(objectClass=apple-group)(objectClass=posixGroup))", controls);
	     while (ne.hasMore()) {
	    	 SearchResult groupEntry = ne.next();
	    	 System.out.println("Query returned group: '" + groupEntry.getNameInNamespace() + "'");
	    	 Attributes atts = groupEntry.getAttributes();
			 Attribute memberUids = atts.get("memberUid");
			 if (memberUids != null) {
				 for (int i = 0; i < memberUids.size(); ++i) {
					 String memberUid = memberUids.get(i).toString();
					 if (memberUid.equals(username)) {
						 Attribute cn = atts.get("cn");
						 String groupCN = cn.get().toString();
						 groups.add(groupCN);
						 System.out.println("memberOf:'" + groupCN + "'");
					 }
				 }
			 }
	     }
	     LDAPUser ldapUser = new LDAPUser();
	     ldapUser.userPrincipal = userPrincipal;
	     ldapUser.username = username;
	     ldapUser.groups = groups;
	     return ldapUser;
	}
	
	/**
	 * An empty principal gives an anonymous bind. A non-empty principal needs a password, because
	 * LDAP treats a simple bind with an empty password as an unauthenticated bind, which could
	 * otherwise pass.
	 */
	public static DirContext authenticate(String ldapUrl, String userPrincipal, String password, boolean isActiveDirectory) throws Exception {		
		 System.out.println("LDAP authenticate '" + userPrincipal + "' against '" + ldapUrl + "'");
		 Hashtable<String, String> env = new Hashtable<String, String>();
		 env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		 env.put(javax.naming.Context.PROVIDER_URL, ldapUrl);
		 // Referrals returned by the server are followed automatically.
		 env.put(javax.naming.Context.REFERRAL, "follow"); 
		 if (userPrincipal.length() > 0) {
			if (password.length() == 0) {
				throw new RuntimeException("Missing password");
			}
			env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
			if (isActiveDirectory) {
				env.put(javax.naming.Context.SECURITY_PRINCIPAL, userPrincipal); // full principal name e.g. user@mydomain.net
			} else {
				// Open Directory binds with a DN built from the principal, not with the principal
				// itself.
				String securityPrincipal = toUID(userPrincipal);
				env.put(javax.naming.Context.SECURITY_PRINCIPAL, securityPrincipal); // DN e.g. "uid=user,cn=users,dc=mydomain,dc=net"
			}
		
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
		 } else {
			env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "none");
		 }
		 return new InitialDirContext(env);
	}

	/** Get the contents of an LDAP directory in the given DN */
	public static List<LDAPNode> listDirectory(DirContext ctx, String directoryDN) throws Exception {
		SearchControls controls = new SearchControls();
		// Immediate children of directoryDN only.
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		NamingEnumeration<SearchResult> results = ctx.search(directoryDN, "(objectClass=*)", controls);
		List<LDAPNode> resultList = new ArrayList<LDAPNode>();
		try {
			while (results.hasMore()) {
				SearchResult sr = results.next();
				resultList.add(new LDAPNode(sr.getName(), sr.getNameInNamespace(), sr.getAttributes()));
			}
		} catch (javax.naming.SizeLimitExceededException slex) { // ignored, the results may be incomplete
			System.out.println("listDirectory() - SizeLimitExceededException - ignored");
		} catch (javax.naming.PartialResultException e) {
			// ignored, the results may be incomplete
		}
		return resultList;
	}

	/** Perform an LDAP query. Returns a list of LDAPNode objects */
	public static List<LDAPNode> performQuery(DirContext ctx, String query, String directoryDN) throws Exception {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> results = ctx.search(directoryDN, query, controls);
		List<LDAPNode> resultList = new ArrayList<LDAPNode>();
		try {
			while (results.hasMore()) {
				SearchResult sr = results.next();
				resultList.add(new LDAPNode(sr.getName(), sr.getNameInNamespace(), sr.getAttributes()));
			}
		} catch (javax.naming.SizeLimitExceededException slex) {
			// ignored, the results may be incomplete
			System.out.println("performQuery() - SizeLimitExceededException - ignored");
		} catch (javax.naming.PartialResultException e) {
			// ignored, the results may be incomplete
		} 
		return resultList;
	}
	
	/** Retrieve the namespaces from an LDAP server context */
    public static List<LDAPNode> listRoot(DirContext ctx) {
        List<LDAPNode> rootNodes = new ArrayList<LDAPNode>();
        try {
	        // retrieve root service entries
	        Attributes ldapServerAttributes = ctx.getAttributes("", new String[] { "namingContexts" } );
	        Attribute namingContextsAttribute = ldapServerAttributes.get("namingContexts");
	        if (namingContextsAttribute != null) {
	            NamingEnumeration<?> namingContexts = namingContextsAttribute.getAll();
	            while (namingContexts.hasMore()) {
	                String namingContextDN = (String) namingContexts.next();
	                Object namingContext = ctx.lookup(namingContextDN);
	                try {
	                    if (namingContext instanceof DirContext) { // sometimes there are namingContexts we don't have access to
	                        Attributes attributes = ((DirContext) namingContext).getAttributes("");
	                        // The node name is the first RDN, for example "dc=mydomain" from
	                        // "dc=mydomain,dc=net".
	                        rootNodes.add(new LDAPNode(namingContextDN.split(",")[0], namingContextDN, attributes));
	                    }
	                } finally {
	                    if (namingContext instanceof javax.naming.Context) {
	                        ((javax.naming.Context) namingContext).close();
	                    }
	                }
	            }
	        }  
        } catch (javax.naming.SizeLimitExceededException e) {
			 System.out.println("listRoot() - SizeLimitExceededException - ignored");
        } catch (NamingException e) {
        	e.printStackTrace();
        }
        return rootNodes;
    }
    
    /** Get the required group membership, if any */
    private static String getRequiredGroup() throws Exception {
    	return System.getProperty("ldap.requiredgroup");
    }
			
	/** Read in the LDAP Group to CatDV role mapping from the system properties */
	private static GroupMapping[] getGroupMap() throws Exception {
		List<GroupMapping> groupList = new ArrayList<GroupMapping>();
		System.out.println("Get map of LDAP Groups to CatDV");
		Properties props = System.getProperties();
		Enumeration iter = new SortedEnumeration(props.propertyNames());
		while (iter.hasMoreElements()) {
			String key = (String) iter.nextElement();
			if (key.startsWith("ldap.map.group")) {
				String groups = props.getProperty(key);
				// Keys pair by suffix: "ldap.map.group1" goes with "ldap.map.catdvrole1". 14 is
				// the length of "ldap.map.group".
				String role = props.getProperty("ldap.map.catdvrole" + key.substring(14)); // substring() skips over "ldap.map.group"
				groupList.add(new GroupMapping(parseGroups(groups), role));
				System.out.println(groups + " -> " + role);
			}
		}	
		return groupList.toArray(new GroupMapping[groupList.size()]);
	}
	
	/** Parse the list of " && " separated group names. '&amp;' is accepted in place of '&' */
	private static String[] parseGroups(String ampersandSeparatedGroupList) {
		// The separator must have spaces on both sides, so "a&&b" stays a single group name.
		String[] groups = ampersandSeparatedGroupList.split(" && "); // knowing that there will be spaces around the "&&"
		for (int i = 0; i < groups.length; ++i) {
			// For example "R&amp;D" becomes "R&D".
			groups[i] = groups[i].replace("&amp;", "&");
		}	
		return groups;
	}

	/** Convert UserPrincipal to a UID to connect with LDAP */
	private static String toUID(String userPrincipal) throws Exception {
		String[] userPrincipalFields = userPrincipal.split("@");
		// Fields after a second '@' are ignored.
		if (userPrincipalFields.length < 2) throw new Exception("not '@' in userPrincipal");
		String username = userPrincipalFields[0];
		String domainName = userPrincipalFields[1];
		StringBuilder uid = new StringBuilder(); 
		uid.append("uid=").append(username).append(",cn=users,").append(toDC(domainName));
		return uid.toString();
	}

	/** Convert the given domain to a list of DC components 
	 * e.g. mydomain.net to "dc=mydomain,dc=net"
	 */
	private static String toDC(String domainName) {
		StringBuilder buf = new StringBuilder();
		// path prefix
		String ldapPrefix = System.getProperty("ldap.prefix");
		if (ldapPrefix != null) {
			buf.append(ldapPrefix);
		}
		// domain
		for (String domainPart : domainName.split("\\.")) {
			// Empty parts are skipped, so "a..b" gives "dc=a,dc=b".
			if (domainPart.length() == 0) continue;
			if (buf.length() > 0) buf.append(","); // add a separator
			buf.append("dc=").append(domainPart);
		}
		return buf.toString();
	}
	
}
