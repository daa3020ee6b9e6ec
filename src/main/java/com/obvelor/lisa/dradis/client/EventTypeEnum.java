/*
 * Gives each event type a fixed integer for database storage and a text label. Both lookups scan
 * values() in order and throw InvalidValueException when nothing matches, so an unknown code or
 * label fails loudly instead of yielding null.
 */
package com.obvelor.lisa.dradis.client;

public enum EventTypeEnum {

	CREATE(0, "Create"),
	MODIFY(1, "Modify"),
	DELETE(2, "Delete"),
	START(3, "Start"),
	STOP(4, "Stop"),
	RELATIONSHIP(5, "Relationship");

	private int databaseValue;
	private String resourceid;

	private EventTypeEnum(int dbValue, String resourceid) {
		this.databaseValue = dbValue;
		this.resourceid = resourceid;
	}

	@Override
	public String toString() {
		return (resourceid);
	}

	/**
	 * The flag is ignored; both overloads return the same label.
	 */
	public String toString(boolean displayDefaultLocale) {
		return (resourceid);
	}

	public int getDatabaseValue() {
		return databaseValue;
	}

	public static EventTypeEnum fromDisplayValue(String value) throws InvalidValueException {
		for (EventTypeEnum enumValue : EventTypeEnum.values()) {
			// Exact, case-sensitive match: "Modify" gives MODIFY, while "modify" throws.
			if (enumValue.toString().equals(value)) {
				return enumValue;
			}
		}

		throw new InvalidValueException(value, EventTypeEnum.class);
	}

	public static EventTypeEnum fromDatabaseValue(int value) throws InvalidValueException {
		for (EventTypeEnum enumValue : EventTypeEnum.values()) {
			if (enumValue.getDatabaseValue() == value) {
				return enumValue;
			}
		}

		// For example, 5 returns RELATIONSHIP but 6 reaches this throw.
		throw new InvalidValueException(value, EventTypeEnum.class);
	}
}
