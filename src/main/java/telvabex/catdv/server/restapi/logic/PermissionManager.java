package telvabex.catdv.server.restapi.logic;

import java.util.LinkedHashSet;
import java.util.Set;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.shared.SGroup;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.serialization.JSONArray;

/**
 * Converts group permission bitmaps to the permission names the REST API sends, and back. A set
 * bit without a name is sent as its hex value (for example "0x10"), so nothing is lost on the
 * way back.
 */
public class PermissionManager {

	private static final String[] names = { "publishCatalogs", "editOwnClips", "editOthersClips", "deleteOwnClips", "createClips",
			"editTapeInfo", "groupAdmin", "editLockedFields", "deleteOthersClips" };
	private static final int[] bits = { 0x2, 0x4, 0x8, 0x20, 0x40, 0x80, 0x100, 0x400, 0x800 };

	/**
	 * Null for a null bitmap.
	 */
	public static Set<String> convertBitmapToPermissionSet(Integer bitmap) {
		if (bitmap == null)
			return null;
		Set<String> permissions = new LinkedHashSet<String>();
		int unnamed = bitmap;
		for (int i = 0; i < bits.length; i++) {
			if ((bitmap & bits[i]) != 0) {
				permissions.add(names[i]);
				unnamed &= ~bits[i];
			}
		}
		for (int bit = 1; unnamed != 0; bit <<= 1) {
			if ((unnamed & bit) != 0) {
				permissions.add("0x" + Integer.toHexString(bit));
				unnamed &= ~bit;
			}
		}
		return permissions;
	}

	public static int convertPermissionSetToBitmap(Set<String> permissions) {
		int bitmap = 0;
		for (String permission : permissions) {
			bitmap |= getBit(permission);
		}
		return bitmap;
	}

	public static int convertJsonPermissionsToToBitmap(JSONArray jsonPermissions) {
		int bitmap = 0;
		for (Object permission : jsonPermissions) {
			bitmap |= getBit((String) permission);
		}
		return bitmap;
	}

	/**
	 * Returns the new group's ID.
	 */
	public static int createGroup(DataContext context, String name, String notes, int defaultPermissions) throws PermissionException {
		SGroup group = new SGroup(-1);
		group.name = name;
		group.notes = notes;
		group.defaultPerms = defaultPermissions;
		return PermissionsData.saveGroup(context, group);
	}

	private static int getBit(String permission) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(permission))
				return bits[i];
		}
		if (permission.startsWith("0x"))
			return Integer.parseUnsignedInt(permission.substring(2), 16);
		throw new IllegalArgumentException("Unknown permission '" + permission + "'");
	}
}
