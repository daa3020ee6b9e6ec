package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

/**
 * <p>
 * Enumeration type for the container type of the remote object.
 *
 */
public class RemoteObjectContainerType implements Serializable {

	/**
	 * <p>
	 * Private constructor to define non-data enumeration instances for the
	 * Container type.
	 * </p>
	 * 
	 * @param name
	 *            The name for this Container type.
	 */
	private RemoteObjectContainerType(String name) {
		this.name = name;
		// Ordinals come from declaration order, so adding a constant means adding it to
		// PRIVATE_VALUES in the same position.
		ordinal = nextOrdinal++;
	}

	/** Enterprise Java Bean remote container. */
    @NonNls
    public static final RemoteObjectContainerType EJB = new RemoteObjectContainerType("EJB");
	/** Java RMI Container. */
    @NonNls
    public static final RemoteObjectContainerType RMI = new RemoteObjectContainerType("RMI");

	/**
	 * Indexed by ordinal, so its order must match the order the constants are declared in: EJB is
	 * 0 and RMI is 1.
	 */
	private static final RemoteObjectContainerType[] PRIVATE_VALUES = {
			RemoteObjectContainerType.EJB, RemoteObjectContainerType.RMI };

	// Logical name of enumeration
	private final String name;

	// Ordinal number
	private final int ordinal;

	// Instance counter for ordinal number
	private static int nextOrdinal = 0;

	private static final long serialVersionUID = 87614941518206694L;

	/**
	 * <p>
	 * Return the String value of this Container type.
	 * </p>
	 * 
	 * @return The name for this Container type.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Safe method for getting a RemoteObjectContainerType from a String value. Will
	 * return EJB by default.
	 * @param str value to decode
	 * @return non-null RemoteObjectContainerType
	 */
	public static RemoteObjectContainerType fromString(String str) {
		// Null, unknown names and an empty string all give EJB; names match regardless of case, so
		// "rmi" gives RMI.
		if (str == null)
			return RemoteObjectContainerType.EJB;
		else if (EJB.name.equalsIgnoreCase(str))
			return EJB;
		else if (RMI.name.equalsIgnoreCase(str))
			return RMI;
        else
            return RemoteObjectContainerType.EJB;
	}

	private int version = 1;

	// Make serialized instances unique
	private Object readResolve() {
		// Swaps a deserialized copy for the shared constant so instances stay unique; this depends
		// on the stored ordinal matching PRIVATE_VALUES.
		return PRIVATE_VALUES[ordinal];
	}

	/**
	 * <p>
	 * Return the version of this enumeration.
	 * </p>
	 * 
	 * @return the version of this enumeration.
	 */
	public int getVersion() {
		return version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Compares by name, so two instances with the same name are equal even if they are
		// different objects.
		if (obj instanceof RemoteObjectContainerType) {
			RemoteObjectContainerType another = (RemoteObjectContainerType) obj;
			return another.name.equals(name);
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return name.hashCode();
	}

}
