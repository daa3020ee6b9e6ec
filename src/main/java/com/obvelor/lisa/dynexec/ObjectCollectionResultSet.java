package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resultset.ResultSetCacheBase;
import com.obvelor.lisa.utils.ListUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A in-memory result set. We use an existing collection populate this. Contrary
 * to the normal usage, we do not require that the target collection have any
 * metaobject API defined. Instead we iterate over it (in original order) and use
 * the public fields of the first element in the collection to define the column 
 * names, and each actual object to populate an entire row.
 */
public class ObjectCollectionResultSet extends ResultSetCacheBase {

    public ObjectCollectionResultSet(Object o) {
        if(o == null) return;
        populate(o);
    }
    
    private void populate(Object coll) {
        List<?> objects = null;
        // Input that ListUtils cannot turn into a non-empty list leaves an empty result set.
        objects = ListUtils.makeList(coll);
        if(objects == null || objects.size() == 0) return;
        
        // Columns come from the first element's public fields only; every later row is read with
        // those same Field objects.
        Field[] fields = fillColumnsFrom(objects.get(0));
        
        for (Iterator<?> i = objects.iterator(); i.hasNext();) {
            Object o = i.next(); // row obj
            List row = new ArrayList();
            rows.add(row);
            for (int fi = 0; fi < columns.size(); fi++) {
                // A later element of another class makes field.get throw, and that cell gets the
                // error text.
                String svalue = getStringOfField(fields[fi], o);
                row.add(svalue);
            }
        }
        dirty();
    }
    
    /**
     * Returns the String value of this field in this object. 
     */
    private String getStringOfField(Field field, Object o) {
        try {
            Object v = field.get(o);
            // A null field is shown as {{null}}, so it stays distinct from an empty string.
            if(v == null) return "{{null}}";
            return v.toString();
        } catch(Throwable tw) {
            return ModuleCore.resources.get("autogen.dynexec.ObjectCollectionResultSet.str.1");
        }
    }

    private Field[] fillColumnsFrom(Object o) {
        Field[] fields = o.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            columns.add(field.getName());
        }
        return fields;
    }
}
