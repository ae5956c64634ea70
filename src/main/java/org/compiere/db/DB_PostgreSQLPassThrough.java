package org.compiere.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PostgreSQL database of the host with the project's SQL kept as written: the host's converter
 * turns LIMIT into the column name "limit" and DATE into TIMESTAMP, so a LIMIT in keyword position
 * (LIMIT n, LIMIT ?, LIMIT ALL) and a ::date cast pass through unchanged. Whatever connects the host
 * calls {@link #install()} before DB.setDBTarget.
 */
public class DB_PostgreSQLPassThrough extends DB_PostgreSQL {
	private static final Pattern KEPT = Pattern.compile("(?i)\\bLIMIT(?=\\s+(?:\\d|\\?|ALL\\b))|::date\\b");
	private static final String MARK = "ZzKeptZz";

	/** Makes the host use this class for every PostgreSQL connection. */
	public static void install() {
		for (int i = 0; i < Database.DB_NAMES.length; i++)
			if (Database.DB_POSTGRESQL.equals(Database.DB_NAMES[i]))
				Database.DB_CLASSES[i] = DB_PostgreSQLPassThrough.class;
	}

	@Override
	public String convertStatement(String statement) {
		if (statement == null)
			return null;
		Matcher kept = KEPT.matcher(statement);
		StringBuilder marked = new StringBuilder();
		java.util.List<String> originals = new java.util.ArrayList<>();
		while (kept.find()) {
			kept.appendReplacement(marked, MARK + originals.size() + "_");
			originals.add(kept.group());
		}
		kept.appendTail(marked);
		String converted = super.convertStatement(marked.toString());
		for (int i = originals.size() - 1; i >= 0; i--)
			converted = converted.replaceAll("(?i)" + MARK + i + "_", Matcher.quoteReplacement(originals.get(i)));
		return converted;
	}
}
