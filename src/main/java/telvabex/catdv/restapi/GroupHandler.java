/*
 * Answers GET requests for groups according to the number of path elements. One element or fewer
 * lists the caller's groups, and two return the single group named by the first selector. More
 * than three, with "settings" as the third element, are passed on to GroupHandler_Settings.
 */
package telvabex.catdv.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.restapi.dto.Group;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.SerializedRequestHandler;

public class GroupHandler extends SerializedRequestHandler<CatDVRequestContext> {

	@Override
	protected Object processGet(CatDVRequestContext context) throws Exception {
		
		SQLRepository repository = context.getRepository();
		String[] pathElements = context.getPathElements();
		
		if (pathElements.length <= 1) {
			Integer userId = context.getLoggedInUserId();	
			// When no user is logged in, the repository is asked with -1 in place of a user id.
			List<SGroup> sGroups = repository.getGroups(userId != null ? userId : -1);
		    List<Group> groups = new ArrayList<Group>();
			for (SGroup sGroup : sGroups) {
				groups.add(new Group(sGroup));
			}
			return groups;
		}
			
		else if (pathElements.length == 2) {
			Integer groupID = context.getFirstSelectorAsInteger();
			if (pathElements.length == 2) {
				// An unknown group id raises NotFoundException instead of returning an empty
				// reply.
				SGroup sGroup = repository.getGroup(groupID);
				if (sGroup == null)
					throw new NotFoundException(context);
				return new Group(sGroup);					
			} else {
				throw new NotFoundException(context);
			}
		} else if (pathElements.length > 3 && pathElements[2].equalsIgnoreCase("settings")) {
			// A new settings handler is built for each request, and it reads the group id and the
			// fourth path element itself.
			GroupHandler_Settings settingshandler = new GroupHandler_Settings();
			return settingshandler.processSettingsRequest(context);
		}
		
		throw new NotFoundException(context);
		
	}



}
