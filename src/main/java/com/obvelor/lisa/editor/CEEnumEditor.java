package com.obvelor.lisa.editor;

import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JComboBox;

/**
 * Editor support for an enum data type. The name of the selected enum
 * constant is stored as the parameter value.
 */
public final class CEEnumEditor 
extends AbstractParameterCustomEditor 
{
	/**
	 * Raw Enum types are kept so that Enum.valueOf can be called with a runtime class.
	 */
	private Class<? extends Enum> enumType;
	private JComboBox editor;
	private Parameter parameter;
	
	/**
	 * Constructor.
	 * 
	 * @param enumType the enum type to get the constants
	 */
	public CEEnumEditor(Class<? extends Enum> enumType) {
		this.enumType = enumType;
		this.editor = new JComboBox(enumType.getEnumConstants());
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#setParameter(com.obvelor.util.Parameter)
	 */
	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#getLeftComponent(com.obvelor.util.swing.Style)
	 */
	public Component getLeftComponent(Style style) {
		return new LisaLabel(this.parameter.getName());
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#getCenterComponent(com.obvelor.util.swing.Style)
	 */
	public Component getCenterComponent(Style style) {
		return this.editor;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#getRightComponent(com.obvelor.util.swing.Style)
	 */
	public Component getRightComponent(Style style) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#display()
	 */
	public void display() {
		// A value that is empty or is not a constant name selects the first constant. That throws
		// if the enum has no constants.
		String value = this.parameter.getValue();
		Object entry = null;
		if (!StrUtil.isEmpty(value)) {
			try {
				entry = Enum.valueOf(this.enumType, value);
			} catch (IllegalArgumentException iae) {}
		}
		if (entry == null) {
			this.editor.setSelectedIndex(0);
		} else {
			this.editor.setSelectedItem(entry);
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#validate()
	 */
	public String validate() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.swing.AbstractParameterCustomEditor#save()
	 */
	public void save() {
		Enum value = (Enum) this.editor.getSelectedItem();
		this.parameter.setValue(value == null ? null : value.name());
	}
}
