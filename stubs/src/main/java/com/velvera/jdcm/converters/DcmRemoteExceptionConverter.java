// Replacement of the maker's DCM library, which cannot be had: turns a DCM server failure into its own message.
package com.velvera.jdcm.converters;

import java.util.regex.Pattern;

public class DcmRemoteExceptionConverter {
    // A leading exception class name with its colon, e.g. "a.b.SomeException: " or "Exception_Exception: ".
    private static final Pattern CLASS_PREFIX = Pattern.compile("^\\s*(?:[A-Za-z_$][\\w$]*\\.)*[\\w$]*(?:Exception|Error|Fault)\\s*:\\s*");

    public static String filterDcmException(String message) {
        if (message == null) {
            return "";
        }
        String filtered = message;
        String previous;
        do {
            previous = filtered;
            filtered = CLASS_PREFIX.matcher(filtered).replaceFirst("");
        } while (!filtered.equals(previous));
        return filtered.trim();
    }
}
