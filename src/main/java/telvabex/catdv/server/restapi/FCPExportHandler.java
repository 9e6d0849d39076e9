package telvabex.catdv.server.restapi;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.ClipManager;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.restapi.logic.FilterParser;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.io.fcp.FCP7XMLExporter;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.StdQueryParams;

/**
 * Export queries to Final Cut XML
 * 
 * Supported request types:
 * GET /export.fcp?smartfolderID=n - Get clips in SmartFolder
 * GET /export.fcp?catalogID=n - Get clips in catalog
 * GET /export.fcp?clipListID=n - Get clips in cliplist
 * GET /export.fcp?q=query - Get query result
 * GET /export.fcp?f=filter - Get filtered clips
 * 
 * Options:
 * download=true - Save file instead of inline display
 * mediatype=xxx - Specify media type - "orig", "proxy" or "hires"
 * target=xxx - Specify target application - "premiere" or "anywhere" or "fcp" (the default)
 * proxypaths=true - Set paths to proxy media instead of original
 * f=filter - Filter expression
 * q=query - Search query
 * sortby=field - Field to sort by
 * limit=n - Specify limit of result rows returned 
 * 
 */
public class FCPExportHandler extends RequestHandler<CatDVRestRequestContext>
  {
  /**
   * Builds one query from the parameters, runs it, and writes the matching clips as Final Cut 7
   * XML.
   */
  public void processRequest(final CatDVRestRequestContext context)
    throws Exception
    {
    // Only GET is supported
    if (context.getRequestMethod() != 1)
      throw new UnsupportedOperationException();

    StdQueryParams params = new StdQueryParams(context);

    Integer smartFolderID = context.getIntegerParameter("smartfolderID");
    Integer catalogID = context.getIntegerParameter("catalogID");
    Integer clipListID = context.getIntegerParameter("clipListID");
    Integer maxResults = context.getIntegerParameter("limit");
    // proxypaths=true overrides any mediatype parameter.
    String mediaType = context.getBooleanParameter("proxypaths", false) ? "proxy" : context.getParameter("mediatype");

    final String target = context.getParameter("target");
    final boolean sendToAnywhere = (target != null && target.equals("anywhere")); // CatDV Anywhere
    // Anywhere implies Premiere settings as well.
    final boolean sendToPremiere = (target != null && (target.equals("premiere"))) || sendToAnywhere; // Premiere with settings for Anywhere
    // Anywhere replaces the client's own platform, which getPathType turns into the path type used
    // to find media.
    final String clientplatform = sendToAnywhere ? "anywhere" : context.getClientPlatform();

    ServerDataContext queryContext = new ServerDataContext(context, true, ServerSettings.getServerEdition());

    QueryDefinition query = null;

    // Get assets in SmartFolder
    if (smartFolderID != null)
      {
      SSmartFolder smartFolder = QueryData.getSmartFolder(queryContext, smartFolderID, false);
      query = QueryManager.parse(smartFolder.query);
      }
    
    // Get assets in CliPlist
    else if (clipListID != null)
      {
      query = FilterParser.parse(context, "and((cliplist.id)eq(" + clipListID + "))", context.getParameter("fetchRelated"));
      }

    // Get assets in entire catalog
    if (catalogID != null)
      {
      query = new QueryDefinition(catalogID, null, -1);
      }

    // Modify with additional query string query
    else if (params.query != null)
      {
      query = QueryParser.parse(context, params.query, context.getParameter("fetchRelated"), query);
      }

    // Modify with additional filter
    else if (params.filter != null)
      {
      query = FilterParser.parse(context, params.filter, context.getParameter("fetchRelated"), query);
      }

    else if (query == null)
      {
      throw new IllegalArgumentException("Missing query");
      }

    // Related data is always fetched here, whatever fetchRelated says.
    query.fetchRelated = true;

    // Limit the size of unfiltered resultset
    final boolean nonEmptyQuery = (query.terms != null && query.terms.length > 0) || query.rootTerm != null;
    // An explicit limit always wins. Otherwise a query with terms or a root term gets 11000 rows
    // and an empty one only 500.
    query.maxRowsToFetch = (maxResults != null) ? maxResults : (nonEmptyQuery ? 11000 : 500);
        
    // Perform query
    List<Clip> clips = ClipManager.doClipQuery(queryContext, query, params.sortBy, params.sortDir);
    
    // Export clips to FCP XML format
    FCP7XMLExporter.ExportOptions options = new FCP7XMLExporter.ExportOptions();
    options.useVersion5 = true;
    options.sendToPremiere = sendToPremiere;
    options.sendToAAF = false;
    options.useBinHierarchy = false;
    options.replaceClips = false;
    options.linkToPreview = false;
    options.allowPreview = false;
    options.alwaysMapPaths = false;
    options.clipInfo = true;
    options.sequenceInfo = true;
    options.stillDuration = 5;
    options.createdBy = "CatDV Web Interface 7.1.3";
    options.systemIdHash = 12345678;

    FCP7XMLExporter.ProxyLocator proxyLocator = null;
    // With no media type or "orig", original paths are kept and no locator is used.
    if (mediaType != null && !mediaType.equals("orig"))
      {
      // Any type starting with "hires" keeps preview linking off but still maps paths.
      options.linkToPreview = !mediaType.startsWith("hires");
      options.allowPreview = true;
      options.alwaysMapPaths = true;

      proxyLocator = new FCP7XMLExporter.ProxyLocator()
        {
        public FCP7XMLExporter.ProxyFile getProxyFile(Clip src)
          {
          String mediaPath = src.getMediaPath();
          if (mediaPath != null)
            {
            // Try and locate proxy
            File mediaFile = null;
            
            // The first candidate path wins. The built-in proxy lookup is tried only for types
            // starting with "proxy".
            final String[] candidatePaths = MediaLocator.getCandidatePaths(context, mediaPath, mediaType, target, getPathType(clientplatform));
            if (candidatePaths.length > 0)
              {
              mediaFile = new File(candidatePaths[0]);
              }
            else if (mediaType.startsWith("proxy"))
              {
              // Try builtin proxy location functionality
              mediaFile = MediaLocator.locateProxyMedia(context, mediaPath);
              }
              
            // Falls back to the clip's own media path when nothing was located.
            return (mediaFile != null) ? new FCP7XMLExporter.ProxyFile(mediaFile) : new FCP7XMLExporter.ProxyFile(mediaPath);            
            } // end if mediaPath
          else
            return null;
          } // end getProxyFile
        }; // end proxyLocator 
      } // end if proxy media

    FCP7XMLExporter fcpExporter = new FCP7XMLExporter(options, proxyLocator);
    // The whole XML is built in memory, so export failures happen before any response header is
    // set.
    String fcpxml = fcpExporter.createFCPXML(clips, null);

    // Output to response stream
    PrintWriter out = null;
    HttpServletResponse response = context.getResponse();
    try
      {
      if (context.getBooleanParameter("download", false))
        response.setContentType("application/octet-stream");
      else
        response.setContentType("text/xml");

      // Set before getWriter, since the servlet response ignores the encoding once the writer is
      // obtained.
      response.setCharacterEncoding("UTF-8");
      out = response.getWriter();
      
      out.write(fcpxml);

      } // end try
    finally
      {
      // Closed even when the write throws.
      if (out != null)
        out.close();
      } // end finally
    } // end processRequest

  /**
   * Null or unrecognised platforms map to plain "file".
   */
  private static String getPathType(String clientplatform)
    {
    if (clientplatform == null)
      return "file";
    else if (clientplatform.equals("anywhere"))
      return "eamedia";
    else if (clientplatform.equals("windows"))
      return "file.win";
    else if (clientplatform.equals("macos"))
      return "file.mac";
    else
      return "file";
    } // end getPathType

  } // end FCPExportHandler
