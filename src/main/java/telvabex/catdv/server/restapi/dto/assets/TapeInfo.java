/*
 * Copies a stored tape record into its REST form, field by field. Two members are renamed on the
 * way: tapeName becomes name and whenLogged becomes loggedDate. The rest keep their stored names.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.STapeInfo;

/**
 * The logged details of the tape a clip came from.
 */
public class TapeInfo extends BaseDTO
{
	public String							name;
	public String							description;
	public String							notes;
	public String							location;
	public String							format;
	public String							reelNumber;
	public String							videographer;
	public String							project;
	public String							status;
	public String							subject;
	public String							media;
	/**
	 * Copied straight from whenLogged as a long, with no conversion.
	 */
	public long								loggedDate;

	public TapeInfo(STapeInfo tapeInfo)
	{
		super(tapeInfo);
		this.name = tapeInfo.tapeName;
		this.description = tapeInfo.description;
		this.notes = tapeInfo.notes;
		this.location = tapeInfo.location;
		this.format = tapeInfo.format;
		this.reelNumber = tapeInfo.reelNumber;
		this.videographer = tapeInfo.videographer;
		this.project = tapeInfo.project;
		this.status = tapeInfo.status;
		this.subject = tapeInfo.subject;
		this.media = tapeInfo.media;
		this.loggedDate = tapeInfo.whenLogged;
	}
}
