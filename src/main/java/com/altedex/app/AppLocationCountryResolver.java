/*
 * Each refresh queues one lookup on a single daemon worker, because the Geocoder call blocks, and
 * only the market update itself is posted back.
 */
package com.altedex.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves a country code from the last known location and uses it as the market
 * when none is set yet, only after the startup permissions are granted.
 */
final class AppLocationCountryResolver {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "altedex-location-country");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppLocationCountryResolver() {
    }

    /**
     * Returns at once without the permissions; the application context is captured so the queued
     * task does not hold the caller's context.
     */
    static void refresh(Context context) {
        if (!AppStartupPermissionGate.allGranted(context)) {
            return;
        }
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                LocationManager manager = app.getSystemService(LocationManager.class);
                if (manager == null) {
                    return;
                }
                // Providers are tried GPS, then network, then passive; only cached fixes are read,
                // so a device with none ends without a country.
                Location location = lastKnown(manager, LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
                }
                if (location == null) {
                    location = lastKnown(manager, LocationManager.PASSIVE_PROVIDER);
                }
                if (location == null) {
                    return;
                }
                // Asks for one address; a result without a two-letter upper-case country code is
                // dropped.
                List<Address> addresses = new Geocoder(app, Locale.ROOT).getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (addresses == null || addresses.isEmpty()) {
                    return;
                }
                String country = addresses.get(0).getCountryCode();
                if (country == null || !country.matches("[A-Z]{2}")) {
                    return;
                }
                // The market changes on the main thread and only when it is empty or GLOBAL, so an
                // existing market choice is kept; the current language is passed through
                // unchanged.
                MAIN.post(() -> {
                    String current = AppEventClient.marketCountry();
                    if (current.isEmpty() || "GLOBAL".equalsIgnoreCase(current)) {
                        AppEventClient.setMarketSelection(country, AppEventClient.appLanguage());
                    }
                });
            } catch (Exception ignored) {
                // The country lookup is best effort.
            }
        });
    }

    /**
     * Any exception from a provider reads as no location, so the next provider is tried.
     */
    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (Exception ignored) {
            return null;
        }
    }
}
