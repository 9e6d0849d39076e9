/*
 * Imports clips into a remote production over HTTP and then marks the subclips among them on the
 * server. createImportJob resolves each clip's media path and submits them all in one ingest job
 * through createIngestJob. It then polls getIngestJob until the job succeeds. For each clip
 * classified as a subclip, it fetches the new asset by index with getAsset and PUTs rewritten
 * boundary properties back through updateAssetProperties. Every call goes through sendRequest,
 * which sends the login token as a cookie and returns the reply text, against a host and port read
 * by getAnywhereURL from the anywhere.host system property.
 */
package telvabex.catdv.server.logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Timecode;

/**
 * Holds only static members, so it keeps no per-call state; the one shared effect is the JVM-wide
 * cookie handler installed when the class loads.
 */
public class AnywhereManager
{
    //=======================================================================================================================================
    // CookieHandler configuration
    //=======================================================================================================================================

    static {
        // Use a default cookie store that accepts all cookies
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // Runs once at class load and replaces the default handler for every HttpURLConnection in
        // the JVM; passing a null store gives an in-memory store, so cookies the server sets are
        // kept and offered on later requests.
        CookieHandler.setDefault(cookieManager);
    }

    //=======================================================================================================================================
    // Constants
    //=======================================================================================================================================

    static private final String ENCODING_FORM_URL = "application/x-www-form-urlencoded";
    static private final String ENCODING_FORM_MULTIPART = "multipart/form-data";
    static private final String ENCODING_JSON = "application/json";
    /**
     * Converts timecode seconds into the tick counts written to subclip boundaries, e.g. 2.0 s
     * becomes 2 × 254016000000 = 508032000000 ticks.
     */
    static private final long TICKS_PER_SECOND = 254016000000L;

    //=======================================================================================================================================
    // JSON file dto
    //=======================================================================================================================================

    static public class JobInfo {
        /**
         * Set to "ingest" by both places in this class that build a JobInfo.
         */
        public String type;
        public String productionID;
        public String jobID;
        public String url;
        /**
         * Starts as "QUEUED" when the job is created and afterwards holds the server's ea:jobState
         * value.
         */
        public String status;
        /**
         * Percentage derived from the server's fractional progress, e.g. 0.756 becomes 75 because
         * the cast truncates.
         */
        public int progress;
        /**
         * Filled only once the job is SUCCESSFUL; createImportJob reads entry i for clip i, so it
         * relies on the server keeping submission order.
         */
        @DoNotSerializeIfNull public String assetURLs[];

        public JobInfo(String type, String productionID, String jobID, String url, String status, int progress, String[] assetURLs) {
            this.type = type;
            this.productionID = productionID;
            this.jobID = jobID;
            this.url = url;
            this.status = status;
            this.progress = progress;
            this.assetURLs = assetURLs;
        }
    }

    //=======================================================================================================================================
    // Create and execute an anywhere ingest job
    //=======================================================================================================================================

