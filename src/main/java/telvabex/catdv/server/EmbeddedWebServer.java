/*
 * Runs an embedded Tomcat on its own thread, configured entirely from system properties read in
 * the constructor. start checks that the port, document root and working directory are set, then
 * launches run on a new thread. run registers the REST API servlets, the media servlet and a CORS
 * filter on the root context, adds the extra web apps and an optional proxy context, then starts
 * Tomcat and blocks until the server shuts down. stop and run share the tomcat field and the
 * stopRequested flag under the object's lock.
 */
package telvabex.catdv.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.startup.Tomcat;

import telvabex.catdv.server.restapi.CORSFilter;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.restapi.InfoServlet;
import telvabex.catdv.server.restapi.MediaServlet;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.util.SortedEnumeration;

public class EmbeddedWebServer implements Runnable
{
	/**
	 * url is the context path and path the directory on disk; a "$~" in path is replaced by the
	 * user.dir property when run publishes the app.
	 */
	private static class WebApp {
		public String url;
		public String path;
		
		public WebApp(String url, String path) {
			this.url = url;
			this.path = path;
		}
	}
	private static WebApp[] DEFAULT_WEBAPPS = {
		new WebApp("/catdv", "$~/catdv"),
		new WebApp("/catdv2", "$~/catdv2"),
		new WebApp("/websamples", "$~/websamples")
	};
	
	private Tomcat tomcat;
	private Thread webServerThread;
	private Integer port;
	private String wwwroot;
	private String workingDirectory;
	private String proxyUrl;
	private String proxyPath;
	private WebApp[] webApps = DEFAULT_WEBAPPS;
	/**
	 * Being volatile, together with the synchronized blocks in stop and run, makes the flag
	 * visible across the caller's thread and the server thread.
	 */
	private volatile boolean stopRequested;
	
	public EmbeddedWebServer() {
		port = Integer.getInteger("web.port");
		wwwroot = System.getProperty("web.documentroot");
		workingDirectory = System.getProperty("web.workingdir");
		proxyUrl = System.getProperty("web.proxyUrl");
		proxyPath = System.getProperty("web.proxyPath");
		
		// String.replace swaps every occurrence, so for example "/srv/websamples" becomes
		// "/srv/ROOT".
		if ((wwwroot != null) && (wwwroot.endsWith("websamples")))
			wwwroot = wwwroot.replace("websamples", "ROOT");

		List<WebApp> configuredWebApps = new ArrayList<WebApp>();
		Properties props = System.getProperties();
		for (@SuppressWarnings("unchecked") Enumeration<String> iter = new SortedEnumeration(props.propertyNames()); iter.hasMoreElements(); ) {
			String key = iter.nextElement();
			// Each key web.app.pathN pairs with web.app.urlN by the same suffix N, for example
			// web.app.path2 with web.app.url2; despite the local names, the urlN value becomes the
			// context URL and the pathN value the directory.
			if (key.startsWith("web.app.path")) {
				String index = key.substring("web.app.path".length());
				String url = props.getProperty(key).trim();
				String path = props.getProperty("web.app.url" + index).trim();
				configuredWebApps.add(new WebApp(path, url));
			}
		}
		// Any configured app replaces the whole default list rather than adding to it.
		if (configuredWebApps.size() > 0)
			webApps = configuredWebApps.toArray(new WebApp[configuredWebApps.size()]);
		else
			webApps = DEFAULT_WEBAPPS;
	}
	
	public void start()
	{
		// Throws instead of starting when any of these three properties is missing; the proxy
		// settings are optional.
		if ((port != null) && (wwwroot != null) && (workingDirectory != null))
		{
			stopRequested = false;
			webServerThread = new Thread(this);
			webServerThread.start();
		}
		else
			throw new RuntimeException("Web Server not configured");
	}
	
	public void stop()
	{
		// A stop before run has started Tomcat keeps it from starting.
		synchronized (this)
		{
			stopRequested = true;
			// tomcat is null until run creates it; once it is set, stopping it lets the await in
			// run return so the thread can end.
			if (tomcat != null)
			{
				try
				{
					tomcat.stop();
				}
				catch (LifecycleException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		tomcat = new Tomcat();
		tomcat.setBaseDir(workingDirectory);
		tomcat.setPort(port);
		tomcat.getConnector().setURIEncoding("UTF-8");

		try
		{
            // The document root becomes the root context "", so the servlet mappings below sit
            // directly under the server root.
            Context mainContext = tomcat.addWebapp("", new File(wwwroot).getAbsolutePath());
            mainContext.addApplicationListener(SessionManager.class.getCanonicalName());

            Tomcat.addServlet(mainContext, "info", InfoServlet.class.getCanonicalName());
            mainContext.addServletMapping("/api/info/*", "info");
            
            Tomcat.addServlet(mainContext, "api", CatDVRestService.class.getCanonicalName());
            mainContext.addServletMapping("/api/*", "api");
            
            // Add CORS filter to CatDV Server REST API
            FilterDef corsFilter = new FilterDef();
            corsFilter.setFilterName("CorsFilter");
            corsFilter.setFilterClass(CORSFilter.class.getCanonicalName());
            mainContext.addFilterDef(corsFilter);
            FilterMap corsFilterMap = new FilterMap();
            corsFilterMap.setFilterName("CorsFilter");
            corsFilterMap.addURLPattern("/api/*");
            mainContext.addFilterMap(corsFilterMap);
            
            Tomcat.addServlet(mainContext, "media", MediaServlet.class.getCanonicalName());
            mainContext.addServletMapping("/media/*", "media");
            // One media servlet answers all three prefixes.
            mainContext.addServletMapping("/preview/*", "media");
            mainContext.addServletMapping("/download/*", "media");
            
            System.out.println("Tomcat: Publish root path='" + wwwroot + "' context=" + mainContext.getName());
          
            for (WebApp webApp : webApps) {
            	String path = new File(webApp.path.replace("$~", System.getProperty("user.dir"))).getAbsolutePath();
            	Context webClientContext = tomcat.addWebapp(webApp.url, path);
                System.out.println("Tomcat: Publish WebClient path='" + path + "' at '" + webApp.url + "' context=" + webClientContext.getName());
            }

            if ((proxyUrl != null) && (proxyPath != null)) {
            	Context proxyContext = tomcat.addWebapp(proxyUrl, new File(proxyPath).getAbsolutePath());
            	System.out.println("Tomcat: Publish Proxies path='" + proxyPath + "' at '" + proxyUrl + "' context=" + proxyContext.getName());
            }

			// Checking the flag and starting under the lock means a concurrent stop either runs
			// first and makes run return here, or waits and then stops a server that has already
			// started.
			synchronized (this)
			{
				if (stopRequested)
					return;
				tomcat.start();
			}
            // Blocks this thread until the server is shut down; lifecycle and servlet errors are
            // only printed, which ends the thread.
            tomcat.getServer().await();
		}
		catch (LifecycleException e)
		{
			e.printStackTrace();
		}
		catch (ServletException e)
		{
			e.printStackTrace();
		}
	}
}
