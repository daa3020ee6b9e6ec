/*
 * A property info whose type code is "S", the same as its entity discriminator value. Its
 * constructors forward to PropertyInfo to build an instance from values, from XML or from a
 * database row. The static readers turn each "Prop" child element into an instance, link it to the
 * owning step and add it to a collection.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.w3c.dom.Element;

/**
 * Step info related to set statements.
 */
@Entity
@DiscriminatorValue("S")
public class SetPropertyInfo extends PropertyInfo {
    
    @NonNls
    public static final String SET_TYPE = "S";
    static final long serialVersionUID = -215601772225674688L;

    public SetPropertyInfo() {
        super();
    }

    public SetPropertyInfo(String name, String value) {
        super(name, value);
    }

    public SetPropertyInfo(Element e) {
        super(e);
    }

    /**
     * Create a SetPropertyInfo based on loading of the specified ResultSet
     * object.
     * 
     * @param rs
     *            Database ResultSet handle.
     * @throws SQLException
     */
    public SetPropertyInfo(ResultSet rs) throws SQLException {
        super(rs);
    }
    
    @Override
    public String getType() {
        // Returns the same "S" as the discriminator value, so the type code and the stored row
        // type agree.
        return SET_TYPE;
    }
    
    static void readPropList(Element e, String tag, Collection<SetPropertyInfo> list, NodeExecHistory step) {
        
        // Finds the child with the given tag first, then reads the "Prop" elements beneath it.
        Element props = XMLUtils.findChildElement(e, tag);
        readAllProperties(props, list, step);
    }

    public static void readAllProperties(Element parent, Collection<SetPropertyInfo> props, NodeExecHistory step) {

        Element[] list = XMLUtils.findChildElements(parent, "Prop");
        for (Element propElement : list) {
            SetPropertyInfo p = new SetPropertyInfo(propElement);
            // Each property is linked to its step before it is added to the collection.
            p.setStep(step);
            props.add(p);
        }
    }
}
