/*
 * JSP iteration tag that calls a REST request handler in-process for a path given as a tag
 * attribute, then exposes each returned item in turn to the body as a page attribute. setPath
 * splits query arguments off the path, resolves a "$name" last element from the request parameters
 * and derives a singular variable name. doStartTag calls the handler through callHandler and turns
 * the reply data into an array. doStartTag and doAfterBody then publish one element per body pass
 * through nextRow, with resultSet and resultSetIndex holding the position between calls, so the
 * path must be set before doStartTag runs.
 */
package telvabex.catdv.web.tags;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.restapi.dto.settings.Info;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.Reply;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectSerializer;

public class GetTag extends TagSupport {
	private static final long serialVersionUID=1L;

	/**
	 * API version passed to every request context this tag creates.
	 */
	private final static int API_VERSION=2;
	
	/**
	 * The first element names the endpoint; the last may have been replaced by a request parameter
	 * value.
	 */
	private String[] pathElements;
	/**
	 * A flag with no "=" maps to "true"; a "default" entry also supplies the fallback value when
	 * the handler returns null.
	 */
	private Map<String,String> arguments=new HashMap<String,String>();

	/**
	 * Items still to expose, as JSONObject or String; resultSetIndex is the next one to publish.
	 */
	private Object[] resultSet=null;
	private int resultSetIndex=0;

	private String resultVariable;

	public void setPath(String path) throws Exception {
		arguments.clear();
		int argSeparatorIndex=path.indexOf("?");
		if (argSeparatorIndex!=-1) {
			// Each argument is split on "=" and only the first two pieces are used, so "a=b=c"
			// stores "b"; a repeated name keeps its last value.
			String[] args=path.substring(argSeparatorIndex+1).split("&");
			for (String arg:args) {
				String[] nameValue=arg.split("=");
				arguments.put(nameValue[0],nameValue.length>1?nameValue[1]:"true");
			}
			path=path.substring(0,argSeparatorIndex);
		}
		pathElements=path.split("/");
		// For "catalogs/$id?full", arguments holds full=true, the last element "$id" is swapped
		// for the "id" request parameter when one is given, and the variable name becomes
		// "catalog".
		resultVariable=pathElements[pathElements.length-1];

		// If the request is for a single object, and the final path element resolves to a parameter, use the second
		// to last element as the name of the result variable, not the id (or a weird name like "$id"). Only a
		// final path element starting with "$" is replaced by the matching url parameter, when present.
		if ((resultVariable.startsWith("$") || resultVariable.matches("[0-9]+")) && pathElements.length>1) {
			if (resultVariable.startsWith("$")) {
				String urlParameter=pageContext.getRequest().getParameter(resultVariable.substring(1));
				if (urlParameter!=null)
					pathElements[pathElements.length-1]=urlParameter;
			}
			resultVariable=pathElements[pathElements.length-2];
		}
		// If the variable name if plural, use the singular form, assuming it ends with "s", "ses" or "ies"
		if (resultVariable.endsWith("ies"))
			resultVariable=resultVariable.substring(0,resultVariable.length()-3)+"y";
		else if (resultVariable.endsWith("ses"))
			resultVariable=resultVariable.substring(0,resultVariable.length()-2);
		else if (resultVariable.endsWith("s"))
			resultVariable=resultVariable.substring(0,resultVariable.length()-1);
	}

