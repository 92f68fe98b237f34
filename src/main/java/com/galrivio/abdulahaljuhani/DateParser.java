package com.galrivio.abdulahaljuhani;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publication dates found in feeds: RFC 822 (RSS pubDate, e.g.
 * "Tue, 10 Jun 2003 04:00:00 GMT") and ISO 8601 (Atom, e.g. "2003-06-10T04:00:00Z").
 */
public class DateParser {

    private static final String[] RFC822_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
    };

    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    /** The date the string stands for, or null when it is in neither format. */
    public static Date parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        // An ISO date begins with a four-digit year, so its first dash sits at index 4, as in
        // "2003-06-10". Anything else is tried as RFC 822.
        if (s.length() > 0 && Character.isDigit(s.charAt(0)) && s.indexOf('-') == 4) {
            // ISO: drop fractions of a second and write the zone as the RFC 822 form "+hhmm",
            // which the 'Z' pattern letter reads on every API level.
            s = s.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1")
                    .replaceFirst("[zZ]$", "+0000")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            // For example, "2003-06-10T04:00:00.5+02:00" reaches the patterns as
            // "2003-06-10T04:00:00+0200".
            return parse(s, ISO8601_PATTERNS);
        }
        return parse(s, RFC822_PATTERNS);
    }

    private static Date parse(String s, String[] patterns) {
        for (String pattern : patterns) {
            // A new format for each attempt, since SimpleDateFormat keeps state between calls.
            // Locale.US lets names like "Tue" and "Jun" parse on any device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole string must match, or "2003-06-10T04:00" would be read as a bare date.
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }
}
