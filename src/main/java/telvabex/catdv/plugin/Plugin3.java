package telvabex.catdv.plugin;

/**
 * Provides a list of {@link Command} available from this plugin.
 *
 */
public interface Plugin3 extends Plugin2 {

}
