package com.obvelor.util;

/**
 * A table model that shows only the rows matching a filter text.
 */
public interface IFilterTableModel
{
   /**
    * @param text the filter text, empty or null for all rows
    * @param textGrew true when text extends the previous filter text, so only the rows now shown
    *                 need to be checked again
    */
   void setFilterText(String text, boolean textGrew);
}
