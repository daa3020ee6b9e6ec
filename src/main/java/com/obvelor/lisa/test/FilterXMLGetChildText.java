/*
 * Registers the child-text filter of FilterGetChildText under the xml categories with its own
 * display name. All behaviour is inherited, and the three-argument constructor hands tag, count
 * and prop straight to the parent.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;

@Filter(nameKey = "com.obvelor.lisa.test.FilterXMLGetChildText.name", descriptionKey = "com.obvelor.lisa.test.FilterXMLGetChildText.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {"xml", "xml_favorites"}, controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterXMLGetChildText extends FilterGetChildText {
    // Resolved once when the class loads, so every instance returns the same text.
    private static final String TYPENAME = ModuleLegacy.resources.get("test.fxmlgettext.typeNameMsg");

    public FilterXMLGetChildText() {
    }

    public FilterXMLGetChildText(String tag, int count, String prop) {
        super(tag, count, prop);
    }

    public String getTypeName() {
        return TYPENAME;
    }
}
