/*
 * Stand-in for the ADempiere seed database, which is not available here. It builds schema
 * "adempiere": the ADempiere tables listed in stubs/adempiere-db/tables.txt, with the columns of the
 * host jar's generated I_<Table> interfaces; the ADempiere database functions that the host and the project call
 * (functions.sql); the project's own schema (db/schema/*.sql); the
 * AD_Element, AD_Table and AD_Column rows of every table in the schema (dictionary.sql); the
 * project's registration (db/dictionary/*.sql); and the System and test data (seed.sql).
 */
package org.telnolia.standin;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SeedDatabase {
	private static final String DIR = "stubs/adempiere-db/";
	private static final String I = "org.adempiere.core.domains.models.I_";

	private SeedDatabase() {
	}

	/** Drops and builds schema adempiere through a plain JDBC connection (no host needed). */
	public static void build(Connection c) throws Exception {
		Map<String, String> names = new TreeMap<>();
		StringBuilder ddl = new StringBuilder("DROP SCHEMA IF EXISTS adempiere CASCADE;CREATE SCHEMA adempiere;"
				+ "DO $$BEGIN EXECUTE format('ALTER ROLE CURRENT_USER IN DATABASE %I SET search_path TO adempiere,public',"
				+ "current_database());END$$;SET search_path TO adempiere,public;");
		for (String table : tables()) {
			Class<?> type = Class.forName(I + table, false, SeedDatabase.class.getClassLoader());
			names.put(table.toLowerCase(), table);
			List<String> columns = new ArrayList<>();
			for (java.lang.reflect.Field field : type.getFields()) {
				if (!field.getName().startsWith("COLUMNNAME_"))
					continue;
				String column = field.getName().substring(11);
				names.put(column.toLowerCase(), column);
				columns.add(quote(column) + " " + sqlType(type, table, column));
			}
			ddl.append("CREATE TABLE ").append(quote(table)).append('(').append(String.join(",", columns)).append(");");
		}
		// the host's own columns, before db/schema adds the project's
		ddl.append("CREATE TEMP TABLE standin_host_column AS SELECT table_name, column_name FROM information_schema.columns"
				+ " WHERE table_schema='adempiere';");
		execute(c, ddl.toString());
		execute(c, read(Paths.get(DIR + "functions.sql")));
		for (String sql : files("db/schema")) {
			Matcher word = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(sql);
			while (word.find()) // mixed-case words, and upper-case ones with "_" (AJ_DTECAF), name tables and
				// columns: not keywords or comments
				if (!word.group().equals(word.group().toLowerCase()) && (word.group().contains("_")
						|| !word.group().equals(word.group().toUpperCase())))
					names.putIfAbsent(word.group().toLowerCase(), word.group());
			execute(c, sql);
		}
		execute(c, "CREATE TEMP TABLE standin_name(lower_name varchar PRIMARY KEY, name varchar)");
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO standin_name VALUES (?,?)")) {
			for (Map.Entry<String, String> name : names.entrySet()) {
				ps.setString(1, name.getKey());
				ps.setString(2, name.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
		}
		execute(c, read(Paths.get(DIR + "dictionary.sql")));
		for (String sql : files("db/dictionary"))
			execute(c, sql);
		execute(c, read(Paths.get(DIR + "seed.sql")));
	}

	/**
	 * Writes each listed table's AD_Table.AccessLevel from I_<Table>.accessLevel. Reading that field
	 * initializes the interface, whose Table_ID asks the host: call once the host is connected to the
	 * built schema, before any PO is loaded.
	 */
	public static void setAccessLevels(Connection c) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("UPDATE adempiere.AD_Table SET AccessLevel=? WHERE TableName=?")) {
			for (String table : tables()) {
				Class<?> type = Class.forName(I + table, true, SeedDatabase.class.getClassLoader());
				ps.setString(1, ((BigDecimal) type.getField("accessLevel").get(null)).toPlainString());
				ps.setString(2, table);
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	private static String sqlType(Class<?> type, String table, String column) {
		if (column.equalsIgnoreCase(table + "_ID"))
			return "NUMERIC(10) PRIMARY KEY";
		// The getter is get<Column>, is<Column>, or is<X> for a column Is<X>; none reads as a string.
		Class<?> value = String.class;
		for (String getter : new String[] { "get" + column, "is" + column, "is" + column.replaceFirst("^Is", "") }) {
			try {
				value = type.getMethod(getter).getReturnType();
				break;
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		// An ID column is numeric even where the interface reads it as text (C_BPartner.AD_OrgBP_ID).
		String sql = value == int.class || column.endsWith("_ID") ? "NUMERIC(10)" : value == BigDecimal.class ? "NUMERIC"
				: value == Timestamp.class ? "TIMESTAMP" : value == boolean.class ? "CHAR(1)"
				: value == byte[].class ? "BYTEA" : "VARCHAR";
		switch (column) {
		case "IsActive":
			return sql + " DEFAULT 'Y'";
		case "Created":
		case "Updated":
			return sql + " DEFAULT now()";
		case "CreatedBy":
		case "UpdatedBy":
		case "AD_Org_ID":
			return sql + " DEFAULT 0";
		default:
			return sql;
		}
	}

	private static List<String> tables() throws Exception {
		List<String> tables = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(DIR + "tables.txt")))
			if (!line.isBlank() && !line.startsWith("#") && !tables.contains(line.trim())) // areas may list a table twice
				tables.add(line.trim());
		return tables;
	}

	private static List<String> files(String dir) throws Exception {
		List<String> texts = new ArrayList<>();
		if (Files.isDirectory(Paths.get(dir)))
			try (Stream<Path> paths = Files.list(Paths.get(dir))) {
				for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".sql")).sorted()::iterator)
					texts.add(read(path));
			}
		return texts;
	}

	private static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String quote(String name) {
		return '"' + name.toLowerCase() + '"';
	}

	private static void execute(Connection c, String sql) throws Exception {
		try (Statement statement = c.createStatement()) {
			statement.execute(sql);
		}
	}
}
