/*
 * Produces an FCP 7 XML document for the clips a request selects and writes it straight to the
 * HTTP response rather than returning an object for serialization. Clips are chosen as in
 * ClipHandler's list query (smart folder, then catalog, then filter), but related clips are always
 * fetched and no result cache is used. Export options are fixed except for the 'premiere' target
 * and an optional proxy locator. The response is sent as XML, or as a generic binary stream when
 * download=true.
 */
package telvabex.catdv.restapi;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.FilterParser;
import telvabex.catdv.restapi.logic.GlobalContext;
import telvabex.catdv.server.logic.ClipManager;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.io.fcp.FCP7XMLExporter;
import telvabex.common.io.fcp.FCP7XMLExporter.ExportOptions;
import telvabex.common.io.fcp.FCP7XMLExporter.ProxyFile;
import telvabex.common.io.fcp.FCP7XMLExporter.ProxyLocator;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.StdQueryParams;

/**
 * Handler for REST GET requests to the 'clips' endpoint that export the clips as FCP 7 XML.
 */
public class FCPExportHandler extends RequestHandler<CatDVRequestContext>
{

	@Override
	public void processRequest(CatDVRequestContext context) throws Exception
	{
		/* Only GET requests are supported */
		if (context.getRequestMethod() != 1)
			throw new UnsupportedOperationException();
	
		StdQueryParams params = new StdQueryParams(context);
		SQLRepository repository = context.getRepository();
	
		/* Check for additional parameters */
		Integer smartFolderID = context.getIntegerParameter("smartfolderID");
		Integer catalogID = context.getIntegerParameter("catalogID");
		String target = context.getParameter("target");
		boolean sendToPremiere = target != null && target.equals("premiere");
		
		/* Get list of clips based on given parameters */
		QueryDefinition query;
		if (smartFolderID != null)
		{
			/* Smart folder query */
			SSmartFolder smartFolder = repository.getSmartFolder(smartFolderID);
			query = QueryManager.parse(smartFolder.query);
		}
		else if (catalogID != null)		
		{
			/* Catalog query */
			query = new QueryDefinition(catalogID, null, -1);
		}
		else
		{
			/* Regular dynamic query */
			query = FilterParser.parse(params.filter, context.getParameter("fetchRelated"));
		}
		// Set after all three query sources, so related clips are fetched even when the smart
		// folder or the filter did not ask for them.
		query.fetchRelated = true;

		/* Process the clip query */
		List<Clip> clips = ClipManager.doClipQuery(context, query, params.sortBy, params.sortAscending);
	
		/* Initialise export options */
		ExportOptions options = new ExportOptions();
		
		options.useVersion5 = true;
		options.sendToPremiere = sendToPremiere;
		options.sendToAAF = false;
		options.useBinHierarchy = false;
		options.replaceClips = false;
		
		options.linkToPreview = false;
		options.allowPreview = false;
		
		options.clipInfo = true;
		options.sequenceInfo = true;
		options.stillDuration = 5;

		options.createdBy = "CatDV Web Interface 6.10.2";
		options.systemIdHash = 12345678;
		
		// Declared final so the anonymous ProxyLocator below can capture it.
		final MediaLocator mediaLocator = GlobalContext.getMediaLocator();
		
		/* Create ProxyLocator implementation */
		ProxyLocator proxyLocator = null;
		// With proxypaths=true, preview is enabled and each clip maps to its located proxy file. A
		// clip with no media path, or whose proxy cannot be found, gets null. Without the
		// parameter, the exporter gets a null locator.
		if (context.getBooleanParameter("proxypaths", false))
		{
			options.allowPreview = true;
			proxyLocator = new ProxyLocator()
			{
				public ProxyFile getProxyFile(Clip src)
				{
					String mediaPath = src.getMediaPath();
					File mediaFile = mediaPath != null ? mediaLocator.locateProxyMedia(mediaPath) : null;
					return mediaFile != null ? new ProxyFile(mediaFile) : null;
				}
			};
		}
			
		/* Create FCP Exporter object */
		FCP7XMLExporter fcpExporter = new FCP7XMLExporter(options, proxyLocator);
	
		/* Perform the export */
		String fcpxml = fcpExporter.createFCPXML(clips, null);

		/* Get the HTTP response writer */
		PrintWriter out = null;
		// The whole document is built as one string before the response is touched, so a failure
		// during export happens before anything is written.
		HttpServletResponse response = context.getResponse();
		// setCharacterEncoding must come before getWriter, because the servlet API ignores the
		// encoding once the writer exists. The writer is closed in finally even if writing fails.
		try
		{
			/* Prompt for download using content-type of application/octet-stream */
			if (context.getBooleanParameter("download", false))
			{
				response.setContentType("application/octet-stream");
			}
			else
			{
				response.setContentType("text/xml");
			}
			
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			
			/* Write out FCP data */
			out.write(fcpxml);
		}
		finally
		{
			if (out != null) out.close();
		}
	}


}
