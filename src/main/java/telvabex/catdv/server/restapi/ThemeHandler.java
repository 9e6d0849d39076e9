/*
 * Serves web themes over REST: listing, reading, creating, updating and deleting stored theme
 * records through WebWorkspaceData, plus the CSS, image and font files a theme uses.
 * processRequest sends a method-code-1 request with exactly four path elements to
 * processThemeFileRequest; the base class dispatches every other request to processGet,
 * processPut, processPost or processDelete. A theme file is found in the servlet's theme
 * resources, in a theme's own image folder, or by filling the shared CSS template with the theme's
 * settings. readResource and readCompleteStream load whole files into memory, and serveData writes
 * them out with their length and MIME type.
 */
package telvabex.catdv.server.restapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.restapi.dto.settings.WebTheme;
import telvabex.catdv.server.restapi.dto.settings.WebWorkspaceSchemaItem;
import telvabex.catdv.server.restapi.logic.ThemeTemplateProcessor;
import telvabex.catdv.shared.SWebTheme;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.caching.CachedMap;

public class ThemeHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	/**
	 * Static, so one map is shared by every handler instance; it is keyed by theme name, holds
	 * generated CSS, and is created in the CacheManager.CACHE_SET_WEB_WORKSPACES cache set.
	 */
	private static CachedMap<String, String> webThemeCssCache = new CachedMap<String, String>(CacheManager.CACHE_SET_WEB_WORKSPACES);

	//
	// Overrides
	//

	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		// Only method code 1, the same code processRequest routes to theme file serving, may be
		// made without an identity.
		return context.getRequestMethod() != 1;
	}

	@Override
	public boolean nonCachable()
	{
		return false;
	}	

	/**
	 * GET requests for theme files (four path elements) are served directly, everything else goes to the base class
	 */
	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		int requestMethod = context.getRequestMethod();
		String[] pathElements = context.getPathElements();
		
		// For example /theme/default/css/theme.css splits into four elements and is served as a
		// file, while /theme/default has two and reaches processGet.
		if(requestMethod == 1 && pathElements.length == 4)
		{
			processThemeFileRequest(context);
		}
		else
		{
			super.processRequest(context);
		}	
	}
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String firstSelector = context.getFirstSelector();

		// With no selector, every stored theme is wrapped in a WebTheme DTO; when none are stored
		// the reply is an empty list.
		if(firstSelector == null)
		{
			List<SWebTheme> themeSettingsList = WebWorkspaceData.getWebThemes(context);
			List<WebTheme> themeSettings = new ArrayList<WebTheme>();
			
			for(SWebTheme sThemeSettings : themeSettingsList)
			{
				themeSettings.add(new WebTheme(sThemeSettings));
			}
			
			return themeSettings;
		}
		else if(firstSelector.equals("schema"))
		{
			// The "schema" check runs before the name lookup, so this selector always returns the
			// schema items, each converted one-to-one into a DTO.
			WebWorkspaceData.SWebWorkspaceSchemaItem[] sSchemaItems = WebWorkspaceData.getWebThemeSchema();
			WebWorkspaceSchemaItem[] schemaItems = new WebWorkspaceSchemaItem[sSchemaItems.length];
			
			for(int i=0 ; i<sSchemaItems.length ; i++)
			{
				schemaItems[i] = new WebWorkspaceSchemaItem(sSchemaItems[i]);
			}
			
			return schemaItems;
		}
		
		// Any other selector is taken as a theme name, and an unknown name ends in
		// NotFoundException.
		String themeName = firstSelector;
		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);
		
		if(sThemeSettings == null) throw new NotFoundException(context);
		
		return new WebTheme(sThemeSettings);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		String themeName = context.getFirstSelector();
		
		if(themeName == null) throw new IllegalArgumentException("Missing 'themeName' selector");
		
		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);
		
		if(sThemeSettings == null) throw new NotFoundException(context);
		
		// This is a partial update: name and settings are each replaced only when present in the
		// body, so {"name":"dark"} renames the theme and keeps its settings.
		JSONObject jsonThemeSettings = postData.getJSONObject();
		sThemeSettings.name = jsonThemeSettings.getString("name", sThemeSettings.name);
		sThemeSettings.settings = jsonThemeSettings.containsKey("settings") ? jsonThemeSettings.getJSONObject("settings") : sThemeSettings.settings;
		
		return WebWorkspaceData.saveWebTheme(context, sThemeSettings);
	}	
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		JSONObject jsonThemeSettings = postData.getJSONObject();
		// Without a name the theme is called "untitled", so a second unnamed POST fails with the
		// MODIFIED error because the first already holds that name.
		String themeName = jsonThemeSettings.getString("name", "untitled");
		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);
		
		if(sThemeSettings != null) 
		{
			throw new ServiceException("MODIFIED", "A theme named '" + themeName + "' already exists");
		}
		else
		{
			sThemeSettings = new SWebTheme();
			sThemeSettings.name = themeName;
			sThemeSettings.settings = jsonThemeSettings.getJSONObject("settings");
			
			return WebWorkspaceData.saveWebTheme(context, sThemeSettings);
		}
	}	

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		String themeName = context.getFirstSelector();
		
		if(themeName == null) throw new IllegalArgumentException("Missing 'themeName' selector");
		
		// Looking the theme up by name first turns an unknown name into a 404 before
		// deleteWebTheme, which works on the ID, is reached.
		SWebTheme sThemeSettings = WebWorkspaceData.getWebTheme(context, themeName);
		
		if(sThemeSettings == null) throw new NotFoundException(context);
		
		WebWorkspaceData.deleteWebTheme(context, sThemeSettings.ID);
		
		// The reply body is simply 1 once the delete call returns.
		return 1;
	}

	/**
	 * Theme path elements are of the form:
	 * 
	 * /theme/<themeName>/<type>/<filename>
	 * 
	 * For example:
	 * 
	 * /theme/default/css/theme.css
	 */
	private void processThemeFileRequest(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();
		
		try
		{
			String themeName = pathElements[1];
			String type = pathElements[2];
			String file = pathElements[3];
			
			// All three elements must pass; a rejected path gets a bare 404 with no body.
			if(!isRelativePathElement(themeName) || !isRelativePathElement(type) || !isRelativePathElement(file))
			{
				context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String themesResources = context.getServletContext().getInitParameter("theme.resources");
			// The root comes from the "theme.resources" init parameter, else "/themes"; with the
			// default root, theme "default", type "css" and file "theme.css" give
			// /themes/default/css/theme.css.
			String themesRoot = (themesResources != null) ? themesResources : "/themes";

			String resourcePath = themesRoot + "/" + themeName + "/" + type + "/" + file;
			
			// Built in themes are served straight from the theme resources
			
			boolean isBuiltInTheme = false;
			
			// A built-in name skips the database lookup and is served from resourcePath unchanged.
			for(String builtInTheme : SWebTheme.BUILTIN_THEMES)
			{
				if(themeName.equals(builtInTheme))
				{
					isBuiltInTheme = true;
					break;
				}
			}
			
			if(!isBuiltInTheme)
			{
				// An unknown theme name, or a stored theme whose type is neither css nor img,
				// falls through to the default theme's file of the same type and name.
				SWebTheme webTheme = WebWorkspaceData.getWebTheme(context, themeName);
				
				if(webTheme != null)
				{
					// The theme exists so try to serve the resource using its settings
					
					if(type.equals("css"))
					{
						// If this is the theme CSS then we'll need to process the theme template file...
						
						String css = null;
						
						// css was set to null just above, so this block runs on every CSS request
						// and regenerates the stylesheet.
						if(css == null)
						{
							// Every stored theme shares the one template at
							// <root>/custom/css/theme.css, decoded as UTF-8; the requested file
							// name is not used for css.
							String cssTemplate = new String(readResource(context, themesRoot + "/custom/css/theme.css"), "UTF8");

							// raw=true returns the unprocessed template instead of the filled one.
							if(!context.getBooleanParameter("raw", false))
							{
								// Process the template
								
								ThemeTemplateProcessor templateProcessor = new ThemeTemplateProcessor(cssTemplate, webTheme.settings);
								css = templateProcessor.process();
							}
							else
							{
								// Return the raw template
								
								css = cssTemplate;
							}
							
							// The entry for this theme name is overwritten on each request,
							// including raw ones, which store the template itself.
							webThemeCssCache.put(themeName, css);
						}
						
						serveData(context, "text/css; charset=utf-8", css.getBytes("UTF8"));
						
						return;
					}
					else if(type.equals("img"))
					{
						// Check the image folder for the theme
						
						String imageDir = (String)webTheme.settings.get("image-dir");
						
						// image-dir is a folder on the server's filesystem; without it, the
						// request falls back to the default theme's image.
						if(imageDir != null)
						{
							File imageFile = new File(new File(imageDir), file);
							
							// The JPEG name is tried only when the requested file is missing;
							// "logo.png" becomes "logo.jpg", and replace changes every ".png" in
							// the name.
							if(!imageFile.exists())
							{
								// Try defaulting back to JPEG if we have one...
								
								imageFile = new File(new File(imageDir), file.replace(".png", ".jpg"));
							}
							
							// canRead is also false for a file that does not exist, so a missing
							// JPEG falls through to the default theme.
							if(imageFile.canRead())
							{
								serveFile(context, imageFile);
								
								return;
							}
						}
					}
				}
				
				// If we get here then we're falling back to the default theme...
				
				resourcePath = themesRoot + "/default/" + type + "/" + file;
			}

			// A resource missing from the servlet context gets a 404 from serveResource.
			serveResource(context, resourcePath);
		}
		catch (Exception ex)
		{
		    // The stack trace is printed and the exception rethrown, so the caller still sees the
		    // failure.
		    ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Path elements must not step out of the folder they are resolved against
	 */
	private static boolean isRelativePathElement(String element)
	{
		if(element == null) return false;
		
		// The split is on both / and \, so "a/../b" and "..\x" are rejected while "theme.css"
		// passes; only an exact ".." part counts.
		for(String part : element.split("[/\\\\]"))
		{
			if(part.equals("..")) return false;
		}
		
		// Absolute paths and names starting with either separator are rejected too, so the element
		// cannot escape the theme folder.
		return !new File(element).isAbsolute() && !element.startsWith("/") && !element.startsWith("\\");
	}

	private void serveFile(CatDVRestRequestContext context, File file) throws Exception
	{
		InputStream fileStream = new FileInputStream(file);

		// The whole file is read into memory and its MIME type comes from its name;
		// readCompleteStream closes the stream.
		serveData(context, getMimeType(file.getName()), readCompleteStream(fileStream));
	}

	private byte[] readResource(CatDVRestRequestContext context, String resourcePath) throws Exception
	{
	    ServletContext servletContext = context.getServletContext();
	    
		// The path is resolved inside the web application, and a missing resource gives null,
		// which readResource passes on.
		InputStream resourceStream = servletContext.getResourceAsStream(resourcePath);

		return (resourceStream != null) ? readCompleteStream(resourceStream) : null;
	}

	private void serveResource(CatDVRestRequestContext context, String resourcePath) throws Exception
	{
		HttpServletResponse response = context.getResponse();
		
        byte[] resourceData = readResource(context, resourcePath);
        
        if(resourceData == null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        serveData(context, getMimeType(resourcePath), resourceData);
    }
	
	private byte[] readCompleteStream(InputStream inputStream)
	{
		try
		{
    		// Each call allocates a 1 MiB buffer and reads until read returns -1, then closes the
    		// input; an IOException is rethrown as a RuntimeException.
    		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024*1024);
    		byte[] buffer = new byte[1024*1024];
    		int len;
    		
    		while ((len = inputStream.read(buffer)) != -1) 
    		{
    			outputStream.write(buffer, 0, len);
    		}
    		
    		inputStream.close();
    		outputStream.close();
    		
    		return outputStream.toByteArray();
		}
		catch (IOException ex)
		{
		    ex.printStackTrace();
		    throw new RuntimeException(ex);
		}
	}
	
	private void serveData(CatDVRestRequestContext context, String mimeType, byte[] data) throws Exception
	{
		HttpServletResponse response = context.getResponse();
        
        response.setContentType(mimeType);
        // Content-Length comes from the byte count, and the output stream is closed after one
        // write, so nothing more can follow.
        response.setHeader("Content-Length", Long.toString(data.length));
        response.setStatus(HttpServletResponse.SC_OK);
		
		OutputStream os = response.getOutputStream();
        os.write(data);
        os.close();
	}
	
	private String getMimeType(String fileName)
	{
		String ext = fileName;
		
		int dotIndex = ext.lastIndexOf('.');
		// Only text after the last dot counts, and a dot at index 0 gives no extension: "Logo.PNG"
		// maps to image/png, while ".css" and names without an extension get
		// application/octet-stream.
		ext = (dotIndex > 0) ? ext.substring(dotIndex + 1).toLowerCase() : "";

		if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe")) return "image/jpeg"; 

		if(ext.equals("tiff") || ext.equals("tif")) return "image/tiff"; 

		if(ext.equals("gif")) return "image/gif";
		
		if(ext.equals("png")) return "image/png";

		if(ext.equals("css")) return "text/css";

		if(ext.equals("woff")) return "application/font-woff";
		
		if(ext.equals("ttf")) return "application/font-ttf"; 
		if(ext.equals("eot")) return "application/vnd.ms-fontobject"; 
		if(ext.equals("otf")) return "application/font-otf"; 
		if(ext.equals("svg")) return "image/svg+xml"; 
		
		return "application/octet-stream";
	}
}
