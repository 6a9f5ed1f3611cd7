/*
 * Formats a catalog price string and ISO-style currency code as "CODE amount" without ever
 * rounding away digits. Input must be plain non-negative decimal digits and three letters;
 * anything else gives "". The amount is padded to the currency's default fraction digits, extra
 * significant digits are kept, and the locale affects only the decimal separator.
 */
package com.altedex.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

final class AppPaywallPriceFormatter {
    private AppPaywallPriceFormatter() {
    }

    static String format(String amount, String currencyCode) {
        return format(amount, currencyCode, Locale.US);
    }

    static String format(String amount, String currencyCode, Locale locale) {
        String cleanAmount = amount == null ? "" : amount.trim();
        String cleanCurrency = currencyCode == null ? "" : currencyCode.trim().toUpperCase(Locale.ROOT);
        // "4.9" with "usd" gives "USD 4.90"; "1,000", "-1" and "1e3" all give "".
        if (!cleanAmount.matches("[0-9]+(?:\\.[0-9]+)?") || !cleanCurrency.matches("[A-Z]{3}")) {
            return "";
        }
        BigDecimal value;
        try {
            value = new BigDecimal(cleanAmount);
        } catch (NumberFormatException e) {
            return "";
        }
        int currencyScale = -1;
        // An unknown code leaves the scale at -1, so the amount prints with its own scale.
        try {
            currencyScale = Currency.getInstance(cleanCurrency).getDefaultFractionDigits();
        } catch (IllegalArgumentException ignored) {
        }
        if (currencyScale >= 0) {
            // max(0, ...) matters because "100" strips to 1E+2 with scale -2. For USD, "4.5"
            // becomes 4.50 and "4.999" stays 4.999; UNNECESSARY can't throw because digits are
            // only added.
            int greatestSignificantScale = Math.max(0, value.stripTrailingZeros().scale());
            value = value.setScale(Math.max(currencyScale, greatestSignificantScale),
                    RoundingMode.UNNECESSARY);
        }
        try {
            Locale formatLocale = locale == null ? Locale.US : locale;
            // With Locale.GERMANY, 4.99 prints as "4,99".
            DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(formatLocale));
            format.setGroupingUsed(false);
            format.setMaximumIntegerDigits(Integer.MAX_VALUE);
            format.setMinimumFractionDigits(value.scale());
            format.setMaximumFractionDigits(value.scale());
            format.setRoundingMode(RoundingMode.UNNECESSARY);
            return cleanCurrency + " " + format.format(value);
        } catch (IllegalArgumentException | ArithmeticException e) {
            return cleanCurrency + " " + value.toPlainString();
        }
    }
}
