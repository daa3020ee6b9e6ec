/*
 * Edits a CharPayload through a two-column formatted text field inside a left-aligned panel, both
 * created eagerly in the constructor. Only the first character of the text counts: getValue reads
 * it straight from the document, hasChanged compares it with the payload, and updatePayload stores
 * it. The document listener added by registerFireChange reports every insert, removal or attribute
 * change.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.CharPayload;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.FlowLayout;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class CharPlugin extends AbstractEditorPluginState {
	
	private CharPayload payload;
	private JFormattedTextField textField;
	private JComponent editor;
	
	
	public CharPlugin(AssetContext assetContext, CharPayload payload) {
		super(assetContext);
		this.payload = payload;
		
		// manufacture a text box that knows how to handle chars
		Format format = new Format() {
			
			// A String is cut to its first character, so "xy" formats as "x" and "" appends
			// nothing.
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				if (obj instanceof String) {
					String s = (String)obj;
					if (s.length() > 0) {
						toAppendTo.append(s.charAt(0));
					}
					return toAppendTo;
				}
				else if (obj instanceof Character) {
					Character character = (Character)obj;
					toAppendTo.append(character);
					return toAppendTo;
				}
				else {
					throw new IllegalArgumentException("Cannot format given Object as a Number");
				}
			}
			
			
			public Object parseObject(String source, ParsePosition pos) {
				if (source.length() == 0) {
					// Setting the error index while leaving the index at zero marks the parse as
					// failed for empty input.
					pos.setErrorIndex(0);
					return null;
				}
				// Consuming exactly one character makes "xy" parse as 'x', with the rest left
				// unparsed.
				pos.setIndex(1);
				return source.charAt(0);
			}
		};
		
		textField = new JFormattedTextField(format);
		textField.setColumns(2);
		// The text is set directly, bypassing the format, so the field shows the payload's
		// character without holding a committed value.
		textField.setText("" + payload.getChar());
		
		editor = new BaselinePanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		editor.add(textField);
	}
	
	
	public JComponent getComponent() {
		return editor;
	}
	
	
	protected void registerFireChange() {
		textField.getDocument().addDocumentListener(new DocumentListener() {
			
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
	
	
	public String isEditorValid() {
		if (this.getValue() != null) {
			return null;
		}
		return "Character must not be null";
	}
	
	
	public boolean hasChanged() {
		return !payload.getChar().equals(getValue());
	}
	
	
	public Character getValue() {
		String text = textField.getText();
		// Empty text yields null. isEditorValid rejects it, and hasChanged treats it as a change
		// because the payload's character never equals null.
		if (text == null || text.length() == 0) {
			return null;
		}
		return text.charAt(0);
	}
	
	
	public void updatePayload() {
		payload.setValue(getValue());
	}
}
