package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.gui.LisaGuiPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Read-only display of an asset value: its name and class, with its description as tool tip.
 * Clicking the name opens the asset in a read-only editor window.
 *
 * @param <C> the asset's instance type
 */
public class AssetDisplay<C> extends JPanel {

    private static final long serialVersionUID = 1L;

    private final AssetContext assetContext;
    private final Asset<C> asset;

    /**
     * @param assetContext the context to resolve the asset in
     * @param asset the asset to show, may be <code>null</code>
     */
    @SuppressWarnings("unchecked")
    public AssetDisplay(AssetContext assetContext, Asset<? extends C> asset) {
        super(new BorderLayout(4, 0));
        this.assetContext = assetContext;
        // Unchecked cast; the asset is only read here.
        this.asset = (Asset<C>) asset;
        setOpaque(false);

        // A null asset shows the "none" text and gets no type label, tool tip or click action.
        final JLabel nameLabel = new JLabel(asset == null ? ModuleAsset.resources.get("asset.ui.AssetSelector.none", new String[0])
                : AssetUtils.getAssetName(assetContext, asset));
        add(nameLabel, BorderLayout.CENTER);
        if (asset != null) {
            JLabel typeLabel = new JLabel("(" + AssetUtils.getAssetClassName(assetContext, asset) + ")");
            typeLabel.setEnabled(false);
            add(typeLabel, BorderLayout.EAST);
            AssetEditorUtils.setToolTip(nameLabel, AssetUtils.getAssetDescription(asset));

            nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            nameLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        showAsset(nameLabel);
                    }
                }
            });
        }
    }

    private void showAsset(JLabel from) {
        try {
            // A reference asset is resolved in the context, so the window shows the asset it
            // points to.
            Asset<?> shown = asset instanceof RefAsset ? ((RefAsset<C>) asset).getAsset(assetContext) : asset;
            // Opens read only at the label's screen position, owned by this panel's window.
            new AssetEditorWindow(true).show((Window) SwingUtilities.getAncestorOfClass(Window.class, this), assetContext, shown,
                    from.getLocationOnScreen());
        } catch (Exception e) {
            // Failures to resolve or show the asset are reported, titled with the label text.
            LisaGuiPanel.errorMsg(this, from.getText(), e.getMessage(), e);
        }
    }
}