	public int doStartTag() throws JspException {
	    try {
			// Arguments become name/value pairs in map iteration order; callHandler turns them
			// back into a map with one value per name.
			String[][] parameters=new String[arguments.size()][];
			int n=0;
			for (Map.Entry<String,String> arg:arguments.entrySet())
				parameters[n++]=new String[] { arg.getKey(), arg.getValue() };
			Object result=callHandler(1,pathElements,parameters,null);

			// Every result shape is reduced to an array so nextRow can walk it the same way:
			// partial result sets, lists and arrays give one serialised JSON object per item.
			if (result instanceof PartialResultSet) {
				resultSet=new JSONObject[((PartialResultSet)result).items.size()];
				for (int i=0;i<resultSet.length;i++)
					resultSet[i]=(JSONObject)JSONObjectSerializer.serialise(((PartialResultSet)result).items.get(i));
				resultSetIndex=0;
			}
			else if (result instanceof List<?>) {
				resultSet=new JSONObject[((List<?>)result).size()];
				for (int i=0;i<resultSet.length;i++)
					resultSet[i]=(JSONObject)JSONObjectSerializer.serialise(((List<?>)result).get(i));
				resultSetIndex=0;
			}
			else if (result!=null && result.getClass().isArray()) {
				int len=Array.getLength(result);
				resultSet=new JSONObject[len];
				for (int i=0;i<resultSet.length;i++)
					resultSet[i]=(JSONObject)JSONObjectSerializer.serialise(Array.get(result,i));
				resultSetIndex=0;
			}
			else if (result instanceof Info) {
				resultSet=new JSONObject[] { (JSONObject)JSONObjectSerializer.serialise(result) };
				resultSetIndex=0;
			}
			else if (result instanceof String) {
				// Strings are exposed as they are, without serialising.
				resultSet=new String[] { (String)result };
				resultSetIndex=0;
			}
			else if (result==null && arguments.containsKey("default")) {
				resultSet=new String[] { arguments.get("default") };
				resultSetIndex=0;
			}
			else {
				resultSet=new JSONObject[1];
				resultSet[0]=(JSONObject)JSONObjectSerializer.serialise(result);
				resultSetIndex=0;
			}
			// An empty result skips the body entirely.
			return nextRow()?Tag.EVAL_BODY_INCLUDE:Tag.SKIP_BODY;
	    }
		catch (Exception e) {
	    	throw new JspException(e.getMessage(),e);
		}
	}

	public int doAfterBody() throws JspException {
		// Each further pass publishes the next item under the same variable name, overwriting the
		// previous one, until the array runs out.
		return nextRow()?IterationTag.EVAL_BODY_AGAIN:Tag.SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException { 
		return Tag.EVAL_PAGE;
	}

	/**
	 * Publishes the current item in page scope and advances the index; once every item has been
	 * used it returns false and leaves the attribute as it was.
	 */
	private boolean nextRow() {
		if (resultSetIndex<resultSet.length) {
			pageContext.setAttribute(resultVariable,resultSet[resultSetIndex++],PageContext.PAGE_SCOPE);
			return true;
		}
		else
			return false;
	}
	
	@SuppressWarnings("unchecked")
	private Object callHandler(int requestMethod,String[] pathElements,String[][] parameters,JSONObject postData) throws Exception {
		@SuppressWarnings("rawtypes")
		SerializedRequestHandler<CatDVRestRequestContext> handler=(SerializedRequestHandler)CatDVRestService.getRequestHandler(pathElements[0]);
		if (handler==null)
			throw new Exception("Endpoint '"+pathElements[0]+"' - not found");

		Map<String,String[]> parameterMap=new HashMap<String,String[]>();
		for (int i=0;i<parameters.length;i++)
			parameterMap.put(parameters[i][0],new String[] { parameters[i][1] });

		ServletContext servletContext=super.pageContext.getServletContext();
		HttpServletRequest request=(HttpServletRequest)super.pageContext.getRequest();
		CatDVRestRequestContext context=null;
		try {
			// The context is built from the current servlet request, so the handler sees this
			// visitor's session.
			context=new CatDVRestRequestContext(servletContext,request,requestMethod,API_VERSION,pathElements,parameterMap);
			// As in PageHeaderTag, the system user stands in only for a visitor who hasn't logged in
			if (!context.hasValidIdentity())
				context.getRepository().setCurrentUser(SUser.SYSTEM_USER,false);
			CacheManager.checkCaches(context);
			Reply reply=handler.getReply(context,postData);
			// Any status other than "OK" becomes an exception, which doStartTag wraps in a
			// JspException.
			if (!"OK".equals(reply.status))
				throw new Exception(reply.errorMessage!=null?reply.errorMessage.toString():"Unknown");
			return reply.data;
		}
		finally {
			// The context is disposed on success and on failure.
			if (context!=null)
				context.dispose();
		}
	}
 }
