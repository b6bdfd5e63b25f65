/*
 * Wraps one shared OkHttp client for the app's HTTP traffic: blocking and queued GET/POST helpers,
 * multi-host fallbacks, a file download, multipart and raw uploads, and TLS and hostname setup.
 * init (or genClient) must run before any helper that calls client.newCall, because those helpers
 * use the static field directly. init builds the client once, with 5 s connect and 30 s read
 * timeouts and the system-default trust setup from initSelfSslFilter. A few helpers instead build
 * a client for a single call, with 2 s timeouts and a "Connection: close" header. Queued helpers
 * report through the nested callback interfaces, mostly on OkHttp worker threads, while upload
 * helpers only log, delete sent files or set BuglyConfig.sIsUploadFailed.
 */
package com.zallarix.uploaddata.upload.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.upload.uploader.BuglyConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpUtil {


    /**
     * Connect timeout for the shared client and for genBuilder; only the shared client also gets
     * the longer read timeout below, and the per-call clients further down use their own 2000 ms
     * values.
     */
    private static final int TIMEOUT_MILLISECONDS = 5000;
    private static final int TIMEOUT_READ_MILLISECONDS = 30000;
    private static final byte[] COLONSPACE = {':', ' '};
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] DASHDASH = {'-', '-'};
    /**
     * Built lazily by init and then kept for the life of the process; while it is null, no helper
     * that dereferences it may be called.
     */
    private static OkHttpClient client = null;
    private static CookieJar cookieJar = null;

    private static HashSet<String> trustAbleIpSet = new HashSet<>();//pushTrustAbleIp记录的host；主机名校验不会为它们放行证书不符的连接

    public static void init(Context context) {
        // The early return makes repeated calls keep the first configuration; the Context argument
        // is not read.
        if (null != client) {
            return;
        }
        // The default client only supplies a builder; the field is overwritten with the configured
        // build at the end.
        client = new OkHttpClient();
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIMEOUT_READ_MILLISECONDS, TimeUnit.MILLISECONDS);
        // Must come before build() so the socket factory and hostname verifier become part of the
        // shared client.
        initSelfSslFilter(builder);//开启ssl的自验证身份
        client = builder.build();
    }

    /**
     * Lazily initializes, then returns the same shared instance on every later call.
     */
    public static OkHttpClient genClient(Context context) {
        if (null == client) {
            init(context);
        }
        return client;
    }

    /**
     * Returns a fresh builder with only the 5 s connect timeout; it has none of the read timeout
     * or TLS settings that init applies, so callers who need them must add them.
     */
    public static OkHttpClient.Builder genBuilder() {
        OkHttpClient client2 = new OkHttpClient();
        OkHttpClient.Builder builder = client2.newBuilder();
        builder.connectTimeout(TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
        return builder;
    }

    /**
     * 获取文本
     * get类型， 同步请求
     *
     * @return
     */
    public static String getStrOrNull(String url) {
        // A malformed URL makes the builder throw; that is caught and logged and leaves request
        // null, so the method returns null instead of throwing.
        Request request = null;
        try {
            request = new Request.Builder()
                    .url(url)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil getByKey Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null)
            return null;
        try {
            // Blocks the calling thread until a reply or a timeout and needs init to have run
            // first; a non-2xx status, a missing body or an IO error all give null.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return (null != response.body()) ? response.body().string() : null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url);
        }
        return null;
    }

    /**
     * 发get请求
     */
    public static boolean get(String url) {
        // Only the status matters: true for a 2xx code, false for a bad URL, a non-2xx code or an
        // IO error, and the body is never read.
        Request request = null;
        try {
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil getByKey Exception:" + e.getMessage() + " url:" + url);
        }
        if (request == null) {
            return false;
        }

        try {
            Response response = client.newCall(request).execute();
            return response.isSuccessful();
        } catch (IOException e) {
            DyLog.e("OkHttpUtil getByKey Exception:" + e.getMessage() + " url:" + url);

            e.printStackTrace();
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url);
        }
        return false;
    }

    /**
     * Sends a HEAD for path to every host at once and reports the first host that answers 2xx;
     * onSuccess gets an empty body and that host's full URL, and onFailure fires only after every
     * host has answered or failed without a success. Example with three hosts: A times out (count
     * 1), B returns 200 (count 2, onSuccess with B's URL), C returns 404 (count 3, but the flag is
     * already set, so nothing is reported). With an empty list no request is sent and neither
     * callback runs.
     */
    public static void headInEnqueueForHosts(List<String> urls, String path, OkHttpResponseCallBack callback) {
        // The lock keeps each increment together with its flag check, so the last-arrival test and
        // the first-success test cannot interleave across worker threads.
        Object objLock = new Object();
        AtomicBoolean responseFlag = new AtomicBoolean(false);
        AtomicInteger responseCount = new AtomicInteger(0);
        for (final String urlhost : urls) {
            final String url = makeUrl(urlhost, path);
            Request request = new Request.Builder().head().url(url).build();
            Call call = OkHttpUtil.client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    synchronized (objLock) {
                        int curFails = responseCount.incrementAndGet();
                        // Failures, non-2xx replies and successes all share one counter, so it
                        // equals urls.size() only on the final arrival.
                        if (curFails == urls.size() && !responseFlag.get()) {
                            callback.onFailure();
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    synchronized (objLock) {
                        int curResponse = responseCount.incrementAndGet();
                        if (null != response && response.isSuccessful()) {
                            // getAndSet lets exactly one success through even when several hosts
                            // answer 2xx.
                            if (!responseFlag.getAndSet(true)) {
                                callback.onSuccess("", url);
                            }
                        } else {
                            if ((curResponse == urls.size()) && !responseFlag.get()) {
                                callback.onFailure();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * 回调的get操作，异步操作
     *
     * @param url
     * @param callback
     */
    private static void getInEnqueue(final String url, final OkHttpResponseCallBack callback) {

        // Each path ends in one callback call when a callback is given: a bad URL fails at once on
        // the calling thread, while network errors and replies are reported later on an OkHttp
        // worker thread.
        Request request = null;
        try {
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil getInEnquene Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (null == callback) {
                        return;
                    }
                    String rst = "";
                    boolean isSuccess = false;
                    // Success needs both a 2xx code and a body read without IOException; a 2xx
                    // reply with no body object still counts and passes null as the response
                    // string.
                    if (response.isSuccessful()) {
                        DyLog.d("http return " + response.code());
                        try {
                            rst = (null != response.body()) ? response.body().string() : null;
                            isSuccess = true;
                        } catch (IOException e) {
                            rst = "";
                        }
                    }
                    if (isSuccess) {
                        callback.onSuccess(rst, url);
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } catch (OutOfMemoryError exp1) {
            if (null != callback) {
                callback.onFailure();
            }
        } catch (NoSuchElementException e) {
            if (null != callback) {
                callback.onFailure();
            }
        }
    }

    private static String makeUrl(String url, String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return "";
        }
        String curUrl = url;
        if (curUrl.endsWith("/")) {
            if (path.startsWith("/")) {
                curUrl += path.substring(1);
            } else {
                curUrl += path;
            }
        } else {
            if (path.startsWith("/")) {
                curUrl += path;
            } else {
                curUrl += ("/" + path);
            }
        }
        return curUrl;
    }

    /**
     * Tries the hosts one after another, not in parallel, until one GET of path succeeds. Hosts
     * whose joined URL is empty are dropped first, and if none remain, onFailure is called at
     * once.
     */
    public static void getInEnqueueForHosts(List<String> urlList, String path, final OkHttpResponseCallBack callBack) {
        ArrayList<String> urlRealList = new ArrayList<>();
        for (String url : urlList) {
            String curUrl = makeUrl(url, path);
            if (!TextUtils.isEmpty(curUrl)) {
                urlRealList.add(curUrl);
            }
        }
        if (urlRealList.size() == 0) {
            if (null != callBack)
                callBack.onFailure();
            return;
        }
        // Starts the chain at index 0; each later attempt starts only from the failure callback of
        // the attempt before it.
        getInEnqueueList(urlRealList, 0, callBack);

    }

    /**
     * Recursive step: request urlList[index], pass a success on unchanged, and move to index + 1
     * on failure. With three URLs where the first fails and the second answers 200, onSuccess gets
     * the second URL and the third is never requested. If all three fail, the call with index 3
     * hits the bounds check and onFailure is reported once.
     */
    private static void getInEnqueueList(final ArrayList<String> urlList, final int index, final OkHttpResponseCallBack callBack) {
        if (null == urlList || urlList.size() <= 0 || index >= urlList.size()) {
            if (null != callBack) {
                callBack.onFailure();
            }
            return;
        }
        getInEnqueue(urlList.get(index), new OkHttpResponseCallBack() {
            @Override
            public void onSuccess(String response, String url) {
                if (null != callBack) {
                    callBack.onSuccess(response, url);
                }
            }

            @Override
            public void onFailure() {
                // After a network failure this runs on the worker thread and only enqueues the
                // next call; a URL that fails to parse instead recurses straight away on the
                // current thread.
                getInEnqueueList(urlList, index + 1, callBack);
            }
        });
    }

    /**
     * 回调的post操作，异步操作
     *
     * @param url
     * @param postMap
     * @param callback
     */
    public static void postInEnqueue(final String url, HashMap<String, String> postMap, final OkHttpResponseCallBack callback) {
        // Each map entry becomes one form field; HashMap gives no fixed field order, and a null
        // postMap throws before any callback runs.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> item : postMap.entrySet()) {
            builder.add(item.getKey(), item.getValue());
        }
        FormBody formBody = builder.build();

        Request request = null;
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil postInEnquene Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        try {
            // Reporting matches getInEnqueue: a 2xx with a readable body goes to onSuccess with
            // the posted URL, and anything else goes to onFailure.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (null == callback) {
                        return;
                    }
                    String rst = "";
                    boolean isSuccess = false;
                    if (response.isSuccessful()) {
                        try {
                            rst = (null != response.body()) ? response.body().string() : null;
                            isSuccess = true;
                        } catch (IOException e) {
                            rst = "";
                        }
                    }
                    if (isSuccess) {
                        callback.onSuccess(rst, url);
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } catch (OutOfMemoryError exp1) {
            if (null != callback) {
                callback.onFailure();
            }
        } catch (NoSuchElementException e) {
            if (null != callback) {
                callback.onFailure();
            }
        }
    }


    /**
     * 同步请求
     *
     * @param url
     * @param postMap
     * @return
     */
    public static String post(final String url, HashMap<String, String> postMap) {
        // Form-encoded POST that blocks until the reply. A bad URL, a non-2xx code or an IO error
        // returns "", while a 2xx without a body object returns null, so callers must handle both.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> item : postMap.entrySet()) {
            builder.add(item.getKey(), item.getValue());
        }
        FormBody formBody = builder.build();

        Request request = null;
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil postInEnquene Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null) {
            return "";
        }
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return (null != response.body()) ? response.body().string() : null;
            }
            // Reached only for non-2xx replies; the status message is logged and the method falls
            // through to "".
            DyLog.d("fail " + response.message());
        } catch (IOException e) {
            DyLog.d("excep " + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url);
        }
        return "";
    }

    /**
     * 同步请求
     * POST：表单方式提交
     *
     * @param url
     * @param data
     * @return
     */
    public static String postUrlencoded(String url, String data) {
        // The caller passes an already encoded string such as "a=1&b=2", which is sent verbatim
        // under the form content type; empty url or data, and every failure, give null.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(data)) {
            return null;
        }

        // The final generic catch also covers URL parse errors from the request builder, so a
        // malformed url gives null instead of an exception.
        try {
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8");

            DyLog.debug("postJson url =" + url + "; data =" + data);
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(mediaType, data))
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return null != response.body() ? response.body().string() : null;
            }
            DyLog.e("OkHttpUtil, postJson, response fail, " + response.code());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url + ", portHost:" + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 同步请求
     * POST：json方式提交
     *
     * @param url
     * @param data
     * @return
     */
    public static boolean postJson(String url, String data) {
        // Same flow as postUrlencoded but with a JSON content type, and only the status is kept:
        // true for 2xx, false otherwise, with the reply body ignored.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(data)) {
            return false;
        }

        try {
            MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");

            DyLog.debug("postJson url =" + url + "; data =" + data);
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(mediaType, data))
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return true;
            }
            DyLog.e("OkHttpUtil, postJson, response fail, " + response.code());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url + ", portHost:" + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Result of queued text requests: onSuccess gets the body, which may be empty or null, and the
     * URL that produced it, which tells the multi-host helpers which host answered; onFailure
     * carries no detail.
     */
    public interface OkHttpResponseCallBack {
        void onSuccess(String response, String url);

        void onFailure();
    }

    public interface OkHttpGetBitmapResponseCallBack {
        void onSuccess(Bitmap response);

        void onFailure();
    }


    /**
     * A cheap shape test, not a parse: true whenever the string starts with '<' and ends with '>'.
     * "<a>" and even "<>" pass, while " <a/>" with a leading space, or "<a", fail.
     */
    public static boolean isXmlQuick(String result) {
        if (result == null || result.isEmpty()) {
            return false;
        }
        if (!result.startsWith("<")) {
            return false;
        }
        if (!result.endsWith(">")) {
            return false;
        }
        return true;
    }


    /**
     * 添加自定义证书
     *
     * @param builder
     * @param certificates
     */
    public static void setCertificates(OkHttpClient.Builder builder, InputStream... certificates) {
        // Builds a trust store from only the given X.509 certificates, so the resulting socket
        // factory accepts servers whose chains lead to one of them instead of to the system roots.
        // Each stream is consumed and closed here, so a caller cannot reuse it.
        try {
            // 添加自定义证书进行认证
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty in-memory store, which must happen before entries can be
            // added.
            keyStore.load(null);

            int index = 0;
            for (InputStream certificate : certificates) {
                // Aliases are positions in the argument list, so three streams are stored as "0",
                // "1" and "2".
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                try {
                    if (certificate != null)
                        certificate.close();
                } catch (IOException e) {
                    DyLog.d("" + e.getMessage());
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory());

        } catch (Exception e) {
            // If any certificate fails to parse, the builder keeps whatever socket factory it had
            // before; the hostname verifier below is installed either way.
            DyLog.d("" + e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Rejects an empty hostname, then defers to OkHttp's standard verifier and adds only
        // logging.
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (TextUtils.isEmpty(hostname)) {
                    return false;
                }
                if (OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
                    DyLog.d("trust host:" + hostname);
                    return true;
                }
                DyLog.d("verify failed host:" + hostname);
                return false;
            }
        });
    }

    /**
     * 下载文件接口， 回调方式
     *
     * @param url
     * @param loadPath: 本地存储文件路径
     * @param callback
     */
    public static void getDownloadInEnqueue(final String url, final String loadPath, final OkHttpDownloadCallBack callback) {
        // Queued GET whose body is streamed into loadPath. The callback gets onSuccess(true) after
        // a full write, onFailure(null) for a bad URL, a network error, a non-2xx code or an IO
        // error, and onFailure with a message when the file cannot be created.
        Request request = null;
        try {
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil getDownloadInEnquene Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null) {
            if (null != callback) {
                callback.onFailure(null);
            }
            return;
        }

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        callback.onFailure(null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        // The unread reply is closed here so its connection is released; on the
                        // success path the body stream is closed after copying instead.
                        response.close();
                        if (null != callback) {
                            callback.onFailure(null);
                        }
                        return;
                    }
                    InputStream is = null;
                    // Copy buffer of 5 KiB, so a 12 KiB body takes at least three reads (up to 5,
                    // 5 and 2 KiB).
                    byte[] buf = new byte[5 * 1024];
                    int len = 0;
                    FileOutputStream fos = null;
                    BufferedInputStream bins = null;
                    boolean isSuccess = false;
                    try {
                        File file = new File(loadPath);
                        // Parent directories are created only when both the file and its parent
                        // are missing; an existing file is overwritten, because FileOutputStream
                        // truncates it.
                        if (!file.exists() && !file.getParentFile().exists()) {
                            File dir = file.getParentFile();
                            dir.mkdirs();
                            if (!file.createNewFile()) {
                                if (null != callback) {
                                    callback.onFailure("getDownloadInEnquene createNewFile onFailure!");
                                }
                            }
                        }

                        is = response.body().byteStream();
                        bins = new BufferedInputStream(is);
                        fos = new FileOutputStream(loadPath);
                        while ((len = bins.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        bins.close();
                        if (is != null) {
                            is.close();
                        }
                        fos.close();
                        // Set only after every byte was written and the streams were closed, so a
                        // copy that stops partway reports failure.
                        isSuccess = true;
                    } catch (FileNotFoundException exp1) {
                        exp1.printStackTrace();
                    } catch (IOException exp) {
                        exp.printStackTrace();
                    }
                    if (null != callback) {
                        if (isSuccess) {
                            callback.onSuccess(true);
                        } else {
                            callback.onFailure(null);
                        }
                    }
                }
            });
        } catch (OutOfMemoryError exp1) {
            if (null != callback) {
                callback.onFailure(null);
            }
        } catch (NoSuchElementException e) {
            if (null != callback) {
                callback.onFailure(null);
            }
        }
    }

    public interface OkHttpDownloadCallBack {
        void onSuccess(Object response);

        void onFailure(Object error);
    }


    /**
     * Restricts the builder's trust to three certificates bundled under assets/SLLKey, through
     * setCertificates. If any asset fails to open, setCertificates is not called and the builder
     * keeps its current TLS settings; init does not call this, so only builders passed here get
     * these certificates.
     */
    public static void initSLLKey(Context context, OkHttpClient.Builder builder) {
        try {
            setCertificates(builder,
                    context.getAssets().open("SLLKey/zm_zone_key.crt"),
                    context.getAssets().open("SLLKey/zm_gamezone_key.crt"),
                    context.getAssets().open("SLLKey/bigdata_statistics.cer"));
        } catch (IOException exp) {
            DyLog.d("" + exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * 在okhttp创建的时候设置主机名校验：主机名与证书链都按系统默认方式校验，
     * trustAbleIpSet中记录的host不会跳过主机名校验
     *
     * @param builder
     */
    public static void initSelfSslFilter(OkHttpClient.Builder builder) {

        DyLog.d("initSelfSslFilter");

        // Passing null key and trust managers to init makes the context use the platform's default
        // key material and trust store, so the shared client checks certificate chains against the
        // system roots as a plain client would.
        SSLContext ssl = null;
        try {
            ssl = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException exp) {
            DyLog.d("NoSuchAlgorithmException " + exp.getMessage());
        }
        try {
            // 传入null时使用系统默认的证书校验
            ssl.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            DyLog.d("KeyManagementException" + e.getMessage());
        }
        // The verifier adds logging around OkHttp's default hostname check and returns the same
        // verdict; an empty hostname is refused before that check.
        builder.sslSocketFactory(ssl.getSocketFactory()).hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {

                if (TextUtils.isEmpty(hostname)) {
                    return false;
                }

                boolean isTrust = OkHostnameVerifier.INSTANCE.verify(hostname, session);

                DyLog.d("okhttp verify default hostname:" + hostname + " isTrust:" + isTrust);
                if (isTrust) {
                    return true;
                }
                DyLog.d("okhttp verify failed hostname:" + hostname);
                return false;
            }
        });
    }

    public static String getUrlBaseDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String tempUrl = "";
        String tempLowerUrl = url.toLowerCase();
        String baseDomain = "https://";
        if (tempLowerUrl.startsWith("http://")) {
            tempUrl = url.substring("http://".length());
            baseDomain = "http://";
        } else if (tempLowerUrl.startsWith("https://")) {
            tempUrl = url.substring("https://".length());
            baseDomain = "https://";
        } else {
            tempUrl = url;
        }
        int pos = tempUrl.indexOf('/');
        if (pos < 0) {
            DyLog.d("domain illegal");
            return "";
        } else {
            baseDomain += tempUrl.substring(0, pos + 1);
        }
        return baseDomain;

    }

    /**
     * Builds a separate client for each call with 2 s connect and read timeouts, so it fails
     * faster than the shared client and can run before init. It uses a plain client's default TLS
     * setup, not the one from initSelfSslFilter, and the "Connection: close" header asks the
     * server not to keep the socket open.
     */
    public static String getStrOrNullByNewClient(String url) {
        OkHttpClient client2 = new OkHttpClient();
        OkHttpClient.Builder builder = client2.newBuilder();
        builder.connectTimeout(2000, TimeUnit.MILLISECONDS);
        builder.readTimeout(2000, TimeUnit.MILLISECONDS);
        OkHttpClient clientnew = builder.build();
        Request request = null;
        try {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "close")
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil getByKey Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null)
            return null;
        try {
            Response response = clientnew.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url);
        }
        return null;
    }

    /**
     * Queued multipart form upload: params become text fields, and each file becomes a binary part
     * named "files". The outcome is only logged: the reply is parsed as JSON, any "code" other
     * than 1 logs its "msg", and the files are kept either way; a malformed URL is logged and
     * nothing is sent.
     */
    public static void uploadNormalLog(String url, Map<String, String> params, ArrayList<File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        for (File file : files) {
            builder.addFormDataPart("files", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        RequestBody requestBody = builder.build();
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil uploadNormalLog Exceotion:" + e.getMessage() + " url:" + url);
            return;
        }
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DyLog.e("LogUploader.uploadNormalLog upload crash log catchIOExp: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read whatever the status, so an error page that is not JSON ends
                    // in the JSONException log.
                    String res = response.body().string();
                    DyLog.debug("OKHttpUtil, upload log, onResponse, res=" + res);
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        int code = jsonObject.getInt("code");

                        if (code != 1) {
                            DyLog.e("LogUploader upload crash log fail: " + jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DyLog.e("LogUploader upload crash log catchJSONExp: " + e.getMessage());
                    }

                }
            });
        } catch (OutOfMemoryError exp1) {

        } catch (NoSuchElementException e) {

        }
    }

    /**
     * Passes its arguments straight to uploadSimpleFile.
     */
    public static void uploadLogFile(String url, Map<String, String> params, File file) {
        uploadSimpleFile(url, params, file);
    }

    /**
     * 上传功能
     * @param url
     */
    public static void uploadSimpleFile(String url, Map<String, String> params, File file) {
        // Sends the file as the raw request body, not as multipart. BuglyConfig.sIsUploadFailed
        // records the outcome: true for a bad URL, a network error, a non-2xx reply or an enqueue
        // error, and false after a 2xx, when the local file is also deleted. Except for a bad URL,
        // the flag is set later on a worker thread, so reading it right after this call may still
        // show the previous upload's value.
        Request request;
        //新建一个RequestBody
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(fileBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil uploadLogFile Exception:" + e.getMessage() + " url:" + url);
            BuglyConfig.sIsUploadFailed = true;
            return;
        }

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DyLog.e("LogUploader.uploadLogFile upload crash log catchIOExp: " + e.getMessage());
                    BuglyConfig.sIsUploadFailed = true;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is consumed before the status check, even though only the status
                    // decides the result.
                    String ret = response.body().string();
                    if (response.isSuccessful()) {
                        DyLog.d("LogUploader upload crash log success");
                        file.delete();
                        BuglyConfig.sIsUploadFailed = false;
                    } else {
                        DyLog.e("LogUploader upload crash log fail");
                        BuglyConfig.sIsUploadFailed = true;
                    }
                    DyLog.i("isUploadFailed " + BuglyConfig.sIsUploadFailed);
                }
            });
        } catch (OutOfMemoryError exp1) {
            BuglyConfig.sIsUploadFailed = true;
        } catch (NoSuchElementException e) {
            BuglyConfig.sIsUploadFailed = true;
        }

    }

    /**
     * headerMap entries become multipart text fields, not HTTP headers, and each file goes into a
     * part named "file". On a 2xx every file in fileList is deleted; otherwise nothing changes and
     * the result is only logged.
     */
    public static void uploadFile(String url, Map<String, String> headerMap, final ArrayList<File> fileList) {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        for (File file : fileList) {
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }

        MultipartBody multiBody = builder.build();

        Request requestObject = null;
        try {
            requestObject = new Request.Builder()
                    .url(url)
                    .post(multiBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil uploadLogFile Exception:" + e.getMessage() + " url:" + url);
        }

        if (null == requestObject) {
            return;
        }

        try {
            client.newCall(requestObject).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DyLog.e("LogUploader.uploadLogFile upload crash log catchIOExp: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String ret = response.body().string();
                    if (response.isSuccessful()) {
                        DyLog.d("LogUploader upload crash log success");
                        for (File tmpFile : fileList) {
                            tmpFile.delete();
                        }
                    } else {
                        DyLog.e("LogUploader upload crash log fail");
                    }
                }
            });
        } catch (OutOfMemoryError exp1) {

        } catch (NoSuchElementException e) {

        }
    }

    /**
     * Multipart upload with the files in parts named "picfiles"; success is decided by the JSON
     * field "ret" in the reply, not by the HTTP status. When "ret" is true every file is deleted,
     * and when it is false the "info" text is logged; a reply without "ret", or one that is not
     * JSON, only logs the JSONException.
     */
    public static void uploadPictureZipFile(String url, Map<String, String> params, final ArrayList<File> fileList) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        for (File file : fileList) {
            builder.addFormDataPart("picfiles", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        RequestBody requestBody = builder.build();
        Request request;
        try {
            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil uploadLogFile Exception:" + e.getMessage() + " url:" + url);
            return;
        }
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DyLog.e("LogUploader.uploadLogFile upload crash log catchIOExp: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        boolean ret = jsonObject.getBoolean("ret");

                        if (ret) {
                            for (File file : fileList) {
                                file.delete();
                            }
                        } else {
                            DyLog.e("LogUploader upload crash log fail(" + ret + "): " + jsonObject.getString("info"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DyLog.e("LogUploader upload crash log catchJSONExp: " + e.getMessage());
                    }

                }
            });
        } catch (OutOfMemoryError exp1) {

        } catch (NoSuchElementException e) {

        }
    }

    /**
     * 使用新的client进行post通信
     *
     * @param url
     * @param postMap
     * @param callback
     */
    public static void postInEnqueueByNewClient(final String url, HashMap<String, String> postMap, final OkHttpResponseCallBack callback) {
        // Same form POST and callback rules as postInEnqueue, but sent through a client built for
        // this call, with 2 s timeouts and "Connection: close", so it does not need init.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> item : postMap.entrySet()) {
            builder.add(item.getKey(), item.getValue());
        }
        FormBody formBody = builder.build();

        Request request = null;
        try {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "close")
                    .post(formBody)
                    .build();
        } catch (Exception e) {
            DyLog.e("OkHttpUtil postInEnqueueByNewClient Exceotion:" + e.getMessage() + " url:" + url);
        }
        if (request == null) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        // A new client for each call shares no connections with the shared client; the 2 s limits
        // apply to connecting and to each read.
        OkHttpClient client2 = new OkHttpClient();
        OkHttpClient.Builder builderNew = client2.newBuilder();
        builderNew.connectTimeout(2000, TimeUnit.MILLISECONDS);
        builderNew.readTimeout(2000, TimeUnit.MILLISECONDS);
        OkHttpClient clientNew = builderNew.build();
        try {
            clientNew.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (null == callback) {
                        return;
                    }
                    String rst = "";
                    boolean isSuccess = false;
                    if (response.isSuccessful()) {
                        try {
                            rst = response.body().string();
                            isSuccess = true;
                        } catch (IOException e) {
                            rst = "";
                        }
                    }
                    if (isSuccess) {
                        callback.onSuccess(rst, url);
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } catch (NoSuchElementException | OutOfMemoryError exp1) {
            if (null != callback) {
                callback.onFailure();
            }
        }
    }


    public static void pushTrustAbleIp(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress)) {
            throwIpAddressError(ipAddress);
            return;
        }
        String trustIp = "";
        if (ipAddress.startsWith("https://")) {
            if (ipAddress.length() <= 8) {
                throwIpAddressError(ipAddress);
                return;
            }
            trustIp = ipAddress.substring(8);
        } else {
            trustIp = ipAddress;
        }

        if (trustIp.startsWith("http://")) {
            if (trustIp.length() <= 7) {
                throwIpAddressError(trustIp);
                return;
            }
            trustIp = trustIp.substring(7);
        }
        int pos = trustIp.indexOf(':');
        // Because the test is pos > 0, not pos >= 0, a string that starts with ':' is stored
        // unchanged.
        if (pos > 0) {
            trustIp = trustIp.substring(0, pos);
        }
        DyLog.d("OkhttpUtil pusTrustAbleIp:" + trustIp);
        trustAbleIpSet.add(trustIp);
    }

    /**
     * Logs and then always throws, so callers never get past it.
     */
    private static void throwIpAddressError(String ipAddress) {
        DyLog.e("OkhttpUtil throwIpAddressError " + ipAddress);
        throw new RuntimeException("error ipAddress " + ipAddress);
    }


    /**
     * Blocking POST whose body is the byte arrays written one after another in list order, under
     * the given content type. Returns the body of a 2xx reply and null otherwise; IO errors are
     * dropped without logging.
     */
    public static String uploadImageByteData(String url, final List<byte[]> byteDataList, final String contentType) {
        // contentLength is not overridden, so OkHttp sees an unknown length (-1) and sends the
        // body chunked; writeTo can run again if the call is retried, and it then writes the same
        // arrays again.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                for (byte[] tmpDataArr : byteDataList)
                    bufferedSink.write(tmpDataArr);
            }
        };
        // Unlike most helpers here, building the request is not wrapped in a try, so a malformed
        // url throws to the caller.
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                return (null != response.body()) ? response.body().string() : null;
            }
        } catch (IOException e) {
        } catch (NoSuchElementException e) {
            DyLog.e("OkHttpUtil NoSuchElementException Url:" + url);
        }
        return null;
    }


}
