package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestCaseInfo;

/**
 * Step editor listing the properties set by a step.
 */
final class PropertiesSetList extends PropertyList {

    PropertiesSetList(TestCaseInfo modelInfo, SelectionGroup sg) {
        super(modelInfo, sg);
    }

    /**
     * This list shows properties that the step sets.
     */
    @Override
	protected boolean isPropertiesSet() {
        return true;
    }
}
