/*
 * Exercises the Profile tab under Robolectric: registering and signing in by email, choosing a
 * market, setting the market from the device location once startup permissions are granted,
 * turning analytics consent off, and the profile card's update, avatar and appearance rows. Each
 * test calls launch, which waits for guest sign-in and opens the Profile tab. Views are found by
 * tag in the window or, through AppHost.dialogView, in dialogs, and the user record on the server
 * is read through user to confirm what was saved.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    private ActivityController<MainActivity> controller;

    @Test
    public void registerSignOutThenAWrongPasswordShowsTheErrorAndTheRightOneSignsInTheSameUser()
            throws Exception {
        launch();
        String userId = AppIdentityClient.userId();
        submitAccount(true, "viewer@example.com", "secret-pass");
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isRegisteredAccount));
        // Registering keeps the guest's user id, so the guest account is upgraded in place.
        assertEquals(userId, AppIdentityClient.userId());
        assertEquals("registered", user().getString("accountType"));

        click("profile_sign_out");
        AppHost.dialogView("profile_sheet_primary").performClick();
        assertTrue(AppHost.settle(10_000, () -> find("profile_sign_out") == null));
        assertTrue(AppIdentityClient.isGuestAccount());
        // Signing out starts a fresh guest under a new id.
        assertFalse(userId.equals(AppIdentityClient.userId()));

        submitAccount(false, "viewer@example.com", "wrong-pass");
        TextView error = (TextView) AppHost.dialogView("account_auth_error");
        assertTrue(AppHost.settle(10_000, () -> error.getVisibility() == View.VISIBLE));
        assertEquals(controller.get().getString(R.string.account_auth_invalid_credentials),
                error.getText().toString());
        ((EditText) AppHost.dialogView("account_auth_password")).setText("secret-pass");
        AppHost.dialogView("account_auth_primary").performClick();
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isRegisteredAccount));
        // The correct password signs back in to the account registered first, with its original
        // user id.
        assertEquals(userId, AppIdentityClient.userId());
    }

    @Test
    public void choosingAMarketSavesItOnTheServer() throws Exception {
        launch();
        click("profile_common_app_language");
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("profile_choice_2") != null));
        AppHost.dialogView("profile_choice_2").performClick(); // Germany · DE
        AppHost.dialogView("profile_choice_1").performClick(); // Deutsch
        assertTrue(AppHost.settle(10_000,
                () -> "DE".equals(user().optJSONObject("preferences").optString("country"))));
        assertEquals("de", user().getJSONObject("preferences").getString("appLanguage"));
        // The client's market must match the saved country as well.
        assertEquals("DE", AppEventClient.marketCountry());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void grantingTheStartupPermissionsSetsTheMarketFromTheLastKnownLocation() throws Exception {
        Location toronto = new Location(LocationManager.NETWORK_PROVIDER);
        toronto.setLatitude(43.65);
        toronto.setLongitude(-79.38);
        // The last known location is set before launch so it is already there when permissions are
        // granted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, toronto);
        launch();
        MainActivity activity = controller.get();
        assertTrue(AppHost.settle(10_000, () -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Before the grant no market is set.
        assertEquals("", AppEventClient.marketCountry());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Granting in the shadow application only changes the permission state; the activity
        // learns of it through this callback.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(AppHost.settle(10_000, () -> "CA".equals(AppEventClient.marketCountry())));
    }

    /** The device's geocoder, which knows one place: Toronto, in Canada. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            // Both coordinates must lie within 0.1 degrees of Toronto; with 43.65 and -79.38 both
            // differences are 0, so the address gets "CA". Longitude is compared by adding 79.38
            // because it is negative.
            if (Math.abs(latitude - 43.65) < 0.1 && Math.abs(longitude + 79.38) < 0.1) address.setCountryCode("CA");
            // A location elsewhere leaves the country code null and gives an empty result.
            return address.getCountryCode() == null ? List.of() : List.of(address);
        }
    }

    @Test
    public void turningAnalyticsConsentOffStopsEventUpload() throws Exception {
        launch();
        // Events must already be reaching the server, or a count that does not change later would
        // prove nothing.
        assertTrue(AppHost.settle(10_000, () -> user().optInt("eventCount") > 0));
        click("profile_analytics");
        assertFalse(AppEventClient.isAnalyticsConsentGranted());
        // This wait lets any upload started before consent was withdrawn finish before the count
        // is taken.
        AppHost.settle(2_000, () -> false);
        int uploaded = user().getInt("eventCount");
        AppHost.openTab(controller.get(), "Home");
        // Switching tabs gives the app activity to report, and the count must still not move.
        AppHost.openTab(controller.get(), "Profile");
        AppHost.settle(3_000, () -> false);
        assertEquals(uploaded, user().getInt("eventCount"));
    }

    @Test
    public void theCardFollowsTheAvatarChoiceANewerReleaseAndTheAppearance() throws Exception {
        AppHost.start();
        // A newer release must exist on the server before launch for the update row to appear.
        AppHost.control("POST", "/__standin/releases?versionName=9.0.0&versionCode=9000");
        launch();
        assertTrue(AppHost.settle(10_000, () -> find("profile_update_version") != null));
        assertEquals("Version 9.0.0 is ready to install.",
                ((TextView) find("profile_update_version")).getText().toString());

        List<String> animals = Arrays.asList(controller.get().getResources()
                .getStringArray(R.array.profile_auto_nickname_animals));
        // The next avatar wraps around: index 5 gives (5 + 1) % 6 = 0, and a description not in
        // the list gives (-1 + 1) % 6 = 0.
        int next = (animals.indexOf(find("profile_avatar").getContentDescription().toString()) + 1) % 6;
        click("profile_avatar");
        AppHost.dialogView("profile_choice_" + next).performClick();
        assertEquals(animals.get(next), find("profile_avatar").getContentDescription().toString());

        click("profile_common_appearance");
        AppHost.settle(1_000, () -> false);
        // One click must move the appearance to Light, shown in the row's content description.
        assertEquals("Appearance\nLight",
                find("profile_common_appearance").getContentDescription().toString());
    }

    private void launch() throws Exception {
        AppHost.start();
        controller = AppHost.launch(null);
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
        AppHost.openTab(controller.get(), "Profile");
    }

    private void submitAccount(boolean register, String email, String password) {
        click("profile_account");
        AppHost.dialogView("guest_account_sign_in").performClick();
        // Without the register switch the form signs in.
        if (register) AppHost.dialogView("account_auth_mode_register").performClick();
        ((EditText) AppHost.dialogView("account_auth_email")).setText(email);
        ((EditText) AppHost.dialogView("account_auth_password")).setText(password);
        AppHost.dialogView("account_auth_primary").performClick();
    }


    private View find(String tag) {
        // Returns null when no view carries the tag, and click then throws.
        return controller.get().getWindow().getDecorView().findViewWithTag(tag);
    }

    private void click(String tag) {
        find(tag).performClick();
    }


    private static JSONObject user() {
        try {
            return AppHost.control("GET", "/__standin/users/" + AppIdentityClient.userId());
        } catch (Exception error) {
            // The checked exception is wrapped so that condition lambdas can call user without a
            // try block.
            throw new IllegalStateException(error);
        }
    }
}
