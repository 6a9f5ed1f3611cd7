// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;
import static com.altedex.backend.BackendStandIn.now;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;
import com.altedex.backend.Identity.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Invite and referral paths: one invite code per user, one campaign with an end time and two
 * commission rule versions, invites counted from the claims made, commissions from the verified
 * orders of invited users at the rule version their invite was bound under, payout details and
 * withdrawal requests.
 */
final class Referrals {
    private static final String CAMPAIGN_CODE = "SPRING-2026";
    private static final String CAMPAIGN_NAME = "Spring invites";
    private static final int FREE_PREMIUM_DAYS = 7;
    /** Rule version → {commission percent, renewals included, minimum withdrawal in USD}. */
    private static final Map<Integer, String[]> RULES = Map.of(
            1, new String[] {"20", "true", "5.00"},
            2, new String[] {"25", "false", "10.00"});
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String[] WALLET_FIELDS = {"bankName", "bankCountry", "routingCode"};

    private static final class Account {
        final User user;
        final String code;
        Account inviter;
        /** The rule version in force when this account's invite was bound; paid once an order of its is verified. */
        int rule;
        boolean paid;
        final List<Account> invited = new ArrayList<>();
        final Set<String> clicks = new HashSet<>();
        final Map<Integer, BigDecimal> recorded = new TreeMap<>();
        final Map<String, Map<String, Object>> wallet = new HashMap<>();
        final List<Withdrawal> withdrawals = new ArrayList<>();

        Account(User user, String code) {
            this.user = user;
            this.code = code;
        }
    }

    private static final class Withdrawal {
        final String id = UUID.randomUUID().toString();
        final String createdAt = now();
        final String requestId;
        final int rule;
        final BigDecimal amount;
        String status = "pending_review";

        Withdrawal(String requestId, int rule, BigDecimal amount) {
            this.requestId = requestId;
            this.rule = rule;
            this.amount = amount;
        }

        Map<String, Object> json() {
            return Json.object("id", id, "status", status,
                    "workflowStatus", "canceled".equals(status) ? "canceled_by_user" : "submitted",
                    "testOnly", false, "amountUsd", money(amount), "currencyCode", "USD",
                    "ruleVersionNumber", rule, "createdAt", createdAt);
        }
    }

    private final Identity identity;
    private final Membership membership;
    private final SecureRandom random = new SecureRandom();
    private final String programId = UUID.randomUUID().toString();
    private final String endsAt = BackendStandIn.time(System.currentTimeMillis() + 21L * 24 * 3600 * 1000);
    private final Map<User, Account> accounts = new HashMap<>();
    private final Map<String, Account> byCode = new HashMap<>();
    /** Download token → the inviter whose download page issued it. */
    private final Map<String, Account> downloads = new HashMap<>();

    /** The rule version new invites are bound under: the latest unless a test publishes another. */
    private int currentRule = RULES.size();

    Referrals(Identity identity, Membership membership) {
        this.identity = identity;
        this.membership = membership;
    }

    void register(BackendStandIn server) {
        identity.guestInvitation = this::bootstrap;
        identity.installAttribution = this::install;
        membership.orderVerified = this::commission;
        server.on("GET", API + "/app/referrals/me", call -> me(call, account(call)));
        server.on("GET", API + "/app/referrals/stats", call -> stats(account(call)));
        server.on("POST", API + "/app/referrals/claim", this::claim);
        server.on("POST", API + "/app/referrals/click", this::click);
        server.on("POST", API + "/app/referrals/attribution", this::attribution);
        server.on("GET", API + "/app/referrals/wallet", call -> walletSummary(account(call)));
        server.on("PUT", API + "/app/referrals/wallet", this::saveWallet);
        server.on("GET", API + "/app/referrals/wallet/edit", this::walletEdit);
        server.on("GET", API + "/app/referrals/withdrawals", this::withdrawals);
        server.on("POST", API + "/app/referrals/withdrawals", this::withdraw);
        server.on("POST", API + "/app/referrals/withdrawals/{id}/cancel", this::cancel);
        server.on("POST", "/__standin/referrals/inviters", call -> inviter(call));
        server.on("POST", "/__standin/downloads", this::download);
        server.on("GET", "/__standin/referrals/{userId}", call -> stats(account(user(call.param(1)))));
        server.on("POST", "/__standin/referrals/rule-version", this::publishRule);
    }