    static public Object createImportJob(CatDVRestRequestContext context, String loginToken, String productionID, String sessionID,
                                           int clipIDs[]) throws Exception
    {

        // Build list of mediapaths for the clips we want
        SClip sClips[] = new SClip[clipIDs.length];
        // sClips, sSourceMedias and eamediaPaths are parallel arrays indexed by the clip's
        // position in clipIDs, and that index also selects the asset URL after ingest.
        SSourceMedia sSourceMedias[]  = new SSourceMedia[clipIDs.length];
        String eamediaPaths[] = new String[clipIDs.length];

        for (int i = 0; i < clipIDs.length; i++) {
            int clipID = clipIDs[i];
            sClips[i] = ClipData.getClipNoMetadata(context, clipID);
            // Source media is looked up only when sourceMediaID is positive; otherwise it stays
            // null, no path is found and the check below throws.
            sSourceMedias[i] = (sClips[i].sourceMediaID > 0) ? MediaData.getSourceMedia(context, sClips[i].sourceMediaID, true) : null;
            if (sSourceMedias[i] != null) {
                // Takes the first candidate path only; an empty candidate array leaves the entry
                // null.
                String candidatePaths[] = MediaLocator.getCandidatePaths(context, sSourceMedias[i].file, null, "anywhere", "eamedia");
                if (candidatePaths.length > 0)
                    eamediaPaths[i] = candidatePaths[0];
            }

            // Throws before any job is submitted, so one clip without a path aborts the whole
            // import and nothing is sent to the server.
            if (eamediaPaths[i] == null) {
                throw new Exception("Can't find emedia path for clip '" + sClips[i].name + "'");
            }
        }

        // Create the ingest job
        JobInfo ingestJob = createIngestJob(loginToken, productionID, sessionID, eamediaPaths, "Import CatDV clips");
        String jobID = ingestJob.jobID;

        // Poll for job completion
        String status = "QUEUED";
        // status starts as "QUEUED" so the loop is entered; each pass fetches the job again,
        // FAILED or CANCELLED throw, and any other state keeps polling.
        while (!status.equals("SUCCESSFUL")) {
            // ingestJob is replaced each pass, so after the loop it is the SUCCESSFUL reply that
            // carries assetURLs.
            ingestJob = getIngestJob(loginToken, productionID, jobID);
            status = ingestJob.status;
            if ("FAILED".equals(status) || "CANCELLED".equals(status))
                throw new Exception("Ingest job failed");
        }

        // Change clip type to subclips
        for (int i = 0; i < sClips.length; i++) {
            SClip sClip = sClips[i];
            SSourceMedia sSourceMedia = sSourceMedias[i];


            Timecode inTC = Timecode.newTimecode(sClip.inFrame, sClip.tcFmt);
            Timecode outTC = Timecode.newTimecode(sClip.outFrame, sClip.tcFmt);
            // sSourceMedia cannot be null here, because the first loop throws for any clip whose
            // media was not found.
            Timecode mediaStartTC = Timecode.newTimecode(sSourceMedia.start, sSourceMedia.tcFmt);
            Timecode mediaEndTC = Timecode.newTimecode(sSourceMedia.end, sSourceMedia.tcFmt);
            // Only the "subclip" result triggers a rewrite; clips of any other type are left as
            // the ingest created them.
            String type = ClipType.getType(sClip, inTC, outTC, mediaStartTC, mediaEndTC);

            if (type.equals("subclip")) {
                // Get the new asset
                String assetURL = ingestJob.assetURLs[i];
                JSONObject JSONAsset = getAsset(loginToken, assetURL);

                // Update the properties to a subclip
                JSONObject jsonAssetProperties = JSONAsset.getJSONObject("properties");
                // The outer properties object carries the links used to find the edit URL, while
                // this inner object is the one modified and sent back.
                JSONObject jsonU2AssetProperties = jsonAssetProperties.getJSONObject("properties");
                jsonU2AssetProperties.put("ppro:assetType", "subclip");
                JSONObject jsonSubClip = jsonU2AssetProperties.getJSONObject("subClip");
                // The mBoundaryIsHard key is dropped from the subclip object before it is sent
                // back.
                jsonSubClip.remove("mBoundaryIsHard");
                JSONObject mStartBoundary = jsonSubClip.getJSONObject("mStartBoundary");
                // For example, an in point of 10.5 s gives 10.5 × 254016000000 = 2667168000000
                // ticks; the cast to long drops any fractional tick.
                mStartBoundary.put("ticks", Long.valueOf((long)(inTC.getSecondsF() * TICKS_PER_SECOND)));
                JSONObject mEndBoundary =  jsonSubClip.getJSONObject("mEndBoundary");
                mEndBoundary.put("ticks", Long.valueOf((long)(outTC.getSecondsF() * TICKS_PER_SECOND)));

                // PUTs only the inner properties object, to the URL in the outer object's "edit"
                // link.
                updateAssetProperties(loginToken, jsonAssetProperties, jsonU2AssetProperties);
            }
        }




        // The count is of all clips requested, not only those turned into subclips.
        return "Imported " + sClips.length + " clips";
    }

    /**
     * Submits one ingest job for all media paths; the caller's sessionID arrives here as
     * destination, and the job ID is parsed from the reply's self link.
     */
    static private JobInfo createIngestJob(String login_token, String productionID, String destination, String[] mediaPaths, String comment) throws Exception
    {
        // Setup URL encoded POST data
        JSONObject jsonParameters = new JSONObject();
        jsonParameters.put("destination", destination);
        jsonParameters.put("mediaPaths", mediaPaths);
        jsonParameters.put("comment", comment);

        Map<String, String> formData = new HashMap<String, String>();
        // The JSON parameters travel as one serialised string in a single form field named
        // ":parameters", which encodeFormUrlData then URL-encodes.
        formData.put(":parameters", JSONSerializer.serialise(jsonParameters));

        // Send the REST request
                URL url = getAnywhereURL("/content/ea/api/productions/" + productionID + "/jobs/ingest.v1.json");
        JSONObject jsonReply = sendFormRequest("POST", url, formData, login_token);

        // Parse parameters from the returned link
                System.out.println(JSONSerializer.serialise(jsonReply));
         String jobURL = getLink("self", jsonReply);
        // Takes the text between "/jobs/ingest/" and ".v1.json", e.g.
        // ".../jobs/ingest/abc123.v1.json" yields "abc123", which getIngestJob puts back into the
        // same URL shape.
        String jobID = jobURL.substring(jobURL.indexOf("/jobs/ingest") + "/jobs/ingest".length() + 1, jobURL.indexOf(".v1.json"));

        // Return ingest job reference
        return new JobInfo("ingest", productionID, jobID, jobURL, "QUEUED", 0, null);
    }

