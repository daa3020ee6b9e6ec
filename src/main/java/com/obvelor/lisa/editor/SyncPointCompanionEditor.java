package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

/**
 * Companion editor for sync points; keeps the "step" parameter in line when a step is renamed.
 */
public class SyncPointCompanionEditor extends SimpleCompanionEditor
	implements StepNameChangeListener
	{
    @NonNls
    public static final String copyrightNotice =
    	"Copyright 2013 Example Vendor Corp.  All rights reserved";

    @NonNls public static final String CLASS = "com.obvelor.lisa.editor.SyncPointCompanionEditor";

	public SyncPointCompanionEditor()
		{
		}
	
	/**
	 * Repoints the "step" parameter only when it named the old step. A missing parameter list or
	 * parameter leaves things unchanged, and a parameter with a null value would throw.
	 */
	@Override
	public void stepNameChanged(String oldstepname, String newstepname)
		{
		ParameterList pl = (ParameterList)companionController.getCustomParameters();
		if ( pl == null )
			{
			return;
			}
		Parameter p = pl.getParameter("step");
		if ( p == null )
			{
			return;
			}
		if ( p.getValue().equals(oldstepname) )
			{
			p.setValue(newstepname); // take care of renamed step name
			}
		}

	}
