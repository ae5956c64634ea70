package org.telnolia.eurekatasks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ticket codes: C for chats and R for requests, followed by the compact number of
 * ekt_compactticketno_seq with at least four digits. Older requests carry REQ-n.
 */
public final class EurekaTasksTicketNumber {
    private static final Pattern CODE = Pattern.compile("(?:REQ-|[RC])([0-9]+)", Pattern.CASE_INSENSITIVE);

    private EurekaTasksTicketNumber() {
    }

    /** For example CHAT and 42 give C0042; any type other than CHAT takes the request prefix. */
    public static String format(String type, long sequence) {
        return ("CHAT".equals(type) ? "C" : "R") + String.format("%04d", sequence);
    }

    /**
     * The same number under the prefix of the target type: R0042 to CHAT gives C0042, REQ-7 to
     * REQUEST gives R0007. A code of another form is returned unchanged.
     */
    public static String convert(String code, String targetType) {
        Matcher matcher = code == null ? null : CODE.matcher(code.trim());
        return matcher != null && matcher.matches() ? format(targetType, Long.parseLong(matcher.group(1))) : code;
    }
}
