package util;

/** Small string joins shared by the HTTP, database and player code. */
public final class Labels
{
	private Labels() {}

	public static String withCode(int code, String prefix) { return prefix + code; }

	public static String orDefault(int n, String prefix) { return prefix + n; }

	public static String withLimit(int limit, String sql) { return sql + limit; }

	public static String concat(String a, String b) { return a + b; }
}
