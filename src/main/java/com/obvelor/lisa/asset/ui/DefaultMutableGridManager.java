/*
 * Wraps a MutableGridPanel laid out in five columns (label, pro, editor, error, misc) and gives it
 * a default rule for the separators drawn between parameter rows. The constructor sets the fill
 * weights, the title-bar background and the disabled background, then appends the rule. The other
 * methods pass panel access, clearing and enabling through to the grid.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecList;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.MutableGridPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;

public class DefaultMutableGridManager extends AbstractMutableGridManager {
    /**
     * Column indices used for the grid's cells.
     */
    public static final int COLUMN_LABEL = 0;

    public static final int COLUMN_PRO = 1;

    public static final int COLUMN_EDITOR = 2;

    public static final int COLUMN_ERROR = 3;

    public static final int COLUMN_MISC = 4;

    private final MutableGridPanel grid = new MutableGridPanel();

    public DefaultMutableGridManager() {
        // Five calls, matching the five column constants; only the third, lining up with
        // COLUMN_EDITOR, has a weight of 1.0.
        this.grid.addFillWeight(2, 0.0D);
        this.grid.addFillWeight(0, 0.0D);
        this.grid.addFillWeight(2, 1.0D);
        this.grid.addFillWeight(0, 0.0D);
        this.grid.addFillWeight(0, 0.0D);
        this.grid.setBackground(AssetEditorUtils.getTitleBarPaint());
        this.grid.setDisabledBackground(Color.LIGHT_GRAY);

        appendSeparatorRule(DEFAULT_SEPARATOR_RULE);
    }

    public JPanel getPanel() {
        return this.grid.getPanel();
    }

    public MutableGrid<Component> getGrid() {
        return (MutableGrid) this.grid;
    }

    /**
     * No per-parameter grid is offered here; callers always get null.
     */
    public MutableGrid<Component> getGrid(SpecParameter parameter) {
        return null;
    }

    public void clear() {
        this.grid.clear();
    }

    public void setEnabled(boolean enabled) {
        this.grid.setEnabled(enabled);
    }

    /**
     * Keeps any earlier rule's result, and COMPACT mode shows no separators. Inside a map or list,
     * middle rows get LINE, the last position gets LINE only when parameter is null, and
     * everything else gets NONE. Outside one, a map or list parameter gets TITLE_BAR, and any
     * other parameter gets TITLE_BAR in FIRST position and LINE elsewhere. Example: a plain
     * parameter at MIDDLE in normal mode gets LINE. With no parameter and no map or list container
     * the result is null, so no separator is chosen.
     */
    private static final GridSeparatorRule DEFAULT_SEPARATOR_RULE = new GridSeparatorRule() {
        public GridSeparator getSeparator(SpecParameterContainer container, SpecParameter parameter,
                GridSeparatorRule.Position position, GridDisplayMode displayMode, GridSeparator previousResult) {
            if (previousResult != null) {
                return previousResult;
            }
            if (displayMode == GridDisplayMode.COMPACT) {
                return NONE;
            }

            if ((container instanceof SpecMap || container instanceof SpecList)) {
                if (position == GridSeparatorRule.Position.MIDDLE) {
                    return LINE;
                } else if (position == GridSeparatorRule.Position.LAST) {
                    return parameter == null ? LINE : NONE;
                }
                return NONE;
            }

            if ((parameter instanceof SpecMap || parameter instanceof SpecList)) {
                return TITLE_BAR;
            }

            if (parameter != null) {
                return position == GridSeparatorRule.Position.FIRST ? TITLE_BAR : LINE;
            }

            return null;
        }
    };
}
