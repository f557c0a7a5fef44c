package com.zalvara.hoopla.utils;

import android.content.Context;

import com.zalvara.hoopla.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Talks to the Hoopla backend (see API.md). Every request runs on its own new thread and the
 * handler is called on that thread: onSuccess with {"data": parsed body, "headers": response
 * headers} for a 2xx answer, onFailure for any other status or an I/O or parse error.
 */
public class RestClient {

    public static final String RESPONSE_DATA = "data";
    public static final String RESPONSE_HEADERS = "headers";
    /** Stored in place of a next-page URL once the backend has sent no further page. */
    public static final String PAGINATION_DONT_ASK_MORE = "paginationDontAskMore";

    private static final String SERVER_URL_PROPERTY = "serverUrl";
    /**
     * 15 s to connect, then 30 s at most waiting on each read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    // One part of a Link header: <URL> followed by its parameters, up to the next part.
    private static final Pattern LINK_PART = Pattern.compile("<([^>]*)>([^<]*)");
    /**
     * Case-insensitive. Group 1 holds a quoted value and group 2 a bare one; exactly one of them
     * is set on a match.
     */
    private static final Pattern REL_PARAM = Pattern.compile(
            "(?i);\\s*rel\\s*=\\s*(?:\"([^\"]*)\"|([^;,\\s]*))");

    private final Context mContext;

    private RestClient(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        mContext = appContext != null ? appContext : context;
    }

    /**
     * The client keeps no state besides the context, and reads the base URL on every request, so
     * a changed "serverUrl" property takes effect at once.
     */
    public static RestClient getInstance(Context context) {
        return new RestClient(context);
    }

    public void get(final String path, final Map<String, String> params, final SyncHandler handler) {
        start(new Runnable() {
            @Override
            public void run() {
                execute("GET", path, params, null, handler);
            }
        });
    }

    public void post(final String path, final JSONObject body, final SyncHandler handler) {
        start(new Runnable() {
            @Override
            public void run() {
                execute("POST", path, null, body, handler);
            }
        });
    }

