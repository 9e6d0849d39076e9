/*
 * Holds a status code, one of the STATUS_ constants, with message, details and extendedDetails
 * texts. Value equality and hashing cover all four fields.
 */
package telvabex.catdv.controlpanel.logic;

/**
 * Object that represents the status of an entity. The status includes a status flag and a brief message
 * describing the status.
 */
public class Status
{
	public Status()
	{
	    status = STATUS_UNKNOWN;
	    message = "";
	    details = "";
	    extendedDetails = "";
	}	
	
	/**
	 * details and extendedDetails keep their "" initial values.
	 */
	public Status(int status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public Status(int status, String message, String details)
	{
		this.status = status;
		this.message = message;
		this.details = details;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Status))
			return false;
		Status otherStatus = (Status)obj;
		// Calls equals on this object's strings, so they must be non-null here.
		return status == otherStatus.status && message.equals(otherStatus.message) &&
			details.equals(otherStatus.details) && extendedDetails.equals(otherStatus.extendedDetails);
	}	
	
	@Override
	public int hashCode() {
		// Combines the same four fields as equals, so equal statuses hash alike.
		int h = status;
		h = 31 * h + (message == null ? 0 : message.hashCode());
		h = 31 * h + (details == null ? 0 : details.hashCode());
		h = 31 * h + (extendedDetails == null ? 0 : extendedDetails.hashCode());
		return h;
	}

	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_WARNING = 2;
	public static final int STATUS_ERROR = 3;
	public int status = STATUS_UNKNOWN;
	public String message = "";
	public String details = "";
	public String extendedDetails = "";
}
