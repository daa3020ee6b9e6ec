/*
 * Edits a FloatPayload in a right-aligned formatted text field built in the constructor. getValue
 * and hasChanged see only the field's committed value. updatePayload first commits the typed text,
 * then stores it as a float. Document edits are reported through the listener added by
 * registerFireChange.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.FloatPayload;
import com.obvelor.util.swing.controls.MaxPreferredWidthFormattedTextField;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class FloatPlugin extends AbstractEditorPluginState {
	
	private FloatPayload payload;
	private JFormattedTextField editor;
	
	
	public FloatPlugin(AssetContext assetContext, FloatPayload payload) {
		super(assetContext);
		this.payload = payload;
		
		DecimalFormat format = new DecimalFormat("0.0");
		// These limits are sized for the double range and therefore cover every float, so no value
		// is rounded on display.
		format.setMaximumIntegerDigits(309);
		format.setMaximumFractionDigits(340);
		editor = new MaxPreferredWidthFormattedTextField(format, 10);
		editor.setHorizontalAlignment(JTextField.RIGHT);
		editor.setValue(payload.getNumber());
	}
	
	
	public JComponent getComponent() {
		return editor;
	}
	
	
	public Number getValue() {
		return (Number)editor.getValue();
	}
	
	
	protected void registerFireChange() {
		editor.getDocument().addDocumentListener(new DocumentListener() {
			
			public void insertUpdate(DocumentEvent e) {
				fireChange();
			}
			
			
			public void removeUpdate(DocumentEvent e) {
				fireChange();
			}
			
			
			public void changedUpdate(DocumentEvent e) {
				fireChange();
			}
		});
	}
	
	
	public boolean hasChanged() {
		Number parse = getValue();
		return IntegerPlugin.areDifferent(payload.getNumber(), parse);
	}
	
	
	public void updatePayload() {
		if (editor != null) {
			try {
				// If the text does not parse, the field keeps its last committed value, and that
				// value is stored.
				editor.commitEdit();
			}
			catch (ParseException e) {
			}
		}
		Number parse = getValue();
		if (parse != null) {
			// The parsed Number may carry double precision. floatValue narrows it to the nearest
			// float, so a typed 0.1 is stored as the float closest to 0.1.
			payload.setValue(parse.floatValue());
		}
	}
}
