package org.telnolia.model.utils.fintoc;

import java.util.List;

/** A Fintoc link: the access to one holder's accounts at one institution. */
public class FintocLink {
	private Institution institution;
	private List<FintocAccount> accounts;

	public Institution getInstitution() {
		return institution;
	}

	public List<FintocAccount> getAccounts() {
		return accounts;
	}

	/** The bank of the link; country is a lower-case ISO code ("cl"). */
	public static class Institution {
		private String name;
		private String country;

		public String getName() {
			return name;
		}

		public String getCountry() {
			return country;
		}
	}
}
