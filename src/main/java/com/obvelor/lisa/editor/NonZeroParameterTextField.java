/*
 * Parameter text field whose check adds, on top of the parent's validation, a rule that a
 * parameter of the non-zero number property type holds a positive integer.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.swing.ParameterTextField;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;

public class NonZeroParameterTextField extends ParameterTextField
{

	/**
	 * Returns error message if parameter is not valid non-zero type.
	 */
	@Override
	public String validate() 
	{
		String validationMessage = super.validate();
		// The extra check runs only after the parent's validation passes, so the parent's errors
		// come first.
		if (validationMessage == null)
		{
			Parameter p = getParameter();
			if (p != null && p.getType() != null && p.getType().equals(TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER))
			{
				try
				{
					// Only whole numbers parse: "0" or "-3" gives the less-than-one message, while
					// "2.5" or "" gives the numbers-only message.
					int count = Integer.parseInt(getText());
					if (count > 0)
						return validationMessage;
					else
						return ModuleLegacy.resources.get("editor.nonzeroparametertextfield.cannotbelessthan1", new String[]{p.getName()});								
				} 
				catch (NumberFormatException nfe)
				{
					return ModuleLegacy.resources.get("editor.ptextfield.onlynumbersallowed",new String[] {p.getName()}); 
				}
			} 
				
		}
		return validationMessage;		
	}
	
	
}
