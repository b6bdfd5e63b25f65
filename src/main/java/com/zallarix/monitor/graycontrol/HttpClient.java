/*
 * Asks a monitoring server whether uploading is switched on. It POSTs a JSON body and passes the
 * first line of a 200 response to an ICheckPermissionCallback. initCheck must run first: it picks
 * the internal test endpoint or the first public host and builds the shared mUrl, which
 * checkUploadPermission later rewrites host by host. The check tries a configured gray address,
 * then either the internal endpoint alone or each public host in order, and calls onSuccess on the
 * first non-empty reply or onFail once every attempt comes back empty. Every request URL passes
 * through encode before the connection opens.
 */
package com.zallarix.monitor.graycontrol;

import android.text.TextUtils;

import com.zallarix.monitor.core.APMController;
import com.zallarix.monitor.core.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class HttpClient {

    private static final int TIMEOUT = 10 * 1000;

    /**
     * Read timeout in milliseconds (30 s), bounding the wait for the response after the body is
     * sent; TIMEOUT bounds only the connect.
     */
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Holds the connection of the most recent request; each realConnectServer call replaces it.
     */
    private HttpURLConnection m_conn = null;

    /**
     * Public hosts tried in array order by checkUploadPermission; index 0 also seeds mUrl in
     * initCheck.
     */
    public static final String[] HOST = {"apm-primary.example", "apm-backup.example"};

    public static final String TEST_HOST = "http://10.17.65.42:8080/api";


    private static final String HTTP_ST = "http://";

    private static final String CHAR_SET = "utf-8";

    /**
     * Endpoint used when no explicit URL is given; initCheck builds it and checkUploadPermission
     * edits its host in place.
     */
    private StringBuilder mUrl = new StringBuilder();

    /**
     * 平台代码
     */
    private static final int PLATFORM_CODE = 2;

    //是否是内网
    private static boolean IS_INNER_NET = false;

    public void initCheck(boolean isInner) {
        IS_INNER_NET = isInner;
        String host = IS_INNER_NET ? TEST_HOST : "https://" + HOST[0] + ":38433/api";
        mUrl.append(host);
        mUrl.append("/DYMonitorApi/issueProfile");
    }

    /**
     * 检测开关
     */
    public String checkUploadPermission(String jsonBody,
                                        ICheckPermissionCallback checkPermissionCallback) {
        // A non-empty gray address is tried first with its own full URL, leaving mUrl untouched;
        // an empty reply falls through to the other routes.
        if (!TextUtils.isEmpty(APMController.sGrayAddress)) {
            String result = realConnectServer(jsonBody, APMController.sGrayAddress + "/api/DYMonitorApi/issueProfile");

            Log.debug("request result =" + result);
            if (!TextUtils.isEmpty(result)) {
                parseResponse(result, checkPermissionCallback);
                return result;
            }
        }

        // On the internal network only mUrl is tried, and an empty reply ends the check without
        // trying the public hosts.
        if (IS_INNER_NET) {
            String result = realConnectServer(jsonBody);
            Log.debug("request result =" + result);
            if (!TextUtils.isEmpty(result)) {
                parseResponse(result, checkPermissionCallback);
                return result;
            } else {
                checkPermissionCallback.onFail();
                return null;
            }
        }

        for (int i = 0; i < HOST.length; i++) {
            try {
                // The host now in mUrl is found by parsing and its first occurrence is swapped for
                // HOST[i], so with HOST[0] in place and i = 1 the URL now points at HOST[1]; the
                // edit stays in mUrl after the call.
                URL url = new URL(mUrl.toString());
                String currentHost = url.getHost();
                int index = mUrl.indexOf(currentHost);
                mUrl.replace(index, index + currentHost.length(), HOST[i]);
                String result = realConnectServer(jsonBody);
                Log.debug("request result =" + result);
                if (!TextUtils.isEmpty(result)) {
                    parseResponse(result, checkPermissionCallback);
                    return result;
                }
            } catch (Exception e) {
                // Any exception, including a URL parse failure, only skips this host.
                e.printStackTrace();
            }
        }
        checkPermissionCallback.onFail();
        return null;

    }

    private void parseResponse(String result, ICheckPermissionCallback checkPermissionCallback) {
        checkPermissionCallback.onSuccess(result);
    }

    public String realConnectServer(String jsonBody) {
        return realConnectServer(jsonBody, null);

    }

    /**
     * A null or empty url falls back to mUrl. Returns the first body line for HTTP 200, or null
     * for any other status or an IOException; callers treat null and empty alike as failure.
     */
    public String realConnectServer(String jsonBody, String url) {
        try {
            String tryUrl = "";
            if (TextUtils.isEmpty(url)) {
                tryUrl = mUrl.toString();
            } else {
                tryUrl = url;
            }

            Log.debug("try Url =" + tryUrl);
            tryUrl = encode(tryUrl);
            Log.debug("after encode url " + tryUrl);
            m_conn = (HttpURLConnection) new URL(tryUrl).openConnection();
            m_conn.setDoOutput(true);
            m_conn.setDoInput(true);
            m_conn.setUseCaches(false);
            m_conn.setConnectTimeout(TIMEOUT);
            m_conn.setReadTimeout(READ_TIMEOUT);
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // Content-Length header.
            m_conn.setChunkedStreamingMode(0);
            m_conn.setRequestMethod("POST");
            m_conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            m_conn.setRequestProperty("Accept", "application/json");
            m_conn.connect();

            OutputStream os = m_conn.getOutputStream();
            os.write(jsonBody.getBytes());
            os.flush();
            os.close();

            int responseCode = m_conn.getResponseCode();

            Log.d("responseCode is " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = m_conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, CHAR_SET);
                BufferedReader br = new BufferedReader(isr);
                // Only the first line is read, so a multi-line response is cut at its first line
                // break.
                String line = br.readLine();
                isr.close();
                return line;
            }

        } catch (IOException e) {
            Log.d("HttpClient(checkUploadPermission) : IOException ");
            e.printStackTrace();
        }
        return null;

    }


    public interface ICheckPermissionCallback {
        void onSuccess(String success);

        void onFail();
    } //ICheckPermissionCallback

    public static String encode(String url_str) {
        URL url = null;
        String encodedUrl = null;

        String path = null;
        try {
            if (url_str.startsWith("https")) {
                url = new URL(url_str);
                encodedUrl = "https://" + url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            } else {
                // Anything not starting with https is handled as http, and the scheme is prepended
                // when absent.
                if (!url_str.startsWith(HTTP_ST)) {
                    url_str = HTTP_ST + url_str;
                }
                url = new URL(url_str);
                encodedUrl = "http://" + url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }

        try {
            path = url.getPath();
            // A leading slash yields an empty first chunk, so /api/x splits into "", "api", "x"
            // and rejoins as /api/x; URLEncoder turns spaces into +, which is swapped for %20 as a
            // path needs.
            String[] chunks = path.split("/");

            for (int i = 0; i < chunks.length; i++) {
                encodedUrl += URLEncoder.encode(chunks[i], "UTF-8").replaceAll("\\+", "%20");
                if (i != chunks.length - 1) {
                    encodedUrl += "/";
                }
            }

            int refLoc = url_str.indexOf('#');
            boolean hasSlashBeforeRef = refLoc != -1 && refLoc - 1 < url_str.length() && url_str.charAt(refLoc - 1) == '/';

            String ref = url.getRef();
            if (ref != null) {
                if (hasSlashBeforeRef)//reconstruct the slash before #
                    encodedUrl += "/";

                // The # is encoded together with the fragment text, so it is sent as %23.
                encodedUrl += URLEncoder.encode("#" + ref, "UTF-8");
            }

            String params = url.getQuery();

            if (params != null && params.length() > 0) {
                encodedUrl += "?";
                chunks = params.split("&");
                for (int i = 0; i < chunks.length; i++) {
                    String chunk = chunks[i];
                    // Only a pair with exactly one = has its value encoded; a bare key or a value
                    // containing another = is copied unchanged.
                    String[] kv = chunk.split("=");
                    if (kv.length == 2) {
                        encodedUrl += kv[0] + "=" + URLEncoder.encode(kv[1], "UTF-8");
                    } else {
                        encodedUrl += chunk;
                        Log.e("CCURLEncoder params without value");
                    }

                    if (i != chunks.length - 1) {
                        encodedUrl += "&";
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return encodedUrl;
    }


}