    /**
     * Reads the current state of one job; the URL and progress fields are not carried over from
     * createIngestJob, so url is null in the returned JobInfo.
     */
    static private JobInfo getIngestJob(String login_token, String productionID, String jobID) throws Exception
    {
        // Send the REST request
        URL url = getAnywhereURL("/content/ea/api/productions/" + productionID + "/jobs/ingest/" + jobID + ".v1.json");
        // Null form data encodes to null, and sendRequest never writes a body for GET, so no body
        // is needed.
        JSONObject jsonReply = sendFormRequest("GET", url, null, login_token);

        String jobState = jsonReply.getString("ea:jobState");
        Double progress = jsonReply.getDouble("ea:progress");

        // If job is successful, parse the asset URLs for the ingested clips
        String assetURLs[] = null;
        // Asset URLs are parsed only for a SUCCESSFUL job that has an ea:result object; in every
        // other case they stay null.
        if (jobState != null && jobState.equals("SUCCESSFUL")) {
            JSONObject jsonResults = jsonReply.getJSONObject("ea:result");
            if (jsonResults != null)
                assetURLs = jsonResults.getStringArray("assetURLs");
        }

        return new JobInfo("ingest", productionID, jobID, null, jobState, progress != null ? (int)(progress * 100) : 0, assetURLs);
    }

    static private JSONObject getAsset(String login_token, String assetURL) throws Exception
    {
        // The asset URL comes absolute from the job result, so it does not go through
        // getAnywhereURL; as a GET it needs no body or encoding.
        String reply = sendRequest("GET", new URL(assetURL), login_token, null, null);
        JSONDeserializer jsonDeserializer = new JSONDeserializer(reply);
        JSONObject jsonAsset = (JSONObject)jsonDeserializer.deserialise();
        return jsonAsset;
    }

    static private JSONObject updateAssetProperties(String login_token, JSONObject jsonAssetProperties, JSONObject jsonUpdatedProperties) throws Exception
    {
        // Relies on the properties object having a "edit" link; getLink returns null when there is
        // none.
        String updatePropertiesURL = getLink("edit", jsonAssetProperties);
        return sendJsonRequest("PUT", new URL(updatePropertiesURL), jsonUpdatedProperties, login_token);
    }



    static private JSONObject sendFormRequest(String method, URL url, Map<String, String> formData, String login_token) throws Exception
    {
        // Form data is URL-encoded and the reply must parse to a JSON object, since the cast fails
        // on an array or scalar.
        String reply = sendRequest(method, url, login_token, encodeFormUrlData(formData), ENCODING_FORM_URL);

        // Parse the JSON reply
        JSONDeserializer jsonDeserializer = new JSONDeserializer(reply);
        JSONObject jsonReply = (JSONObject)jsonDeserializer.deserialise();
        return jsonReply;
    }

    static private JSONObject sendJsonRequest(String method, URL url, JSONObject jsonPostData, String login_token) throws Exception
    {
        // Same as sendFormRequest, but the body is the serialised JSON object sent as
        // application/json.
        String reply = sendRequest(method, url, login_token, JSONSerializer.serialise(jsonPostData), ENCODING_JSON);


        // Parse the JSON reply
        JSONDeserializer jsonDeserializer = new JSONDeserializer(reply);
        JSONObject jsonReply = (JSONObject)jsonDeserializer.deserialise();
        return jsonReply;
    }

    //=======================================================================================================================================
    // Utility method to add host and port to a relative URL ("/blahblahblah")
    //=======================================================================================================================================

