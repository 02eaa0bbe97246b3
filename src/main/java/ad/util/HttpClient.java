/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as text. getRequest and
 * postRequest each check the url and network first and take both timeouts from PreferenceStore.
 * They turn every failure into an AdException carrying an ErrorCode name, and request picks one of
 * them by the handler's method. readStream decodes the body, optionally through gzip, while the
 * remaining helpers classify status codes, detect gzip responses and build url-encoded query
 * strings.
 */
package ad.util;

import android.webkit.URLUtil;

import ad.analytics.AdManager;
import app.model.PreferenceStore;
import app.task.HttpMethod;
import app.task.HttpResponse;
import app.task.HttpRequest;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import logging.Logger;
import constants.ErrorCode;
import exceptions.AdException;

public class HttpClient {
    public static String readStream(InputStream is, boolean gzip) throws IOException {
        BufferedReader br;
        StringBuilder builder = new StringBuilder();
        String s;
        if (gzip) br = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
        else br = new BufferedReader(new InputStreamReader(is));
        // Lines are joined with "\n" and the result trimmed, so "\r\n" endings become "\n" and a
        // final newline is dropped; closing the reader also closes the given stream.
        while ((s = br.readLine()) != null) {
            builder.append(s).append("\n");
        }
        br.close();
        return builder.toString().trim();
    }

