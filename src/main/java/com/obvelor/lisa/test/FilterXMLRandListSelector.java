/*
 * Registers FilterRandListSelector under both the html and xml categories. The annotation's name
 * and description keys are the parent's own, so getTypeName is the only thing that differs.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;

@Filter(nameKey = "com.obvelor.lisa.test.FilterRandListSelector.name", descriptionKey = "com.obvelor.lisa.test.FilterRandListSelector.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {"html", "html_favorites", "xml", "xml_favorites"}, controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterXMLRandListSelector extends FilterRandListSelector {
    public FilterXMLRandListSelector() {
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fxmlrand.typeNameMsg");
    }
}
