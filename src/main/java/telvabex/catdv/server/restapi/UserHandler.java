/*
 * Serves REST requests for users. GET with no selector lists every user, and GET with a numeric
 * first selector returns a single user. PUT loads an existing user, applies JSON changes to it and
 * saves it; POST builds a new user from JSON and saves it; DELETE removes a user after confirming
 * it exists. Every read and write goes through PermissionsData with the request context, and each
 * returned user is paired with its role.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.restapi.dto.security.User;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Rest API provider for user management
 */
public class UserHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String first = context.getFirstSelector();
		if (first == null)
		{
			//All users
            String includeStr = context.getParameter("include");
            // The include value is matched by substring, so any value containing "fields" loads
            // user settings, for example "include=fields,roles".
            boolean includeSettings = (includeStr != null && includeStr.indexOf("fields") != -1);

            // Roles are loaded once and keyed by ID, so each user's role is a map lookup. A user
            // whose roleID has no entry is passed a null role.
            List<SRole> roles = PermissionsData.getRoles(context, -1);
            Map<Integer, SRole> roleMap = new HashMap<Integer, SRole>();
            for (SRole role : roles)
                roleMap.put(role.ID, role);

            List<SUser> users = PermissionsData.getUsers(context, -1, includeSettings);
            List<User> rsUsers = new ArrayList<User>();
            for (SUser user : users)
                rsUsers.add(new User(user, roleMap.get(user.roleID)));
            // Sorting runs on the converted User objects, after roles have been attached.
            ResultSorter.sort(context, rsUsers);
            return rsUsers;
		}
		else
		{
			//Specific user
			int userID = context.getFirstSelectorAsInteger();
			SUser user = PermissionsData.getUser(context, userID);
			if (user == null)
				throw new NotFoundException(context);

			// A single user takes one direct role lookup instead of building the whole role map.
			SRole role = PermissionsData.getRole(context, user.roleID);
			return new User(user, role);
		}
	}

    @Override
    protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
    {
        Integer userId = context.getFirstSelectorAsInteger();
        if (userId == null)
            throw new IllegalArgumentException("Missing 'userId' selector");

        // Checking existence first turns an unknown ID into a not-found response instead of
        // applying the update to nothing.
        SUser user = PermissionsData.getUser(context, userId);
        if (user == null)
            throw new NotFoundException(context);

        JSONObject json = postData.getJSONObject();
        User.applyUpdate(context, json, user);
        // The response is whatever saveUser returns for the modified user.
        return PermissionsData.saveUser(context, user);
    }

    @Override
    protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
    {
        JSONObject json = postData.getJSONObject();

        SUser user = User.toSUser(context, json);
        // The result of saveUser is returned as the response for the created user.
        return PermissionsData.saveUser(context, user);
    }

    @Override
    protected Object processDelete(CatDVRestRequestContext context) throws Exception
    {
        Integer userId = context.getFirstSelectorAsInteger();
        if (userId == null)
            throw new IllegalArgumentException("Missing 'userId' selector");

        // Confirms the user exists so that deleting an unknown ID reports not-found.
        SUser user = PermissionsData.getUser(context, userId);
        if (user == null)
            throw new NotFoundException(context);

        PermissionsData.deleteUser(context, userId);
        // The response is the constant 1 once deleteUser has returned.
        return 1;
    }
}
