/*
 * A CustomDTOHandler whose objects come from a single String value: ctorSimpleObj passes that
 * value, with this class's logger, to the shared WSXMLHelper2 module helper. It reports no custom
 * properties, and building from a spreadsheet cell yields null.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;

import java.beans.IntrospectionException;

import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageElementArrayHandler extends CustomDTOHandler {
    /**
     * Looked up once at class load and shared by all instances.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    private static Logger log = LoggerFactory.getLogger(MessageElementArrayHandler.class);

    public CustomPropertyDescriptor[] getDTOProps(Class<?> cls) throws IntrospectionException {
        // An empty array means there are no properties to fill.
        return new CustomPropertyDescriptor[0];
    }

    protected Object makeOne(Class<?> cls, Cell cell) {
        return null;
    }

    protected boolean isASimpleCtor() {
        return true;
    }

    public Class<?> getSimpleCtorType() {
        return String.class;
    }

    public String getDescription() {
        return ModuleCore.resources.get("autogen.dynexec.dtodatasets.MessageElementArrayHandler.str.0");
    }

    /**
     * The helper receives this class's logger along with the value.
     */
    public Object ctorSimpleObj(Object value) {
        return WSXML_HELPER2.handleMessageElement(value, log);
    }
}
