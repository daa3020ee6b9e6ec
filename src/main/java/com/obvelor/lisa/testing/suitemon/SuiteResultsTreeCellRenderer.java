package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StagedSuite;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renderer for the suite results tree on the LHS. The root shows the suite,
 * the children show each test with an icon for its run state.
 */
public class SuiteResultsTreeCellRenderer extends JLabel implements TreeCellRenderer {

	private static final long serialVersionUID = 1L;

	// stuff about the text to render

	private static String cellRendererText = ModuleCore.resources
			.get("autogen.junit.ExecJUnitLiveResults.CellRenderer.str.0");

	// icons from the default one
	private static Icon defaultNodeIcon = null;
	private static Icon defaultLeafIcon = null;

	// Icon to use when active.
	private static Icon activeIcon = null;
	// Icon to use for the root node
	private static Icon rootIcon = null;

	// Icon to use on a failed
	private static Icon failedIcon = null;

	// Icon to use on an abort
	private static Icon abortIcon = null;

	// Icon to use on a success
	private static Icon successIcon = null;

	// Icon to use on waiting
	private static Icon waitingIcon = null;

	/**
	 * Used for the root only when its user object is not a StagedSuite.
	 */
	private String rootLabel = ModuleCore.resources.get("autogen.junit.ExecJUnitLiveResults.str.3");

	static // init icons
	{
		// A throwaway default renderer supplies the look-and-feel folder and leaf icons used as
		// fallbacks.
		DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
		defaultNodeIcon = r.getOpenIcon();
		defaultLeafIcon = r.getLeafIcon();

		activeIcon = ModuleLegacy.resources.getIcon("icon.circle-arrow");
		rootIcon = ModuleLegacy.resources.getIcon("icon.tctree.root");
		failedIcon = ModuleLegacy.resources.getIcon("icon.redball");
		abortIcon = ModuleLegacy.resources.getIcon("icon.abort");
		successIcon = ModuleLegacy.resources.getIcon("icon.greenball");
		waitingIcon = ModuleLegacy.resources.getIcon("icon.greyball");
	}

	/**
	 * ctor
	 */
	public SuiteResultsTreeCellRenderer() {
		super();
	}

	/**
	 * ctor, custom root text
	 */
	public SuiteResultsTreeCellRenderer(String rootLabel) {
		super();
		this.rootLabel = rootLabel;
	}

	/**
	 * Called to get the component to render. If the userobject is a
	 * RegressionRunner, the icon shows whether it is running, waiting,
	 * aborted, failed or succeeded, and inactive tests are struck through.
	 * 
	 * @param tree
	 * @param value
	 * @param selected
	 * @param expanded
	 * @param leaf
	 * @param row
	 * @param hasFocus
	 * @return this label
	 */
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		// Only selected rows are opaque, so the label paints its background as the selection mark.
		if (selected) {
			setOpaque(true);
		} else {
			setOpaque(false);
		}

		// font attributes, no strikethrough by default
		Map<TextAttribute, Object> fontAttributes = new HashMap<TextAttribute, Object>(getFont().getAttributes());
		fontAttributes.put(TextAttribute.STRIKETHROUGH, false);

		if (value == null) {
			setIcon(defaultLeafIcon);
			setText(ModuleLegacy.resources.get("editor.tctreepan.nullgiven"));
		} else {
			// Assumes every non-null value is a DefaultMutableTreeNode; any other node type throws
			// ClassCastException.
			DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) value;
			Object userObject = dtn.getUserObject();

			if (userObject != null) {
				if (dtn.isRoot()) {
					setIcon(rootIcon);
					if (userObject instanceof StagedSuite) {
						StagedSuite ss = (StagedSuite) userObject;
						setText(ss.toString());
					} else {
						setText(rootLabel);
					}
				}

				else if (userObject instanceof RegressionRunner) {
					RegressionRunner rr = (RegressionRunner) userObject;
					setText(rr.toString());

					// *** style label
					if (rr.isRunnning()) {
						setIcon(activeIcon);
					} else if (!rr.hasRun()) {
						setIcon(waitingIcon);
					} else if (rr.didRegressionAbort()) {
						setIcon(abortIcon);
					} else if (rr.didRegressionFail()) {
						setIcon(failedIcon);
					} else {
						setIcon(successIcon);
					}

					// strike through inactive tests
					fontAttributes.put(TextAttribute.STRIKETHROUGH, !rr.isActive());
				} else {
					setIcon(defaultLeafIcon);
					setText(userObject.toString());
				}

			} else {
				// A node without user object shows its own text, and the folder icon when it has
				// children.
				setText(value.toString());
				if (!dtn.isLeaf()) {
					setIcon(defaultNodeIcon);
				} else {
					setIcon(defaultLeafIcon);
				}
			}
		}

		// The font is rebuilt every call so the strikethrough setting applies only to this row.
		setFont(new Font(fontAttributes));

		return this;
	}
}
