package com.altedex.app;

import org.json.JSONObject;

/**
 * Every call takes the caller's bearer and may throw. registerDeniedInstallation returns nothing,
 * and the others return the response JSON.
 */
interface AppPushRegistrationApi {
    JSONObject getInstallationStatus(String quoteId,
        String bearer) throws Exception;

    void registerDeniedInstallation(String quoteId,
        String idempotencyKey, String deviceInstallId,
        String registrationEndpoint, String bearer)
        throws Exception;

    JSONObject
        registerInstallation(
            String quoteId,
            String idempotencyKey,
            String deviceInstallId,
            String registrationEndpoint,
        String pushPublicKey, String bearer) throws Exception;

    JSONObject revokeInstallation(String quoteId,
        String bearer) throws Exception;
}
