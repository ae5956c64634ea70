/*
 * Immutable outcome of one delivery attempt: status, sending mailbox, Gmail message ID, a detail
 * text and the attempt count. The factories build SENT and UNCERTAIN results, and the
 * package-private constructor lets the mail service build FAILED ones.
 */
package org.telnolia.email;

/** Observable delivery outcome. */
public final class EurekaMailResult {

    /**
     * UNCERTAIN is for failures that happen after the request has already reached the transport.
     */
    public enum Status { SENT, FAILED, UNCERTAIN }

    public final Status status;
    public final String sender;
    public final String messageId;
    public final String detail;
    public final int attempts;

    EurekaMailResult(final Status status, final String sender, final String messageId, final String detail,
            final int attempts) {
        this.status = status;
        this.sender = sender;
        this.messageId = messageId;
        this.detail = detail;
        this.attempts = attempts;
    }

    public static EurekaMailResult confirmed(final String sender, final String messageId,
            final String detail, final int attempts) {
        return new EurekaMailResult(Status.SENT, sender, messageId, detail, attempts);
    }

    public static EurekaMailResult uncertain(final String detail, final int attempts) {
        // No mailbox or message ID is known for an uncertain outcome, so both stay null.
        return new EurekaMailResult(Status.UNCERTAIN, null, null, detail, attempts);
    }

    public boolean isSent() { return status == Status.SENT; }
}
