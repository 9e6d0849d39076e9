package telvabex.catdv.plugin;

import java.io.File;

/**
 * Plain holder with public fields: clips, arguments, FCP7 XML and upload directory, none given a
 * default.
 */
public class CommandParameters {
    /**
     * Clips passed to the plugin command.
     */
	public Clip[] clips;
    /**
     * Arguments passed to the plugin command.
     */
    public String[] arguments;
	/**
	 * Clips passed to the command in the Final Cut Pro 7 XML format.
	 */
	public String fcp7xml;
	/**
	 * Upload directory for the command.
	 */
	public File uploadDir;

}
