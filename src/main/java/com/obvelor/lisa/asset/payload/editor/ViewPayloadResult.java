/*
 * Shows a result object as a payload inside a payload editor panel. setResult only stores the
 * payload, taking a Payload as it is or reading one from any other object through the context's
 * payload class registry. display then hands the stored payload to the editor, so setResult must
 * run before display for the editor to show it.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;

import java.awt.BorderLayout;

public class ViewPayloadResult extends ViewResultsPanel {

    // parameters for it all
    private AssetContext context;
    
    private PayloadEditor editor;

    private Payload<?> payload;
    
    
    /**
     * Constructor
     * @param mp the master panel
     */
    public ViewPayloadResult(ViewResultMasterPanel mp) {
        super(mp);
        
        // set this up
        this.context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        // setup runs only after context is assigned, since it passes context to the new editor;
        // payload is still null here.
        setup();
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.gui.ViewResultsPanel#setup()
     */
    @Override
    protected void setup() {
        this.setLayout(new BorderLayout(0,0));
        this.editor = new PayloadEditor(context, payload, true);
        this.add(editor, BorderLayout.CENTER);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.gui.ViewResultsPanel#setResult(java.lang.Object)
     */
    @Override
    public void setResult(Object o) {
        if (o instanceof Payload) {
            payload = (Payload<?>) o;
        }
        else {
            payload = context.getPayloadClassRegistry().readPayloadFromObject(context, o);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.gui.ViewResultsPanel#display()
     */
    @Override
    public void display() {
        editor.setPayload(payload);
    }

    
}
