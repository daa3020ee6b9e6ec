/*
 * Launch-kind property records, stored under discriminator "L". Instances are built from a
 * name/value pair, an XML element or a JDBC row, and static readers turn each Prop child of an XML
 * element into an instance bound to a TestRunHistory.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.w3c.dom.Element;

/**
 * The discriminator value must stay equal to LAUNCH_TYPE, which getType returns.
 */
@Entity
@DiscriminatorValue("L")
public class LaunchPropertyInfo extends PropertyInfo implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
    @NonNls
    public static final String LAUNCH_TYPE = "L";
    
    static final long serialVersionUID = -6275996520384868657L;
    
    public LaunchPropertyInfo() {}
    
    public LaunchPropertyInfo(String n, String v) {
        super(n, v);
    }
    
    public LaunchPropertyInfo(Element e) {
        super(e);
    }
    
    public LaunchPropertyInfo(ResultSet rs) throws SQLException {
        super(rs);
    }
    
    public String getType() {
        return LAUNCH_TYPE;
    }
    
    /**
     * Locates the child element named by tag, then reads its Prop children into list.
     */
    public static void readPropList(Element e, String tag, List<LaunchPropertyInfo> list, TestRunHistory test) {
        Element props = XMLUtils.findChildElement(e, tag);
        readAllProperties(props, list, test);
    }
    
    public static void readAllProperties(Element parent, Collection<LaunchPropertyInfo> props, TestRunHistory test) {
        Element[] list = XMLUtils.findChildElements(parent, "Prop");
        // Every Prop child yields a new instance bound to test, appended in document order;
        // existing entries in props are left untouched.
        for (Element ds : list) {
            LaunchPropertyInfo p = new LaunchPropertyInfo(ds);
            p.setTest(test);
            props.add(p);
        }
    }
    
    /**
     * After the superclass hook runs, the clone drops its listener, fetch group, session and
     * primary key, then returns itself.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    
    @Override
    public Object _persistence_new(PersistenceObject original) {
        // The original is not consulted; a fresh empty instance is returned.
        return new LaunchPropertyInfo();
    }
    
    @Override
    public Object _persistence_get(String attribute) {
        // No attributes are added here, so all reads and writes go to the superclass.
        return super._persistence_get(attribute);
    }
    
    @Override
    public void _persistence_set(String attribute, Object value) {
        super._persistence_set(attribute, value);
    }
}
