/*
 * Runs RestClientHelper end to end against an in-memory AnalyticsServer, started on a free
 * loopback port for each test. The tests cover add, update and upsert posts, the warning and error
 * paths, and filtered, sorted and paged queries. They also cover counts, funnel rows, dashboard
 * figures and CSV export. RestClientHelper is set up through static setters and counters, so setUp
 * resets the domain, product, credentials and counters and calls init() before every test. Every
 * assertion on counts depends on that shared state starting fresh.
 */
package com.elvevio.analytics.test;

import com.elvevio.analytics.entiry.AnalyticsEvent;
import com.elvevio.analytics.pojo.AnalyticsDash;
import com.elvevio.analytics.pojo.AnalyticsFunnelMis;
import com.elvevio.analytics.pojo.AnalyticsQuery;
import com.elvevio.analytics.pojo.CustomerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.AnalyticsServer;

import static org.junit.Assert.*;

/**
 * RestClientHelper and ClientTest against the analytics server stand-in.
 */
public class RestClientHelperTest {

    /**
     * One minute in milliseconds, used to space event times apart.
     */
    private static final long MINUTE = 60000L;
    /**
     * A single timestamp for the whole test, so events posted "now" share one time and fall inside
     * the dashboard window.
     */
    private final long now = System.currentTimeMillis();
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back to build the domain.
        server = new AnalyticsServer(0);
        RestClientHelper.setServerDomain("http://127.0.0.1:" + server.getPort());
        RestClientHelper.setProductName("Test");
        RestClientHelper.setApiKey("key");
        RestClientHelper.setApiUser("user");
        // The counters are static, so they are cleared here. Otherwise posts from an earlier test
        // would change the asserted counts.
        RestClientHelper.resetErrorCount();
        RestClientHelper.resetPostedCount();
        RestClientHelper.init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Posts with "add" and true. Results are read straight after such calls, while the
     * two-argument calls below are followed by waitTillDone first.
     */
    private static AnalyticsEvent post(String txnId, String eventName, boolean status, long amount, long time) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setEventTxnId(txnId);
        event.setEventName(eventName);
        event.setStatus(status);
        event.setAmount(amount);
        event.setDateTime(new Date(time));
        RestClientHelper.postEvent(event, "add", true);
        return event;
    }

    private static AnalyticsQuery query() {
        AnalyticsQuery query = new AnalyticsQuery();
        query.setProductName("Test");
        return query;
    }

    @Test
    public void clientTestPostsTheSequenceAndPrintsTotals() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the printed totals can be checked. The finally
        // block restores it even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ClientTest.main(new String[]{RestClientHelper.getServerDomain()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Total Txn      : 7"));
        assertTrue(printed.toString().contains("Error Count    : 0"));
        // A query that holds only productName matches every stored event of product Test.
        assertEquals(6, RestClientHelper.queryEvent(query()).size());
        AnalyticsQuery iap = query();
        iap.setEventName("txn-iap");
        // The stored txn-iap event ends up failed and not intermediate, with the status value
        // IAP-RC-Failed.
        AnalyticsEvent stored = RestClientHelper.queryEvent(iap).get(0);
        assertFalse(stored.isStatus());
        assertFalse(stored.isIntermediate());
        assertEquals("IAP-RC-Failed", stored.getStatusValue());
    }

    @Test
    public void postEventStoresUnderProductAndTxnId() throws Exception {
        AnalyticsEvent event = post("T1", "login", true, 0, now);
        event.setStatusValue("updated");
        // update replaces the stored event under the same id, so the query below sees "updated".
        RestClientHelper.postEvent(event, "update");
        AnalyticsEvent other = new AnalyticsEvent();
        other.setEventTxnId("T2");
        RestClientHelper.postEvent(other, "upsert");
        // Three posts in all. waitTillDone runs before the counts and stored events are read.
        RestClientHelper.waitTillDone(1);

        assertEquals(3, RestClientHelper.getPostedCount());
        List<AnalyticsEvent> stored = RestClientHelper.queryEvent(query());
        // T2 was posted with no date and is stamped on arrival, later than T1, so oldest-first
        // order puts T1 first.
        assertEquals("Test:T1", stored.get(0).getId());
        assertEquals("updated", stored.get(0).getStatusValue());
        // apiUser comes from the configured user, set in setUp, not from the event.
        assertEquals("user", stored.get(0).getApiUser());
        assertEquals("Test:T2", stored.get(1).getId());
    }

    @Test
    public void postErrorPaths() throws Exception {
        RestClientHelper.setEnabled(false);
        post("T0", "login", true, 0, now);
        RestClientHelper.init();
        // The post made while disabled was never stored, so the count is 0. After init() the later
        // posts in this test do reach the server.
        assertEquals(0, RestClientHelper.countMis(query()));

        List<LogRecord> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Listening on the logger named after RestClientHelper collects the warning that a refused
        // post logs.
        Logger logger = Logger.getLogger(RestClientHelper.class.getName());
        logger.addHandler(handler);
        try {
            post("T1", "login", true, 0, now);
            // A second add of the same id is refused with 409. It still counts as posted, logs one
            // warning whose fourth parameter starts with the status code, and adds no error.
            post("T1", "login", true, 0, now);
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(2, RestClientHelper.getPostedCount());
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getParameters()[3].toString().startsWith("409"));
        assertEquals(0, RestClientHelper.getErrorCount());

        int closedPort;
        // Opening and then closing a socket on port 0 gives a port that most likely has no
        // listener, so the next post cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RestClientHelper.setServerDomain("http://127.0.0.1:" + closedPort);
        post("T2", "login", true, 0, now);
        // A failed connection raises the error count and leaves the posted count at 2.
        assertEquals(1, RestClientHelper.getErrorCount());
        assertEquals(2, RestClientHelper.getPostedCount());
    }

    @Test
    public void queryEventFiltersSortsAndPages() {
        // Posted out of time order to show that results are sorted by date, not by arrival.
        post("T1", "login", true, 0, now - 2 * MINUTE);
        post("T3", "login", false, 0, now);
        post("T2", "login", true, 0, now - MINUTE);
        post("T4", "logout", true, 0, now);

        AnalyticsQuery query = query();
        query.setEventName("login");
        List<AnalyticsEvent> found = RestClientHelper.queryEvent(query);
        // The three login events, oldest first: T1 (two minutes ago), T2 (one minute ago), then
        // T3. T3's failed status does not exclude it.
        assertEquals(3, found.size());
        assertEquals("T1", found.get(0).getEventTxnId());
        assertEquals("T3", found.get(2).getEventTxnId());

        // Newest first gives T3, T2, T1; offset 1 with limit 1 leaves only T2.
        query.setSortByDateDesc(true);
        query.setLimit(1);
        query.setOffset(1);
        found = RestClientHelper.queryEvent(query);
        assertEquals(1, found.size());
        assertEquals("T2", found.get(0).getEventTxnId());
    }

    @Test
    public void queriesNeedAQueryAndAProductName() {
        try {
            // Each query method checks its argument before any request is sent, with these exact
            // messages.
            RestClientHelper.queryEvent(null);
            fail("null query");
        } catch (IllegalArgumentException e) {
            assertEquals("AnalyticsQuery needs to be passed!", e.getMessage());
        }
        try {
            RestClientHelper.queryEvent(new AnalyticsQuery());
            fail("no productName");
        } catch (IllegalArgumentException e) {
            assertEquals("productName needs to be passed!", e.getMessage());
        }
    }

    @Test
    public void countMisCountsTheMatchingEvents() {
        post("T1", "login", true, 0, now);
        post("T2", "login", false, 0, now);
        post("T3", "login", true, 0, now);
        AnalyticsQuery query = query();
        query.setStatus(true);
        query.setLimit(1);
        // The limit does not cap the count: two events have status true, so the result is 2.
        assertEquals(2, RestClientHelper.countMis(query));
    }

    @Test
    public void funnelMisGivesOneRowPerStep() {
        // S20, S10a and S10b get funnel "iap" with the step parsed from characters 1 and 2 (20,
        // 10, 10). Only S10b fails. NoFunnel has no funnel id and gives no row.
        for (String txnId : new String[]{"S20", "S10a", "S10b", "NoFunnel"}) {
            AnalyticsEvent event = new AnalyticsEvent();
            event.setEventTxnId(txnId);
            event.setStatus(!txnId.equals("S10b"));
            if (txnId.startsWith("S")) {
                event.setFunnelId("iap");
                event.setFunnelStepId(Integer.parseInt(txnId.substring(1, 3)));
            }
            RestClientHelper.postEvent(event, "add", true);
        }
        List<AnalyticsFunnelMis> steps = RestClientHelper.funnelMis(query());
        // Rows are ordered by step, so step 10 (2 events, 1 success) comes before step 20 (1
        // event).
        assertEquals(2, steps.size());
        assertEquals("iap", steps.get(0).getFunnelId());
        assertEquals(10, steps.get(0).getFunnelStepId());
        assertEquals(2, steps.get(0).getTotalTxn());
        assertEquals(1, steps.get(0).getSucessCount());
        assertEquals(20, steps.get(1).getFunnelStepId());
        assertEquals(1, steps.get(1).getTotalTxn());
    }

    @Test
    public void dashBoardComputesTheWindowWithTheDefaultProduct() {
        // c1 appears twice. Event 1 fails, and event 3 is 120 minutes old, outside the 60-minute
        // window.
        String[] customers = {"c1", "c1", "c2", "c3"};
        for (int i = 0; i < customers.length; i++) {
            AnalyticsEvent event = post("T" + i, "pay", i != 1, 100 * (i + 1), i == 3 ? now - 120 * MINUTE : now - i * MINUTE);
            CustomerInfo customer = new CustomerInfo();
            customer.setCustomerId(customers[i]);
            event.setCustomerInfo(customer);
            // A second post with update attaches the customer to the event first stored by add.
            RestClientHelper.postEvent(event, "update", true);
        }
        AnalyticsQuery query = new AnalyticsQuery();
        // The query has no productName and the window is 60 minutes. The assertion below shows
        // that dashBoard fills in the configured product.
        AnalyticsDash dash = RestClientHelper.dashBoard(query, "60");
        assertEquals("Test", query.getProductName());
        // Events 0 to 2 are in the window: 2 succeed, so the rate is 200 / 3, which truncates to
        // 66. The amount is 100 + 300 = 400. Three events over two distinct customers give 3 / 2,
        // which truncates to 1.
        assertEquals(3, dash.getTotalTxn());
        assertEquals(2, dash.getSucessCount());
        assertEquals(66, dash.getSucessRate());
        assertEquals(400, dash.getSucessAmount());
        assertEquals(1, dash.getTxnPerUser());
    }

    @Test
    public void analyticsCsvWritesEveryPageOrTheNoRecordsRowAndThrowsOnAFailedPage() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Times of now plus 1 to 5 ms keep T1 to T5 in order.
            post("T" + i, "login", true, 0, now + i);
        }
        // The row callback stops the server on any "last" event, so the paging after that row
        // fails.
        RestClientHelper.CsvHelper csvHelper = new RestClientHelper.CsvHelper() {
            @Override
            public String getNoRecordsRow() {
                return "none";
            }

            @Override
            public String getTitle(AnalyticsQuery eventQuery) {
                return "title " + eventQuery.getEventName();
            }

            @Override
            public String getHeader(List<AnalyticsEvent> result, boolean isGeneric) {
                return "txn";
            }

            @Override
            public String generateCSVRow(AnalyticsEvent res, boolean isGeneric) {
                if (res.getEventName().equals("last")) {
                    server.stop();
                }
                return res.getEventTxnId();
            }
        };
        AnalyticsQuery query = query();
        query.setEventName("login");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A page size of 2 reads the five rows in pages of 2, 2 and 1. The title, header and each
        // row are written with CRLF endings.
        RestClientHelper.analyticsCsv(query, out, csvHelper, true, 2);
        assertEquals("title login\r\ntxn\r\nT1\r\nT2\r\nT3\r\nT4\r\nT5\r\n", out.toString("utf-8"));

        query.setEventName("none");
        out.reset();
        // No matches writes only the no-records row, with no title or header.
        RestClientHelper.analyticsCsv(query, out, csvHelper, true, 2);
        assertEquals("none\r\n", out.toString("utf-8"));

        post("T6", "last", true, 0, now + 6);
        post("T7", "last", true, 0, now + 7);
        query.setEventName("last");
        out.reset();
        try {
            // With pages of 1, T6's row stops the server, so the second page throws IOException
            // after the title, header and T6 are already written.
            RestClientHelper.analyticsCsv(query, out, csvHelper, true, 1);
            fail("second page lost");
        } catch (IOException e) {
            assertEquals("title last\r\ntxn\r\nT6\r\n", out.toString("utf-8"));
        }
        out.reset();
        try {
            // The server is already down, so the first page fails and nothing is written.
            RestClientHelper.analyticsCsv(query, out, csvHelper, true, 1);
            fail("first page lost");
        } catch (IOException e) {
            assertEquals("", out.toString("utf-8"));
        }
    }
}
