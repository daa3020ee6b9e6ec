/*
 * Receives viewer selection changes and supplies the current content.
 */
package com.obvelor.lisa.web;

public interface SelectChangeHandler
{

    public void handleSelectChange(ViewerSelectInfo vsi);

    public String getContent();
}
