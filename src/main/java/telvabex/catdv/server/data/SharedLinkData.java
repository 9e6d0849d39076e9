/*
 * Static helpers that create, look up, save and delete shared links, and build the URLs and expiry
 * dates those links use. Link rows are read and written through the context's repository. Each new
 * link gets a random 32-character UID that isSharedLinkUID can recognise later. Expiry choices
 * come from "<number> <unit>" period strings. convertPeriodToDate turns one of these into a date,
 * and hasExpired compares that date with the current time. Requests made through a link can be
 * switched to the anonymous user's identity.
 */
package telvabex.catdv.server.data;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SUser;

public class SharedLinkData
{
	// Shared link UIDs grant anonymous access, so they must not be predictable
	private static Random random = new SecureRandom();

	/**
	 * Used when the share.periods property is unset. The first entry is also the fallback period
	 * in convertPeriodToDate, so every entry must keep the "<number> <unit>" form that method
	 * parses.
	 */
	private static String[] defaultPeriods = new String[] {"1 day", "3 days", "1 week", "2 weeks", "1 month", "3 months"};

	public static IDNamePair[] getSharedLinkPeriods()
	{
		String periodList = System.getProperty("share.periods");
		// The property is split on commas only, and the pieces are not trimmed; each piece becomes
		// both the ID and the display name of one choice.
		String[] periods = periodList != null ? periodList.split(",") : defaultPeriods;
		List<IDNamePair> sharedLinkPeriods = new ArrayList<IDNamePair>();
		for (String period : periods) {
			sharedLinkPeriods.add(new IDNamePair(period, period));
		}
		return sharedLinkPeriods.toArray(new IDNamePair[sharedLinkPeriods.size()]);
	}

	public static String getDownloadAssetUrl(DataContext context, SSharedLink sharedLink)
	{
		String host = System.getProperty("java.rmi.server.hostname", "localhost");
		return System.getProperty("share.serverUrl", "http://" + host + ":8080") + "/api/2/media/" + sharedLink.uid + "?download=true";
	}

	public static String getViewAssetUrl(DataContext context, SSharedLink sharedLink)
	{
		String host = System.getProperty("java.rmi.server.hostname", "localhost");
		// The viewer path defaults to a page that takes the UID as its last query parameter, so it
		// is appended directly with no separator.
		return System.getProperty("share.serverUrl", "http://" + host + ":8080") + System.getProperty("share.viewerUrl", "/catdv/clip-view.jsp?uid=") + sharedLink.uid;
	}

	public static List<SSharedLink> getSharedLinks(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		return repository.getSharedLinks();
	}
	
	public static SSharedLink getSharedLink(DataContext context, int sharedLinkID)
	{
		SQLRepository repository = context.getRepository();
		return repository.getSharedLink(sharedLinkID);
	}

	public static SSharedLink getSharedLink(DataContext context, String uid)
	{
		SQLRepository repository = context.getRepository();
		return repository.getSharedLinkByUID(uid);
	}

	public static int saveSharedLink(DataContext context, SSharedLink sSharedLink)
	{
		SQLRepository repository = context.getRepository();
		// Only an ID of exactly -1 counts as a new link; it gets a fresh ID before insertion, and
		// any other value is treated as an existing row to update.
		if (sSharedLink.ID == -1) {
			sSharedLink.ID = repository.getNextID();
			return repository.insertSharedLink(sSharedLink);
		}
		else {
			return repository.updateSharedLink(sSharedLink);
		}
	}

	public static int deleteSharedLink(DataContext context, int sharedLinkId)
	{
		SQLRepository repository = context.getRepository();
		return repository.deleteSharedLink(sharedLinkId);
	}
	
	/**
	 * Makes the request act as the anonymous user by replacing the session credentials, clearing
	 * the authentication cookie and setting the repository's current user. If there is no
	 * anonymous user, the request identity is left unchanged.
	 */
	public static void setSharedLinkRequestIdentity(CatDVRestRequestContext request)
	{
		SUser anonymousUser = PermissionsData.getAnonymousUser(request);
		if (anonymousUser != null) {
			request.getSessionState().setCredentials(anonymousUser.ID, anonymousUser.roleID, anonymousUser.roleName, anonymousUser.name);
			request.setAutheticationCookie(null);
			request.getRepository().setCurrentUser(anonymousUser, false);
		}
	}

	public static String createSharedListUID(DataContext context)
	{
		StringBuilder sb = new StringBuilder();
		// Builds 8 groups of 4 characters joined by 7 dashes, 39 characters in total. A dash goes
		// before positions 4, 8, ... 28 but never before position 0.
		for (int i = 0; i < 32; i++) {
			if (i > 0 && i % 4 == 0) {
				sb.append("-");
			}
			int x = random.nextInt(36);
			if (x < 10) {
				sb.append((char)('0' + x));
			}
			else {
				// Values 10 to 35 map to 'A' to 'Z', so x = 12 gives 'C'; the alphabet is
				// uppercase only, to match isSharedLinkUID.
				sb.append((char)('A' + (x - 10)));
			}
		}
		return sb.toString();
	}

	public static boolean isSharedLinkUID(String potentialUID)
	{
		// Each dash is optional, so both the dashed 39-character form and a bare 32-character form
		// match. Lowercase letters are rejected, and matches() requires the whole string to fit
		// the pattern.
		return potentialUID != null && potentialUID.matches("(-?([0-9A-Z]{4})){8}");
	}

	public static boolean hasExpired(SSharedLink sharedLink)
	{
		// Both sides are epoch milliseconds, so a link is still valid at the exact instant of its
		// expiry.
		return new Date().getTime() > sharedLink.expiryDate;
	}

	public static Date convertPeriodToDate(String period)
	{
		// A null period means "1 day". Input with no space, or with a non-numeric first field,
		// throws an index or number format exception.
		String[] periodFields = period != null ? period.split(" ") : defaultPeriods[0].split(" ");
		int n = Integer.parseInt(periodFields[0].trim());
		String units = periodFields[1];
		Calendar cal = Calendar.getInstance();
		// For "2 weeks", n is 2 and the field is WEEK_OF_YEAR, so the result is two weeks from
		// now; Calendar.add carries overflow into larger fields.
		cal.add(getDataField(units), n);
		Date expiryDate = cal.getTime();
		return expiryDate;
	}

	private static int getDataField(String units)
	{
		// Prefix tests accept both singular and plural units ("day" and "days"). Any unit not
		// matched here, such as "year", falls through to YEAR.
		if (units.startsWith("hour")) {
			return Calendar.HOUR;
		}
		else if (units.startsWith("day")) {
			return Calendar.DAY_OF_YEAR;
		}
		else if (units.startsWith("week")) {
			return Calendar.WEEK_OF_YEAR;
		}
		else if (units.startsWith("month")) {
			return Calendar.MONTH;
		}
		return Calendar.YEAR;
	}
}
