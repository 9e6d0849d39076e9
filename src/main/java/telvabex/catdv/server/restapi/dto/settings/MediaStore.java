package telvabex.catdv.server.restapi.dto.settings;

import java.util.List;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;

/**
 * A named set of paths under which the same media is found, with its paths.
 */
public class MediaStore extends BaseDTO
{
	public String							name;
	public List<SMediaStorePath>			paths;

	public MediaStore(SMediaStore mediaStore)
	{
		super(mediaStore);
		this.name = mediaStore.name;
		this.paths = mediaStore.paths;
	}
}