    /**
     * Handles GET HttpRequests.
     *
     * @param url the request URL
     * @return the response body and whether the request succeeded.
     * @throws AdException
     */
    public static HttpResponse getRequest(String url) throws AdException {
        if (!Validator.isUsable(url)) throw new AdException("Invalid request URL ! " + url);
        HttpURLConnection con = null;
        InputStream is = null;
        String resp = null;
        boolean isSuccessful = false;

        try {
            // The network check comes before any connection is opened, and its AdException is
            // rethrown by the generic catch below.
            if (!DeviceInfo.isNetworkConnected(AdManager.getInstance().getContext())) {
                throw new AdException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }
            URL serverUrl = new URL(url);
            con = (HttpURLConnection) serverUrl.openConnection();
            con.setReadTimeout(PreferenceStore.getInstance().getHttpTimeout());
            con.setConnectTimeout(PreferenceStore.getInstance().getHttpTimeout());
            con.setRequestMethod(HttpMethod.GET.getValue());
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setInstanceFollowRedirects(true);
            con.setDoInput(true);
            con.connect();

            int responseCode = con.getResponseCode();
            // A 301 or 302 the connection did not follow itself is handled here: only the first
            // Location value is followed, by a recursive call, and this connection is disconnected
            // in finally only after that call returns.
            if (isRedirectCode(responseCode)) {
                Map<String, List<String>> headers = con.getHeaderFields();
                List<String> locationList = headers.get("Location");
                Logger.info("Test Redirect header : " + locationList);
                return getRequest(locationList.get(0));
            }

            // Failure throws, so every HttpResponse this method returns has its success flag set.
            isSuccessful = isSuccessCode(responseCode);
            if (!isSuccessful) {
                Logger.error("Response Code : " + responseCode);
                throw new AdException(ErrorCode.ERROR_SERVER.toString());
            }
            is = con.getInputStream();
            // The gzip choice comes from the response headers, since the request allows gzip
            // through Accept-Encoding.
            if (HttpClient.isGzipEncoded(con)) {
                resp = readStream(is, true);
            } else {
                resp = readStream(is, false);
            }
        } catch (MalformedURLException e) {
            Logger.printStackTrace(e);
            throw new AdException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch (EOFException e) {
            Logger.error("EOF Exception !", e);
            throw new AdException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException ioe) {
            Logger.error("IOException !", ioe);
            throw new AdException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (Exception e) {
            // AdExceptions that reach this clause are rethrown unchanged; anything else becomes
            // ERROR_UNKNOWN.
            Logger.error("HTTP Request Failed !", e);
            if (e instanceof AdException) {
                throw (AdException) e;
            } else {
                throw new AdException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        } finally {
            // Closing the stream and disconnecting run on every path, including the redirect
            // return and every throw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
            if (con != null) con.disconnect();

        }
        return new HttpResponse(resp, isSuccessful);
    }

    public static boolean isRedirectCode(int code) {
        // Only 302 and 301 count; other 3xx codes also fail isSuccessCode and end as ERROR_SERVER
        // in getRequest.
        return (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM);
    }

    public static boolean isSuccessCode(int code) {
        // Accepts exactly the codes 200 to 206.
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_NOT_AUTHORITATIVE || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_RESET || code == HttpURLConnection.HTTP_PARTIAL;
    }

    public static boolean isHttpUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        return (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    public static boolean isGzipEncoded(HttpURLConnection con) {
        String type = con.getContentEncoding();
        if ("gzip".equals(type)) {
            return true;
        }
        // The fallback needs a header element equal to "gzip", so a single value such as "gzip,
        // deflate" does not match either check.
        if (con.getHeaderFields().get("Content-Encoding") != null) {
            List<String> l = con.getHeaderFields().get("Content-Encoding");
            return l.contains("gzip");
        }
        Logger.debug("UnCompressed stream");
        return false;
    }

    /**
     * Handles POST HttpRequests.
     *
     * @param url the request URL
     * @param params the request body
     * @param handler supplies the request method and content type
     * @return the response body and whether the request succeeded.
     * @throws AdException
     */
    public static HttpResponse postRequest(String url,String params,HttpRequest handler) throws AdException {
        if (!Validator.isUsable(url)) throw new AdException("Invalid request URL ! " + url);
        HttpURLConnection con = null;
        InputStream is = null;
        String resp = null;
        boolean isSuccessful;
        try {
            if (!DeviceInfo.isNetworkConnected(AdManager.getInstance().getContext())) {
                throw new AdException(ErrorCode.ERROR_NO_CONNECTION.toString());
            }
            URL serverUrl = new URL(url);
            con = (HttpURLConnection) serverUrl.openConnection();
            if (android.os.Build.VERSION.SDK_INT > 13) {
                con.setRequestProperty("Connection", "close");
            }
            // The fixed length is the byte count of the UTF-8 body that is written below.
            byte[] body = params.getBytes("UTF-8");
            // Must be set before getOutputStream; the length is counted in bytes, so multibyte
            // characters make it larger than params.length(). A null params throws
            // NullPointerException above, which the generic catch turns into ERROR_UNKNOWN.
            con.setFixedLengthStreamingMode(body.length);
            con.setReadTimeout(PreferenceStore.getInstance().getHttpTimeout());
            con.setConnectTimeout(PreferenceStore.getInstance().getHttpTimeout());
            // The handler supplies both method and content type, so this one path serves whatever
            // method the handler names.
            con.setRequestMethod(handler.method.getValue());
            con.setRequestProperty("Content-Type", handler.contentType);
            con.setDoInput(true);
            con.setDoOutput(true);
            OutputStream os = new BufferedOutputStream(con.getOutputStream());
            os.write(body);
            os.flush();
            os.close();
            // Unlike getRequest there is no redirect handling here, so a 3xx response ends as
            // ERROR_SERVER.
            int responseCode = con.getResponseCode();
            isSuccessful = isSuccessCode(responseCode);
            if (!isSuccessful) {
                Logger.error("Response Code : " + responseCode);
                throw new AdException(ErrorCode.ERROR_SERVER.toString());
            }
            is = con.getInputStream();
            // The body is read as plain text, with no gzip check unlike getRequest.
            resp = readStream(is, false);
        } catch (MalformedURLException e) {
            Logger.printStackTrace(e);
            throw new AdException(ErrorCode.ERROR_INVALID_URL.toString());
        } catch (EOFException e) {
            Logger.error("EOF Exception !", e);
            throw new AdException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (IOException ioe) {
            Logger.printStackTrace(ioe);
            throw new AdException(ErrorCode.ERROR_CONNECTION.toString());
        } catch (Exception e) {
            Logger.error("HTTP Request Failed !", e);
            if (e instanceof AdException) {
                throw (AdException) e;
            } else {
                throw new AdException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
            if (con != null) con.disconnect();

        }
        return new HttpResponse(resp, isSuccessful);
    }

    public static String request(String url, String params, HttpRequest handler) throws AdException {
        // For GET, params is appended to url as is, so it must already carry its "?" and
        // separators, as appendParam-built strings do; only the body is returned and the success
        // flag is dropped.
        HttpResponse response = handler.method == HttpMethod.GET ? getRequest(url + params) : postRequest(url, params, handler);
        return response.body;
    }

    public static String urlEncode(String str) {
        try {
            if (AdUtils.isValidString(str)) {
                // The value is trimmed before encoding, so " a b&c " gives "a+b%26c"; a value
                // AdUtils.isValidString rejects, or any encoding failure, gives "".
                return URLEncoder.encode(str.trim(), "UTF-8");
            } else {
                return "";
            }
        } catch (Throwable e) {
            Logger.error("Could not encode " + str, e);
        }

        return "";
    }

    public static void appendParam(StringBuilder queryStringBuffer, String name, String value) {
        try {
            if (!AdUtils.isValidString(value)) {
                value = "";
            }
            // The name is appended unchanged and only the value is encoded, with no "=" or "&"
            // added, so the name must hold its separators: name "&id=" with value " a b " appends
            // "&id=a+b". A value rejected by AdUtils.isValidString is sent as empty.
            queryStringBuffer.append(name).append(URLEncoder.encode(value.trim(), "UTF-8"));
        } catch (Throwable e) {
            Logger.error("Could not add " + name + " to request with value " + value, e);
        }
    }
}
