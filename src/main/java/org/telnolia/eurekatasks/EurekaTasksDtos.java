/*
 * Groups the data carriers of Eureka Tasks as nested final classes inside a holder that cannot be
 * instantiated. Nearly all of them are plain public mutable fields with no validation. Requests
 * come in; details, pages and summaries go out; filters carry their own defaults. Nullable Integer
 * fields keep an absent value apart from zero, while primitive int and boolean fields fall back to
 * 0 and false when not set. Collection fields that start as empty lists or maps can be appended to
 * without a null check, and the rest may be null.
 */
package org.telnolia.eurekatasks;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared DTOs for Eureka Tasks. */
public final class EurekaTasksDtos {
    private EurekaTasksDtos() {
    }

    /**
     * Identity and permission flags of the caller, with both a clientId/orgId pair and a
     * sourceClientId/sourceOrgId pair.
     */
    public static final class Principal {
        public int ektRoleId;
        public int adRoleId;
        public int adUserId;
        public int clientId;
        public int orgId;
        public int sourceClientId;
        public int sourceOrgId;
        public String name;
        public String eurekaRoleName;
        public String role;
        public String groupValue;
        public boolean canViewAllClients;
        public boolean systemUser;
        public boolean sessionBound;

        /**
         * canConfigure, isAdmin and isSupport all return systemUser, so the three checks grant and
         * refuse access for exactly the same principals.
         */
        public boolean canConfigure() {
            return systemUser;
        }

        public boolean isAdmin() {
            return systemUser;
        }

        public boolean isSupport() {
            return systemUser;
        }
    }

    /**
     * boardId is the only primitive id here, so an unset board reaches the handler as 0; the other
     * ids are null when not given.
     */
    public static final class TicketRequest {
        public int boardId;
        public Integer statusId;
        public Integer sourceClientId;
        public Integer sourceOrgId;
        public String title;
        public String description;
        public String bodyFormat;
        public String priority;
        public String area;
        public String requesterRoleType;
        public Integer businessPartnerId;
        public Integer requesterUserId;
        public Integer assignedUserId;
        public String requesterName;
        public String requesterEmail;
        /**
         * Start and due dates arrive as text here, unlike the Timestamp fields of
         * TicketUpdateRequest.
         */
        public String startDate;
        public String dueDate;
        public Integer documentTableId;
        public Integer documentRecordId;
        public Integer documentWindowId;
        public String ticketType;
        public String originChannel;
        public String contextTitle;
        public String contextSnapshot;
        public String clientRequestKey;
        /**
         * Starts as an empty list rather than null.
         */
        public List<AttachmentInput> attachments = new ArrayList<>();
    }

    public static final class AttachmentInput {
        public String fileName;
        public String contentType;
        /**
         * The whole file content is held in memory.
         */
        public byte[] content;
    }

    public static final class ChatRequest {
        public String title;
        public String message;
        public Integer sourceClientId;
        public Integer statusId;
        public String bodyFormat;
        public String clientMessageKey;
        public Integer documentTableId;
        public Integer documentRecordId;
        public Integer documentWindowId;
        public String contextTitle;
        public String contextSnapshot;
    }

    public static final class ChatMessageRequest {
        public int ticketId;
        public String message;
        public String bodyFormat;
        public String clientMessageKey;
    }

    /**
     * ticketId and boardId are both nullable. The to and cc lists start as null, unlike
     * attachments, so readers must check them before iterating.
     */
    public static final class GmailMessageRequest {
        public Integer ticketId;
        public Integer boardId;
        public String messageId;
        public String threadId;
        public String direction;
        public String from;
        public List<String> to;
        public List<String> cc;
        public String subject;
        public String bodyText;
        public String bodyHtml;
        public List<GmailAttachmentRequest> attachments = new ArrayList<>();
        public String messageDate;
    }

    public static final class GmailAttachmentRequest {
        public String externalId;
        public String contentId;
        public String disposition;
        public String fileName;
        public String contentType;
        public byte[] content;
        public String retrievalError;
    }

    /**
     * Each row is an untyped map, with one list each for boards, statuses and tickets.
     */
    public static final class BoardResponse {
        public List<Map<String, Object>> boards;
        public List<Map<String, Object>> statuses;
        public List<Map<String, Object>> tickets;
    }

