/*
 * Formats prices in one of three styles chosen once from a config string: fixed two decimals,
 * grouped with commas, or shortened with K, M or B suffixes.
 */
package com.miveria.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PriceFormatter {
    
    public enum Mode {
        FULL,
        COMMAS,
        SHORT
    }

    private static final DecimalFormat COMMA_FORMAT;

    static {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // US symbols keep ',' for grouping and '.' for decimals regardless of server locale;
        // 1234567.891 gives "1,234,567.89" and 5.0 gives "5".
        COMMA_FORMAT = new DecimalFormat("#,##0.##", symbols);
    }

    private final Mode mode;

    public PriceFormatter(final String configValue) {
        Mode parsed;
        try {
            // Case-insensitive, so "short" selects SHORT; any unknown name falls back to COMMAS,
            // while a null string throws NullPointerException, which is not caught.
            parsed = Mode.valueOf(configValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            parsed = Mode.COMMAS;
        }
        this.mode = parsed;
    }

    public String format(final double price) {
        switch (mode) {
            case COMMAS:
                return COMMA_FORMAT.format(price);
            case SHORT:
                return shortFormat(price);
            case FULL:
            default:
                // Uses the default locale, unlike the other two modes.
                return String.format("%.2f", price);
        }
    }

    public String format(final double price, final String currencySymbol) {
        return currencySymbol + format(price);
    }

    private static String shortFormat(final double price) {
        // For example 2_500_000 becomes 2.5, formatted "2.50" and trimmed to "2.5M"; values under
        // 1000, including negatives, use the comma format.
        if (price >= 1_000_000_000) {
            return trimTrailingZeros(price / 1_000_000_000) + "B";
        } else if (price >= 1_000_000) {
            return trimTrailingZeros(price / 1_000_000) + "M";
        } else if (price >= 1_000) {
            return trimTrailingZeros(price / 1_000) + "K";
        }
        return COMMA_FORMAT.format(price);
    }

    private static String trimTrailingZeros(final double value) {
        // Rounds to two places before trimming, with '.' as the decimal point like the comma
        // format. For example, 2.50 gives "2.5" and 3.00 gives "3".
        String s = String.format(Locale.US, "%.2f", value);
        // Strip trailing ".00" or ".10" -> ".1" etc
        s = s.replaceAll("\\.?0+$", "");
        // The regex removes trailing zeros and a dot left with nothing after it, so "100.00"
        // becomes "100".
        return s;
    }

    public Mode getMode() {
        return mode;
    }
}
