/*
 * Checks the transport settings of RestClientHelper against an okhttp MockWebServer. That server
 * replies with queued responses in order and records each request. One test routes requests
 * through an HTTP proxy that demands credentials with a 407. The other reaches an HTTPS server
 * whose certificate is self-signed, with dummy trust on and then off. Because these settings are
 * static, tearDown clears them after each test.
 */
package com.elvevio.analytics.test;

import com.elvevio.analytics.entiry.AnalyticsEvent;
import com.elvevio.analytics.pojo.AnalyticsQuery;

import java.net.InetAddress;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Reaching the server through an HTTP proxy that asks for credentials, and over TLS with a
 * self-signed certificate.
 */
public class RestClientHelperTransportTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Proxy host, authenticator and dummy trust are shared static settings, cleared here so
        // they cannot leak into other tests.
        RestClientHelper.setProxyHost(null);
        RestClientHelper.setProxyAuthenticator(null);
        RestClientHelper.setUseDummyTrust(false);
    }

    private static AnalyticsQuery query() {
        AnalyticsQuery query = new AnalyticsQuery();
        query.setProductName("Test");
        return query;
    }

    @Test
    public void proxyAuthenticatorAnswersA407() throws Exception {
        // The first reply is a 407 with a Basic challenge, which makes the client call the
        // authenticator. The retry gets "3", and the post then gets an id.
        server.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
        server.enqueue(new MockResponse().setBody("3"));
        server.enqueue(new MockResponse().setBody("Test:T1"));
        server.start(InetAddress.getLoopbackAddress(), 0);
        // This host is never looked up. With a proxy set, every request goes to the proxy with the
        // full URL in its request line.
        RestClientHelper.setServerDomain("http://analytics.test");
        RestClientHelper.setProxyHost("127.0.0.1");
        RestClientHelper.setProxyPort(server.getPort());
        // Answers the challenge by repeating the request with a Basic Proxy-Authorization header.
        RestClientHelper.setProxyAuthenticator((route, response) -> response.request().newBuilder()
                .header("Proxy-Authorization", Credentials.basic("user", "secret")).build());
        RestClientHelper.init();

        // The count of 3 comes from the retried request, so the 407 was answered transparently.
        assertEquals(3, RestClientHelper.countMis(query()));
        RestClientHelper.resetErrorCount();
        AnalyticsEvent event = new AnalyticsEvent();
        event.setEventTxnId("T1");
        RestClientHelper.postEvent(event, "add", true);
        assertEquals(0, RestClientHelper.getErrorCount());

        // Three requests were recorded: the count without credentials, its retry with them, then
        // the add, all in absolute form.
        RecordedRequest first = server.takeRequest();
        assertEquals("POST http://analytics.test/analytics-event/count-mis HTTP/1.1", first.getRequestLine());
        assertNull(first.getHeader("Proxy-Authorization"));
        assertEquals(Credentials.basic("user", "secret"), server.takeRequest().getHeader("Proxy-Authorization"));
        assertEquals("POST http://analytics.test/analytics-event/add HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void dummyTrustReachesASelfSignedServer() throws Exception {
        // A self-signed certificate whose subject alternative name matches the address the client
        // connects to.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // false serves TLS directly rather than acting as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("Test:T1"));
        server.enqueue(new MockResponse().setBody("[]"));
        // The third reply stays queued for the last post. That post fails at the handshake and
        // never takes it.
        server.enqueue(new MockResponse().setBody("Test:T1"));
        server.start(InetAddress.getLoopbackAddress(), 0);
        RestClientHelper.setServerDomain("https://127.0.0.1:" + server.getPort());
        RestClientHelper.setUseDummyTrust(true);
        // init() is called after each change of the trust setting.
        RestClientHelper.init();
        RestClientHelper.resetErrorCount();

        AnalyticsEvent event = new AnalyticsEvent();
        event.setEventTxnId("T1");
        RestClientHelper.postEvent(event, "add", true);
        assertEquals(0, RestClientHelper.getErrorCount());
        assertEquals("/analytics-event/add", server.takeRequest().getPath());
        // The "[]" reply is read as an empty list.
        assertTrue(RestClientHelper.queryEvent(query()).isEmpty());

        RestClientHelper.setUseDummyTrust(false);
        RestClientHelper.init();
        RestClientHelper.postEvent(event, "add", true);
        // Without dummy trust the self-signed certificate is rejected, which counts one error.
        assertEquals(1, RestClientHelper.getErrorCount());
    }
}
