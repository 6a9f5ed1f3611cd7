/*
 * Declares the server calls for push installations: status lookup, normal or denied registration,
 * and revocation, each authorized by a bearer and allowed to throw.
 */
package com.altedex.app;

import org.json.JSONObject;

interface AppPushRegistrationApi {
    JSONObject getInstallationStatus(String installationId,
        String bearer) throws Exception;

    /**
     * Registers an installation without a fid and returns nothing.
     */
    void registerDeniedInstallation(String installationId,
        String country, String locale,
        String appVersion, String bearer)
        throws Exception;

    JSONObject
        registerInstallation(
            String installationId,
            String fid,
            String country,
            String locale,
        String appVersion, String bearer) throws Exception;

    JSONObject revokeInstallation(String installationId,
        String bearer) throws Exception;
}
