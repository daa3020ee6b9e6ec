/*
 * Edits an IntegerPayload with a JSpinner over a SpinnerNumberModel covering the full int range in
 * steps of 1. Spinner and model are built eagerly in the constructor, and registerFireChange links
 * model changes to fireChange. updatePayload first commits any typed text into the model, then
 * copies the model's number into the payload, with 0 as the fallback.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class IntegerPlugin extends AbstractEditorPluginState {

	private SpinnerNumberModel model;
	private IntegerPayload payload;
	private JSpinner editor;

	/**
	 * True when exactly one side is null, or both are non-null and not equal: (null, null) gives
	 * false, (5, null) and (null, 5) give true. It uses Number.equals, so Integer 5 and Long 5
	 * count as different.
	 */
	public static boolean areDifferent(Number original, Number editorText) {
		return ((original != null || editorText != null) && (original == null || !original.equals(editorText)));
	}

	public IntegerPlugin(AssetContext assetContext, IntegerPayload payload) {
		super(assetContext);
		this.payload = payload;
		Integer number = payload.getNumber();
		// SpinnerNumberModel rejects a null value, so a payload with no number starts the spinner
		// at 0.
		if (number == null)
			number = Integer.valueOf(0);
		model = new SpinnerNumberModel(number, Integer.valueOf(Integer.MIN_VALUE), Integer.valueOf(Integer.MAX_VALUE), Integer.valueOf(1));
		editor = new JSpinner(model) {
			@Override
			protected JComponent createEditor(SpinnerModel model) {
				// The "0" pattern formats the value as a plain whole number without grouping
				// separators.
				return new NumberEditor(this, "0");
			}
		};
		((JSpinner.DefaultEditor) editor.getEditor()).getTextField().setColumns(10);
	}

	@Override
	protected void registerFireChange() {
		model.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				fireChange();
			}
		});
	}

	@Override
	public Object getValue() {
		return model.getNumber();
	}

	@Override
	public JComponent getComponent() {
		return editor;
	}

	@Override
	public boolean hasChanged() {
		return areDifferent(payload.getNumber(), model.getNumber());
	}

	@Override
	public void updatePayload() {
		if (editor != null) {
			try {
				// Pushes text still being typed into the model. If it does not parse, the
				// exception is ignored and the model keeps its last valid value.
				editor.commitEdit();
			} catch (ParseException pe) {
			}
		}
		// With no model number available, 0 is written so the payload always receives a value.
		Number text = model == null ? null : model.getNumber();
		if (text == null)
			text = Integer.valueOf(0);
		payload.setValue(text.intValue());
	}

}
