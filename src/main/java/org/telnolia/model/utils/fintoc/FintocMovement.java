package org.telnolia.model.utils.fintoc;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A movement of a Fintoc account. amount is in the currency's minor units as Fintoc sends it
 * (cents for USD, pesos for CLP), positive for money in; the dates are Fintoc's ISO date-times.
 */
public class FintocMovement {
	private String id;
	private long amount;
	private String currency;
	private String description;
	private String type;
	private String referenceId;
	private String comment;
	private String transactionDate;
	private String postDate;
	private HolderAccount senderAccount;
	private HolderAccount recipientAccount;

	public String getId() {
		return id;
	}

	public long getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public String getComment() {
		return comment;
	}

	/** The date and time of the transaction as written (UTC), or null when Fintoc has none. */
	public LocalDateTime getTransactionDate() {
		return transactionDate == null ? null : LocalDateTime.parse(transactionDate, DateTimeFormatter.ISO_DATE_TIME);
	}

	/** The date the bank posted the movement, as written (UTC). */
	public LocalDateTime getPostDate() {
		return postDate == null ? null : LocalDateTime.parse(postDate, DateTimeFormatter.ISO_DATE_TIME);
	}

	/**
	 * The other party's account: the sender of money in, the recipient of money out. An account
	 * with no holder when Fintoc does not know it.
	 */
	public HolderAccount getHolderAccount() {
		HolderAccount other = amount > 0 ? senderAccount : recipientAccount;
		return other == null ? new HolderAccount() : other;
	}

	/** A counterpart account; holderId is the holder's RUT without dots or hyphen ("76086428k"). */
	public static class HolderAccount {
		private String holderId;

		public String getHolderId() {
			return holderId;
		}
	}
}
