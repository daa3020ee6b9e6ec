/*
 * Lists the kinds of model archive, each with display text looked up from resources when the enum
 * loads; ModelArchiveInfo saves a kind by name() and reads it with valueOf, so renaming a constant
 * breaks loading saved XML.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.core.ModuleLegacy;

public enum ModelArchiveInfoType {
    TEST(ModuleLegacy.resources.get("mari.type.test", new String[0])),
    SUITE(ModuleLegacy.resources.get("mari.type.suite", new String[0])),
    VIRTUAL_SERVICE(ModuleLegacy.resources.get("mari.type.vs", new String[0])),
    TEST_MONITOR(ModuleLegacy.resources.get("mari.type.test.monitor", new String[0])),
    SUITE_MONITOR(ModuleLegacy.resources.get("mari.type.suite.monitor", new String[0]));

    private String displayText;

    private ModelArchiveInfoType(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Returns the localized text rather than the constant name, so its result cannot be passed
     * back to valueOf.
     */
    @Override
    public String toString() {
        return displayText;
    }
}
