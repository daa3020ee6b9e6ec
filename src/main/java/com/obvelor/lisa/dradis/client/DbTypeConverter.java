package com.obvelor.lisa.dradis.client;

// Class which handles the translation to and from the DbType. The
// Database does not have a 'boolean' type, so to store the value
// we simply use a number, 1 being True and 0 being False.
//

public class DbTypeConverter {
	/**
	 * Accepts "True"/"False" in any case or an integer string; any nonzero integer maps to "1", so
	 * "-5" gives "1".
	 */
	public static String toDatabaseBoolean(String b) {
		// Null or empty input yields null rather than a database value.
		if (b == null || b.isEmpty()) {
			return null;
		}

		if (b.equalsIgnoreCase("True")) {
			return "1";
		}

		if (b.equalsIgnoreCase("False")) {
			return "0";
		}

		try {
			int value = Integer.parseInt(b);
			return (value != 0) ? "1" : "0";
		}
		catch (NumberFormatException nfe) {
			// Text that is neither a boolean word nor an integer, such as "yes", yields null.
			return null;
		}
	}

	public static boolean toBoolean(String b) {
		// Null from the conversion makes the equals call throw, so input must be a boolean word or
		// integer.
		String dbValue = toDatabaseBoolean(b);
		return !dbValue.equals("0");
	}

	public static String toDatabaseBoolean(boolean b) {
		return (b) ? "1" : "0";
	}

	/**
	 * Boolean values map to "True"/"False", integer strings map by zero versus nonzero, and
	 * anything else is returned unchanged.
	 */
	public static String fromDatabaseBoolean(Object dbValue) {
		if(dbValue == null) {
			return null;
		}
		else if (dbValue instanceof Boolean) {
			Boolean value = (Boolean)dbValue; 
			if(value) {
				return "True";
			}
			else {
				return "False";
			}
		}
		else {
			String value = dbValue.toString();
			try {
				int ivalue = Integer.parseInt(value);
				return (ivalue != 0) ? "True" : "False";
			}
			catch (NumberFormatException nfe) {
				// Unparseable text is passed through as is, so callers may see values other than
				// "True" and "False".
				return value;
			}
		}
	}
	
	public static boolean fromBoolean(Object dbValue) {
		// Null input makes this throw; any passed-through text other than "True" gives false.
		return fromDatabaseBoolean(dbValue).equals("True");
	}
}