    /**
     * Returns the URL of the Link header's rel="next" part, or PAGINATION_DONT_ASK_MORE when the
     * headers hold no such link.
     */
    public static String getNextURL(JSONObject headers) {
        if (headers == null) {
            return PAGINATION_DONT_ASK_MORE;
        }
        String link = null;
        // JSON keys are case-sensitive while header names are not, so "Link" and "link" must both
        // match.
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("link".equalsIgnoreCase(key)) {
                link = headers.optString(key, null);
                break;
            }
        }
        if (link == null) {
            return PAGINATION_DONT_ASK_MORE;
        }
        Matcher part = LINK_PART.matcher(link);
        while (part.find()) {
            Matcher rel = REL_PARAM.matcher(part.group(2));
            while (rel.find()) {
                String relValue = rel.group(1) != null ? rel.group(1) : rel.group(2);
                // rel may list several types, for example rel="next last".
                for (String relType : relValue.trim().split("\\s+")) {
                    if ("next".equalsIgnoreCase(relType)) {
                        String url = part.group(1).trim();
                        // An empty <> is skipped and the search goes on to later parts.
                        if (url.length() > 0) {
                            return url;
                        }
                    }
                }
            }
        }
        return PAGINATION_DONT_ASK_MORE;
    }

    /**
     * Turns a stored next-page link into the form get() takes: surrounding spaces and any
     * surrounding angle brackets are removed. A result of getNextURL comes back unchanged.
     */
    public static String normalizeHTTPHeader(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        // "<u>; rel=next" gives "u". An unclosed "<u" gives "u". end is never 0 here, because
        // index 0 holds '<'.
        if (result.startsWith("<")) {
            int end = result.indexOf('>');
            result = end > 0 ? result.substring(1, end) : result.substring(1);
        } else if (result.endsWith(">")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.trim();
    }

    // ------------------------------------------------------------------------------------------

    private void start(Runnable request) {
        // The handler runs on this thread, not the main thread. Callers must post any UI work.
        Thread thread = new Thread(request, "RestClient");
        thread.start();
    }

    private void execute(String method, String path, Map<String, String> params, JSONObject body,
                         SyncHandler handler) {
        JSONObject response;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildUrl(path, params));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // The length is counted in UTF-8 bytes, not chars. The fixed-length mode below
                // must match the bytes written exactly, or the write fails.
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // Any non-2xx status, including a 3xx the connection did not follow, is a failure.
            if (status < 200 || status > 299) {
                String message = method + " " + url + " answered " + status;
                if (connection.getResponseMessage() != null) {
                    message += " " + connection.getResponseMessage();
                }
                // The error body is read and dropped; only the status and message reach the
                // handler.
                readQuietly(connection.getErrorStream());
                Utils.Log(message);
                handler.onFailure(new Error(message));
                return;
            }

            String text = read(connection.getInputStream()).trim();
            // An empty body, as with a 204, gives JSONObject.NULL as data. Otherwise data may be
            // an object, array, string or number.
            Object data = text.length() == 0 ? JSONObject.NULL : new JSONTokener(text).nextValue();

            response = new JSONObject();
            response.put(RESPONSE_DATA, data);
            response.put(RESPONSE_HEADERS, headersOf(connection));
        } catch (IOException e) {
            Utils.Log(method + " " + path + " failed: " + e);
            // When the exception has no message, its toString() is used instead.
            handler.onFailure(new Error(String.valueOf(e.getMessage() != null ? e.getMessage() : e)));
            return;
        } catch (JSONException e) {
            Utils.Log(method + " " + path + " answered no valid JSON: " + e.getMessage());
            handler.onFailure(new Error(e.getMessage()));
            return;
        } catch (RuntimeException e) {
            Utils.Log(method + " " + path + " failed: " + e);
            handler.onFailure(new Error(String.valueOf(e)));
            return;
        } finally {
            // Runs before onSuccess too, so the handler only ever gets the parsed data.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Called outside the try, so an exception thrown by the handler is not reported to it as
        // a second (failure) result.
        handler.onSuccess(response);
    }

    /**
     * A path that starts with http is used as it is; any other one is taken relative to the base
     * URL. Params are URL-encoded and appended to the query string.
     */
    private String buildUrl(String path, Map<String, String> params) throws IOException {
        String url;
        // The case-insensitive "http" prefix also covers https.
        if (path.regionMatches(true, 0, "http", 0, 4)) {
            url = path;
        } else {
            url = new URL(new URL(getBaseUrl()), path).toString();
        }
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder result = new StringBuilder(url);
        char last = url.charAt(url.length() - 1);
        // "a" gives "a?k=v", "a?x=1" gives "a?x=1&k=v", and "a?" gives "a?k=v".
        if (url.indexOf('?') < 0) {
            result.append('?');
        } else if (last != '?' && last != '&') {
            result.append('&');
        }
        boolean first = true;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!first) {
                result.append('&');
            }
            first = false;
            // Form encoding: a space becomes "+".
            result.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            result.append('=');
            // A null value is sent as "k=".
            if (param.getValue() != null) {
                result.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }

    /** The "serverUrl" property, else the server_url string resource; always ends with "/". */
    private String getBaseUrl() {
        String base = Utils.getInstance(mContext).getStringProperty(SERVER_URL_PROPERTY);
        if (base == null || base.trim().length() == 0) {
            base = mContext.getString(R.string.server_url);
        }
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    private static JSONObject headersOf(HttpURLConnection connection) throws JSONException {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line comes with a null key.
            if (header.getKey() == null) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            if (header.getValue() != null) {
                // Repeated headers are joined with ", ". Two Link headers become one string, which
                // getNextURL still splits into its parts.
                for (String part : header.getValue()) {
                    if (value.length() > 0) {
                        value.append(", ");
                    }
                    value.append(part);
                }
            }
            headers.put(header.getKey(), value.toString());
        }
        return headers;
    }

    private static String read(InputStream in) throws IOException {
        // A null stream reads as an empty body.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void readQuietly(InputStream in) {
        try {
            read(in);
        } catch (IOException e) {
            // The body of a failed answer is not needed.
        }
    }
}
