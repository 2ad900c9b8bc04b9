package app.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Patterns are tried in insertion order and the first match wins, so add literal patterns before
 * any "*" or "#" pattern that overlaps them.
 */
public class UriMatcher2 {
    // Code returned for a URI with neither path nor authority
    private final int noMatchCode;

    // All the patterns, in the order they were added.
    private List<UriPattern> patterns;

    /**
     * Creates an empty matcher.
     *
     * @param code the code returned for a URI without path and authority.
     */
    public UriMatcher2(int code) {
        noMatchCode = code;
        patterns = new ArrayList<UriPattern>(0);
    }

    private static class UriPattern {
        // List of path segments to match
        String[] segments;

        // Type of each path segment: 1 literal text, 2 number ("#"), 3 any text ("*").
        int[] segmentTypes;

        // The number of segments; 0 matches a URI with no path component.
        int segmentCount;

        // The match authority.
        final String authority;

        // The code to return for this URI if all segments match.
        final int code;

        UriPattern(String _authority, int _code) {
            authority = _authority;
            code = _code;
        }
    }

    // Splits a path into its segments
    private static final Pattern separatorPattern = Pattern.compile("/");

    /**
     * Add a URI to match, and the code to return when this URI is matched. URI
     * nodes may be exact match string, the token "*" that matches any text, or
     * the token "#" that matches only numbers.
     *
     * @param authority The authority to match
     * @param path The path to match. May include "*" for any word, "#" for any
     *            number, and may be null to match the authority only
     * @param code The code to return for this URI.
     */
    public void addURI(String authority, String path, int code) {

        UriPattern pattern = new UriPattern(authority, code);

        // A null path matches only URIs with this authority and no path segments.
        if (path == null) {
            pattern.segmentCount = 0;
            pattern.segments = null;
            pattern.segmentTypes = null;
        } else {
            // A leading slash yields an empty first segment: "/a/b" splits to "", "a", "b" (3
            // segments) and never matches getPathSegments() of size 2, so give paths without a
            // leading slash.
            pattern.segments = separatorPattern.split(path);
            pattern.segmentCount = pattern.segments.length;
            pattern.segmentTypes = new int[pattern.segmentCount];

            for (int i = 0; i < pattern.segmentCount; i++) {
                String segment = pattern.segments[i];
                if (segment.equals("#")) {
                    pattern.segmentTypes[i] = 2;
                } else if (segment.equals("*")) {
                    pattern.segmentTypes[i] = 3;
                } else {
                    pattern.segmentTypes[i] = 1;
                }
            }
        }
        patterns.add(pattern);
    }

    /**
     * Try to match against the path in a uri. Returns the corresponding code
     * for the first added pattern that matches the uri.
     * 
     * @param uri The Uri to match.
     * 
     * @return The code for the matched pattern (added using addURI),
     *         noMatchCode if the uri has neither path nor authority, or -1 if
     *         no pattern matches.
     */
    public int match(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        final int size = pathSegments.size();

        // Only a URI with neither path nor authority returns noMatchCode; any other URI falls
        // through to -1 when nothing matches.
        if (size == 0 && uri.getAuthority() == null) {
            return noMatchCode;
        }

        for (UriPattern uriPattern : patterns) {
            // TextUtils.equals treats two nulls as equal, so a pattern added with a null authority
            // matches URIs without an authority.
            if (!TextUtils.equals(uriPattern.authority, uri.getAuthority())) {
                continue;
            }
            if (uriPattern.segmentCount != size) {
                continue;
            }

            boolean isMatch = true;
            for (int i = 0; i < size; ++i) {
                String segment = pathSegments.get(i);
                switch (uriPattern.segmentTypes[i]) {
                    case 1:
                        if (!TextUtils.equals(segment, uriPattern.segments[i])) {
                            isMatch = false;
                        }
                        break;
                    case 2:
                        // isDigitsOnly rejects signs and points, so "-1" or "1.5" does not match
                        // "#".
                        if (!TextUtils.isDigitsOnly(segment)) {
                            isMatch = false;
                        }
                        break;
                    // Type 3, any text, accepts every segment.
                    default:
                        break;
                }
                if (!isMatch) {
                    break;
                }
            }

            if (isMatch) {
                return uriPattern.code;
            }
        }
        return -1;
    }
}
