/*
 * Registration codes are decoded and validated here, and the server and web licences for the
 * running process are kept. A base-36 code is stripped of stray characters, decoded with modular
 * exponentiation, and split into 32-bit words whose bit fields give the product, options, seat
 * count, issue value and expiry. Each subclass first runs that decoding and then adds its own
 * checks for product type, version gating and expiry. A failed check is stored in validCode and
 * errorMessage rather than thrown. The static section holds one server and one web licence, which
 * initialise sets, so every static query returns null, zero or a fallback message until initialise
 * has run.
 */
package telvabex.catdv.server.logic;

import java.math.BigInteger;

import telvabex.catdv.global.KillList;
import telvabex.util.Log;
import telvabex.util.StringUtils;
import telvabex.util.Timestamp;

/**
 * Handles registration codes for CatDV Server.
 * 
 * <p>
 * A server registration is made up of a <b>Server license</b> (edition, number
 * of users and an optional expiry date) and an optional <b>Web license</b>
 * (number of web sessions and an optional expiry date).
 */

public class RegistrationSupport {

	/**
	 * Debug flag
	 */
	private static final boolean DEBUG = false;

	/*
	 * Product Types
	 */
	final private static int CATDV_STD_40 = 1;
	final private static int CATDV_PRO_40 = 2;
	final private static int LCPLUS_10 = 3;
	final private static int SERVER_MYSQL_10 = 4;
	final private static int SERVER_ORCL_10 = 5;
	final private static int SERVER_ENTERPRISE_10 = 6;
	final private static int CATDV_STD_50 = 7;
	final private static int CATDV_PRO_STANDALONE_50 = 8;
	final private static int CATDV_PRO_WORKGROUP_50 = 9;
	final private static int CATDV_ENTERPRISE_50 = 10;
	final private static int CATDV_BROWSE_50 = 11;
	final private static int SERVER_WORKGROUP_50 = 12;
	final private static int SERVER_ENTERPRISE_50 = 13;
	final private static int SERVER_ORACLE_50 = 14;
	final private static int CATDV_WORKER_NODE_3 = 15;
	final private static int CATDV_BOLTON = 16;
	final private static int CATDV_ENT_TETHERED = 17;
	final private static int CATDV_WG_TETHERED = 18;
	final private static int CATDV_WEBCLIENT = 19;
	final private static int CATDV_WORKER_NODE_4 = 20;
	final private static int CATDV_PEGASUS = 21;
	final private static int CATDV_RESTAPI = 22;
	final private static int CATDV_WORKGROUP_WORKER = 23;
	final private static int CATDV_PEGASUS_SERVER = 24;

	/**
	 * Private exception class used for licensing errors.
	 */
	private static class LicensingException extends Exception {
		private static final long serialVersionUID = 1L;

		public LicensingException(String msg) {
			super(msg);
		}
	}

	/**
	 * Holds the decoded fields of one code. After construction, validCode and errorMessage report
	 * whether it passed. Subclasses may later clear validCode with their own checks, but they
	 * never set it again.
	 */
	public static class LicenceCode {
		/**
		 * Public key version for v4 key scheme.
		 */
		public final static int VER4 = 625441;

		/*
		 * =====================================================================
		 * This section has the fields of the license code.
		 */
		protected String regCode;
		protected String regUser;
		/**
		 * Low 32 bits of the decoded value. When the user is checked, it must equal canonicalHash
		 * of that user name.
		 */
		protected int hash;
		protected int pkVersion;
		protected int code1;
		protected int code2;
		protected int code3;
		/**
		 * Bits 16 to 30 of code2, so it ranges from 0 to 32767. Values below 32 mean the code
		 * never expires.
		 */
		protected short expiry;
		/**
		 * Low 15 bits of code3. The serverNN flags and hasMaintenance are derived from it.
		 */
		protected short issued;
		protected boolean allowMac;
		protected boolean allowPC;

