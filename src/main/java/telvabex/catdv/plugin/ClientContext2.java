/*
 * Adds per-session string properties and a path lookup to the client context.
 */
package telvabex.catdv.plugin;

public interface ClientContext2 extends ClientContext {
	public void setSessionProperty(String key, String value);
	public String getSessionProperty(String key);
	public String[] lookupPath(String path, String key, String value, String valueColumn);
}
