/*
 * Sends requests to a REST API and unwraps its JSON replies, either over HTTP to hostname:port or
 * in process through a plugin client or server context. isInprocess picks the route: a connection
 * built with either context never uses HTTP, while one built from host, port and version does.
 * doGetRequest, doRequest and doRawGetRequest route to doInProcessRequest or doHttpRequest; the
 * decoding variants expect an envelope with "status", "data" and "errorMessage" and return only
 * "data". The session id and request headers are mutable state read on every HTTP call, so they
 * must be set before the requests that need them.
 */
package telvabex.common.rest.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

class ServerConnection {
    private String hostname;

    private int port;

    private int apiVersion;
    /**
     * When null, getURL adds no session parameter; it can be changed later through setSessionID.
     */
    private String jSessionID;
    /**
     * Applied to HTTP requests only; in-process calls ignore these headers. A later put under the
     * same name replaces the earlier value.
     */
    private Map<String, String> requestHeaders = new HashMap<>();

    private ServerContext3 pluginApiServerContext = null;
    private ClientContext3 pluginApiClientContext = null;

    /**
     * HTTP mode: both plugin contexts stay null, so isInprocess is false.
     */
    public ServerConnection(String hostname, int port, int apiVersion, String jSessionID) {
        this.hostname = hostname;
        this.port = port;
        this.apiVersion = apiVersion;
        this.jSessionID = jSessionID;
    }

    public ServerConnection(ServerContext3 pluginApiServerContext) {
        this.pluginApiServerContext = pluginApiServerContext;
    }

    public ServerConnection(ClientContext3 pluginApiClientContext) {
        this.pluginApiClientContext = pluginApiClientContext;
    }

    public void setSessionID(String jSessionID) {
        this.jSessionID = jSessionID;
    }

    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public boolean isInprocess() {
        return pluginApiServerContext != null || pluginApiClientContext != null;
    }

    public Object doGetInfoRequest() throws Exception {
        if (pluginApiServerContext == null && pluginApiClientContext == null) {
            URL url = new URL("http://" + hostname + ":" + port + "/api/info");
            return doHttpRequest("GET", url, null, true);
        } else {
            return doInProcessRequest("GET", "info", null, true);
        }
    }

    public Object doGetRequest(String path) throws Exception {
        return isInprocess() ? doInProcessRequest("GET", path, null, true) : doHttpRequest("GET", getURL(path), null, true);
    }

    public Object doRequest(String method, String path, Object postData) throws Exception {
        return isInprocess() ? doInProcessRequest(method, path, postData, true) : doHttpRequest(method, getURL(path), postData, true);
    }

    /**
     * Returns the reply text without checking its status envelope; the cast relies on both routes
     * returning a String when decodeResults is false.
     */
    public String doRawGetRequest(String path) throws Exception {
        return isInprocess() ? (String) doInProcessRequest("GET", path, null, false) : (String) doHttpRequest("GET", getURL(path), null, false);
    }

    private Object doInProcessRequest(String method, String queryString, Object objPostData, boolean decodeResults) throws Exception {
        String jsonPostData = objPostData != null ? JSONSerializer.serialise(objPostData) : null;
        String reply;
        // The client context is checked first; each constructor sets at most one context. The path
        // and body reach callRESTAPI as they are, without session id or headers.
        if (pluginApiClientContext != null)
            reply = pluginApiClientContext.callRESTAPI(method, queryString, jsonPostData);
        else
            reply = pluginApiServerContext.callRESTAPI(method, queryString, jsonPostData);
        if (decodeResults) {
            JSONDeserializer decoder = new JSONDeserializer(reply);
            JSONObject jsonReply = (JSONObject) decoder.deserialise();
            String status = jsonReply.getString("status", null);
            // Only the exact string "OK" counts as success; a missing status yields null and falls
            // to the error branch, giving a message such as "Rest API error [null] - 'No
            // message'".
            if (status != null && status.equals("OK")) {
                return jsonReply.get("data");
            } else {
                String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";

                // "AUTH" gets its own exception type so callers can tell an authentication failure
                // from other API errors.
                if (status != null && status.equals("AUTH"))
                    throw new RestAPIAuthException(errMsg);
                else
                    throw new Exception("Rest API error [" + status + "] - '" + errMsg + "'");
            }
        } else {
            return reply;
        }
    }

    private Object doHttpRequest(String method, URL url, Object objPostData, boolean decodeResults) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Set even for requests without a body; the read timeout is 5 * 60 * 1000 = 300000 ms,
            // five minutes.
            connection.setDoOutput(true);
            connection.setReadTimeout(5 * 60 * 1000);

            // Add any request headers
            for (Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
                connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
            }

            if (objPostData != null) {
                // Set after the custom headers, so it replaces any Content-Type given through
                // setRequestHeader whenever a body is sent.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                String postData = JSONSerializer.serialise(objPostData);

                // post the data
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
                sw.write(postData);
                // Closing the writer flushes the UTF-8 bytes into the request body before the
                // response is read.
                sw.close();
            }

            connection.connect();
            // For an HTTP error status HttpURLConnection throws an IOException here, so such
            // replies are never parsed as an envelope and the exception reaches the caller.
            InputStream is = connection.getInputStream();

            // Read the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets '\n' appended, so CRLF endings become LF and non-empty text
                // always ends with a newline.
                buffer.append(line).append('\n');
            }
            reader.close();

            if (decodeResults) {
                JSONDeserializer decoder = new JSONDeserializer(buffer.toString());
                JSONObject jsonReply = (JSONObject) decoder.deserialise();
                String status = jsonReply.getString("status", null);
                if (status != null && status.equals("OK")) {
                    return jsonReply.get("data");
                } else {
                    String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";

                    if (status != null && status.equals("AUTH"))
                        throw new RestAPIAuthException(errMsg);
                    else
                        throw new Exception("Rest API error [" + status + "] - '" + errMsg + "'");
                }
            } else {
                return buffer.toString();
            }

        } finally {
            // Runs on success and on every exception, releasing the connection.
            if (connection != null)
                connection.disconnect();
        }
    }

    private URL getURL(String path) throws MalformedURLException {
        if (jSessionID != null) {
            // The session parameter is a path parameter and must precede the query string; e.g.
            // path "/clips?x=1" with session "abc" becomes "/clips;jsessionid=abc?x=1".
            int paramsIndex = path.indexOf('?');
            if (paramsIndex == -1)
                path += ";jsessionid=" + jSessionID;
            else
                path = path.substring(0, paramsIndex) + ";jsessionid=" + jSessionID + path.substring(paramsIndex);
        }
        return new URL("http://" + hostname + ":" + port + "/api/" + apiVersion + path);
    }
}
