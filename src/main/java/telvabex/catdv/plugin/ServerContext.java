package telvabex.catdv.plugin;

/**
 * Services a plugin can call on the running server. Every call that loads, queries or saves
 * declares Exception, so each one must be handled separately by the plugin.
 */
public interface ServerContext
{
	/**
	 * Get the CatDV Server version.
	 */
	public String getVersion();
	
	/*
	 * Get licensed user name.
	 */
	public String getLicenseUser();
	
	/*
	 * Get license description.
	 */
	public String getLicenseDesc();
	
	/*
	 * Get the database URL to access the CatDV Server database.
	 */
	public String getDatabaseURL();	
	
	/**
	 * Load a clip. Use catalog id -1 to search all catalogs for a clip.
	 */
	public Clip loadClip(int clipID, int catalogID) throws Exception;
	
	/**
	 * Perform a query. The query syntax looks like this:
	 * 
	 * user.clipType IN (GEN) AND CONTAINS { clip.clipName, "Interview" }
	 */
	public Clip[] performQuery(String query, int catalogID) throws Exception;
	
	/**
	 * Save changes made to the given clips.
	 */
	public Clip[] saveChanges(Clip[] clip, int catalogID) throws Exception;
	
	/**
	 * Get a list of the individual/unique values for a metadata field.
	 */
	public String[] getDistinctValues(int fieldID, int categoryID, int maxNumberOfValues) throws Exception;
}
