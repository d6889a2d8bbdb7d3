/*
 * Stand-in for the app's payment backend (a billing server that can't be had here): a small HTTP
 * server on this machine, started by the tests and by the README's start. It serves the four
 * endpoints the app calls under Constants.BACKEND_BASE_URL:
 *   apicode/api/razorpay/create-order.php  makes and keeps an order (id, amount in paise, currency, key)
 *   apicode/api/razorpay/verify-payment.php "verified": true only for a payment that a test marked paid
 *   apicode/api/paypal/create-order.php     makes an order with an approval link
 *   apicode/api/paypal/capture-order.php    COMPLETED with a capture id only for an order a test approved
 * Nothing in the app can mark a payment paid: only markRazorpayPaid and approvePaypalOrder do, and only
 * tests call them.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PaymentBackend {

    /** The setting that points Constants.BACKEND_BASE_URL at this server. */
    public static final String BASE_URL_PROPERTY = "backend.base.url";

    private static HttpServer server;
    private static final AtomicInteger seq = new AtomicInteger();
    private static final Map<String, JSONObject> rzpOrders = new ConcurrentHashMap<>();
    private static final Map<String, String> rzpPaid = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> paypalOrders = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> paypalApproved = new ConcurrentHashMap<>();
    private static volatile String lastRazorpayOrderId, lastPaypalOrderId;

    private PaymentBackend() {}

    /** Starts the server on the loopback port named by the backend.base.url setting (once). */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        URI base = URI.create(System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:18089/"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/apicode/api/", PaymentBackend::handle);
        server.start();
    }

    /** Test's own call: the checkout of this Razorpay order was paid with this payment id. */
    public static void markRazorpayPaid(String orderId, String paymentId) { rzpPaid.put(orderId, paymentId); }

    /** Test's own call: the buyer approved this PayPal order. */
    public static void approvePaypalOrder(String orderId) { paypalApproved.put(orderId, true); }

    public static String lastRazorpayOrderId() { return lastRazorpayOrderId; }

    public static String lastPaypalOrderId() { return lastPaypalOrderId; }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject in, out = new JSONObject();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/razorpay/create-order.php")) {
                String id = "order_" + seq.incrementAndGet();
                out.put("success", true).put("orderId", id)
                        .put("amount", Math.round(in.optDouble("amount", 0) * 100))
                        .put("currency", in.optString("currency", "INR")).put("key", "rzp_local_stand_in");
                rzpOrders.put(id, out);
                lastRazorpayOrderId = id;
            } else if (path.endsWith("/razorpay/verify-payment.php")) {
                String order = in.optString("razorpay_order_id", in.optString("order_id"));
                String payment = in.optString("razorpay_payment_id", in.optString("payment_id"));
                boolean ok = rzpOrders.containsKey(order) && payment.equals(rzpPaid.get(order));
                out.put("success", ok).put("verified", ok);
            } else if (path.endsWith("/paypal/create-order.php")) {
                String id = "PAYPAL" + seq.incrementAndGet();
                out.put("success", true).put("orderId", id).put("status", "CREATED")
                        .put("amount", in.optString("amount")).put("currency", in.optString("currency", "USD"))
                        .put("approvalUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/checkoutnow?token=" + id);
                paypalOrders.put(id, out);
                lastPaypalOrderId = id;
            } else if (path.endsWith("/paypal/capture-order.php")) {
                String id = in.optString("orderId", in.optString("order_id"));
                JSONObject order = paypalOrders.get(id);
                if (order != null && paypalApproved.remove(id) != null) {
                    out.put("success", true).put("status", "COMPLETED").put("captureId", "CAPTURE" + seq.incrementAndGet())
                            .put("amount", order.optString("amount"));
                } else {
                    out.put("success", false).put("status", order == null ? "NOT_FOUND" : "PAYER_ACTION_REQUIRED");
                }
            } else {
                out.put("success", false).put("error", "Unknown endpoint");
            }
        } catch (Exception e) {
            try { out.put("success", false).put("error", "Bad request: " + e.getMessage()); } catch (Exception ignored) {}
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
