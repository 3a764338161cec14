/*
 * Stand-in for the analytics server, which can't be had here. It keeps the posted events in
 * memory, by id, and answers RestClientHelper's calls on 127.0.0.1. It is a test source: it never
 * ships in the main jar.
 */
package stub;

import com.elvevio.analytics.entiry.AnalyticsEvent;
import com.elvevio.analytics.pojo.AnalyticsDash;
import com.elvevio.analytics.pojo.AnalyticsFunnelMis;
import com.elvevio.analytics.pojo.AnalyticsQuery;
import com.elvevio.analytics.pojo.AppInfo;
import com.elvevio.analytics.pojo.BackendInfo;
import com.elvevio.analytics.pojo.CustomerInfo;
import com.elvevio.analytics.pojo.MerchantInfo;
import com.elvevio.analytics.test.RestClientHelper;
import com.elvevio.analytics.util.ClientUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class AnalyticsServer {

    private static final Logger logger = Logger.getLogger(AnalyticsServer.class.getName());
    private static final String PATH = "/analytics-event/";

    private final Map<String, AnalyticsEvent> events = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(16);

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free port.
     */
    public AnalyticsServer(int port) throws IOException {
        if (RestClientHelper.getGson() == null) {
            RestClientHelper.initGson();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1024);
        server.createContext(PATH, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        AnalyticsServer analyticsServer = new AnalyticsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        logger.info("Analytics server stand-in listening on http://127.0.0.1:" + analyticsServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String operation = exchange.getRequestURI().getPath().substring(PATH.length());
            String apiUser = exchange.getRequestHeaders().getFirst("x-api-user");
            if (!ClientUtil.isDataPassed(exchange.getRequestHeaders().getFirst("x-api-key")) || !ClientUtil.isDataPassed(apiUser)) {
                reply(exchange, 401, "x-api-key and x-api-user are required");
                return;
            }
            String body = read(exchange.getRequestBody());
            switch (operation) {
                case "add":
                case "update":
                case "upsert":
                    AnalyticsEvent event = RestClientHelper.getGson().fromJson(body, AnalyticsEvent.class);
                    if (event == null || event.getProductName() == null || event.getEventTxnId() == null) {
                        reply(exchange, 400, "productName and eventTxnId are required");
                        return;
                    }
                    event.setApiUser(apiUser);
                    event.setApiCallerIp(exchange.getRemoteAddress().getAddress().getHostAddress());
                    if (event.getDateTime() == null) {
                        event.setDateTime(new Date());
                    }
                    event.makeId();
                    store(exchange, operation, event);
                    return;
                case "query":
                case "count-mis":
                case "funnel-mis":
                case "dash":
                    break;
                default:
                    reply(exchange, 404, "no such operation: " + operation);
                    return;
            }
            AnalyticsQuery query = RestClientHelper.getGson().fromJson(body, AnalyticsQuery.class);
            if (query == null || query.getProductName() == null) {
                reply(exchange, 400, "productName is required");
                return;
            }
            List<AnalyticsEvent> found = find(query);
            if (operation.equals("query")) {
                int from = Math.min(Math.max(query.getOffset(), 0), found.size());
                int to = Math.min(from + Math.max(query.getLimit(), 0), found.size());
                reply(exchange, 200, RestClientHelper.toJson(found.subList(from, to)));
            } else if (operation.equals("count-mis")) {
                reply(exchange, 200, String.valueOf(found.size()));
            } else if (operation.equals("funnel-mis")) {
                reply(exchange, 200, RestClientHelper.toJson(funnel(found)));
            } else {
                long minutes;
                try {
                    minutes = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Time"));
                } catch (NumberFormatException e) {
                    reply(exchange, 400, "X-Time must be a whole number of minutes");
                    return;
                }
                boolean detail = "true".equals(exchange.getRequestHeaders().getFirst("X-Detail-Req"));
                reply(exchange, 200, RestClientHelper.toJson(dash(found, query.getToDateTime(), minutes, detail)));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, e.toString());
        }
    }

    private void store(HttpExchange exchange, String operation, AnalyticsEvent event) throws IOException {
        synchronized (events) {
            boolean stored = events.containsKey(event.getId());
            if (operation.equals("add") && stored) {
                reply(exchange, 409, "already stored: " + event.getId());
                return;
            }
            if (operation.equals("update") && !stored) {
                reply(exchange, 404, "not stored: " + event.getId());
                return;
            }
            events.put(event.getId(), event);
        }
        reply(exchange, 200, event.getId());
    }

    /**
     * The matching events, oldest first, or newest first when sortByDateDesc is true.
     */
    private List<AnalyticsEvent> find(AnalyticsQuery query) {
        List<AnalyticsEvent> found = new ArrayList<>();
        for (AnalyticsEvent event : events.values()) {
            if (matches(query, event)) {
                found.add(event);
            }
        }
        Comparator<AnalyticsEvent> order = Comparator.comparing(AnalyticsEvent::getDateTime).thenComparing(AnalyticsEvent::getId);
        found.sort(Boolean.TRUE.equals(query.getSortByDateDesc()) ? order.reversed() : order);
        return found;
    }

    private static boolean matches(AnalyticsQuery q, AnalyticsEvent e) {
        CustomerInfo customer = e.getCustomerInfo() == null ? new CustomerInfo() : e.getCustomerInfo();
        AppInfo app = e.getAppInfo() == null ? new AppInfo() : e.getAppInfo();
        MerchantInfo merchant = e.getMerchantInfo() == null ? new MerchantInfo() : e.getMerchantInfo();
        BackendInfo backend = e.getBackendInfo() == null ? new BackendInfo() : e.getBackendInfo();
        return same(q.getProductName(), e.getProductName()) && same(q.getBankId(), e.getBankId())
                && same(q.getProgramId(), e.getProgramId()) && same(q.getApiUser(), e.getApiUser())
                && same(q.getEventName(), e.getEventName()) && same(q.getEventTxnId(), e.getEventTxnId())
                && same(q.getCurrency(), e.getCurrency()) && same(q.getStatusValue(), e.getStatusValue())
                && same(q.getIp(), e.getIp()) && same(q.getPanBin(), e.getPanBin()) && same(q.getPanSha256(), e.getPanSha256())
                && same(q.getExtraKey1(), e.getExtraKey1()) && same(q.getExtraKey2(), e.getExtraKey2())
                && same(q.getExtraKey3(), e.getExtraKey3()) && same(q.getExtraKey4(), e.getExtraKey4())
                && same(q.getExtraKey5(), e.getExtraKey5()) && same(q.getFunnelId(), e.getFunnelId())
                && same(q.getYyyyMM(), String.valueOf(e.getYyyyMM()))
                && same(q.getFunnelStepId(), String.valueOf(e.getFunnelStepId()))
                && same(q.getPreviousFunnelStepId(), String.valueOf(e.getPreviousFunnelStepId()))
                && (q.getFromAmount() == -1 || e.getAmount() >= q.getFromAmount())
                && (q.getToAmount() == -1 || e.getAmount() <= q.getToAmount())
                && (q.getFromDateTime() == null || !e.getDateTime().before(q.getFromDateTime()))
                && (q.getToDateTime() == null || !e.getDateTime().after(q.getToDateTime()))
                && (q.getStatus() == null || q.getStatus() == e.isStatus())
                && (q.getIntermediate() == null || q.getIntermediate() == e.isIntermediate())
                && (q.getCustomerIdSet() == null || q.getCustomerIdSet() == ClientUtil.isDataPassed(customer.getCustomerId()))
                && (q.getCustomerInfo() == null || same(q.getCustomerInfo().getCustomerId(), customer.getCustomerId())
                        && same(q.getCustomerInfo().getCustomerName(), customer.getCustomerName()))
                && same(q.getDeviceId(), app.getDeviceId()) && same(q.getSimId(), app.getSimId())
                && same(q.getMerchantId(), merchant.getMerchantId()) && same(q.getMerchantName(), merchant.getMerchantName())
                && same(q.getBackendNodeId(), backend.getBackendNodeId()) && same(q.getBackendStatus(), backend.getBackendStatus())
                && (q.getBackendErrorSet() == null || q.getBackendErrorSet() == ClientUtil.isDataPassed(backend.getBackendError()));
    }

    /**
     * An unset (null) filter matches every value.
     */
    private static boolean same(String filter, String value) {
        return filter == null || filter.equals(value);
    }

    /**
     * One row per funnelId and funnelStepId, in step order.
     */
    private static List<AnalyticsFunnelMis> funnel(List<AnalyticsEvent> found) {
        Map<String, AnalyticsFunnelMis> steps = new LinkedHashMap<>();
        for (AnalyticsEvent event : found) {
            if (event.getFunnelId() == null) {
                continue;
            }
            String key = event.getFunnelId() + ":" + event.getFunnelStepId();
            AnalyticsFunnelMis step = steps.get(key);
            if (step == null) {
                step = new AnalyticsFunnelMis();
                step.setFunnelId(event.getFunnelId());
                step.setFunnelStepId(event.getFunnelStepId());
                steps.put(key, step);
            }
            step.setTotalTxn(step.getTotalTxn() + 1);
            if (event.isStatus()) {
                step.setSucessCount(step.getSucessCount() + 1);
            }
        }
        List<AnalyticsFunnelMis> result = new ArrayList<>(steps.values());
        result.sort(Comparator.comparing(AnalyticsFunnelMis::getFunnelId).thenComparingInt(AnalyticsFunnelMis::getFunnelStepId));
        return result;
    }

    /**
     * Figures over the events within the given minutes before toDateTime, or before now.
     */
    private static AnalyticsDash dash(List<AnalyticsEvent> found, Date toDateTime, long minutes, boolean detail) {
        Date to = toDateTime == null ? new Date() : toDateTime;
        Date from = new Date(to.getTime() - minutes * 60000L);
        long total = 0;
        long sucess = 0;
        long amount = 0;
        Set<String> customers = new HashSet<>();
        for (AnalyticsEvent event : found) {
            if (event.getDateTime().before(from) || event.getDateTime().after(to)) {
                continue;
            }
            total++;
            if (event.isStatus()) {
                sucess++;
                amount += event.getAmount();
            }
            if (event.getCustomerInfo() != null && ClientUtil.isDataPassed(event.getCustomerInfo().getCustomerId())) {
                customers.add(event.getCustomerInfo().getCustomerId());
            }
        }
        AnalyticsDash dash = new AnalyticsDash();
        dash.setTotalTxn(total);
        dash.setSucessCount(sucess);
        dash.setSucessRate(total == 0 ? 0 : sucess * 100 / total);
        if (detail) {
            dash.setSucessAmount(amount);
            if (!customers.isEmpty()) {
                dash.setTxnPerUser(total / customers.size());
            }
        }
        return dash;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