    static private URL getAnywhereURL(String pathAndParams) throws MalformedURLException
    {
        // Get Anywhere settings
        String anywhereServerAddress = System.getProperty("anywhere.host");
        String hostname;
        int port;

        // anywhere.host may be "host" or "host:port"; e.g. "media-srv:8080" gives port 8080 and
        // "media-srv" gives 60138, while a non-numeric port throws NumberFormatException.
        if (anywhereServerAddress != null) {
            String addressFields[] = anywhereServerAddress.split(":");
            hostname = addressFields[0];
            port = addressFields.length > 1 ? Integer.parseInt(addressFields[1]) : 60138;
        }
        else {
            // Without the property a fixed host is used, with the same default port.
            hostname = "192.168.1.129";
            port = 60138;
        }

        // Build URL from supplied path
        return new URL("http://" + hostname + ":" + port + pathAndParams);
    }

    //=======================================================================================================================================
    // Low level "send an HTTP request and return the response text" request
    //=======================================================================================================================================

    static public String sendRequest(String method, URL url, String login_token, String postData, String encoding) throws Exception
    {
        HttpURLConnection connection = null;
        PrintWriter out = null;
        try {
            // Open a new HttpURLConnection
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(method);
            // Waits up to 300000 ms (five minutes) for reply data before a read times out.
            connection.setReadTimeout(300000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
            // The login token is URL-encoded into a login-token cookie on every request, including
            // GETs.
            connection.setRequestProperty("Cookie", "login-token=" + URLEncoder.encode(login_token, "UTF-8"));

            // If a send a body with request (i.e. POST)
            if (!method.equals("GET")) {
                // Write the request body in the given encoding
                connection.setDoOutput(true);
                // Every method other than GET, here POST and PUT, writes a body; setDoOutput must
                // come before getOutputStream or that call fails.
                connection.setRequestProperty("Content-Type", encoding);
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
                sw.write(postData);
                // Closing the writer flushes the UTF-8 bytes; getting the output stream has
                // already connected, so the connect() below has no further effect.
                sw.close();
            }

            // Send the request
            connection.connect();

            try {
                // Get the reply
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder responseBuffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line gets '\n', so the result always ends with a newline and any CRLF
                    // endings become LF.
                    responseBuffer.append(line).append('\n');
                }
                reader.close();
                return responseBuffer.toString();
            }
            catch (IOException ex) {
                ex.printStackTrace();

                // The error stream is null when the server sent no error body or the connection
                // itself failed, and then the original exception is rethrown unchanged.
                InputStream is = connection.getErrorStream();
                if (is == null)
                    throw ex;
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder errorResponseBuffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    errorResponseBuffer.append(line).append('\n');
                }
                reader.close();

                // The server's error body becomes the exception message, with the IOException kept
                // as its cause.
                throw new RuntimeException(errorResponseBuffer.toString(), ex);
            }

        }
        finally {
            if (out != null)
                out.close();
            // Runs on success and on every failure path, so the connection is released whichever
            // way the method exits.
            if (connection != null)
                connection.disconnect();
        }
    }

    //=======================================================================================================================================
    // Utility to URL-encode a map of form parameters
    //=======================================================================================================================================

    static private String encodeFormUrlData(Map<String, String> formData) throws Exception
    {
        // A null or empty map gives null rather than an empty string; that is harmless only for
        // GET, where no body is written.
        if (formData != null && formData.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String key: formData.keySet()) {
                if (sb.length() > 0)
                    sb.append("&");
                // Values are form-encoded as UTF-8 but keys are not, and pairs follow HashMap
                // order; e.g. ":parameters" = {"a":1} becomes ":parameters=%7B%22a%22%3A1%7D".
                sb.append(key).append("=").append(URLEncoder.encode(formData.get(key), "UTF-8"));
            }
            return sb.toString();
        }
        else {
            return null;
        }
    }

    //=======================================================================================================================================
    // Utility to get the URL of a specific link from the Anywhere links array
    //=======================================================================================================================================

    static private String getLink(String linkType, JSONObject jsonResponse)
    {
        // Returns null when the reply has no "links" array, so callers get null for a missing link
        // as well as for no match.
        JSONArray jsonLinks = jsonResponse.getJSONArray("links");
        if (jsonLinks == null)
            return null;

        // The first link whose rel matches wins; each entry is cast to JSONObject, so a non-object
        // entry throws ClassCastException.
        for (int i = 0; i < jsonLinks.size(); i++) {
            JSONObject jsonLink = (JSONObject)jsonLinks.get(i);
            String rel = jsonLink.getString("rel");
            if (rel != null && rel.equals(linkType))
                return jsonLink.getString("href");
        }

        return null;
    }

}
