/*
 * Offers the inherited FilterGetAttribute behaviour as an xml-category filter. Only the type name
 * changes, and it is looked up from the resources on each call.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;

@Filter(nameKey = "com.obvelor.lisa.test.FilterXMLGetTagAttribute.name", descriptionKey = "com.obvelor.lisa.test.FilterXMLGetTagAttribute.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {"xml", "xml_favorites"}, controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterXMLGetTagAttribute extends FilterGetAttribute {
    public FilterXMLGetTagAttribute() {
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fxmlgettagattrib.typeNameMsg");
    }
}
