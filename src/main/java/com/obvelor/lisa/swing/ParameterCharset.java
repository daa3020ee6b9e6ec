/*
 * Edits a charset-name parameter with a charset combo box and an autodetect button. setParameter
 * builds both controls once, display selects the charset derived from the stored value, and save
 * writes back the chosen charset's name. Autodetection needs a file path from a linked
 * ParameterFileStream, given through setStreamComponent, and a controller whose test execution
 * expands that path before detection.
 */
package com.obvelor.lisa.swing;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.ButtonManagerBase;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.JButton;

import org.apache.log4j.Logger;

/**
 * Allows selection of charset.
 */
public class ParameterCharset extends AbstractParameterCustomEditor {
	Parameter p = null;
	CharsetComboBox charset;
	JButton autodetectButton;
	private static final Logger LOGGER = Logger.getLogger("com.obvelor.util.swing.ParameterFileStream");
	private ParameterFileStream lastStream;

	public void setParameter(Parameter p) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("setParameter(): " + p);
		}
		this.p = p;
		// Both controls are created only on the first call, so later calls reuse them and the
		// listener is registered once.
		if (charset == null) {
			charset = new CharsetComboBox();
		}
		if (autodetectButton == null) {
			autodetectButton = ButtonManagerBase.makePlainTextButton(
					ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.13", new String[0]));
			autodetectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A click does nothing until a stream editor is linked and a controller is
					// set.
					if (lastStream == null || lastStream.getTextField() == null || getController() == null) {
						return;
					}
					String fn = lastStream.getTextField().getText();
					if (fn != null && fn.length() > 0) {
						// Only a non-empty path is expanded; an empty or null one goes to
						// tryDetect unchanged.
						fn = getController().getTestCaseInfo().getTestExec().parseInState(fn);
					}
					charset.tryDetect(fn);
				}
			});
		}

		display();
	}

	public Component getLeftComponent(Style s) {
		return new LisaLabel(p.getName());
	}

	public Component getCenterComponent(Style s) {
		return charset;
	}

	public Component getRightComponent(Style s) {

		return autodetectButton;
	}

	public void display() {
		charset.setSelectedItem(StreamHelp.getCharset(p.getValue()));
	}

	public String validate() {

		return null;
	}

	public void save() {
		Object selectedItem = charset.getSelectedItem();
		// If the selection is not a Charset, the parameter keeps its old value.
		if (selectedItem instanceof Charset) {
			Charset item = (Charset) selectedItem;
			p.setValue(item.name());
		}
	}

	public void setStreamComponent(ParameterFileStream lastStream) {
		this.lastStream = lastStream;
	}

}