    private Account account(Call call) throws Fail {
        return account(identity.session(call).user);
    }

    private Account account(User user) {
        return accounts.computeIfAbsent(user, key -> {
            String code;
            do {
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < 8; i++) out.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                code = out.toString();
            } while (byCode.containsKey(code));
            Account account = new Account(key, code);
            byCode.put(code, account);
            return account;
        });
    }

    private User user(String id) throws Fail {
        User user = identity.users.get(id);
        if (user == null) throw new Fail(404, "user_not_found", "No user " + id + ".");
        return user;
    }

    /** The market the user chose, else the campaign's first market. */
    private static String country(Account account) {
        return account.user.country != null ? account.user.country : "US";
    }

    private Map<String, Object> campaign(Map<String, Object> out) {
        out.put("programId", programId);
        out.put("campaignCode", CAMPAIGN_CODE);
        out.put("campaignName", CAMPAIGN_NAME);
        out.put("endsAt", endsAt);
        return out;
    }

    private Object me(Call call, Account account) {
        String host = call.header("Host").replaceFirst(":443$", "");
        return campaign(Json.object("country", country(account), "inviteCode", account.code,
                "shareUrl", "https://" + host + "/invite?invite=" + account.code,
                "shareLinkStatus", "available"));
    }

    private Object stats(Account account) {
        BigDecimal recorded = BigDecimal.ZERO;
        BigDecimal available = BigDecimal.ZERO;
        BigDecimal reserved = BigDecimal.ZERO;
        List<Object> buckets = new ArrayList<>();
        boolean withdrawable = false;
        for (Map.Entry<Integer, BigDecimal> entry : account.recorded.entrySet()) {
            String[] rule = RULES.get(entry.getKey());
            BigDecimal open = sum(account, entry.getKey(), "pending_review");
            BigDecimal free = entry.getValue().subtract(open).subtract(sum(account, entry.getKey(), "paid"));
            boolean enough = free.compareTo(new BigDecimal(rule[2])) >= 0;
            withdrawable |= enough;
            recorded = recorded.add(entry.getValue());
            available = available.add(free);
            reserved = reserved.add(open);
            buckets.add(Json.object("ruleVersionNumber", entry.getKey(), "status", "recorded",
                    "withdrawalAvailable", enough,
                    "minimumWithdrawal", Json.object("currencyCode", "USD", "amount", rule[2]),
                    "availableUsd", money(free), "reservedUsd", money(open),
                    "subscriptionCommissionPercent", rule[0], "includeRenewals", Boolean.valueOf(rule[1])));
        }
        String[] current = RULES.get(currentRule);
        int paid = 0;
        for (Account invitee : account.invited) paid += invitee.paid ? 1 : 0;
        return campaign(Json.object("country", country(account), "inviteCode", account.code,
                "campaignRulesAvailable", true, "freePremiumDays", FREE_PREMIUM_DAYS,
                "subscriptionCommissionPercent", current[0], "includeRenewals", Boolean.valueOf(current[1]),
                "minimumWithdrawalUsd", current[2], "currencyCode", "USD",
                "successfulInvites", account.invited.size(), "paidAccounts", paid,
                "linkClicks", account.clicks.size(),
                "totalMembershipDaysCredited", account.invited.size() * FREE_PREMIUM_DAYS,
                "cashCommissionSource", "verified_order_ledger",
                "cashCommissionStatus", account.recorded.isEmpty() ? "none" : "recorded",
                "cashCommissionUsd", "USD " + money(recorded), "availableBalanceUsd", money(available),
                "reservedForWithdrawalsUsd", money(reserved), "minimumWithdrawalRequestAvailable", withdrawable,
                "commission", Json.object("ruleVersions", buckets),
                "payoutSettlementStatus", "not_configured"));
    }

    private static BigDecimal sum(Account account, int rule, String status) {
        BigDecimal total = BigDecimal.ZERO;
        for (Withdrawal withdrawal : account.withdrawals) {
            if (withdrawal.rule == rule && withdrawal.status.equals(status)) total = total.add(withdrawal.amount);
        }
        return total;
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    /** Binds an invitee to the code's owner; the answer's status, or the failure as a status. */
    private String bind(Account invitee, Object code, Object country) throws Fail {
        Account inviter = code instanceof String ? byCode.get(((String) code).trim().toUpperCase(Locale.ROOT)) : null;
        if (inviter == null) throw new Fail(404, "referral_code_not_found", "No invite has this code.");
        if (inviter == invitee) throw new Fail(409, "referral_self_claim", "You can't use your own invite.");
        if (invitee.inviter == inviter) return "already_bound";
        if (invitee.inviter != null) throw new Fail(409, "referral_already_claimed", "This account already joined through an invite.");
        if (!(country instanceof String) || Identity.market((String) country) == null) {
            throw new Fail(422, "referral_invitation_not_eligible", "The invite isn't available in this market.");
        }
        invitee.inviter = inviter;
        invitee.rule = currentRule;
        inviter.invited.add(invitee);
        return "bound";
    }

    private Map<String, Object> bootstrap(User user, Object invitation) {
        Map<?, ?> fields = invitation instanceof Map ? (Map<?, ?>) invitation : Map.of();
        try {
            return Json.object("status", bind(account(user), fields.get("code"), fields.get("country")));
        } catch (Fail refused) {
            return Json.object("status", "referral_invitation_not_eligible".equals(refused.body.get("code"))
                    ? refused.body.get("code") : "not_eligible", "reason", refused.body.get("code"));
        }
    }

    /** An install's attribution: reserved until a market country comes with it, then bound as a claim binds. */
    private Map<String, Object> install(User user, Map<String, Object> body) {
        Account inviter = downloads.get(Identity.string(body, "installDownloadToken"));
        if (inviter == null) return Json.object("status", "rejected", "reason", "download_token_not_found");
        if (!body.containsKey("installCountry")) return Json.object("status", "reserved", "reason", "country_required");
        try {
            return Json.object("status", bind(account(user), inviter.code, body.get("installCountry")));
        } catch (Fail refused) {
            return Json.object("status", "rejected", "reason", refused.body.get("code"));
        }
    }

    private Object claim(Call call) throws Fail {
        Account account = account(call);
        Map<String, Object> body = call.body();
        if (!String.valueOf(body.get("installationCredential")).matches("[A-Za-z0-9_-]{43}")) {
            throw new Fail(400, "invalid_installation_credential", "installationCredential must be 43 characters.");
        }
        if (!"guest".equals(account.user.accountType)) {
            throw new Fail(403, "referral_guest_only", "Only guest accounts can claim an invite.");
        }
        return Json.object("status", bind(account, body.get("code"), body.get("country")),
                "code", account.inviter.code, "country", body.get("country"));
    }

    private Object click(Call call) throws Fail {
        Map<String, Object> body = call.body();
        Account inviter = byCode.get(String.valueOf(body.get("code")).trim().toUpperCase(Locale.ROOT));
        if (!String.valueOf(body.get("eventId")).matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw new Fail(400, "invalid_event_id", "eventId must be a UUID.");
        }
        if (inviter == null) throw new Fail(404, "referral_code_not_found", "No invite has this code.");
        boolean first = inviter.clicks.add(String.valueOf(body.get("eventId")).toLowerCase(Locale.ROOT));
        return Json.object("recorded", first, "duplicate", !first);
    }

    private Object attribution(Call call) throws Fail {
        Account account = account(call);
        Map<String, Object> body = call.body();
        if (!"registered".equals(account.user.accountType)) {
            throw new Fail(403, "registered_account_required", "Attribution follows a sign-up.");
        }
        return Json.object("status", bind(account, body.get("code"), body.get("country")), "attributed", true);
    }

    private Object walletSummary(Account account) {
        List<Object> saved = new ArrayList<>();
        for (String method : new String[] {"bank_transfer", "paypal", "wise", "other"}) {
            Map<String, Object> details = account.wallet.get(method);
            if (details != null) saved.add(Json.object("paymentMethod", method, "updatedAt", details.get("updatedAt")));
        }
        return Json.object("configured", !saved.isEmpty(), "savedMethods", saved,
                "payoutSettlementStatus", "not_configured");
    }

    /** Stores one method's details, with the app's own field rules. */
    private Object saveWallet(Call call) throws Fail {
        Account account = account(call);
        Map<String, Object> body = call.body();
        String method = String.valueOf(body.get("paymentMethod"));
        if (!List.of("bank_transfer", "paypal", "wise", "other").contains(method)) {
            throw new Fail(400, "invalid_payment_method", "paymentMethod is not supported.");
        }
        List<Object> invalid = new ArrayList<>();
        String holder = body.get("accountHolder") instanceof String ? ((String) body.get("accountHolder")).trim() : "";
        String identifier = body.get("accountIdentifier") instanceof String ? ((String) body.get("accountIdentifier")).trim() : "";
        if (holder.isEmpty() || holder.length() > 120) invalid.add("accountHolder must be 1 to 120 characters");
        if (identifier.length() < 3 || identifier.length() > 320) invalid.add("accountIdentifier must be 3 to 320 characters");
        Map<String, Object> details = Json.object("accountHolder", holder, "accountIdentifier", identifier, "updatedAt", now());
        for (String field : WALLET_FIELDS) {
            Object value = body.get(field);
            if (value == null) continue;
            if (!"bank_transfer".equals(method) || !(value instanceof String)) invalid.add(field + " is not allowed");
            else details.put(field, ((String) value).trim());
        }
        if (!invalid.isEmpty()) throw new Fail(400, "invalid_wallet", "").with("message", invalid);
        account.wallet.put(method, details);
        return walletSummary(account);
    }

    private Object walletEdit(Call call) throws Fail {
        Account account = account(call);
        String method = call.query("paymentMethod");
        if (!List.of("bank_transfer", "paypal", "wise", "other").contains(method)) {
            throw new Fail(400, "invalid_payment_method", "paymentMethod is not supported.");
        }
        Map<String, Object> out = Json.object("configured", account.wallet.containsKey(method),
                "paymentMethod", method, "encryptionAvailable", true);
        if (account.wallet.containsKey(method)) out.putAll(account.wallet.get(method));
        out.remove("updatedAt");
        return out;
    }

    /** Newest first; the cursor is the offset of the next page. */
    private Object withdrawals(Call call) throws Fail {
        Account account = account(call);
        String limitText = call.query("limit");
        int limit = limitText.matches("[0-9]{1,3}") ? Integer.parseInt(limitText) : 0;
        int from = call.query("cursor").matches("o[0-9]{1,6}") ? Integer.parseInt(call.query("cursor").substring(1)) : 0;
        if (limit < 1 || limit > 100) throw new Fail(400, "invalid_limit", "limit must be 1 to 100.");
        List<Object> items = new ArrayList<>();
        int count = account.withdrawals.size();
        for (int index = from; index < Math.min(count, from + limit); index++) {
            items.add(account.withdrawals.get(count - 1 - index).json());
        }
        boolean more = from + limit < count;
        return Json.object("items", items, "hasMore", more, "nextCursor", more ? "o" + (from + limit) : null);
    }

    private Object withdraw(Call call) throws Fail {
        Account account = account(call);
        Map<String, Object> body = call.body();
        String requestId = String.valueOf(body.get("requestId"));
        for (Withdrawal existing : account.withdrawals) {
            if (existing.requestId.equals(requestId)) {
                return Json.object("acknowledged", true, "duplicate", true, "withdrawal", existing.json());
            }
        }
        if (!programId.equals(body.get("programId")) || !"USD".equals(body.get("currencyCode"))) {
            throw new Fail(400, "invalid_request", "programId and currencyCode USD are required.");
        }
        if (account.wallet.isEmpty()) throw new Fail(409, "payout_details_required", "Save payout details first.");
        Object rule = body.get("ruleVersionNumber");
        if (!(rule instanceof Long) || !account.recorded.containsKey(((Long) rule).intValue())) {
            throw new Fail(409, "rule_version_required", "Choose a rule version with recorded commission.");
        }
        int version = ((Long) rule).intValue();
        BigDecimal amount = new BigDecimal(String.valueOf(body.get("amount")));
        BigDecimal free = account.recorded.get(version).subtract(sum(account, version, "pending_review"))
                .subtract(sum(account, version, "paid"));
        if (amount.scale() > 2 || amount.compareTo(new BigDecimal(RULES.get(version)[2])) < 0) {
            throw new Fail(422, "withdrawal_below_minimum", "The minimum withdrawal is USD " + RULES.get(version)[2] + ".");
        }
        if (amount.compareTo(free) > 0) throw new Fail(422, "insufficient_balance", "The amount is above the available balance.");
        if (sum(account, version, "pending_review").signum() > 0) {
            throw new Fail(409, "open_withdrawal_exists", "A request for this rule is already open.");
        }
        Withdrawal withdrawal = new Withdrawal(requestId, version, amount.setScale(2));
        account.withdrawals.add(withdrawal);
        return Json.object("acknowledged", true, "duplicate", false, "withdrawal", withdrawal.json());
    }

    private Object cancel(Call call) throws Fail {
        Account account = account(call);
        for (Withdrawal withdrawal : account.withdrawals) {
            if (!withdrawal.id.equals(call.param(1))) continue;
            if (!"pending_review".equals(withdrawal.status)) {
                throw new Fail(409, "withdrawal_not_cancelable", "Only requests under review can be canceled.");
            }
            withdrawal.status = "canceled";
            return Json.object("withdrawal", withdrawal.json());
        }
        throw new Fail(404, "withdrawal_not_found", "No withdrawal " + call.param(1) + ".");
    }

    /** Test-only: a user who shares an invite code. */
    private Object inviter(Call call) {
        User user = new User();
        identity.users.put(user.id, user);
        return Json.object("userId", user.id, "inviteCode", account(user).code);
    }

    /** Test-only: the download page of ?inviteCode=…, which writes this token into the APK it serves. */
    private Object download(Call call) throws Fail {
        Account inviter = byCode.get(call.query("inviteCode").trim().toUpperCase(Locale.ROOT));
        if (inviter == null) throw new Fail(404, "referral_code_not_found", "No invite has this code.");
        String token = BackendStandIn.token();
        downloads.put(token, inviter);
        return Json.object("downloadToken", token, "inviteCode", inviter.code);
    }

    /**
     * A verified order of an invited user earns its inviter the invite's rule percent of the plan price;
     * under a rule that excludes renewals, only the invitee's first verified order does.
     */
    private void commission(User buyer, String price) {
        Account invitee = accounts.get(buyer);
        if (invitee == null || invitee.inviter == null) return;
        if (invitee.paid && !Boolean.parseBoolean(RULES.get(invitee.rule)[1])) return;
        invitee.paid = true;
        BigDecimal amount = new BigDecimal(price).multiply(new BigDecimal(RULES.get(invitee.rule)[0]))
                .movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
        invitee.inviter.recorded.merge(invitee.rule, amount, BigDecimal::add);
    }

    /** Test-only: the campaign publishes rule version ?number=… for the invites bound from now on. */
    private Object publishRule(Call call) throws Fail {
        String number = call.query("number");
        if (!number.matches("[0-9]") || !RULES.containsKey(Integer.parseInt(number))) {
            throw new Fail(400, "invalid_request", "number must be a rule version.");
        }
        currentRule = Integer.parseInt(number);
        return Json.object("ruleVersionNumber", currentRule);
    }
}
