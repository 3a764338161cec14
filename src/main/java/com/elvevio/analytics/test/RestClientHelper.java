/*
 * Sends analytics events to a remote HTTP service and reads query, funnel, count and dashboard
 * results back, all as JSON POSTs through one shared OkHttp client and Gson instance. init() must
 * run first: it enables posting and builds Gson, a cached thread pool and the HTTP client, and the
 * request methods call getClient() and run() without null checks. Events go through postEvent,
 * which builds its request inside a Runnable that runs either on the pool or on the caller's
 * thread, and updates the shared posted and error counters. analyticsCsv pages through queryEvent
 * and streams rows to an OutputStream through a caller-supplied CsvHelper. All configuration lives
 * in mutable static fields, some read per request and some only when the client is built.
 */
package com.elvevio.analytics.test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.elvevio.analytics.entiry.AnalyticsEvent;
import com.elvevio.analytics.pojo.AnalyticsDash;
import com.elvevio.analytics.pojo.AnalyticsFunnelMis;
import com.elvevio.analytics.pojo.AnalyticsQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestClientHelper {

    private static final Logger logger = Logger.getLogger(RestClientHelper.class.getName());

    /**
     * Base URL that every endpoint path is appended to, so a value ending in a slash would yield a
     * double slash in each request URL.
     */
    private static String serverDomain = "https://api-uat.analytics.example";
    private static String apiKey = "API_KEY_PLACEHOLDER";
    private static String apiUser = "TEST_BACKEND";
    private static String productName = "Test";
    /**
     * Null until initOkHttp or setClient runs; every request method dereferences it directly.
     */
    private static OkHttpClient client = null;
    private static boolean useDummyTrust = false; //DO NOT Use it in PRODUCTION
    /**
     * These two fields are filled only by makeDummyTrustManagerX509 and are set back to null by
     * initOkHttp when the dummy-trust flag is off.
     */
    private static TrustManager[] trustManagers = null;
    private static SSLSocketFactory sslSocketFactory = null;

    private static ExecutorService executor = null;
    private static String proxyHost;
    /**
     * Read only when proxyHost is non-null at the time initOkHttp runs.
     */
    private static int proxyPort = 8080;
    private static Authenticator proxyAuthenticator;
    private static boolean debug = false;

    private static boolean reqAsyncAtAnalyticsServer = true;

    /**
     * False until init() or setEnabled(true), so postEvent does nothing before then.
     */
    private static boolean enabled = false;

    /**
     * AtomicLong because postEvent tasks update these from pool threads concurrently.
     */
    private static AtomicLong errorCount = new AtomicLong();
    private static AtomicLong postedCount = new AtomicLong();

    /**
     * Fills in the default product name when the event has none, then hands off to the
     * three-argument overload with sync false, so the post runs on the thread pool and this call
     * returns before the request is sent.
     */
    public static void postEvent(AnalyticsEvent event, String operation) {
        if (!enabled) {
            return;
        }
        if (event.getProductName() == null) {
            event.setProductName(productName);
        }

        if (isDebug()) {
            logger.log(Level.INFO, "{0} {1} {2}", new Object[]{operation, event.getEventTxnId(), event.getEventName()});
        }
        postEvent(event, operation, false);
    }

    /**
     * With sync false the Runnable is submitted to the executor, so init() or initThreadPool()
     * must have run; with sync true it runs on the calling thread, and the call returns only after
     * the response arrives or the request fails.
     */
    public static void postEvent(final AnalyticsEvent event, final String operation, boolean sync) {
        if (!enabled) {
            return;
        }
        // The caller's event is changed in place, so the default product name stays on it after
        // the call.
        if (event.getProductName() == null) {
            event.setProductName(productName);
        }

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Body, URL and headers are built when the task runs, not when it is queued, so a
                // change to the server domain, key or user between submit and execution applies to
                // events still waiting in the pool.
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, toJson(event));
                // The operation becomes the last path segment, e.g. operation "save" posts to
                // serverDomain + "/analytics-event/save"; the x-async header carries the flag as
                // the text true or false.
                Request request = new Request.Builder()
                        .url(getServerDomain() + "/analytics-event/" + operation)
                        .post(body)
                        .addHeader("x-api-key", getApiKey())
                        .addHeader("x-api-user", getApiUser())
                        .addHeader("x-async", reqAsyncAtAnalyticsServer + "")
                        .addHeader("content-type", "application/json")
                        .addHeader("cache-control", "no-cache")
                        .build();

                long stime = System.currentTimeMillis();
                try {
                    // execute() blocks the current thread, which in async mode is a pool thread,
                    // for up to the client's timeouts.
                    Response response = getClient().newCall(request).execute();
                    long etime = System.currentTimeMillis() - stime;
                    if (response.isSuccessful()) {
                        String resbody = response.body().string();
                        if (isDebug()) {
                            logger.log(Level.INFO, "ok time {0} ms {1} {2} resbody: {3}", new Object[]{etime, operation, event.getEventTxnId(), resbody});
                        }
                    } else {
                        String errorBodyString = response.code() + "; " + response.message() + "; " + response.body().string();
                        logger.log(Level.WARNING, "error time {0} ms {1} {2} resbody: {3}", new Object[]{etime, operation, event.getEventTxnId(), errorBodyString});
                    }
                    // Counts every request that got any HTTP response, including non-2xx ones,
                    // which are only logged; only an IOException such as a timeout or refused
                    // connection increments the error counter instead.
                    postedCount.incrementAndGet();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "We had error [" + event.getEventTxnId() + "]: " + e, e);
                    errorCount.incrementAndGet();
                }
            }
        };

        if (!sync) {
            run(r);
        } else {
            r.run();
        }
    }

    /**
     * Sends the query and decodes the JSON array of events, returning null on a non-2xx status or
     * an IOException; analyticsCsv relies on that null to detect a failed page. It ignores the
     * enabled flag and, unlike postEvent, rejects a null product name rather than filling in the
     * default.
     */
    public static List<AnalyticsEvent> queryEvent(AnalyticsQuery eventQuery) {
        if (eventQuery == null) {
            throw new IllegalArgumentException("AnalyticsQuery needs to be passed!");
        }
        if (eventQuery.getProductName() == null) {
            throw new IllegalArgumentException("productName needs to be passed!");
        }
        if (isDebug()) {
            logger.log(Level.INFO, "{0} {1} {2}/analytics-event/query", new Object[]{eventQuery.getEventName(), eventQuery.getProductName(), getServerDomain()});
        }
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, toJson(eventQuery));
        Request request = new Request.Builder()
                .url(getServerDomain() + "/analytics-event/query")
                .post(body)
                .addHeader("x-api-key", getApiKey())
                .addHeader("x-api-user", getApiUser())
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        long stime = System.currentTimeMillis();
        try {
            Response response = getClient().newCall(request).execute();
            long etime = System.currentTimeMillis() - stime;
            if (response.isSuccessful()) {
                String resbody = response.body().string();
                if (isDebug()) {
                    logger.log(Level.INFO, "ok time {0} ms {1}  resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), resbody});
                }

                // gson is read directly here, yet is non-null because toJson above creates it when
                // missing; the anonymous TypeToken keeps the List element type that a plain class
                // literal would lose.
                return gson.fromJson(resbody, new TypeToken<List<AnalyticsEvent>>() {}.getType());
            } else {
                String errorBodyString = response.code() + "; " + response.message() + "; " + response.body().string();
                logger.log(Level.WARNING, "error time {0} ms {1} resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), errorBodyString});
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "We had error [" + eventQuery.getEventTxnId() + "]: " + e, e);
        }
        return null;
    }

    /**
     * Same checks, headers and failure handling as queryEvent, against the funnel-mis endpoint,
     * decoding a list of funnel rows; null means the request failed.
     */
    public static List<AnalyticsFunnelMis> funnelMis(AnalyticsQuery eventQuery) {
        if (eventQuery == null) {
            throw new IllegalArgumentException("AnalyticsQuery needs to be passed!");
        }
        if (eventQuery.getProductName() == null) {
            throw new IllegalArgumentException("productName needs to be passed!");
        }
        if (isDebug()) {
            logger.log(Level.INFO, "{0} {1}", new Object[]{eventQuery.getProductName(), eventQuery.getFunnelId()});
        }
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, toJson(eventQuery));
        Request request = new Request.Builder()
                .url(getServerDomain() + "/analytics-event/funnel-mis")
                .post(body)
                .addHeader("x-api-key", getApiKey())
                .addHeader("x-api-user", getApiUser())
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        long stime = System.currentTimeMillis();
        try {
            Response response = getClient().newCall(request).execute();
            long etime = System.currentTimeMillis() - stime;
            if (response.isSuccessful()) {
                String resbody = response.body().string();
                if (isDebug()) {
                    logger.log(Level.INFO, "ok time {0} ms resbody: {1}", new Object[]{etime, resbody});
                }

                return gson.fromJson(resbody, new TypeToken<List<AnalyticsFunnelMis>>() {}.getType());
            } else {
                String errorBodyString = response.code() + "; " + response.message() + "; " + response.body().string();
                logger.log(Level.WARNING, "error time {0} ms {1} resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), errorBodyString});
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "We had error [" + eventQuery.getEventTxnId() + "]: " + e, e);
        }
        return null;
    }

    /**
     * Returns count, or -1 when the request fails
     */
    public static long countMis(AnalyticsQuery eventQuery) {
        // Every non-2xx answer and every IOException leaves this at -1; a success body that is not
        // a plain decimal number makes Long.parseLong throw NumberFormatException out of the
        // method, since only IOException is caught.
        long result = -1;
        if (eventQuery == null) {
            throw new IllegalArgumentException("AnalyticsQuery needs to be passed!");
        }
        if (eventQuery.getProductName() == null) {
            throw new IllegalArgumentException("productName needs to be passed!");
        }
        if (isDebug()) {
            logger.log(Level.INFO, "{0} {1} {2}/analytics-event/count-mis", new Object[]{eventQuery.getEventName(), eventQuery.getProductName(), getServerDomain()});
        }
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, toJson(eventQuery));
        Request request = new Request.Builder()
                .url(getServerDomain() + "/analytics-event/count-mis")
                .post(body)
                .addHeader("x-api-key", getApiKey())
                .addHeader("x-api-user", getApiUser())
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        long stime = System.currentTimeMillis();
        try {
            Response response = getClient().newCall(request).execute();
            long etime = System.currentTimeMillis() - stime;
            if (response.isSuccessful()) {
                String resbody = response.body().string();
                result = Long.parseLong(resbody);
                if (isDebug()) {
                    logger.log(Level.INFO, "ok time {0} ms {1} resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), resbody});
                }
            } else {
                String errorBodyString = response.code() + "; " + response.message() + "; " + response.body().string();
                logger.log(Level.WARNING, "error time {0} ms {1} resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), errorBodyString});
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "We had error [" + eventQuery.getEventTxnId() + "]: " + e, e);
        }
        return result;
    }

    /**
     * @param duration value sent in the X-Time header
     */
    public static AnalyticsDash dashBoard(AnalyticsQuery eventQuery, String duration) {
        if (eventQuery == null) {
            throw new IllegalArgumentException("AnalyticsQuery needs to be passed!");
        }
        // Unlike the other query methods a missing product name is replaced by the configured
        // default, and eventQuery keeps that value after the call.
        if (eventQuery.getProductName() == null) {
            eventQuery.setProductName(productName);
        }
        if (isDebug()) {
            logger.log(Level.INFO, "{0} {1} {2}/analytics-event/dash", new Object[]{eventQuery.getEventName(), eventQuery.getProductName(), getServerDomain()});
        }
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, toJson(eventQuery));
        // The detail header is always true for this endpoint, and the reply is decoded as one
        // AnalyticsDash object rather than a list; null is returned on any failure.
        Request request = new Request.Builder()
                .url(getServerDomain() + "/analytics-event/dash")
                .post(body)
                .addHeader("x-api-key", getApiKey())
                .addHeader("x-api-user", getApiUser())
                .addHeader("X-Time", duration)
                .addHeader("X-Detail-Req", "true")
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();
        long stime = System.currentTimeMillis();
        try {
            Response response = getClient().newCall(request).execute();
            long etime = System.currentTimeMillis() - stime;
            if (response.isSuccessful()) {
                String resbody = response.body().string();
                if (isDebug()) {
                    logger.log(Level.INFO, "ok time {0} ms {1}  resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), resbody});
                }

                return gson.fromJson(resbody, AnalyticsDash.class);
            } else {
                String errorBodyString = response.code() + "; " + response.message() + "; " + response.body().string();
                logger.log(Level.WARNING, "error time {0} ms {1} resbody: {2}", new Object[]{etime, eventQuery.getEventTxnId(), errorBodyString});
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "We had error [" + eventQuery.getEventTxnId() + "]: " + e, e);
        }
        return null;
    }

    /**
     * Returns true for every host name; it is installed only when the dummy-trust flag is set at
     * the time initOkHttp runs.
     */
    private static HostnameVerifier dummyHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Builds all components from the current static settings, so the server URL, proxy and trust
     * flag must be set before this call; domain, key and user are read per request, while proxy
     * and trust changes need another initOkHttp.
     */
    public static void init() throws Exception {
        setEnabled(true);
        initGson();
        initThreadPool();
        initOkHttp();
    }

    /**
     * Queues the task; executor is null before initThreadPool, and after waitTillDone has shut it
     * down it refuses new tasks.
     */
    public static void run(Runnable r) {
        executor.submit(r);
    }

    /**
     * Shuts the pool so no new tasks are accepted, then waits in rounds of the given length until
     * all queued posts finish; with 2 and posts needing 5 minutes it prints Done false twice, then
     * Done true.
     */
    public static void waitTillDone(int minutes) throws Exception {
        System.out.println("Waiting for Example Analytics to be posted..");
        executor.shutdown();
        do {
            executor.awaitTermination(minutes, TimeUnit.MINUTES);
            System.out.println("Done " + executor.isTerminated());
        } while (!executor.isTerminated());
        System.out.println("Done Example Anlytics posting");
    }

    public static void initThreadPool() {
        // A cached pool creates threads on demand with no fixed upper bound, so a burst of async
        // posts can start many threads at once.
        executor = Executors.newCachedThreadPool();
        // At JVM exit the hook runs waitTillDone(2) so queued events are still sent before the
        // process ends; each call of this method registers another hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    waitTillDone(2);
                } catch (Exception ex) {
                    System.out.println("Error: " + ex);
                }
            }
        });
    }

    public static void initOkHttp() throws Exception {
        logger.log(Level.INFO, "Url: {0}", getServerDomain());
        // Connect and write time out after 30 seconds and reads after 90, which bounds how long a
        // blocked pool thread or caller waits.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS);
        if (isUseDummyTrust()) {
            makeDummyTrustManagerX509();
        } else {
            // Clearing both fields means a later run with the flag off returns to the platform's
            // default certificate checks even after an earlier run with it on.
            trustManagers = null;
            sslSocketFactory = null;
        }
        X509TrustManager trustManagerX509 = null;
        if (null != trustManagers) {
            // Only the first entry is used; makeDummyTrustManagerX509 fills the array with exactly
            // one X509TrustManager.
            trustManagerX509 = (X509TrustManager) trustManagers[0];
        }
        if (trustManagerX509 != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManagerX509);
        } else if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory);
        }
        if (isUseDummyTrust()) {
            builder.hostnameVerifier(dummyHostnameVerifier);
        }
        // Proxy port and authenticator take effect only with a non-null host; without one NO_PROXY
        // forces direct connections, so JVM-wide proxy settings are not consulted.
        if (getProxyHost() != null) {
            logger.log(Level.INFO, "Using proxy : {0}:{1}", new Object[]{getProxyHost(), getProxyPort()});
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(), getProxyPort())));
            if (proxyAuthenticator != null) {
                builder.proxyAuthenticator(proxyAuthenticator);
            }
        } else {
            builder.proxy(Proxy.NO_PROXY);
        }
        setClient(builder.build());
    }

    /**
     * Fills trustManagers and sslSocketFactory with a TLS context whose single trust manager
     * accepts any chain, since both check methods return without throwing, and lists no accepted
     * issuers; the empty KeyManager array offers no client certificate.
     */
    private static void makeDummyTrustManagerX509() throws Exception {

        // Create a trust manager that does not validate certificate chains
        SSLContext sslContext = SSLContext.getInstance("TLS");
        trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }
        }};
        // Install the all-trusting trust manager
        sslContext.init(new KeyManager[0], trustManagers, new SecureRandom());
        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Null until initGson or the first toJson call; shared by every method for both encoding
     * requests and decoding replies.
     */
    private static Gson gson = null;

    public static void initGson() {
        // Dates go through the adapter below, and HTML escaping is off so characters such as <, >,
        // & and = in event fields are written literally instead of as unicode escapes.
        setGson(new GsonBuilder().registerTypeAdapter(Date.class, new gsonUTCdateAdapter()).disableHtmlEscaping().create());
    }

    /**
     * Lazily creates Gson when init() was skipped, which is also what makes the later fromJson
     * calls in the query methods find a non-null instance.
     */
    public static String toJson(Object object) {
        if (getGson() == null) {
            initGson(); //JIC Fallback just in case!
        }
        return getGson().toJson(object);
    }

    /**
     * Returns whatever client was last built or set; the request methods call newCall on it with
     * no null check.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Lets callers install their own client in place of initOkHttp; requests already running keep
     * the client they started with.
     */
    public static void setClient(OkHttpClient aClient) {
        client = aClient;
    }

    /**
     * A Date is written as date, T, time with milliseconds, then the numeric offset of the JVM
     * default time zone, e.g. +0100; parse accepts that same form.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * SimpleDateFormat keeps internal state during format and parse, and both adapter methods are
     * synchronized while they use the shared formatter.
     */
    static class gsonUTCdateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        public gsonUTCdateAdapter() {
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(sdf.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                // Any failure, including a JSON element that is not a string, is rethrown as
                // JsonParseException so Gson aborts the whole fromJson call.
                return sdf.parse(jsonElement.getAsString());
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * @return the gson
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * @param aGson the gson to set
     */
    public static void setGson(Gson aGson) {
        gson = aGson;
    }

    /**
     * @return the serverDomain
     */
    public static String getServerDomain() {
        return serverDomain;
    }

    /**
     * @param aServerDomain the serverDomain to set
     */
    public static void setServerDomain(String aServerDomain) {
        serverDomain = aServerDomain;
    }

    /**
     * @return the apiKey
     */
    public static String getApiKey() {
        return apiKey;
    }

    /**
     * @param aApiKey the apiKey to set
     */
    public static void setApiKey(String aApiKey) {
        apiKey = aApiKey;
    }

    /**
     * @return the apiUser
     */
    public static String getApiUser() {
        return apiUser;
    }

    /**
     * @param aApiUser the apiUser to set
     */
    public static void setApiUser(String aApiUser) {
        apiUser = aApiUser;
    }

    /**
     * @return the debug
     */
    public static boolean isDebug() {
        // When true, each request logs its timing and the full response body at INFO; warnings for
        // failures are logged either way.
        return debug;
    }

    /**
     * @param aDebug the debug to set
     */
    public static void setDebug(boolean aDebug) {
        debug = aDebug;
    }

    /**
     * @return the productName
     */
    public static String getProductName() {
        return productName;
    }

    /**
     * @param aProductName the productName to set
     */
    public static void setProductName(String aProductName) {
        // Used only as the default for events and dashboard queries whose product name is null;
        // queryEvent, funnelMis and countMis reject a null name instead.
        productName = aProductName;
    }

    /**
     * @return the proxyHost
     */
    public static String getProxyHost() {
        return proxyHost;
    }

    /**
     * @param aProxyHost the proxyHost to set
     */
    public static void setProxyHost(String aProxyHost) {
        // Read only by initOkHttp, so a new value needs another initOkHttp or init call to take
        // effect.
        proxyHost = aProxyHost;
    }

    /**
     * @return the proxyPort
     */
    public static int getProxyPort() {
        return proxyPort;
    }

    /**
     * @param aProxyPort the proxyPort to set
     */
    public static void setProxyPort(int aProxyPort) {
        proxyPort = aProxyPort;
    }

    /**
     * @return the proxyAuthenticator
     */
    public static Authenticator getProxyAuthenticator() {
        return proxyAuthenticator;
    }

    /**
     * @param aProxyAuthenticator the proxyAuthenticator to set
     */
    public static void setProxyAuthenticator(Authenticator aProxyAuthenticator) {
        proxyAuthenticator = aProxyAuthenticator;
    }

    /**
     * @return the reqAsyncAtAnalyticsServer
     */
    public static boolean isReqAsyncAtAnalyticsServer() {
        return reqAsyncAtAnalyticsServer;
    }

    /**
     * @param aReqAsyncAtAnalyticsServer the reqAsyncAtAnalyticsServer to set
     */
    public static void setReqAsyncAtAnalyticsServer(boolean aReqAsyncAtAnalyticsServer) {
        // Sent as the x-async header on each event post; the query methods do not send it.
        reqAsyncAtAnalyticsServer = aReqAsyncAtAnalyticsServer;
    }

    /**
     * Supplies the text of each CSV line; analyticsCsv encodes each returned string as UTF-8 and
     * appends CRLF, so implementations return lines without a line ending.
     */
    public static interface CsvHelper {

        public String getNoRecordsRow();

        public String getTitle(AnalyticsQuery eventQuery);

        public String getHeader(List<AnalyticsEvent> result, boolean isGeneric);

        public String generateCSVRow(AnalyticsEvent res, boolean isGeneric);
    }

    /**
     * @return the errorCount
     */
    public static long getErrorCount() {
        // Counts only IOExceptions from event posts; non-2xx answers are logged but counted as
        // posted.
        return errorCount.longValue();
    }

    /**
     * Reset counter
     */
    public static void resetErrorCount() {
        // Resetting while async posts are still running lets their later failures count toward the
        // new total.
        errorCount.set(0);
    }

    /**
     * @return the postedCount
     */
    public static long getPostedCount() {
        return postedCount.longValue();
    }

    /**
     * reset - just like error count
     */
    public static void resetPostedCount() {
        postedCount.set(0);
    }

    /**
     * @throws IOException when a page can't be fetched or written; the rows written before stay in out
     */
    public static void analyticsCsv(AnalyticsQuery eventQuery, OutputStream out, CsvHelper csvHelper, boolean isGeneric, final int limit) throws IOException {
        //Iterate via offset so we dont consume a lot of memory
        int offset = 0;
        // eventQuery is changed in place and is left holding the limit and offset of the last page
        // fetched.
        eventQuery.setLimit(limit + 1); //fetch one extra record to know whether another page follows
        eventQuery.setOffset(offset);
        // This first query runs outside the try, so an IllegalArgumentException from it is not
        // logged here, while a null result, meaning a failed request, is turned into an
        // IOException inside the try.
        List<AnalyticsEvent> result = queryEvent(eventQuery);

        try {
            if (result == null) {
                throw new IOException("Query failed at offset " + offset);
            }
            // An empty first page writes only the no-records row, with no title or header.
            if (result.isEmpty()) {
                out.write(csvHelper.getNoRecordsRow().getBytes("utf-8"));
                out.write("\r\n".getBytes("utf-8"));
                out.flush();
            } else {
                int listSize = result.size();
                int lim = listSize;
                boolean hasNext = false;
                // With limit 100 a first page of 101 rows sets hasNext and writes rows 0 to 99;
                // the next page at offset 100 returning 60 rows clears hasNext, writes all 60 and
                // ends with 160 rows.
                if (listSize > limit) {
                    hasNext = true;
                    lim = limit;
                }
                // Title and header are written once, and the header is built from the first page's
                // rows only.
                out.write(csvHelper.getTitle(eventQuery).getBytes("utf-8"));
                out.write("\r\n".getBytes("utf-8"));

                out.write(csvHelper.getHeader(result, isGeneric).getBytes("utf-8"));
                out.write("\r\n".getBytes("utf-8"));
                generateCSV(result, lim, out, csvHelper, isGeneric);
                while (hasNext) {
                    // Advancing by limit, not limit + 1, makes the extra row fetched last time the
                    // first row of this page, so no row is skipped or written twice.
                    offset = offset + limit;
                    eventQuery.setLimit(limit + 1); //fetch one extra record to know whether another page follows
                    eventQuery.setOffset(offset);
                    result = queryEvent(eventQuery);
                    if (result == null) {
                        throw new IOException("Query failed at offset " + offset);
                    }
                    listSize = result.size();
                    lim = listSize;
                    if (listSize > limit) {
                        hasNext = true;
                        lim = limit;
                    } else {
                        hasNext = false;
                    }
                    generateCSV(result, lim, out, csvHelper, isGeneric);
                }
            }
        } catch (Exception e) {
            // Logs and rethrows the same exception; the try body throws only IOException or
            // unchecked exceptions, so the rethrow fits the throws IOException clause.
            logger.log(Level.WARNING, "Error: " + e, e);
            throw e;
        }
    }

    /**
     * Writes the first lim rows, each followed by CRLF; lim leaves out the look-ahead row when a
     * page is full and must not exceed result.size().
     */
    private static void generateCSV(List<AnalyticsEvent> result, int lim, OutputStream out, CsvHelper csvHelper, boolean isGeneric) throws IOException {
        for (int i = 0; i < lim; i++) {
            AnalyticsEvent res = result.get(i);
            out.write(csvHelper.generateCSVRow(res, isGeneric).getBytes("utf-8"));
            out.write("\r\n".getBytes("utf-8"));
        }
    }

    /**
     * @return the enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * @param aEnabled the enabled to set
     */
    public static void setEnabled(boolean aEnabled) {
        // Only the postEvent overloads check this flag; the query, dashboard and CSV methods run
        // regardless.
        enabled = aEnabled;
    }

    /**
     * @return the useDummyTrust
     */
    public static boolean isUseDummyTrust() {
        return useDummyTrust;
    }

    /**
     * @param aUseDummyTrust the useDummyTrust to set
     */
    public static void setUseDummyTrust(boolean aUseDummyTrust) {
        // Read only by initOkHttp, so a change takes effect at the next initOkHttp or init call.
        useDummyTrust = aUseDummyTrust;
    }
}
