package telvabex.catdv.restapi.logic;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.restapi.dto.ClipBasketItem;
import telvabex.catdv.restapi.dto.FileUploadSession;
import telvabex.util.Encryption;
import telvabex.util.OrderedMap;
import telvabex.util.RSAKeyPairGenerator;
import telvabex.util.Timestamp;

/**
 * Holds server session state for a single HTTP session.
 * @see SessionManager
 */
public class SessionState {

	public final static int CONNECTION_POOL_WEB_CLIENTS = 1;
	public final static int CONNECTION_POOL_DESKTOP_CLIENTS = 2;
	
	/**
	 * This counter is static, so it is shared by every SessionState.
	 */
	private static int seq = 0; // incremented to create unique upload tokens

	// unique ID for this session
	private String jsessionId;

	// RSA key pair generated for this session
	private Encryption.RSAKeyPair sessionKey;

	/**
	 * A session counts as a web client until setCredentials or setAnonymousIdentity sets its pool.
	 */
	private int connectionPool = CONNECTION_POOL_WEB_CLIENTS;

	// CatDV user for the current connection (if authenticated)
	private Integer userId = null;
	private Integer roleId;
	private String userName;
	private boolean usingAnonymousIdentity;

	private String hostName;
	private long creationTime;
	private long lastUsedTime;

	// clip upload data
	private Map<String, FileUploadSession> activeUploads = new HashMap<String, FileUploadSession>();

	// store items in the user's clipboard
	private OrderedMap<Integer, ClipBasketItem> clipBasket = new OrderedMap<Integer, ClipBasketItem>();

	/**
	 * SessionManager calls this while holding its session lock, so the key generation holds that
	 * lock too.
	 */
	public SessionState(String hostName, String jsessionid) throws Exception {
		this.jsessionId = jsessionid;

		// generate the key pair (may take a short time)
		sessionKey = RSAKeyPairGenerator.generateKeys();
		this.hostName = hostName;
		creationTime = System.currentTimeMillis();
		touch();
	}

	public void setCredentials(int userID, int roleID, String userName, int connectionPool) {
		this.userId = userID;
		this.roleId = roleID;
		this.userName = userName;
		this.connectionPool = connectionPool;
		this.usingAnonymousIdentity = false;
	}

	public void setAnonymousIdentity(int connectionPool){
		this.userId = null;
		this.roleId = null;
		this.userName = null;
		this.connectionPool = connectionPool;
		this.usingAnonymousIdentity = true; // flag to indicate use of an anonymous identity
	}

	/**
	 * Indicates that this session was allocated using an anonymous identity
	 */
	public boolean isUsingAnonymousIdentity(){
		return usingAnonymousIdentity;
	}
	
	/**
	 * Indicates that session is properly initialised by user credentials or an anonymous login.
	 */
	public boolean hasValidCredentials(){
		// Either an anonymous login or a user id counts as initialised. invalidateCredentials
		// leaves connectionPool unchanged.
		return usingAnonymousIdentity || userId != null;
	}

	/**
	 * Clears the user credentials and the anonymous identity flag.
	 */
	public void invalidateCredentials(){
		this.userId = null;
		this.roleId = null;
		this.userName = null;
		this.usingAnonymousIdentity = false;
	}

	// update the last used time
	public void touch(){
		this.lastUsedTime = System.currentTimeMillis();
	}

	public String getSessionID(){
		return jsessionId;
	}

	public int getConnectionPool() {
		return connectionPool;
	}

	public Encryption.RSAKeyPair getSessionKey() {
		return sessionKey;
	}

	public Integer getUserId() {
		return userId;
	}
	
	public Integer getRoleId() {
		return roleId;
	}

	public String getUserName() {
		return userName;
	}

	public String toString(){
		StringBuilder buff = new StringBuilder();

		buff.append(usingAnonymousIdentity ? "<anonymous>" : (hasValidCredentials()) ? userName : "<none>");
		buff.append("@").append(hostName);

		return buff.toString();
	}

	public Timestamp getCreationTime() {
		return new Timestamp(creationTime);
	}

	public Timestamp getLastUsedTime() {
		return new Timestamp(lastUsedTime);
	}

	public FileUploadSession createUploadSession(String filename, long filesize, Map<String, Object> metadata){
		// generate a transfer ID
		String transferID = createToken();
		FileUploadSession upload = new FileUploadSession(transferID);
		upload.status = "new";
		upload.filename = filename;
		upload.fileSize = filesize;
		upload.metadata = metadata;

		activeUploads.put(transferID, upload);

		return upload;
	}

	public FileUploadSession getUploadSession(String transferID) {
		// A null or unknown id throws instead of returning null.
		if (transferID == null || !activeUploads.containsKey(transferID))
			throw new IndexOutOfBoundsException("Invalid upload session ticket '" + transferID + "'");

		return activeUploads.get(transferID);
	}

	public OrderedMap<Integer, ClipBasketItem> getClipBasket() {
		return clipBasket;
	}

	/**
	 * The token is the current time in hex followed by the counter in hex. For example, time 255
	 * and seq 16 give "ff10".
	 */
	private synchronized String createToken() {
		synchronized (SessionState.class) {
			return Long.toHexString(new Date().getTime()) + Integer.toHexString(++seq);
		}
	}

}
