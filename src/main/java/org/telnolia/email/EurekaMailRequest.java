package org.telnolia.email;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mutable input for a Eureka outbound e-mail. */
public final class EurekaMailRequest {

    public int adClientId;
    public int adOrgId;
    /** User who prepared the e-mail; used to resolve the personal Google connection. */
    public int adUserId;
    public String subject;
    public String htmlBody;
    public String senderDisplayName;
    public String replyToAddress;
    public String replyToDisplayName;
    /**
     * Each entry may hold several addresses separated by commas, semicolons or whitespace.
     * Validation splits them, trims and lowercases them, and removes duplicates in place.
     */
    public final List<String> to = new ArrayList<String>();
    public final List<String> cc = new ArrayList<String>();
    public final List<String> bcc = new ArrayList<String>();
    /**
     * Validation lowercases every key, and each key must be a valid address. Values must not
     * contain CR or LF.
     */
    public final Map<String, String> recipientDisplayNames = new LinkedHashMap<String, String>();
    public final List<Attachment> attachments = new ArrayList<Attachment>();

    /** Optional delivery UUID used for the audit row; a random one is generated when blank. */
    public String deliveryUuid;

    /** Threading headers for replies. */
    public String gmailThreadId;
    public String replyMessageId;

    /** Preserved for audit after the delivery policy rewrites recipients. */
    public String originalToAddress;
    public String originalCcAddress;
    public String originalBccAddress;
    public boolean redirected;

    /** Origin of the e-mail and whether it comes from a scheduled run. */
    public String origin = "MANUAL";
    public boolean scheduled;

    /** Optional override recipient for delivery tests. */
    public boolean policyTestMode;
    public String policyTestRecipient;

    /**
     * The file must be an existing, readable file when the request is validated. Temporary files
     * are deleted only after a SENT result.
     */
    public static final class Attachment {
        public final File file;
        public final String displayName;
        public final String contentType;
        /** Whether the file may be removed after a successful send. */
        public final boolean temporary;

        public Attachment(final File file, final String displayName, final String contentType, final boolean temporary) {
            this.file = file;
            this.displayName = displayName;
            this.contentType = contentType;
            this.temporary = temporary;
        }
    }
}
