// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Memberships: the web plan catalog, each account's membership, FastPay orders and the QA paths.
 * Billing answers unpaid: an order stays pending until a test marks it verified
 * (POST /__standin/fastpay/orders/{outTradeNo}/verify), which grants its plan. Test orders belong
 * to one QA account, which no account here can be (Identity never issues its id), and test
 * activation is never offered, so every QA call is refused.
 */
final class Membership {
    static final String QA_ACCOUNT = "0a5bec69-fd41-42de-b4e4-c3c7ca0a4ff4";
    private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;
    /** productCode, billing period unit (none for lifetime), price in USD, title, description. */
    private static final String[][] PLANS = {
            {"luma-plus-weekly", "week", "4.99", "Weekly membership",
                    "One week of membership. Secure checkout with FastPay."},
            {"luma-plus-lifetime", null, "49.99", "Lifetime membership",
                    "Lifetime membership with a one-time payment. Secure checkout with FastPay."},
    };
    private static final Map<String, Object> EPISODES = Json.object("code", "member-episodes",
            "title", "Member episodes", "description", "Watch every member episode while membership is active.");
    private static final Map<String, Object> ONE_PAYMENT = Json.object("code", "one-payment",
            "title", "One payment", "description", "Pay once; nothing renews.");

    private static final class Order {
        final String outTradeNo = "fp_" + BackendStandIn.token().substring(0, 29);
        final Identity.User owner;
        final String[] plan;
        final String createdAt = BackendStandIn.now();
        String status = "pending";
        long verifiedAt;

        Order(Identity.User owner, String[] plan) {
            this.owner = owner;
            this.plan = plan;
        }

        Map<String, Object> view() {
            return Json.object("outTradeNo", outTradeNo, "status", status, "productCode", plan[0],
                    "createdAt", createdAt, "verifiedAt", verifiedAt == 0 ? null : BackendStandIn.time(verifiedAt));
        }
    }

    private final Identity identity;
    private final String listedFrom = BackendStandIn.now();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<Identity.User, Integer> refusedQaCalls = new LinkedHashMap<>();

    /** userId → {validFrom, validUntil} of a membership a test granted. */
    private final Map<String, String[]> grants = new HashMap<>();
    /** Told of each order once verified: its buyer and the plan's price in USD (set by Referrals). */
    BiConsumer<Identity.User, String> orderVerified = (buyer, price) -> { };

    Membership(Identity identity) {
        this.identity = identity;
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/memberships/catalog", this::catalog);
        server.on("GET", API + "/app/memberships/me", this::me);
        server.on("POST", "/__standin/memberships", this::grant);
        server.on("POST", API + "/app/memberships/fastpay/orders", this::createOrder);
        server.on("GET", API + "/app/memberships/fastpay/orders/{outTradeNo}",
                call -> order(call, identity.session(call).user).view());
        server.on("GET", API + "/app/memberships/test-activation", this::refuseQa);
        server.on("POST", API + "/app/memberships/test-orders", this::refuseQa);
        server.on("GET", API + "/app/memberships/test-orders/{id}", this::refuseQa);
        server.on("POST", API + "/app/memberships/test-orders/{id}/result", this::refuseQa);
        server.on("POST", "/__standin/fastpay/orders/{outTradeNo}/verify", this::verify);
        server.on("GET", "/__standin/memberships/{userId}", this::stored);
    }

    private Object catalog(Call call) throws Fail {
        String language = call.query("language");
        if (!language.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*") || !"web".equals(call.query("store"))) {
            throw new Fail(400, "invalid_request", "language (a language tag) and store=web are required.");
        }
        List<Object> items = new ArrayList<>();
        for (String[] plan : PLANS) {
            items.add(Json.object("productCode", plan[0], "store", "web", "storeProductId", "fastpay-" + plan[0],
                    "purchaseEnabled", false, "country", "GLOBAL", "language", language,
                    "billingKind", plan[1] == null ? "lifetime" : "subscription",
                    "billingPeriod", plan[1] == null ? null : Json.object("unit", plan[1], "count", 1),
                    "price", plan[2], "currencyCode", "USD", "title", plan[3], "description", plan[4],
                    "entitlements", plan[1] == null ? List.of(EPISODES, ONE_PAYMENT) : List.of(EPISODES),
                    "entitlementsVersion", "1", "validFrom", listedFrom));
        }
        return Json.object("country", "GLOBAL", "language", language, "store", "web", "items", items);
    }

