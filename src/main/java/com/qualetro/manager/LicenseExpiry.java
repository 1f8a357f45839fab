/*
 * Turns a date-only expiry string into a German status text with a severity from 0 to 2, measured
 * against a day string. today() yields the current day in Berlin time for use as describe()'s
 * second argument. describe() parses both days as UTC midnights and grades the day difference into
 * expired, expiring today, urgent, notice or plain remaining time.
 */
package com.qualetro.manager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Describes the remaining license time for a date-only expiry string
 * ("yyyy-MM-dd") relative to a given day.
 */
final class LicenseExpiry {

    /** Current day in Europe/Berlin as "yyyy-MM-dd". */
    static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format.format(new Date());
    }

    /** severity 0 = neutral, 1 = Hinweis, 2 = dringend/abgelaufen. */
    static final class Status {
        final String text;
        final int severity;

        Status(String text, int severity) {
            this.text = text;
            this.severity = severity;
        }
    }

    /**
     * Never throws: null, short, placeholder or malformed input all map to a severity-0 unknown
     * status, including a null today, whose NullPointerException is caught below.
     */
    static Status describe(String expire, String today) {
        String expiry = expire == null ? "" : expire.trim();
        // Short values and "0000-..." placeholders carry no usable expiry date.
        if (expiry.length() < 10 || expiry.startsWith("0000-")) {
            return new Status("Keine gültige Laufzeit hinterlegt · Restdauer unbekannt", 0);
        }
        long days;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient parsing rejects impossible days such as month 13 instead of rolling them
            // over, so they reach the unreadable branch.
            format.setLenient(false);
            // Only the first ten characters count, so a time of day after the date is ignored.
            String datePart = expiry.substring(0, 10);
            if (!datePart.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    || !today.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                throw new IllegalArgumentException();
            }
            // Both dates are parsed as UTC midnights, so the difference is a
            // whole number of days (UTC has no DST).
            days = (format.parse(datePart).getTime() - format.parse(today).getTime()) / 86400000L;
        } catch (Exception ignored) {
            return new Status("Befristung nicht lesbar · Restdauer unbekannt", 0);
        }
        if (days < 0) {
            long gone = -days;
            return new Status("Seit " + gone + (gone != 1 ? " Tagen" : " Tag") + " abgelaufen", 2);
        }
        if (days == 0) {
            return new Status("Läuft heute ab", 2);
        }
        // Grading example: a difference of 1 gives "Noch 1 Tag" with severity 2, 8 gives a
        // severity-1 Hinweis, and 15 or more gives a plain severity-0 text.
        String remaining = "Noch " + days + (days != 1 ? " Tage" : " Tag");
        if (days <= 7) {
            return new Status("Dringend: " + remaining + " · Lizenz läuft bald ab", 2);
        }
        if (days <= 14) {
            return new Status("Hinweis: " + remaining + " · Lizenz läuft bald ab", 1);
        }
        return new Status(remaining, 0);
    }
}
