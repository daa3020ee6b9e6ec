package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.ui.PluginCallback;

/**
 * An interface that allows special generation or modification parameters for advanced cases.
 *
 */
public interface Convertible<C>
{

    /** Message showing that conversion is not supported for some interface or class */
    String CONVERSION_NOT_SUPPORTED = ModuleAsset.resources.get("conversion.not.supported", new String[0] );

    /**
     * The default implementation of the callback never cancels and runs no editor plugin
     */
    public static final ConvertibleCallback DEFAULT_CALLBACK = new ConvertibleCallback() {

        // Returning false lets the conversion go on, so with the default callback a copy error is
        // never turned into a cancel.
        @Override
        public boolean shouldCancel( AssetContext context, Object original, String proposedName )
        {
            // continue
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean runEditorPlugin(AssetContext context, PayloadEditorPlugin plugin)
        {
            // stay
            return false;
        }
    };

    /** Copies from the Asset to the storage form, removing the additional information.  Most assets omit this operation */
    String copyParametersTo( AssetContext ac, C instance, ConvertibleCallback cb )
        throws ConversionCanceledException;

    /**
     * Copies from the storage form to the Asset form.  Most assets omit the addition of more information.  If available,
     * will be called after creating all referenced assets.
     *
     * @param c        The context of execution
     * @param instance The instance
     * @param cb       The callback
     *
     * @return the error if the copy had error information that should be used right away.  User may opt to override
     *
     * @throws ConversionCanceledException If an error happens, or user cancels the operation
     */
    String copyParametersFrom( AssetContext c, C instance, ConvertibleCallback cb )
        throws ConversionCanceledException;

    /**
     * Callback used for convertible assets.
     */
    public interface ConvertibleCallback extends PluginCallback
    {

        /**
         * Called when there was something wrong with the copy and the editor could not do its translation for some reason.
         * The caller should quit the interaction, giving an error.
         *
         * @param ac         current execution context
         * @param original   The object being translated
         * @param errorAsset The error that should be displayed
         *
         * @return <code>true</code> if the editor should fall back to using the ErrorAssetEditor, which would allow for
         * repeated, limited (and safer) editing of the error
         */
        boolean shouldCancel(AssetContext ac, Object original, String errorAsset);

    }
}
