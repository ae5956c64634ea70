/*
 * Groups the plain data holders that the hub code passes around: an import's phase and counters, a
 * connection's stored settings with its operations and permission flags, received webhook events,
 * which credentials are present, the secret values themselves, test outcomes and published
 * endpoints. Apart from constructors there is no behaviour; only TestResult derives values,
 * stamping its time and duration when it is built. Connection, Secrets and Operation expose public
 * mutable fields, while the other holders set final fields once in their constructors.
 */
package org.telnolia.integration.hub;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class HubTypes {
  /**
   * Private so the class serves only as a namespace for its nested types.
   */
  private HubTypes() {
  }

  public enum ImportPhase {
    STARTING,
    READING,
    IMPORTING,
    FINISHED
  }

  /**
   * Holds a phase and three counters that are stored without checks, so negative or inconsistent
   * counts pass through unchanged.
   */
  public static final class ImportProgress {
    public final ImportPhase phase;
    public final int created;
    public final int skipped;
    public final int failed;

    public ImportProgress(ImportPhase phase, int created, int skipped, int failed) {
      this.phase = phase;
      this.created = created;
      this.skipped = skipped;
      this.failed = failed;
    }
  }

  /**
   * Every String field starts non-null, either empty or with a default code, so a fresh instance
   * can be read without null checks; the two Timestamp fields stay null until assigned.
   */
  public static final class Connection {
    public int id;
    public int clientId;
    public int orgId;
    public int credentialId;
    public int revision;
    public String name = "";
    public String provider = "REST";
    public String category = "PRIVATE";
    public String environment = "TEST";
    public String baseUrl = "";
    public String authType = "NONE";
    public String username = "";
    public String apiKeyName = "";
    public String country = "CL";
    public String callbackUrl = "";
    public String status = "UNTESTED";
    public String lastMessage = "";
    public String settings = "{}";
    public boolean active = true;
    public boolean running;
    public boolean draft;
    public int timeout = 30000;
    public Timestamp lastTest;
    public Timestamp lastSuccessfulDelivery;
    public boolean deliveryHistoryReadable;
    public long durationMs;
    /**
     * Both references are final but their contents are not, so callers fill or clear them in
     * place; the LinkedHashMap keeps permission keys in insertion order.
     */
    public final Map<String, Boolean> permissions = new LinkedHashMap<>();
    public final List<Operation> operations = new ArrayList<>();
  }

  public static final class WebhookEvent {
    public final Timestamp received;
    public final String status;
    public final String orderGid;
    public final String documentNo;
    public final int orderId;

    /**
     * The parameters put orderId before documentNo, unlike the field order, so positional callers
     * must follow this signature.
     */
    public WebhookEvent(Timestamp received, String status, String orderGid, int orderId,
        String documentNo) {
      this.received = received;
      this.status = status;
      this.orderGid = orderGid;
      this.orderId = orderId;
      this.documentNo = documentNo;
    }
  }

  public static final class CredentialState {
    public final boolean configured;
    public final boolean password;
    public final boolean apiKey;
    public final boolean token;
    public final boolean refreshToken;

    /**
     * Shorthand for the full constructor with refreshToken set to false.
     */
    public CredentialState(boolean configured, boolean password, boolean apiKey, boolean token) {
      this(configured, password, apiKey, token, false);
    }

    public CredentialState(boolean configured, boolean password, boolean apiKey, boolean token,
        boolean refreshToken) {
      this.configured = configured;
      this.password = password;
      this.apiKey = apiKey;
      this.token = token;
      this.refreshToken = refreshToken;
    }
  }

  /**
   * Fields default to empty strings rather than null, so an unset secret is indistinguishable from
   * an empty one.
   */
  public static final class Secrets {
    public String password = "";
    public String apiKey = "";
    public String accessToken = "";
    public String refreshToken = "";
    public boolean useLegacyFlapp;
  }

  public static final class Operation {
    public String name;
    public String method;
    public String path;
    public boolean test;

    public Operation(String name, String method, String path, boolean test) {
      this.name = name;
      this.method = method;
      this.path = path;
      this.test = test;
    }
  }

  public static final class TestResult {
    public final String status;
    public final String message;
    public final Timestamp at;
    public final long durationMs;
    /**
     * Evaluated only when a caller invokes get(); it may be null when the shorter constructors are
     * used.
     */
    public final Supplier<String> report;
    public final ShopifyFlappRouting.Issue flappRoutingIssue;

    public TestResult(String status, String message, long started) {
      this(status, message, started, null);
    }

    public TestResult(String status, String message, long started, Supplier<String> report) {
      this(status, message, started, report, null);
    }

    /**
     * started is a System.currentTimeMillis() reading taken by the caller; at and durationMs use
     * two separate clock reads, and a started value in the future is clamped to a duration of 0.
     * For example, started 1500 ms ago gives durationMs 1500.
     */
    public TestResult(String status, String message, long started, Supplier<String> report,
        ShopifyFlappRouting.Issue flappRoutingIssue) {
      this.report = report;
      this.flappRoutingIssue = flappRoutingIssue;
      this.status = status;
      this.message = message;
      this.at = new Timestamp(System.currentTimeMillis());
      durationMs = Math.max(0, System.currentTimeMillis() - started);
    }
  }

  public static final class Published {
    public final int id;
    public final String name;
    public final String method;
    public final String endpoint;

    public Published(int id, String name, String method, String endpoint) {
      this.id = id;
      this.name = name;
      this.method = method;
      this.endpoint = endpoint;
    }
  }

}
