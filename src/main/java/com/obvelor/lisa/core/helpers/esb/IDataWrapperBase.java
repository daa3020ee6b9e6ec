package com.obvelor.lisa.core.helpers.esb;

import com.obvelor.lisaint.EncodedCompressibleValueProvider;

/**
 * <code>IDataWrapperBase</code> is the base representation of a wrapper instance of any
 * class that represents data moving on or off the bus.
 */
public abstract class IDataWrapperBase implements EncodedCompressibleValueProvider {

}