		protected int numLicenses;
		protected int product;
		protected boolean option1;
		protected boolean liveHTML;
		protected boolean fixedWebSeats;
		protected boolean option4;
		protected boolean customisableWeb;
		protected boolean option6;
		/**
		 * Each flag is true when issued is below its threshold. The thresholds ascend, so server67
		 * being true implies the other three are true as well.
		 */
		protected boolean server67;
		protected boolean server68;
		protected boolean server69;
		protected boolean server610;
		/**
		 * Requires bit 19 of code1 to be clear and issued to be at least 5392.
		 */
		protected boolean hasMaintenance;
		/**
		 * True when the code has maintenance or was issued at or after the server610 threshold.
		 */
		protected boolean isCurrent;
		protected boolean validCode;

		/**
		 * Set only on failure, from the message of the LicensingException that was caught.
		 */
		protected String errorMessage;

		/**
		 * Decodes and validates a license code. If checkRegUser is set, the
		 * registration user name must be supplied and must match the code.
		 */
		public LicenceCode(String regCode, String regUser, boolean checkRegUser) {
			// The checks run in order: the null check, then the kill list, then decoding, then the
			// checksum, then the user hash. The first failure stops the rest and leaves any later
			// fields at their defaults.
			try {
				// check for null
				if (StringUtils.isNullOrEmpty(regCode) || checkRegUser && StringUtils.isNullOrEmpty(regUser))
					throw new LicensingException("Missing or incomplete registration code");

				// see if this license code has been black-listed
				if (KillList.isKilledServerLicense(regCode))
					throw new LicensingException("Bad registration code");

				// try parsing number
				try {
					// Any character that unpad keeps but that is not a base-36 digit, such as '_'
					// or '@', makes BigInteger throw NumberFormatException. That exception is
					// reported below as an invalid code.
					BigInteger c = new BigInteger(unpad(regCode), 36);

					BigInteger d = new BigInteger("13139881895670509506502780855487610192275813554783");
					BigInteger n = new BigInteger("53465688604476248649601053603951401223141750625441");

					// Raising c to d modulo n yields the plain value. The bit fields are then read
					// from it at 32-bit offsets.
					BigInteger m = c.modPow(d, n);

					// regCode is stored only after decoding succeeds. For a code rejected earlier,
					// it stays null.
					this.regCode = regCode;

					// The last six decimal digits of the modulus must equal VER4, or the code is
					// rejected before any field is read.
					pkVersion = n.mod(new BigInteger("1000000")).intValue();
					if (pkVersion != VER4)
					{
						Log.debug("pkver " + pkVersion);
						throw new LicensingException("Invalid license code");
					}
					// intValue keeps only the low 32 bits of each shift. Therefore hash, code1,
					// code2 and code3 are the words at bit offsets 0, 32, 64 and 96, and bits 128
					// to 143 are not read.
					hash = m.intValue();
					code1 = m.shiftRight(32).intValue();
					code2 = m.shiftRight(64).intValue();
					code3 = m.shiftRight(96).intValue();

					// Any bit at position 144 or above marks the decoded value as out of range.
					int topbits = m.shiftRight(144).intValue();

					if (topbits != 0) {
						Log.debug("top 0x" + Integer.toHexString(topbits));
						throw new LicensingException("Invalid license code");
					}

					// The product is the low byte of code1. It is compared against the
					// product-type constants above.
					product = code1 & 0xff;
					expiry = (short) ((code2 >> 16) & 0x7fff);
					issued = (short) ((code3 >> 0) & 0x7fff);

					allowMac = (code1 & (1 << 16)) != 0;
					allowPC = (code1 & (1 << 17)) != 0;

					// The seat count is the low 12 bits of code2, so it ranges from 0 to 4095.
					numLicenses = code2 & 0xfff;
					option1 = (code1 & 0x100) != 0;
					liveHTML = (code1 & 0x200) != 0;
					fixedWebSeats = (code1 & 0x400) != 0;
					option4 = (code1 & 0x800) != 0;
					customisableWeb = (code1 & 0x1000) != 0;
					option6 = (code1 & 0x2000) != 0;
					// Example: issued = 5000 gives server67 false, while server68, server69 and
					// server610 are all true.
					server67 = issued < 4985;
					server68 = issued < 5488;
					server69 = issued < 5946;
					server610 = issued < 6157;

					boolean concatMaintenance = (code1 & 0x00080000) != 0;
					// Example: issued = 5400 with bit 19 clear gives hasMaintenance true, and
					// therefore isCurrent is true.
					hasMaintenance = !concatMaintenance && issued >= 5392;
					isCurrent = hasMaintenance || !server610;

					// check checksum
					int code2 = this.code2 & 0x7fffffff;
					// The local code2 masks off the sign bit. Example: code1 = 1000 and code2 =
					// 600 give 235 ^ 90 = 177, and 177 & 0x7f = 49.
					int chk5 = ((code1 % 255) ^ (code2 % 255)) & 0x7f;

					// The stored checksum is bits 24 to 30 of code3 and must equal chk5.
					int ck = code3 >> 24 & 0x7f;
					if (ck != chk5)
						throw new LicensingException(ck + " != " + chk5);
					// regUser is stored only after the checksum matches.
					this.regUser = regUser;
				} catch (NumberFormatException ex) {
					throw new LicensingException("Invalid license code");
				}

				// if required to do so, check user name
				if (checkRegUser) {
					// Because canonicalHash trims the name and upper-cases it, " abc " and "ABC"
					// validate the same code.
					int userHash = canonicalHash(regUser);
					if (userHash != hash)
						throw new LicensingException("License validation failed");
				}

				validCode = true;
			} catch (LicensingException ex) {
				// Every LicensingException raised above ends here, so the constructor itself never
				// throws it.
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		/**
		 * Gets the expiry date of the license, or null for a non-expiring
		 * license.
		 */
		public Timestamp getExpiryDate() {
			// Any raw expiry value from 0 to 31 means no expiry date.
			return expiry < 32 ? null : new Timestamp(expiry);
		}

		public boolean hasExpired() {
			Timestamp expiryDate = getExpiryDate();
			// This compares against the current time on each call, so a licence can become expired
			// after it was built.
			return expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0;
		}

		public boolean isValid() {
			return validCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public int numLicences() {
			return numLicenses;
		}

		public boolean isWorkerLicence() {
			// True for either worker-node product or the workgroup worker.
			return product == CATDV_WORKER_NODE_3 || product == CATDV_WORKER_NODE_4 || product == CATDV_WORKGROUP_WORKER;
		}

		/**
		 * Modified version of the Java hash function.
		 */
		protected static int canonicalHash(String s) {
			// make string canonical
			s = s.trim().toUpperCase();

			// The hash starts at 1001. Each step uses int arithmetic, which wraps on overflow.
			// Example: "a" becomes "A", giving 14937 * 1001 + 1001 / 1 + 65 = 14953003.
			int hash = 1001;
			for (int i = 0; i < s.length(); i++)
				hash = 14937 * hash + hash / (i + 1) + s.charAt(i);
			return hash;
		}

		private static String unpad(String orig) {
			StringBuffer buff = new StringBuffer(orig.length());
			for (int i = 0; i < orig.length(); i++) {
				char c = orig.charAt(i);
				// This keeps every character from '0' to 'z' in char order, which includes the
				// digits, letters and some punctuation. Dashes and spaces are dropped, so "AB-12
				// CD" becomes "AB12CD".
				if (c >= '0' && c <= 'z')
					buff.append(c);
			}
			return buff.toString();
		}

		/*
		 * =====================================================================
		 * End of license code parsing section.
		 */
	}

	/**
	 * A server code whose user hash must match. It is then limited to the server products, gated
	 * by issue value and maintenance, checked for expiry, and mapped to an edition.
	 */
	public static class ServerLicence extends LicenceCode {
		// Editions
		public static final int SERVER_EDITION_WORKGROUP = 1;
		public static final int SERVER_EDITION_ENTERPRISE = 2;
		public static final int SERVER_EDITION_PEGASUS = 3;

		/**
		 * This stays 0 unless every server check passes.
		 */
		public int edition;

		public ServerLicence(String regCode, String regUser) {
			// The base constructor always checks the user name for server codes.
			super(regCode, regUser, true);

			if (!validCode)
				return;

			try {
				// Of the product types, only the three 5.0 server products and the Pegasus server
				// are accepted here.
				if (product != SERVER_WORKGROUP_50 && product != SERVER_ENTERPRISE_50 && product != SERVER_ORACLE_50 && product != CATDV_PEGASUS_SERVER)
					throw new LicensingException("Registration code is for a different product or version");

				// This rejection applies whatever the maintenance flag is. Each later check
				// rejects only codes without maintenance.
				if (server67)
					throw new LicensingException("License valid for Server 6.7 and earlier only");
				// The thresholds are nested, so a code without maintenance is rejected whenever
				// issued is below 6157. The message names the earliest threshold it falls under.
				if (server68 && !hasMaintenance)
					throw new LicensingException("License valid for Server 6.8 and earlier only");
				if (server69 && !hasMaintenance)
					throw new LicensingException("License valid for Server 6.9 and earlier only");
				if (server610 && !hasMaintenance)
					throw new LicensingException("License valid for Server 6.10 and earlier only");

				Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0)
					throw new LicensingException("Server license has expired");

				// At this point the product is one of the four accepted types, so the default case
				// is reached only for the workgroup server.
				switch (product) {
					case SERVER_ENTERPRISE_50:
					case SERVER_ORACLE_50:
						edition = SERVER_EDITION_ENTERPRISE;
						break;

					case CATDV_PEGASUS_SERVER:
						edition = SERVER_EDITION_PEGASUS;
						break;

					default:
						edition = SERVER_EDITION_WORKGROUP;
						break;
				}
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		/**
		 * Server license that is also checked for compatibility with the given
		 * database type.
		 */
		public ServerLicence(String regCode, String regUser, char databaseType) {
			// The two-argument constructor runs first. Database checks happen only if it left the
			// code valid.
			this(regCode, regUser);
			if (!validCode)
				return;

			try {
				if (product == SERVER_MYSQL_10 || product == SERVER_ORCL_10 || product == SERVER_ENTERPRISE_10)
					throw new LicensingException("License valid for Server 3.5 and earlier only");

				// The database type is matched as a single character: 'O', 'S' and 'M' are tested.
				if (databaseType == 'O' && product != SERVER_ORACLE_50)
					throw new LicensingException("License is not valid for use with Oracle");

				if (databaseType == 'S' && product != SERVER_ORACLE_50)
					throw new LicensingException("License is not valid for use with MS SQL Server");

				if (databaseType == 'M'
						&& product != SERVER_WORKGROUP_50 && product != SERVER_ENTERPRISE_50 && product != SERVER_ORACLE_50 && product != CATDV_PEGASUS_SERVER)
					throw new LicensingException("License is not a valid CatDV Server license");
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		public String getDescription(boolean detailed, boolean onTwoLines) {
			if (isValid()) {
				// An invalid licence returns errorMessage instead, so callers can show the result
				// either way.
				String msg = "CatDV " + getEditionName() + " Server for " + numLicenses + " users";
				if (liveHTML)
					msg += " with HTML Publisher";
				if (!detailed)
					return msg;

				if (hasMaintenance)
					msg += " (includes maintenance)";
				// An expiry date is appended only when the raw value exceeds 100.
				if (expiry > 100)
					msg += (onTwoLines ? "\nExpires " : ", expires ") + new Timestamp(expiry).toShortString();
				return msg;
			} else {
				return errorMessage;
			}
		}

		public String getEditionName() {
			switch (edition) {
				case SERVER_EDITION_ENTERPRISE:
					return "Enterprise";
				case SERVER_EDITION_PEGASUS:
					return "Pegasus";
				default:
					return "Workgroup";
			}
		}

		/**
		 * Pegasus counts as Enterprise in this test.
		 */
		public boolean isEnterprise() {
			return edition == SERVER_EDITION_ENTERPRISE || edition == SERVER_EDITION_PEGASUS;
		}

		public boolean isPegasus() {
			return edition == SERVER_EDITION_PEGASUS;
		}

		/**
		 * Requires both the 0x200 bit of code1 and an Enterprise or Pegasus edition.
		 */
		public boolean hasHtmlLivePublisherOption() {
			return liveHTML && isEnterprise();
		}
	}

	/**
	 * A web client code, accepted only for the web client product and only when it is current and
	 * unexpired.
	 */
	public static class WebLicence extends LicenceCode {
		public WebLicence(String webRegCode, String webRegUser) {
			super(webRegCode, webRegUser, true);

			if (!validCode)
				return;

			try {
				if (product != CATDV_WEBCLIENT)
					throw new LicensingException("Registration code not valid for Web Client");

				// Example: issued = 5500 with bit 19 set gives hasMaintenance false and server68
				// false but server69 true, so the 6.9 message is used.
				if (!isCurrent) {
					if (server68)
						throw new LicensingException("License valid for Web Client 6.8 and earlier only");
					if (server69)
						throw new LicensingException("License valid for Web Client 6.9 and earlier only");
					throw new LicensingException("License valid for Web Client 6.10 and earlier only");
				}

				Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0)
					throw new LicensingException("Web license has expired");
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		public String getDescription(boolean detailed) {
			if (isValid()) {
				String msg = "Web Client license for up to " + numLicenses + " sessions";
				// As for servers, the date is shown only when the raw value exceeds 100.
				if (expiry > 100)
					msg += ", expires " + new Timestamp(expiry).toShortString();
				if (customisableWeb)
					msg += ", includes web customisation option";
				return msg;
			} else {
				return errorMessage;
			}
		}

		public boolean hasWebCustomisationOption() {
			return customisableWeb;
		}
	}

	/**
	 * A REST API code, checked only for product type and expiry on top of the base decoding.
	 */
	public static class RestApiLicence extends LicenceCode {
		public RestApiLicence(String apiCode, String apiUser) {
			super(apiCode, apiUser, true);

			if (!validCode)
				return;

			try {
				if (product != CATDV_RESTAPI)
					throw new LicensingException("Registration code not valid for REST API");

				Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0)
					throw new LicensingException("REST API license has expired");
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}
	}

	/**
	 * Class used to view CatDV Client and CatDV UI License Codes.
	 */
	public static class ClientLicence extends LicenceCode {
		/**
		 * A client code, validated against the user name, limited to seven client product types,
		 * and checked for expiry.
		 */
		public ClientLicence(String clientRegCode, String clientRegUser) {
			super(clientRegCode, clientRegUser, true);

			if (!validCode)
				return;

			try {

				if (product != CATDV_PRO_WORKGROUP_50
						&& product != CATDV_ENTERPRISE_50
						&& product != CATDV_PEGASUS
						&& product != CATDV_WG_TETHERED
						&& product != CATDV_ENT_TETHERED
						&& product != CATDV_BROWSE_50
						&& product != CATDV_PRO_STANDALONE_50 // standalone
				)
					throw new LicensingException("Not a valid client license");

				Timestamp expiryDate = getExpiryDate();
				if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0)
					throw new LicensingException("Client license has expired");
			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}

		public String getDescription() {
			if (isValid()) {
				StringBuffer buff = new StringBuffer();

				// The flags build on each other. Pegasus implies Enterprise, which implies
				// Workgroup, which implies Pro, so the first matching branch below names the
				// highest tier.
				boolean allowPegasus = product == CATDV_PEGASUS;
				boolean allowEnterprise = product == CATDV_ENTERPRISE_50 || product == CATDV_ENT_TETHERED
						|| allowPegasus;
				boolean allowBrowseOnly = product == CATDV_BROWSE_50;
				boolean allowWorkgroup = product == CATDV_PRO_WORKGROUP_50 || product == CATDV_WG_TETHERED
						|| allowEnterprise || allowBrowseOnly;
				boolean allowPro = product == CATDV_PRO_STANDALONE_50 || allowWorkgroup;

				if (allowPegasus)
					buff.append("CatDV Pegasus Client");
				else if (allowEnterprise)
					buff.append("CatDV Enterprise Client");
				else if (allowWorkgroup)
					buff.append("CatDV Workgroup Client");
				else if (allowPro)
					buff.append("CatDV Pro Non-Networked");
				else
					return "Not a CatDV Client License";

				// These are the same code1 bits that the base class reads as fixedWebSeats,
				// option4 and liveHTML. Here they are read as client options.
				boolean allowMXF = (code1 & 0x00000400) != 0;
				boolean allowArchiving = (code1 & 0x00000800) != 0;
				boolean allowLibrary = (code1 & 0x00000200) != 0;

				// Example: bits 0x400, 0x800 and 0x200 all set produce " with MXF & Library
				// Archive".
				if (allowMXF || allowArchiving) {
					buff.append(" with ");
					if (allowMXF)
						buff.append("MXF");
					if (allowArchiving && allowMXF)
						buff.append(" & ");
					if (allowArchiving)
						buff.append(allowLibrary ? "Library Archive" : "Archiving");
				}

				buff.append(" for ").append(numLicenses).append(" users");

				// This uses the same rule as getExpiryDate, where a raw value below 32 means no
				// expiry.
				Timestamp expiryTime = expiry < 32 ? null : new Timestamp(expiry);
				if (expiryTime != null)
					buff.append(" expires ").append(expiryTime.toShortString());
				return buff.toString();
			} else {
				return errorMessage;
			}
		}
	}

	/**
	 * Class for validating 3rd-party plugin license codes. Tests the product
	 * code = 6.
	 */
	public static class PluginLicense extends LicenceCode {

		/**
		 * Indicates the code requires a Pegasus client for activation.
		 */
		public boolean requiresPegasusClient;

		/**
		 * Indicates the code requires an Enterprise server version for
		 * activation.
		 */
		public boolean requiresEnterpriseServer;

		public PluginLicense(String vendorPluginName, String activationCode) {
			// The plugin name is passed as the user, so the code's hash must equal canonicalHash
			// of that name.
			super(activationCode, vendorPluginName, true);

			// return if code already invalid
			if (!validCode)
				return;

			// check product type
			try {
				// The product must be SERVER_ENTERPRISE_10, whose value is 6.
				if (product != SERVER_ENTERPRISE_10)
					throw new LicensingException("Activation code not valid");

				// check it's current
				Timestamp expires = getExpiryDate();
				if (expires != null && Timestamp.now().compareTo(expires) > 0)
					throw new RuntimeException("Activation code expired on " + expires.toShortString());

				// Check dep'd options
				requiresEnterpriseServer = !option1;
				// An unset liveHTML bit (0x200 of code1) means a Pegasus client is required.
				// Likewise, an unset option1 bit (0x100) means an Enterprise server is required.
				requiresPegasusClient = !liveHTML;

			} catch (LicensingException ex) {
				validCode = false;
				errorMessage = ex.getMessage();
			}
		}
	}

	/*
	 * =====================================================================
	 * Static interface for whole process
	 */

	private static String registeredUser = null;
	/**
	 * These are process-wide and replaced on every call to initialise. All static queries read
	 * them.
	 */
	private static ServerLicence serverLicence = null;
	private static WebLicence webLicence = null;

	/**
	 * Both licences are cleared before any new ones are built, so a failed or partial call leaves
	 * no earlier licence behind.
	 */
	public static void initialise(String regUser, String regCode, char databaseType, String webRegUser, String webRegCode) {
		RegistrationSupport.registeredUser = regUser;
		serverLicence = null;
		webLicence = null;

		// A web licence is built only when a server licence is. Without a user and a code, both
		// stay null.
		if (!StringUtils.isNullOrEmpty(regUser) && !StringUtils.isNullOrEmpty(regCode)) {

			serverLicence = new ServerLicence(regCode, regUser, databaseType);
			if (!StringUtils.isNullOrEmpty(webRegCode)) {
				// The web user falls back to the server user when none is given.
				webLicence = new WebLicence(webRegCode, !StringUtils.isNullOrEmpty(webRegUser) ? webRegUser : regUser);
			}
		}
	}

	/**
	 * Tests if there is a valid registration code.
	 */
	public static boolean hasValidRegistration() {
		// hasExpired is checked again so that a licence that expires after initialise stops
		// counting.
		return registeredUser != null && serverLicence != null && serverLicence.isValid() && !serverLicence.hasExpired();
	}

	/**
	 * Get the registered user's name.
	 */
	public static String getRegisteredUser() {
		return registeredUser;
	}

	/**
	 * Gets the expiry date of the server component of the license.
	 */
	public static Timestamp getExpiryDate() {
		return serverLicence != null && serverLicence.isValid() ? serverLicence.getExpiryDate() : null;
	}

	/**
	 * Gets a valid server registration.
	 */
	public static ServerLicence getValidServerLicence() {
		return serverLicence != null && serverLicence.isValid() ? serverLicence : null;
	}

	public static int numServerLicences() {
		// Unlike numWebLicences, this does not recheck expiry at call time.
		return serverLicence != null && serverLicence.isValid() ? serverLicence.numLicenses : 0;
	}

	/**
	 * Gets a valid web registration.
	 */
	public static WebLicence getValidWebLicence() {
		return webLicence != null && webLicence.isValid() ? webLicence : null;
	}

	public static int numWebLicences() {
		// Returns 0 when there is no web licence, when it is invalid, or when it has expired since
		// it was built.
		return webLicence != null && webLicence.isValid() && !webLicence.hasExpired() ? webLicence.numLicenses : 0;
	}

	public static int numWebAdminLicences() {
		// Exactly one seat is given for an Enterprise or Pegasus server, and none otherwise.
		return serverLicence != null && serverLicence.isValid() && serverLicence.isEnterprise() ? 1 : 0;
	}

	/**
	 * Gets the web client error message (returns "" if the code is valid).
	 */
	public static String getWebLicensingError() {
		// Returns an empty string when the web licence is valid, its error message when it is not,
		// and a fixed message when none was given.
		return webLicence != null ? webLicence.isValid() ? "" : webLicence.getErrorMessage() : "No web registration code specified";
	}

	public static int numRestApiLicenses(String clientKey) {
		// A new licence is decoded on every call against the stored user. Before initialise, that
		// user is null, so the code fails the user check and the result is 0.
		RestApiLicence restApiLicence = new RestApiLicence(clientKey, registeredUser);

		return restApiLicence.isValid() ? restApiLicence.numLicenses : 0;
	}

	/**
	 * Generates a description of the current server and web licenses.
	 */
	public static String getLicenseDescription(boolean detailed) {
		String licenceDescription;
		if (serverLicence != null) {
			boolean hasWebLicence = webLicence != null;
			// The server text is split across two lines only when no web text follows. An invalid
			// server licence contributes its error message here.
			licenceDescription = serverLicence.getDescription(detailed, !hasWebLicence);
			if (hasWebLicence)
				licenceDescription += ".\n" + webLicence.getDescription(detailed);
		} else {
			licenceDescription = "No registration code specified (missing catdv.properties file?)";
		}
		return licenceDescription;
	}

}
