/*
 * Core payload contract: a type model that builds its runtime instance (the progress callback may
 * be null), loads itself from an object and returns a result string, and offers editor and viewer
 * plugins.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

public interface Payload<C> extends TypeModel<C,Payload<C>>
{
//methods

	C createInstance (AssetContext context,@Nullable ProgressCallback cb) throws LisaException;
	String readFromObject (AssetContext context,Object obj);

	PayloadEditorPlugin getEditorPlugin(AssetContext context);
	PayloadViewerPlugin getViewerPlugin(AssetContext context);

	/**
	 * Redeclared so every implementation defines value equality together with a matching hashCode.
	 */
	boolean equals (Object obj);
	int hashCode ();
}
