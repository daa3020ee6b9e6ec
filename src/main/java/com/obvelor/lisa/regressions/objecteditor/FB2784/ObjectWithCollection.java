/*
 * Bean with a list that starts as an empty ArrayList, so getList stays non-null until setList
 * passes null. It also links to another instance of the same type, which allows chains or cycles.
 */
package com.obvelor.lisa.regressions.objecteditor.FB2784;

import java.util.ArrayList;
import java.util.List;

public class ObjectWithCollection {

    private List list = new ArrayList();
    private ObjectWithCollection objectWithCollection;

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }

    public ObjectWithCollection getObjectWithCollection() {
        return objectWithCollection;
    }

    public void setObjectWithCollection(
        ObjectWithCollection objectWithCollection) {
        this.objectWithCollection = objectWithCollection;
    }

}
