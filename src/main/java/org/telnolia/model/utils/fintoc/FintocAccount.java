package org.telnolia.model.utils.fintoc;

/** A bank account of a Fintoc link; number is the account number at the bank. */
public class FintocAccount {
	private String id;
	private String name;
	private String number;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}
}
