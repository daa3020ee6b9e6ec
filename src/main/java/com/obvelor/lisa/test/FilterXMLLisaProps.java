/*
 * Lists the FilterLisaProps filter under the xml categories. Only the displayed type name is
 * overridden; parameters and execution come from the parent.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;

@Filter(nameKey = "com.obvelor.lisa.test.FilterXMLLisaProps.name", descriptionKey = "com.obvelor.lisa.test.FilterXMLLisaProps.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {"xml", "xml_favorites"}, controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterXMLLisaProps extends FilterLisaProps {
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fxmllisaprops.typeNameMsg");
    }
}