    /** The account's current entitlements: one per verified order that has not run out. */
    private Object me(Call call) throws Fail {
        List<Object> entitlements = entitlements(identity.session(call).user.id);
        return Json.object("hasActiveMembership", !entitlements.isEmpty(), "entitlements", entitlements);
    }

    boolean member(String userId) {
        return !entitlements(userId).isEmpty();
    }

    private List<Object> entitlements(String userId) {
        long now = System.currentTimeMillis();
        List<Object> entitlements = new ArrayList<>();
        for (Order order : orders.values()) {
            if (!order.owner.id.equals(userId) || order.verifiedAt == 0) continue;
            boolean lifetime = order.plan[1] == null;
            if (!lifetime && order.verifiedAt + WEEK_MS <= now) continue;
            entitlements.add(Json.object("planCode", order.plan[0],
                    "entitlementKind", lifetime ? "lifetime" : "subscription",
                    "validFrom", BackendStandIn.time(order.verifiedAt),
                    "validUntil", lifetime ? null : BackendStandIn.time(order.verifiedAt + WEEK_MS)));
        }
        String[] granted = grants.get(userId);
        if (granted != null && granted[1].compareTo(BackendStandIn.now()) > 0) {
            entitlements.add(Json.object("planCode", "standin-test-month", "entitlementKind", "subscription",
                    "validFrom", granted[0], "validUntil", granted[1], "testOnly", true));
        }
        return entitlements;
    }

    /** Test only: the user's membership runs until the given time (billing here never sells one). */
    private Object grant(Call call) throws Fail {
        String userId = call.query("userId");
        String until = call.query("until");
        if (!identity.users.containsKey(userId) || !until.matches(Identity.TIME_RE)) {
            throw new Fail(400, "invalid_membership", "userId of a known user and until (UTC timestamp) are required.");
        }
        grants.put(userId, new String[] {BackendStandIn.now(), until});
        return Json.object("userId", userId, "validUntil", until);
    }

    private Object createOrder(Call call) throws Fail {
        Identity.User user = identity.session(call).user;
        Map<String, Object> body = call.body();
        String[] plan = null;
        for (String[] listed : PLANS) {
            if (listed[0].equals(body.get("productCode"))) plan = listed;
        }
        if (plan == null || !"mobile".equals(body.get("device")) || !"app".equals(body.get("returnTarget"))) {
            throw new Fail(400, "invalid_request", "A listed productCode, device=mobile and returnTarget=app are required.");
        }
        Order order = new Order(user, plan);
        orders.put(order.outTradeNo, order);
        Map<String, Object> out = order.view();
        out.put("payUrl", "https://pay.fastpay.example/pay/" + order.outTradeNo);
        return out;
    }

    private Order order(Call call, Identity.User owner) throws Fail {
        Order order = orders.get(call.param(1));
        if (order == null || owner != null && order.owner != owner) {
            throw new Fail(404, "order_not_found", "No order " + call.param(1) + ".");
        }
        return order;
    }

    private Object refuseQa(Call call) throws Fail {
        Identity.User user = identity.session(call).user;
        refusedQaCalls.merge(user, 1, Integer::sum);
        throw new Fail(403, "test_mode_not_allowed", "Test orders and test activation are not available for this account.");
    }

    /** Test-only: the payment provider confirms the order, which grants its plan from now. */
    private Object verify(Call call) throws Fail {
        Order order = order(call, null);
        if (order.verifiedAt == 0) orderVerified.accept(order.owner, order.plan[2]);
        order.status = "verified";
        order.verifiedAt = System.currentTimeMillis();
        return order.view();
    }

    private Object stored(Call call) throws Fail {
        Identity.User user = identity.users.get(call.param(1));
        if (user == null) throw new Fail(404, "user_not_found", "No user " + call.param(1) + ".");
        List<Object> owned = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.owner == user) owned.add(order.view());
        }
        return Json.object("orders", owned, "refusedQaCalls", refusedQaCalls.getOrDefault(user, 0));
    }
}
