package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;

/**
 * abstract subclass of {@link AbstractPrefillComboPlugin}
 * that automatically uses Lisa's system preferences in its creation,
 * so all implementors of {@link AbstractLisaPrefPrefillComboPlugin} should look the same
 */
public abstract class AbstractLisaPrefPrefillComboPlugin extends AbstractPrefillComboPlugin
{
    private final String key;
    /**
     * Zero or less keeps the width chosen by PrefillCombo.
     */
    private final int columns;
    
    /**
     * Create the plugin
     * @param assetContext
     *                     AssetContext
     * @param key
     *            key to use
     */
    public AbstractLisaPrefPrefillComboPlugin(final AssetContext assetContext, final String key)
    {
    	// Zero columns leaves the combo at its default width.
    	this(assetContext, key, 0);
    }
    /**
     * Create the plugin
     * @param assetContext
     *                     AssetContext
     * @param key
     *            key to use
     * @param columns columns to set
     */
    public AbstractLisaPrefPrefillComboPlugin(final AssetContext assetContext, final String key, final int columns)
    {
    	super(assetContext);
    	this.key = key;
    	this.columns = columns;
    }

	/**
	 * @see com.obvelor.lisa.asset.payload.editor.AbstractPrefillComboPlugin#createPrefillCombo()
	 */
	@Override
	protected PrefillCombo createPrefillCombo()
	{
    	// The combo reads its history under key from the LISA preferences, with system properties
    	// passed as a source of values.
    	final PrefillCombo editor =
            new PrefillCombo(key, System.getProperties(), null,
                LisaPrefs.getLisaPrefsObj(), false, null);
    	if ( columns > 0 )
    	{
    		editor.setWidth(columns);
    	}
    	// Applies the shared combo setup so every subclass looks the same.
    	ComboUtils.setupPrefillCombo(editor);
    	return editor;
	}
}
