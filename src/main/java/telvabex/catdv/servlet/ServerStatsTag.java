/*
 * Writes a plain-text status report into the page: build version, database URL with credentials
 * hidden, repository statistics, app server info, and the settings summary from
 * ServletUtils.appendStats. A repository failure is added to the report rather than stopping it.
 * Any other failure writes the exception text in place of the report.
 */
package telvabex.catdv.servlet;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.logic.ServerSettings;

public class ServerStatsTag extends TagSupport {
    public int doStartTag() throws JspException {
		try {
			StringBuffer buff = new StringBuffer();
			buff.append("Version: ").append(ServletUtils.getVersion()).append("\n");
			
			String db = ServerSettings.getDatabaseUrl();
			// For an Oracle thin URL, the part between the prefix and '@' becomes "???/???". Other
			// URLs lose everything from the first '?' onward, as long as it is not at position 0.
			if ( db != null && db.startsWith("jdbc:oracle:thin:") ) {
				// obfuscate password
				int p = db.indexOf('@');
				// db = "jdbc:oracle:thin:user/password@host:port:db"
				if ( p > 0 )
					db = "jdbc:oracle:thin:???/???" + db.substring(p);
			}
			else {
				// remove anything after the ?
				int p = (db == null ? -1 : db.indexOf('?'));
				if ( p > 0 )
					db = db.substring(0, p);
			}
			buff.append("Database: ").append(db).append("\n");
			
			ServletRequestContext context = null;
			// The context is disposed in finally, so its repository connection is closed even when
			// appendStats throws.
			try {
				context = new ServletRequestContext(pageContext);
				context.getRepository().appendStats(buff);
			}
			catch ( Exception ex ) {
		        ex.printStackTrace();
				buff.append(ex).append("\n");
			}
			finally {
				if ( context != null )
					context.dispose();
			}

			buff.append("App Server: ").append(pageContext.getServletContext().getServerInfo()).append("\n");
			ServletUtils.appendStats(buff);
			
			pageContext.getOut().write(buff.toString());
		}
		catch (Exception e ) {
			try {
				pageContext.getOut().write(e.toString());
			}
			catch ( IOException ee ) {
			}
			e.printStackTrace();
		}

		return TagSupport.SKIP_BODY;
    }
}
