package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.esb.AutoMessagePropertyProvider;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.lisa.test.FilterInterface;

/**
 * The core module's answers to the ESB questions of the editors and result views. The messaging
 * virtual service marker step, the IData documents and their view belong to the ESB module, which
 * is not part of this build: no step is a marker, no XML is read as IData and there is no IData
 * view (null).
 */
public class ESBHelperImpl implements ESBHelper {

    /** @return the marker step of the ESB module: none in this build */
    public Class<?> getMessagingVirtualServiceMarkerClass() {
        // No step class is Void, so a check against this class never matches.
        return Void.class;
    }

    public Class<?> getIDataWrapperClass() {
        // Still the base wrapper type, though processXMLToIDataWrapper never makes one.
        return IDataWrapperBase.class;
    }

    public IDataWrapperBase processXMLToIDataWrapper(String xmlString) throws Exception {
        // null for every input; callers get no wrapper.
        return null;
    }

    public String getXMLFromIData(IDataWrapperBase idwb) throws Exception {
        return null;
    }

    public ViewResultsPanel createViewIDataResult(ViewResultMasterPanel master) {
        return null;
    }

    public boolean isAutoMessagePropertyProvider(FilterInterface filter) {
        // Unlike the other answers, this one depends only on the filter's own type, so it works
        // without the ESB module.
        return filter instanceof AutoMessagePropertyProvider;
    }
}
