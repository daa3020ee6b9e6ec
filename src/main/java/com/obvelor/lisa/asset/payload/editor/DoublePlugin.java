/*
 * Edits a DoublePayload in a right-aligned formatted text field built in the constructor. getValue
 * and hasChanged see only the field's committed value. updatePayload first commits the typed text,
 * then stores it as a double. Document edits are reported through the listener added by
 * registerFireChange.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.DoublePayload;
import com.obvelor.util.swing.controls.MaxPreferredWidthFormattedTextField;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class DoublePlugin extends AbstractEditorPluginState {
	
	private DoublePayload payload;
	private JFormattedTextField editor;
	
	
	public DoublePlugin(AssetContext assetContext, DoublePayload payload) {
		super(assetContext);
		this.payload = payload;
		
		// The "0.0" pattern always shows at least one digit on each side of the point, so 3
		// displays as "3.0". The limits of 309 integer digits and 340 fraction digits cover the
		// whole double range, from the largest to the smallest nonzero magnitude, without
		// rounding.
		DecimalFormat format = new DecimalFormat("0.0");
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
				// Committing here makes text the user has typed but not yet committed part of the
				// stored value. If the text does not parse, the field keeps its last committed
				// value, and that value is stored.
				editor.commitEdit();
			}
			catch (ParseException e) {
			}
		}
		Number parse = getValue();
		// Nothing is written when the field holds no value.
		if (parse != null) {
			payload.setValue(parse.doubleValue());
		}
	}
	
}
