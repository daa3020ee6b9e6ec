/*
 * Pairs a column number with that column's value; the setter only takes a String, while the
 * constructor and getter work with any Object.
 */
package com.obvelor.lisa.test;

class CellValue
{
    private int colNo;
    private Object colValue;

    public CellValue(int colNo, Object colValue)
    {
        super();
        this.colNo = colNo;
        this.colValue = colValue;
    }
    
    public CellValue()
    {
    }

    public int getColNo()
    {
        return colNo;
    }

    public void setColNo(int colNo)
    {
        this.colNo = colNo;
    }

    public Object getColValue()
    {
        return colValue;
    }

    public void setColValue(String colValue)
    {
        this.colValue = colValue;
    }

    

}
