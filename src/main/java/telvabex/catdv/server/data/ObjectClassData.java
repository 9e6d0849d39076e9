/*
 * Caches object class definitions loaded from the repository and answers lookups by numeric ID or
 * by string identifier. maybeLoadObjectClasses fills the cached list and both maps together
 * whenever any of them is missing. The list sits in a CachedValue tied to CACHE_SET_CLASS_DEFS,
 * which save and delete invalidate, so the next lookup reloads all three. Each lookup calls the
 * loader first and then reads the maps, and the loader shares the class lock with the synchronized
 * readers.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SObjectClass;
import telvabex.util.caching.CachedValue;

public class ObjectClassData {

	// Object Class cache and lookups
	private static CachedValue<List<SObjectClass>> allObjectClasses = new CachedValue<>(CacheManager.CACHE_SET_CLASS_DEFS);
	/**
	 * Neither map belongs to a cache set; they are rebuilt only when the cached list reads null or
	 * a map is missing.
	 */
	private static Map<Integer, SObjectClass> classLookupByID = null;
	private static Map<String, SObjectClass> classLookupByIdentifier = null;

	private static synchronized void maybeLoadObjectClasses(DataContext context) {
		SQLRepository repo = context.getRepository();
		if (allObjectClasses.getValue() == null || classLookupByID == null || classLookupByIdentifier == null) {
			// Store locally.
			classLookupByID = new HashMap<>();
			// Fresh maps are created before loading so entries for deleted classes do not survive
			// a reload.
			classLookupByIdentifier = new HashMap<>();

			// Get from database.
			allObjectClasses.setValue(repo.getAllObjectClasses());

			// Create lookups.
			for (SObjectClass objectClass : allObjectClasses.getValue()) {
				classLookupByID.put(objectClass.ID, objectClass);
				// If two classes share an identifier, the later one in the list wins this map.
				classLookupByIdentifier.put(objectClass.identifier, objectClass);
			}
		}
	}

	public static List<SObjectClass> getAllObjectClasses(CatDVRestRequestContext context) {
		maybeLoadObjectClasses(context);
		return allObjectClasses.getValue();
	}

	public static synchronized SObjectClass getObjectClass(CatDVRestRequestContext context, int ID) {
		maybeLoadObjectClasses(context);
		// Returns null when no class has this ID.
		return classLookupByID.get(ID);
	}

	/**
	 * Gets the list of built in and custom object class names and identifiers.
	 * @return List of IDNamePair objects.
	 */
	public static synchronized IDNamePair[] getObjectClassList(DataContext context, boolean includeAll) {
		// Create a list of objects from the all objects list.
		List<IDNamePair> classes = new ArrayList<>();
		maybeLoadObjectClasses(context);
		for (SObjectClass objectClass : allObjectClasses.getValue()) {
			// Add if necessary.
			if (objectClass.isBuiltIn || includeAll) {
				// Built-in classes are always listed; custom ones only when includeAll is true.
				classes.add(new IDNamePair(objectClass.identifier, objectClass.name));
			}
		}

		// Return as an array.
		return classes.toArray(new IDNamePair[classes.size()]);
	}

	public static synchronized String getClassIdentifierFromClassID(DataContext context, Integer objectClassID) {
		// A null ID returns null before any loading from the database.
		if (objectClassID == null) return null;

		// Look for an existing mapping in cache.
		maybeLoadObjectClasses(context);

		// Class might not exist.
		SObjectClass objectClass = classLookupByID.get(objectClassID);
		return (objectClass != null ? objectClass.identifier : null);
	}

	public static synchronized int getClassIDFromClassIdentifier(DataContext context, String objectClassIdentifier) {
		maybeLoadObjectClasses(context);
		SObjectClass objectClass = classLookupByIdentifier.get(objectClassIdentifier);
		if (objectClass == null) {
			// An unknown identifier throws, whereas the ID lookup returns null.
			throw new IllegalArgumentException("Object class '" + objectClassIdentifier + "' - not found");
		}
		return objectClass.ID;
	}

	public static int saveObjectClass(CatDVRestRequestContext context, SObjectClass objectClass) {
		// Update and persist object class and invalidate cache.
		SQLRepository repo = context.getRepository();
		if (objectClass.ID < 0) {
			// New classes take the next repository ID plus 100, so a next ID of 4000 gives 4100.
			objectClass.ID = repo.getNextID() + 100;
			repo.insertObjectClass(objectClass);
		} else {
			repo.updateObjectClass(objectClass);
		}
		// Invalidating after the write makes the next lookup reload the list and both maps.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_CLASS_DEFS);

		return objectClass.ID;
	}

	public static int deleteObjectClass(CatDVRestRequestContext context, Integer ID) {
		SQLRepository repo = context.getRepository();
		int result = repo.deleteObjectClass(ID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_CLASS_DEFS);
		return result;
	}
}
