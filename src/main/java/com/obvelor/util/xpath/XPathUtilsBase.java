package com.obvelor.util.xpath;

import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Runs XPath expressions (Xalan) with namespace prefixes taken from a map.
 */
public class XPathUtilsBase {

    /**
     * @param prefixes namespace prefixes mapped to their URIs; "" is the default namespace
     */
    public static XObject executeXPath(String xpath, Node context, final Map<String, String> prefixes)
            throws TransformerException {
        PrefixResolver resolver = new PrefixResolver() {
            public String getNamespaceForPrefix(String prefix) {
                return prefixes == null ? null : prefixes.get(prefix);
            }

            public String getNamespaceForPrefix(String prefix, Node context) {
                return getNamespaceForPrefix(prefix);
            }

            public String getBaseIdentifier() {
                return null;
            }

            public boolean handlesNullPrefixes() {
                return false;
            }
        };
        return XPathAPI.eval(context, xpath, resolver);
    }
}
