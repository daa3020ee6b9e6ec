/*
 * Models one property recorded by a use statement, marked by type "U" both as the stored
 * discriminator and through getType, with every constructor handing its input to PropertyInfo. The
 * static readers turn the "Prop" children of an element into instances and tie each one to the
 * given step.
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
 * Step info related to use statements.
 */
@Entity
@DiscriminatorValue("U")
public class UsePropertyInfo extends PropertyInfo {
    
    /**
     * This holds the same value as the discriminator, so getType agrees with the row type stored
     * for this entity.
     */
    @NonNls
    public static final String USE_TYPE = "U";
    static final long serialVersionUID = -215601772225674687L;

    public UsePropertyInfo() {
        super();
    }

    public UsePropertyInfo(String name, String value) {
        super(name, value);
    }

    public UsePropertyInfo(Element e) {
        super(e);
    }

    /**
     * Create a UsePropertyInfo based on loading of the specified ResultSet
     * object.
     * 
     * @param rs
     *            Database ResultSet handle.
     * @throws SQLException
     */
    public UsePropertyInfo(ResultSet rs) throws SQLException {
        super(rs);
    }
    
    @Override
    public String getType() {
        return USE_TYPE;
    }
    
    /**
     * Finds the child element named by tag and reads its properties through readAllProperties.
     */
    static void readPropList(Element e, String tag, Collection<UsePropertyInfo> list, NodeExecHistory step) {
        
        Element props = XMLUtils.findChildElement(e, tag);
        readAllProperties(props, list, step);
    }

    public static void readAllProperties(Element parent, Collection<UsePropertyInfo> props, NodeExecHistory step) {

        Element[] list = XMLUtils.findChildElements(parent, "Prop");
        for (Element propElement : list) {
            UsePropertyInfo p = new UsePropertyInfo(propElement);
            // The step is set before adding, so each collected property is already linked.
            p.setStep(step);
            props.add(p);
        }
    }
}