    public static final class TicketDetail {
        public int id;
        public int boardId;
        public int statusId;
        public int sourceClientId;
        public int sourceOrgId;
        public String code;
        public String title;
        public String description;
        public String descriptionFormat;
        public String priority;
        public String area;
        public String requesterRoleType;
        /**
         * Owner and assignee ids are nullable, so a ticket with no owner or assignee carries null
         * instead of 0.
         */
        public Integer ownerUserId;
        public String ownerName;
        public Integer assignedUserId;
        public String assignedUserName;
        public boolean assignedUserActive;
        public Timestamp startDate;
        public Timestamp dueDate;
        public Timestamp created;
        public Timestamp updated;
        public String requesterName;
        public String requesterEmail;
        public String clientName;
        public String boardName;
        public String statusName;
        public String ticketType;
        public String resolutionState;
        public boolean closureConfirmed;
        public Integer documentTableId;
        public Integer documentRecordId;
        public Integer documentWindowId;
        public String documentLabel;
        public boolean read;
        public boolean important;
        public boolean urgent;
        public String cardColor;
    }

    /**
     * ticketId and statusId are primitives and default to 0 when omitted.
     */
    public static final class TicketUpdateRequest {
        public int ticketId;
        public int statusId;
        public String title;
        public String description;
        public String bodyFormat;
        public Integer sourceClientId;
        public String priority;
        public String area;
        public String requesterRoleType;
        public Integer assignedUserId;
        public Timestamp startDate;
        /**
         * A separate flag sits next to the nullable startDate, so a null start date can be told
         * apart from one that was not sent; dueDate has no such flag.
         */
        public boolean startDateSpecified;
        public Timestamp dueDate;
        public Timestamp expectedUpdated;
        /**
         * These primitive flags are always present and default to false.
         */
        public boolean important;
        public boolean urgent;
    }

    /**
     * participation holds one of the three constants below and starts as ANY; the three id lists
     * start empty.
     */
    public static final class WorkbenchFilter {
        public static final String PARTICIPATION_ANY = "ANY";
        public static final String PARTICIPATION_OWNER = "OWNER";
        public static final String PARTICIPATION_TECHNICIAN = "TECHNICIAN";

        public List<Integer> clientIds = new ArrayList<>();
        public List<Integer> personIds = new ArrayList<>();
        public List<Integer> statusIds = new ArrayList<>();
        public Timestamp dateFrom;
        public Timestamp dateTo;
        public String participation = PARTICIPATION_ANY;
    }

    public static final class VisibilityEntry {
        public String type;
        public int id;
        public String name;
        public String loginName;
        public Integer imageId;
        public byte[] imageData;
        public String imageUrl;
        public boolean visible;
    }

    public static final class ComposerDraft {
        public int id;
        public int ticketId;
        public String mode;
        public String subject;
        public String body;
        public int revision;
        public Timestamp updated;
    }

    public static final class TicketEvent {
        public int id;
        public String type;
        public String oldValue;
        public String newValue;
        public String description;
        public Timestamp created;
        public String userName;
    }

    /**
     * Every counter defaults to 0 when not filled in.
     */
    public static final class Summary {
        public int overdue;
        public int unanswered;
        public int unread;
        public int dueToday;
        public int dueNext7;
        public int active;
        public int highPriority;
        public int unassigned;
    }

    /**
     * Pairs the new record id with its code.
     */
    public static final class IdResponse {
        public int id;
        public String code;

        public IdResponse(int id, String code) {
            this.id = id;
            this.code = code;
        }
    }

    /**
     * Defaults are type and state ALL, dateRange as the text 60, grouping REQUESTER, order NEWEST,
     * page 0 and pageSize 30.
     */
    public static final class AttentionFilter {
        public String type = "ALL";
        public String state = "ALL";
        public String dateRange = "60";
        public Timestamp dateFrom;
        public Timestamp dateTo;
        public Integer requesterUserId;
        public Integer originRoleId;
        public Integer sourceClientId;
        public String search;
        public String grouping = "REQUESTER";
        public String order = "NEWEST";
        public int page;
        public int pageSize = 30;
    }

    public static final class AttentionItem {
        public int id;
        public String type;
        public String state;
        public String code;
        public String title;
        public String requesterName;
        public String roleName;
        public String roleTypeName;
        public String clientName;
        public String contextTitle;
        public String lastMessage;
        public Timestamp updated;
        public boolean pending;
        public boolean unopened;
        public boolean awaitingHuman;
        public boolean needsAttention;
        public boolean canFinish;
        public int unread;
    }

    public static final class AttentionPage {
        public List<AttentionItem> items = new ArrayList<>();
        /**
         * LinkedHashMap keeps the counts in the order they were put.
         */
        public Map<String, Integer> counts = new LinkedHashMap<>();
        public int total;
        public int page;
        public int pageSize;
    }

    /**
     * Carries a machine-readable code together with the human message.
     */
    public static final class ErrorResponse {
        public String code;
        public String message;

        public ErrorResponse(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
