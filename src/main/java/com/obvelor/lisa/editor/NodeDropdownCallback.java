package com.obvelor.lisa.editor;

/**
 *
 * Interface specification for getting information about a node
 * in response to a callback event.
 */

public interface NodeDropdownCallback 
{
    /**
     * Update any listeners of the new 'node'. 
     * @param node  the node.
     */
	public void newItemSelected(Object node);
	
	/**
	 * Change from whatever the item is to an ID that this callback does
	 * understand and knows how to process.
	 * @param item the item.
	 * @return ID String representing the node.
	 */
	public String makeLE(Object item); }
