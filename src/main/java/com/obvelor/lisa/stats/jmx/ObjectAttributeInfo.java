/*
 * Describes one MBean attribute: its object name, attribute name, type, description and an
 * optional cached value. getValue fetches the value through a JMXConnection only when none is
 * cached. getValueType derives a MetricCollector value kind from that value and caches it once the
 * value is known.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.stats.MetricCollector;

public class ObjectAttributeInfo
{
    private String objName;
    private String attribName;
    private String attribType;
    private String attribDesc;
    private Object value;
    private int valueType = -1;

    public ObjectAttributeInfo(String name, String attribName, String attribType,
                               String attribDesc, Object value)
    {
        objName = name;
        this.attribName = attribName;
        this.attribType = attribType;
        this.attribDesc = attribDesc;
        this.value = value;
    }

    public String getObjName()
    {
        return objName;
    }

    public void setObjName(String name)
    {
        objName = name;
    }

    public String getAttribName()
    {
        return attribName;
    }

    public void setAttribName(String attribName)
    {
        this.attribName = attribName;
    }

    public String getAttribType()
    {
        return attribType;
    }

    public void setAttribType(String attribType)
    {
        this.attribType = attribType;
    }

    public String getAttribDesc()
    {
        return attribDesc;
    }

    public void setAttribDesc(String attribDesc)
    {
        this.attribDesc = attribDesc;
    }

    /**
     * A non-null value is returned without contacting jmx. A null result is stored, so the next
     * call fetches again.
     */
    public Object getValue(JMXConnection jmx) throws Exception
    {
        if (this.value != null)
            return this.value;
        this.value = jmx.getAttribValue(objName, attribName);
        return this.value;
    }

    /**
     * Does not reset valueType, so a kind already cached stays in force for the new value.
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * A null value reports VALUE_GAUGE without caching it, so a later value can still decide. Once
     * cached, the kind no longer follows changes to the value.
     */
    public int getValueType()
    {
        if (valueType > -1)
            return valueType;
        if (this.value == null)
            return MetricCollector.VALUE_GAUGE;
        if (this.value instanceof Number)
            valueType = MetricCollector.VALUE_GAUGE;
        else
            valueType = MetricCollector.VALUE_STRING;

        return valueType;
    }

    public void setValueType(int valueType)
    {
        this.valueType = valueType;
    }

    @Override
    public String toString()
    {

        return objName + " - " + attribName;

    }

}
