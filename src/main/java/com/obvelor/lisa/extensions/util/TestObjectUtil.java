/*
 * Builds three lookup tables once, when the class is initialized, from the infos that
 * ExtensionMetaData reports for five info types, and then serves reads from them. typeMap holds
 * every kind, keyed by annotated class name. stepMap holds only StepInfo under the same key.
 * controllerToStepMap holds StepInfo keyed by controller. Each getter is a plain HashMap lookup,
 * so an unknown name yields null.
 */
package com.obvelor.lisa.extensions.util;

import com.obvelor.lisa.annotations.processors.persistence.AssertionInfo;
import com.obvelor.lisa.annotations.processors.persistence.CompanionInfo;
import com.obvelor.lisa.annotations.processors.persistence.DataSetInfo;
import com.obvelor.lisa.annotations.processors.persistence.FilterInfo;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.extensions.ExtensionMetaData;

import java.util.HashMap;
import java.util.Map;

public final class TestObjectUtil {

    /**
     * The loops fill this map in the order step, filter, assertion, companion, data set, and put
     * overwrites. If one class name appears as both a StepInfo and a DataSetInfo, this map keeps
     * the DataSetInfo, while stepMap still returns the StepInfo.
     */
    private static final Map<String, TestObjectInfo> typeMap = new HashMap<String, TestObjectInfo>();
    private static final Map<String, StepInfo> stepMap = new HashMap<String, StepInfo>();
    /**
     * When two steps share a controller name, the one iterated last replaces the earlier one here.
     */
    private static final Map<String, StepInfo> controllerToStepMap = new HashMap<String, StepInfo>();

    static {
        // Only step infos feed all three maps. The other four types reach typeMap alone, so
        // getStepInfo never returns them.
        for (StepInfo tei : ExtensionMetaData.getExtensionMetaData().getInfosForType(StepInfo.class)) {
            typeMap.put(tei.getAnnotatedClass(), tei);
            stepMap.put(tei.getAnnotatedClass(), tei);
            controllerToStepMap.put(tei.getController(), tei);
        }
        for (FilterInfo tei : ExtensionMetaData.getExtensionMetaData().getInfosForType(FilterInfo.class)) {
            typeMap.put(tei.getAnnotatedClass(), tei);
        }
        for (AssertionInfo tei : ExtensionMetaData.getExtensionMetaData().getInfosForType(AssertionInfo.class)) {
            typeMap.put(tei.getAnnotatedClass(), tei);
        }
        for (CompanionInfo tei : ExtensionMetaData.getExtensionMetaData().getInfosForType(CompanionInfo.class)) {
            typeMap.put(tei.getAnnotatedClass(), tei);
        }

        for (DataSetInfo tei : ExtensionMetaData.getExtensionMetaData().getInfosForType(DataSetInfo.class)) {
            typeMap.put(tei.getAnnotatedClass(), tei);
        }
    }

    /**
     * Returns null for a name that no loaded info registered, including names requested before any
     * metadata exists.
     */
    public static TestObjectInfo getTestObjectInfo(String fqClassName) {
        return typeMap.get(fqClassName);
    }

    public static StepInfo getStepInfo(String fqClassName) {
        return stepMap.get(fqClassName);
    }

    public static StepInfo getStepInfoFromController(String fqClassName) {
        return controllerToStepMap.get(fqClassName);
    }
}
