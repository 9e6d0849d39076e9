/*
 * Emails the clips in the session basket to addresses taken from request parameters, and reports
 * the outcome in the page. doStartTag reads the form fields, gathers any extra parameters into a
 * text block, and checks the basket and the visitor's address. It then opens a
 * ServletRequestContext and passes everything to the instance sendEmail. That method builds the
 * body from system properties and clip fields, picks the From address, builds the To and CC lists,
 * and gets a mail Session from initSession. The static sendEmail then fills in a MimeMessage and
 * sends it.
 */
package telvabex.catdv.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SThumbnail;
import telvabex.util.Util;

public class SendEmailTag extends TagSupport {
    /**
     * Always returns SKIP_BODY, so status text replaces the tag body. Errors from the mail work
     * are written into the page. Only a failure to write to the page becomes a JspException.
     */
    public int doStartTag() throws JspException {
		try {
			pageContext.getOut().println("<!-- <catdv:sendEmail> -->");
			try {
				ServletRequest request = pageContext.getRequest(); 

				String email = request.getParameter("email");  
				String name = request.getParameter("name");  
				String cc =  request.getParameter("cc");  
				String message =  request.getParameter("message");  
				String to =  request.getParameter("to");  
				String subject =  request.getParameter("subject");  
				
				// this loop just collects together any additional parameters and includes them in the email
				String[] knownParams = new String[] {"email", "name", "cc", "to", "message", "subject", "submit"};
				StringBuffer other = new StringBuffer();
				// Sorting the names keeps the extra lines in alphabetical order. getParameter
				// gives only the first value of a repeated parameter.
				List keyNames = new ArrayList(request.getParameterMap().keySet());
				Collections.sort(keyNames);
				for ( Iterator iter = keyNames.iterator( ) ; iter.hasNext( ) ; ) {
					String key = (String) iter.next();
					
					// exclude known standard parameters
					boolean ok = true;
					// The scan stops at the first match. The known parameters are left out because
					// they are already handled on their own.
					for ( int i = 0 ; ok && i < knownParams.length ; i++ ) {
						if ( key.equals(knownParams[i]) )
							ok = false;
					}
					if ( ok )
					    other.append(key).append(": ").append(request.getParameter(key)).append("\n");
				}
				// The remote host line always ends the extras block, even when no extra parameters
				// were sent.
				other.append("remote host: ").append(request.getRemoteHost()).append("\n");
				
				HttpSession session = pageContext.getSession();
				ResultSet rset = (ResultSet) session.getAttribute("basket");
				// The basket is checked before the address, so an empty basket is reported even
				// when the address is also bad.
				if ( rset == null || rset.getNumClips() == 0 ) {
					pageContext.getOut().write("Your clip basket is empty");
					return TagSupport.SKIP_BODY;
				}
				// Only a minimal check: an '@' that is not at position 0, and no inner space after
				// trimming. For example "a@b" passes, while "@b" and "a b@c" fail.
				if ( email == null || email.indexOf('@') <= 0 || email.trim().indexOf(' ') >= 0 ) {
					pageContext.getOut().write("You need to specify a valid email address");
					return TagSupport.SKIP_BODY;
				}
				
				String urlPrefix = ((HttpServletRequest) request).getRequestURL().toString();
				// Cutting the servlet path's length off the full request URL leaves the
				// application root. For example, a servlet path "/mail.jsp" removes those 9
				// trailing characters, and "/clip.jsp?" is then added so each clip link can be
				// appended.
				urlPrefix = urlPrefix.substring(0, urlPrefix.length() -  ((HttpServletRequest) request).getServletPath().length());
				urlPrefix = urlPrefix + "/clip.jsp?";
				ServletRequestContext context = null;
				try {
					context = new ServletRequestContext(pageContext);
					sendEmail(context, urlPrefix, to, subject, email, name, cc, message, other.toString(), rset);
				}
				finally {
					if ( context != null )
						context.dispose();
				}
				// The mail.success property can replace the default confirmation text.
				String success = System.getProperty("mail.success", "Email sent ok");
				pageContext.getOut().write(success);
			}
			catch ( Exception ex) {
				// The error text is escaped, and the stack trace goes inside an HTML comment, so
				// it reaches the page source without being displayed.
				pageContext.getOut().write("An error occurred (" + ServletUtils.escapeHtml(String.valueOf(ex)) + ")");
				pageContext.getOut().println("<!--");
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().print(ServletUtils.escapeHtml(trace.toString()));
				pageContext.getOut().println("-->");
			}
		}
		catch (Exception e ) {
			e.printStackTrace();
			throw new JspException(e.toString());
		}

		return TagSupport.SKIP_BODY;
    }
    
