/*
 * Declares ESB services that core code reaches as a ModuleHelper. The implementation is named only
 * by a class-name string, so this interface compiles without it. XML is converted to and from
 * IDataWrapperBase in both directions.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.test.FilterInterface;

public interface ESBHelper extends ModuleHelper {


	/**
	 * The class instance is loaded from a specific module
	 */
	public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.esb.internal.helpers.ESBHelperImpl";

	/**
	 * Returns Class<?>, so callers can check types without compiling against them.
	 */
	public Class<?> getMessagingVirtualServiceMarkerClass();

	public Class<?> getIDataWrapperClass();

	/**
	 * Both conversion methods may throw any checked Exception, which callers must handle.
	 */
	public IDataWrapperBase processXMLToIDataWrapper(String xmlString) throws Exception;

	public String getXMLFromIData(IDataWrapperBase idwb) throws Exception;

	public ViewResultsPanel createViewIDataResult(ViewResultMasterPanel master);

	public boolean isAutoMessagePropertyProvider(FilterInterface filter);

}
