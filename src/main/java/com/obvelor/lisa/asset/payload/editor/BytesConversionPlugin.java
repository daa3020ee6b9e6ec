/*
 * Lets the user pick the character set stored on a BytesPayload from a combo that lists every
 * charset the running JVM reports. The Swing panel is built lazily on the first getComponent call
 * and seeded from the payload's charset. clearComponent discards it, so the next call rebuilds it
 * from the payload's current value. While no panel exists, the change, validity and update methods
 * return neutral results (false, null, no write).
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.nio.charset.Charset;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Plug-in to set the character encoding.
 */
public final class BytesConversionPlugin extends AbstractNoncompactEditorPlugin {
	
	private BytesPayload payload;
	private BytesConversionPlugin.Editor editor;
	
	
	public BytesConversionPlugin(AssetContext assetContext, BytesPayload payload) {
		super(assetContext);
		this.payload = payload;
	}
	
	
	public JComponent getComponent() {
		if (editor == null) {
			// Building the panel here rather than in the constructor makes the selection match the
			// payload at the moment it is displayed.
			editor = new BytesConversionPlugin.Editor(payload.getCharset());
		}
		return editor;
	}
	
	
	protected void clearComponent() {
		this.editor = null;
	}
	
	
	protected boolean doHasChanged() {
		return editor != null && editor.hasChanged();
	}
	
	
	public String doIsEditorValid() {
		return editor == null ? null : editor.isEditorValid();
	}
	
	
	protected void doUpdatePayload() {
		if (editor != null) {
			Charset charset = editor.getCharset();
			payload.setCharset(charset);
		}
	}
	
	
	private class Editor extends BaselinePanel {
		
		private JComboBox<Charset> charSets;
		
		
		/**
		 * @param charset Initial/current value set.
		 */
		Editor(Charset charset) {
			super(new ExpressionLayout());
			
			// getAll returns every resource under this prefix, and the first entry is read
			// unconditionally, so at least one must exist.
			String[] instructions = ModuleAsset.resources.getAll("payload.editor.binary.charset.inst.");
			String last           = "i0";
			add(new JLabel(instructions[0]), "name = 'i0'");
			
			for (int loop = 1; loop < instructions.length; loop++) {
				String name = "i" + loop;
				// Each label sits one unit below the previous label's bottom. With three entries,
				// i1 is at i0.by + 1, i2 is at i1.by + 1, and the combo lands at i2.by + 4.
				add(new JLabel(instructions[loop]), "name = '" + name + "'; y = " + last 
						+ ".by + 1");
				last = name;
			}
			
			// start loading the combo
			Map<String, Charset> sets = Charset.availableCharsets();
				
			// Convert to array
			Charset[] known = new Charset[sets.size()];
			sets.values().toArray(known);
			
			// availableCharsets is a sorted map keyed by canonical name, so the combo lists the
			// charsets in that order.
			charSets = new JComboBox<>(known);
			charSets.setSelectedItem(charset);
			add(charSets, "name = 'css'; y = " + last + ".by + 4");
		}
		
		
		boolean hasChanged() {
			// Compares the payload's charset with the live selection, not with the initial value,
			// so choosing the original charset again counts as unchanged.
			return !payload.getCharset().equals(charSets.getSelectedItem());
		}
		
		
		String isEditorValid() {
			// A combo with no selection is the only invalid state, and it is reported with a
			// localized message; any listed charset is accepted.
			return charSets.getSelectedItem() == null ? ModuleAsset.resources.get(
					"payload.editor.binary.missing.charset", new String[0]) : null;
		}
		
		
		Charset getCharset() {
			return (Charset)charSets.getSelectedItem();
		}
		
	}
	
}
