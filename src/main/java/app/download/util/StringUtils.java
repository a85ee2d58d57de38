/*
 * String helpers for display and parsing: readable byte sizes, alphanumeric filtering, substring
 * extraction, a check against a resource-defined list of fragments, hash-like runs in names, and
 * file extensions.
 */
package app.download.util;

import android.content.Context;

import com.belnevia.dowmload.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static String formatFileSize(long bytes) {
        String result = "";

        // The thresholds use 1024-based units, so 1536 bytes gives 1.5KB and 1023 stays 1023B.
        if (bytes >= 1024 * 1024 * 1024) {
            result = NumberUtils.round(bytes / (1024.0 * 1024 * 1024), 2) + "GB";
        } else if (bytes >= 1024 * 1024) {
            result = NumberUtils.round(bytes / (1024.0 * 1024), 2) + "MB";
        } else if (bytes >= 1024) {
            result = NumberUtils.round((bytes / 1024.0), 2) + "KB";
        } else {
            result = bytes + "B";
        }

        return result;
    }

    public static String stripNonAlphanumeric(String input) {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("").trim();
    }

    public static String substringBetween(String str, String open, String close) {
        int start = 0;

        // With no open, or when open is not found, extraction starts at index 0.
        if (!(open == null || open.isEmpty())) {
            int pos = str.indexOf(open);

            if (pos > -1) {
                start = pos + open.length();
            }
        }

        int end = close == null ? -1 : str.indexOf(close, start);

        // A missing or empty close runs to the end: ("a[b]c","[","]") gives "b", and
        // ("a[bc","[","]") gives "bc".
        if (end < 0 || close == null || close.isEmpty()) {
            end = str.length();
        }

        return str.substring(start, end);
    }

    public static boolean containsUnallowedKey(Context context, String key) {
        // The resource string is a |-separated list, and any fragment contained in key gives true.
        for (String unallowedKey : context.getResources().getString(R.string.key_unalowed).split("\\|")) {
            if (key.contains(unallowedKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the first 40-character alphanumeric run, then a 32-character one. If neither is
     * found, "" is returned.
     */
    public static String extractHash(String name) {
        String hash = "";
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]{40}");
        Matcher matcher = pattern.matcher(name);

        if (matcher.find()) {
            hash = matcher.group(0);
        }

        if (hash.equals("")) {
            pattern = Pattern.compile("[a-zA-Z0-9]{32}");
            matcher = pattern.matcher(name);

            if (matcher.find()) {
                hash = matcher.group(0);
            }
        }

        return hash;
    }

    public static String getFileExtension(String filename) {
        // split drops trailing empty parts, so "a.b.c" gives "c", a name without a dot returns
        // itself, and "name." gives "name".
        String[] parts = filename.split("\\.");
        return parts[parts.length - 1];
    }
}