    /**
     * EVAL_PAGE lets the rest of the JSP render after the tag.
     */
    public int doEndTag() throws JspException {
        return TagSupport.EVAL_PAGE;
    }
    
	/**
	 * The body is built in this order: preamble, one block per basket clip, the user's message,
	 * the extra parameters, then the postamble. All mail settings are read from system properties
	 * on each call.
	 */
	private void sendEmail(ServletRequestContext context, String urlPrefix, String _to, String _subject,
	                       String _email, String _name, String _cc, String _message, String _other,
	                       ResultSet rset) 
	throws Exception
    {
        // While false, the body stays plain text and no thumbnails are gathered. When true, each
        // clip gets an inline image reference and a bold name, and the body is sent as a related
        // multipart.
        boolean HTML = false;
    	
        // check for email settings
        String host = System.getProperty("mail.host");  // host:port
		String user = System.getProperty("mail.user");
        String password = System.getProperty("mail.password");
        String sender = System.getProperty("mail.sender");
        String preamble = System.getProperty("mail.preamble");
        String postamble = System.getProperty("mail.postamble");

		StringBuffer buff = new StringBuffer();
		if ( preamble != null )
			buff.append(preamble).append("\n");
        ArrayList thumbList = new ArrayList();
 		for ( int i = 0 ; i < rset.getNumClips() ; i++ ) {
 		    buff.append("\n");
 		    SClip clip = rset.getClip(i);
 		    
 		    if ( HTML ) {
	    		SThumbnail thumbnail = context.getRepository().getThumbnail(clip.posterID);
	    		if ( thumbnail != null ) {
	    		    // The cid value must match the Content-ID that createMultipart gives the same
	    		    // thumbnail, so the mail client can show the attached image in place.
	    		    buff.append("<img src='cid:T" + thumbnail.ID + "@xxx' width=32>");
	    		    // A thumbnail shared by several clips is attached only once.
	    		    if ( !thumbList.contains(thumbnail) )
	    				thumbList.add(thumbnail);
	    		}
	    		buff.append(" <b>").append(clip.name).append("</b><br>");
 		    }

		    // mail.fields is a comma-separated list naming what to print for each clip, one line
		    // per field. When it is unset, each clip contributes only its blank separating line.
		    String fields = System.getProperty("mail.fields");
		    WebObject clipObj = new WebObject(null, clip, null, null, null);
			StringTokenizer st = new StringTokenizer(fields != null ? fields : "", ",");
		    while ( st.hasMoreTokens() ) {
 		        String t = st.nextToken();
 		        // The token URL prints the clip's link after the prefix built in doStartTag,
 		        // instead of a field value.
 		        if ( t.equals("URL") ) {
 		            buff.append(urlPrefix).append(clipObj.getClipLink()).append("\n");
 		        } else {
				    // Fields for which get_limit returns null produce no line.
				    String val = clipObj.get_limit(t, null, 80);
				    if ( val != null ) {
				        // values may contain line breaks, keep each field on one line
				        val = val.replace('\n', ' ');
				        buff.append(val).append("\n");
				    }
 		        }
		    }
 		}
		
		if ( _message != null ) {
			buff.append("\n").append(_message);
		    // Ensures the message ends with a newline, so the next block starts on its own line.
		    if ( !_message.endsWith("\n") )
				buff.append("\n");
		}

		if ( _other != null )
			buff.append("\n").append(_other);
		if ( postamble != null )
			buff.append("\n").append(postamble);

        Object message;
        if ( HTML ) {
    		SThumbnail[] thumbnails = new SThumbnail[thumbList.size()];
    		thumbList.toArray(thumbnails);

    		String html = buff.toString();
    		message = createMultipart(html, thumbnails); 
        } else {
            message = buff.toString();
        }
        
		// need to put everything in the from field
		String from;
		// An empty sender, or one starting with '(', is not used on its own. For example, name Ann
		// with sender "(web)" gives "Ann" in quotes, then the visitor's address in angle brackets,
		// then "(web)".
		if ( sender != null && sender.length() > 0 && sender.charAt(0) != '(' )
			// use the sender if it doesn't begin with ( meaning it hasn't been set 
			from = sender;
		else {
			// else use the email address, and append the sender as a suffix in round brackets
			// The name is quoted, so that one with a comma, such as "Smith, John", stays one address
			from = ((_name != null && _name.length() != 0 ? ("\"" + _name.replace("\"", "") + "\" <") : "<") + _email + ">");
			if ( sender != null )
				from = from + " " + sender;
		}
		System.out.println("From: " + from);
		
		// Util.split breaks the To parameter into addresses. The visitor's own address always goes
		// first in CC, ahead of any cc entries.
		String[] to = Util.split(_to);
		// An empty or missing cc parameter adds no entries beyond the visitor's address.
		String[] tmp = ( _cc != null && _cc.length() != 0 ? Util.split(_cc) : new String[0] );
		String[] cc = new String[tmp.length + 1];
		cc[0] = _email;
		System.arraycopy(tmp, 0, cc, 1, tmp.length);
		Session session = initSession(host, user, password);
		sendEmail(session, to, cc, from, _subject, message);
	}

