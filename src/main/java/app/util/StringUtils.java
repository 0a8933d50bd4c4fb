/*
 * String helpers: an edit distance, initials from a name, HTML and JavaScript escaping, joining,
 * and empty or blank tests.
 */
package app.util;

import android.text.TextUtils;

import app.settings.AppLogger;

public final class StringUtils {
    /**
     * Edit distance between two strings, counting adjacent transpositions as one edit.
     */
    public static int editDistance(String src, String dest) {
        // dist[i][j] holds the distance between the first i characters of src and the first j of
        // dest, so memory grows with the product of the two lengths.
        int[][] dist = new int[src.length() + 1][dest.length() + 1];

        char[] csrc = src.toCharArray();
        char[] cdest = dest.toCharArray();

        if (dist == null) {
            AppLogger.info("src.length() = " + src.length() + " dest.length() = " + dest.length());
            if (src.length() < 100 && dest.length() < 100) {
                AppLogger.info("src = '" + src + "' dest = '" + dest + "'");
            }
        }
        // First column and first row: turning a prefix into an empty string costs one edit per
        // character.
        for (int i = 0; i <= csrc.length; i++) dist[i][0] = i;

        for (int j = 0; j <= cdest.length; j++) dist[0][j] = j;

        for (int i = 1; i <= csrc.length; i++)
            for (int j = 1; j <= cdest.length; j++) {
                // Deletion, insertion or substitution from the neighbouring cells, with
                // substitution free on a match. Example: "ab" to "ba" reaches 2 here, and the
                // transposition step below lowers it to 1.
                dist[i][j] = min(
                        dist[i - 1][j] + 1,
                        dist[i][j - 1] + 1,
                        dist[i - 1][j - 1] + ((csrc[i - 1] == cdest[j - 1]) ? 0 : 1));

                // now allow a transposes
                if (i > 1 && j > 1 && csrc[i - 1] == cdest[j - 2] && csrc[i - 2] == cdest[j - 1])
                    dist[i][j] = Math.min(dist[i][j], dist[i - 2][j - 2] + ((csrc[i - 1] == cdest[j - 1]) ? 0 : 1));
            }

        return dist[csrc.length][cdest.length];
    }

    private static int min(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Takes the first character of the first and of the last space-separated word, uppercased;
     * e.g. "anna maria smith" gives "AS" and "anna" gives "A". Null or empty input gives "".
     */
    public static String initials(String name) {
        String rs = "";
        if (!TextUtils.isEmpty(name)) {
            String[] names = name.trim().split(" ");
            if (names.length > 0 && names[0].length() > 0) {
                rs = names[0].substring(0, 1).toUpperCase(); // first char of first name
                if (names.length > 1) {
                    rs += names[names.length - 1].substring(0, 1).toUpperCase(); // last name
                }
            }
        }
        return rs;
    }

    public static String escapeHtml(String text) {
        // & is replaced first so that the entities added for < and > are not escaped again;
        // newlines become <br /> tags.
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br />");
    }

    public static String quoteJs(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled in turn; e.g. it's becomes 'it\'s'. The regex and replacement strings
        // need their own extra layer of escaping.
        return "'" + text.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'").replaceAll("\n", "\\\\n") + "'";
    }

    /**
     * A null iterable gives "". The delimiter is added only once the builder is non-empty, so
     * leading empty elements add no delimiter: "", "a" joins to "a".
     */
    public static String join(String delimiter, Iterable<String> elements) {
        if (elements != null) {

            StringBuilder joinedString = new StringBuilder();
            for (String element : elements) {
                if (joinedString.length() > 0) joinedString.append(delimiter);
                joinedString.append(element);
            }

            return joinedString.toString();
        }

        return "";
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        // trim removes every character up to and including the space, so strings made only of such
        // characters count as blank.
        return text == null || text.trim().length() == 0;
    }
}
