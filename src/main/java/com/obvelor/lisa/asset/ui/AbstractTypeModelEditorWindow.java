package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.operation.editor.TypeModelEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.ITKODialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Shows the editor of a type model (an asset, an operation) in a modal window.  Closing the
 * window with OK commits the editor; {@link #getSavedValue()} then returns the saved value.
 *
 * @param <T> the kind of type model
 */
public abstract class AbstractTypeModelEditorWindow<T extends TypeModel<?, ?>> {

	private final boolean readOnly;
	private T savedValue;

	/** Constructor for edit */
	protected AbstractTypeModelEditorWindow() {
		this(false);
	}

	/** Constructor for edit or view */
	protected AbstractTypeModelEditorWindow(boolean readOnlyMode) {
		this.readOnly = readOnlyMode;
	}

	/**
	 * @param readOnlyMode whether the window only shows the value
	 * @return the window title
	 */
	protected abstract String getTitle(boolean readOnlyMode);

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @return the value saved when the window was closed with OK, or <code>null</code>
	 */
	public T getSavedValue() {
		return savedValue;
	}

	/**
	 * Saves the committed value of the editor; by default that is the editor's value itself.
	 *
	 * @param editor the committed editor
	 * @return the saved value
	 * @throws Exception when the value cannot be saved
	 */
	protected T saveValue(TypeModelEditor<T> editor) throws Exception {
		return editor.getValue();
	}

	/**
	 * Shows the editor in a modal window at the given screen location and returns once the
	 * window is closed.
	 *
	 * @param parent the owner window, may be <code>null</code>
	 * @param editor the editor to show
	 * @param p the screen location of the window, or <code>null</code> to center it
	 */
	protected void show(Window parent, final TypeModelEditor<T> editor, Point p) {
		// Cleared first, so a window closed without OK does not return the value of an earlier
		// showing.
		savedValue = null;
		final String title = getTitle(readOnly);
		// The window is application modal, so setVisible blocks and show returns only after the
		// window is disposed.
		final JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel content = new JPanel(new BorderLayout());
		content.add(editor.getComponent(), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// In read only mode OK just closes: no validation, no commit, and no saved value.
				if (readOnly) {
					dialog.dispose();
					return;
				}
				String invalid = editor.isEditorValid();
				// A non-null message means invalid input; the window stays open for correction.
				if (invalid != null) {
					LisaGuiPanel.errorMsg(dialog, title, invalid);
					return;
				}
				try {
					// A commit returning false keeps the window open and saves nothing.
					if (!editor.commit()) {
						return;
					}
					// The saved value is set only when commit and save both succeed.
					savedValue = saveValue(editor);
				} catch (Exception ex) {
					LisaGuiPanel.errorMsg(dialog, title, ex.getMessage(), ex);
					return;
				}
				dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buttons.add(ok);
		// Read only windows have no cancel button; Escape then acts on OK.
		if (!readOnly) {
			buttons.add(cancel);
		}
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		ITKODialog.assignEnterEscButtons(content, ok, readOnly ? ok : cancel);

		dialog.pack();
		// A given location wins; otherwise the window is centred on the owner.
		if (p != null) {
			dialog.setLocation(p);
		} else {
			dialog.setLocationRelativeTo(parent);
		}
		dialog.setVisible(true);
	}
}
