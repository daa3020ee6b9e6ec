package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestCaseInfo;

/**
 * Step editor listing the properties referenced by a step.
 */
final class PropertiesRefdList extends PropertyList {

    PropertiesRefdList(TestCaseInfo modelInfo, SelectionGroup sg) {
        super(modelInfo, sg);
    }

    /**
     * This list shows properties that the step references, not properties it sets.
     */
    @Override
	protected boolean isPropertiesSet() {
        return false;
    }
}
