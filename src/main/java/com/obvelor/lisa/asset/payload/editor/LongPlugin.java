/*
 * Edits a LongPayload with a JSpinner over a SpinnerNumberModel spanning the full long range in
 * steps of 1. It is built eagerly, and model changes reach fireChange once registerFireChange has
 * run. updatePayload commits typed text, then writes the model's value as a long, using 0 when
 * there is none.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.primitive.LongPayload;

import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class LongPlugin extends AbstractEditorPluginState {

	private SpinnerNumberModel model;
	private LongPayload payload;
	private JSpinner editor;

	public LongPlugin(AssetContext assetContext, LongPayload payload) {
		super(assetContext);
		this.payload = payload;
		// The payload's current number becomes the spinner's starting value.
		model = new SpinnerNumberModel(payload.getNumber(), Long.valueOf(Long.MIN_VALUE), Long.valueOf(Long.MAX_VALUE), Long.valueOf(1));
		editor = new JSpinner(model) {
			@Override
			protected JComponent createEditor(SpinnerModel model) {
				return new NumberEditor(this, "0");
			}
		};
		((JSpinner.DefaultEditor) editor.getEditor()).getTextField().setColumns(10);
	}

	@Override
	public JComponent getComponent() {
		return editor;
	}

	@Override
	public Object getValue() {
		// JSpinner.getValue delegates to the model, so this returns the same value that
		// model.getNumber returns.
		return editor.getValue();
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
	public boolean hasChanged() {
		// Uses the Integer plugin's null-aware comparison. Both sides are compared with equals, so
		// the payload's number and the model's number must be of the same Number type to count as
		// equal.
		return (IntegerPlugin.areDifferent(payload.getNumber(), model.getNumber()));
	}

	@Override
	public void updatePayload() {
		if (editor != null) {
			try {
				// A parse failure is ignored, so the last valid model value is the one that gets
				// saved.
				editor.commitEdit();
			} catch (ParseException pe) {
			}
		}
		Number text = model == null ? null : model.getNumber();
		if (text == null)
			text = Long.valueOf(0);
		payload.setValue(text.longValue());
	}

}