	/**
	 * The related subtype lets the HTML part refer to the image parts by Content-ID. Each
	 * thumbnail becomes an inline JPEG part, and the HTML part is added last. Each image part's
	 * header lines are printed to standard output.
	 */
	private static Multipart createMultipart(String html, SThumbnail[] thumbnails) throws Exception {
		MimeMultipart multipart = new MimeMultipart();
		multipart.setSubType("related");

		for ( int i = 0 ; i < thumbnails.length ; i++ ) {
			MimeBodyPart bodypart = new MimeBodyPart();
			bodypart.setDataHandler(new DataHandler(new ByteArrayDataSource(thumbnails[i].jpegData, "image/jpeg")));
			
			bodypart.setContentID("<T" + thumbnails[i].ID + "@xxx>");
			bodypart.setHeader("Content-Type", "image/jpeg");
			bodypart.setDisposition("inline; filename=thumb" + thumbnails[i].ID + ".jpg");
			multipart.addBodyPart(bodypart);
			
			for ( Enumeration iter = bodypart.getAllHeaderLines() ; iter.hasMoreElements() ; ) {
			    Object h = iter.nextElement();
			    System.out.println(h);
			}
		}

		MimeBodyPart bodypart = new MimeBodyPart();
 		bodypart.setContent(html, "text/html");
		multipart.addBodyPart(bodypart);
		return multipart;
	}
	
	/**
	 * Builds on System.getProperties(), so the SMTP host, port and auth values put here go into
	 * the JVM-wide properties and persist into later calls. mail.host is either "name:port" or
	 * just "name"; for example, "mailhost:587" sets host mailhost and port 587.
	 */
	private static Session initSession(String host, String user, String password) {

		Properties props = System.getProperties();
		if ( host != null ) {
			int p = host.indexOf(':');
			String h = (p < 0 ? host : host.substring(0, p));
			props.put("mail.smtp.host", h);
			if ( p > 0 )
				props.put("mail.smtp.port", host.substring(p + 1));
		}
	    
	    // if user set then use authenticator, otherwise don't
	    Authenticator authenticator = null;
	    // Authentication is turned on only when mail.user is set. The password is then supplied as
	    // given.
	    if (user != null) {
	        props.put("mail.smtp.auth", "true");
		    
		    authenticator = new Authenticator()
		    {
		        public PasswordAuthentication getPasswordAuthentication() {
		            return new PasswordAuthentication(user, password);
		        }
		    };
	    }
		
		// init session with the properties
		return Session.getInstance(props, authenticator);
		
	}	

	/**
	 * Each recipient is trimmed before parsing, so split lists with spaces after commas still
	 * parse. A null array gives an empty recipient list. Multipart content carries its own type,
	 * and anything else is sent as text/plain. All headers are printed before Transport.send,
	 * which uses the session's SMTP settings.
	 */
	private static void sendEmail(Session session, String[] to, String[] cc, String from, String subject, Object content) 
	throws Exception
    {		
		// create the message
		MimeMessage msg = new MimeMessage(session);
		
		// set the envelope parameters
		InternetAddress addressFrom = new InternetAddress(from);
		msg.setFrom(addressFrom);
		
		InternetAddress[] addressTo = new InternetAddress[to == null ? 0 : to.length];
		for ( int i = 0 ; i < addressTo.length ; i++ ) {
			addressTo[i] = new InternetAddress(to[i].trim());
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);

		InternetAddress[] addressCC = new InternetAddress[cc == null ? 0 : cc.length];
		for ( int i = 0 ; i < addressCC.length ; i++ ) {
			addressCC[i] = new InternetAddress(cc[i].trim());
		}
		msg.setRecipients(Message.RecipientType.CC, addressCC);
		
		
		msg.setSubject(subject);
		// The X-Mailer header carries the build version.
		msg.setHeader("X-Mailer", "CatDV Live HTML Publisher " + BuildVersion.getVersion());
		msg.setSentDate(new Date());
		

		if ( content instanceof Multipart ) {
			msg.setContent((Multipart) content);
		} else
			msg.setContent(content, "text/plain"); 
		
		for ( Enumeration iter = msg.getAllHeaders() ; iter.hasMoreElements() ; ) {
		    Header h = (Header) iter.nextElement();
		    System.out.println(h.getName() + ": " + h.getValue());
		}
		
		Transport.send(msg);
	}
}
