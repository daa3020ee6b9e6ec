/*
 * Base payload whose defaults do nothing: no editor or viewer plugin (both null), no parameters to
 * visit, and Object's class-name-and-hash toString.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;

public abstract class AbstractPayload<T> implements Payload<T>
{
//methods

//** implementation of the Payload interface

	public PayloadEditorPlugin getEditorPlugin(AssetContext context)
	{
		// Null means the payload has no editor; subclasses return a plugin to enable one.
		return null;
	}
	public PayloadViewerPlugin getViewerPlugin(AssetContext context)
	{
		return null;
	}

	//**************************************************************************
	//** implementation of the TypeModel interface

	public void visitParameters(AssetContext context,TypeModelVisitor visitor) throws LisaException
	{
	}

	//**************************************************************************
	//** overrides of the Object interface

	public String toString()
	{
		// Keeps Object's form; AbstractSpecPayload replaces it with an XML rendering.
		return super.toString();
	}
}
