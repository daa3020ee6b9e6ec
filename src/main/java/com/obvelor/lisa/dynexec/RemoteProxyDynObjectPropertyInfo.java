package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;

/**
 * Implementation of {@link DynObjectPropertyInfo} that represents properties of
 * a remote object served up to the local proxy.
 * 
 */
class RemoteProxyDynObjectPropertyInfo implements DynObjectPropertyInfo {

    /**
     * Read-only view: no setter, no write method, and the initial value is the current one.
     */
    private RemoteObjectProperty remoteObjectProperty;

    /**
     * Creates an instance of this class
     * 
     * @param remoteObjectProperty
     *            property info for a remote object.
     */
    public RemoteProxyDynObjectPropertyInfo(
            RemoteObjectProperty remoteObjectProperty) {
        this.remoteObjectProperty = remoteObjectProperty;
    }

    /**
     * @see com.obvelor.lisa.dynexec.DynObjectPropertyInfo#getCurrentValue()
     */
    public String getCurrentValue() {
        return remoteObjectProperty.getPropertyValue();
    }

    /**
     * @see com.obvelor.lisa.dynexec.DynObjectPropertyInfo#getFieldName()
     */
    public String getFieldName() {
        return remoteObjectProperty.getPropertyName();
    }

    /**
     * @see com.obvelor.lisa.dynexec.DynObjectPropertyInfo#getInitialValue()
     */
    public String getInitialValue() {
        // We don't keep track of the original value.
        return getCurrentValue();
    }

    /**
     * @see com.obvelor.lisa.dynexec.DynObjectPropertyInfo#getTypeName()
     */
    public String getTypeName() {
        return remoteObjectProperty.getPropertyClassName();
    }

    /**
     * @see com.obvelor.lisa.dynexec.DynObjectPropertyInfo#hasWriteMethod()
     */
    public boolean hasWriteMethod() {
        return false;
    }

	@Override
	public boolean isWriteable() {
		return false;
	}

    @Override
    public Call getSetter() {
        return null;
    }
}
