package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * UI component to make editing byte arrays easy. This handles the loading of data from files and input dialog selection. This
 * class also manages a POJO editing model into charset and byte[].  
 */
public final class ByteArrayEditor
extends JPanel
implements ActionListener, ListSelectionListener 
{
	/**
	 * Looked up once per class load; used only for the title of the save error dialog.
	 */
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
	/**
	 * Written in place of a null buffer so that saving always creates a file, with zero bytes when
	 * there is no data.
	 */
	private static final byte[] EMPTY_DATA = new byte[0];
	/**
	 * Localized editor title.
	 */
	static final String TITLE = ModuleCore.resources.get(
			"editor.byte.array.title");
	
	/**
	 * Baseline for hasChanged; only setBody replaces it, so data loaded from a file counts as a
	 * change.
	 */
	private byte[] originalBody;
	/**
	 * Baseline for hasChanged; only setCharset replaces it, and picks from the popup list do not.
	 */
	private Charset originalCharset;
	private boolean editable = true;
	private JButton load;
	private JButton save;
	private JButton input;
	private ListListModel<Charset> charsetModel;
	private JLabel charset;
	private BinaryDataEditor editor = new BinaryDataEditor(this);
	private JList<Charset> charsetList;
	private JPopupMenu popup;
	
	/**
	 * Constructs a byte array editor panel.
	 */
	@NonNls
	public ByteArrayEditor() {
		super(new ExpressionLayout());
		
		this.load = ButtonManager.makeIconButton(
				ModuleCore.resources.get("editor.byte.array.load.tip"), 
				ModuleCore.resources.getIcon("editor.byte.array.load.icon"),
				"load");
		this.save = ButtonManager.makeIconButton(
				ModuleCore.resources.get("editor.byte.array.save.tip"), 
				ModuleCore.resources.getIcon("editor.byte.array.save.icon"),
				"save");
		this.input =  ButtonManager.makeIconButton(
				ModuleCore.resources.get("editor.byte.array.input.tip"), 
				ModuleCore.resources.getIcon("editor.byte.array.input.icon"),
				"input");
		this.charset = new JLabel(this.editor.getCharset().displayName());
		this.charsetModel = new ListListModel<Charset>(new LinkedList<Charset>());
		this.charsetList = new JList<Charset>(this.charsetModel);
		this.popup = new JPopupMenu();
		
		// Input stays off until setCanInput(true) says the caller supports appending data.
		this.input.setEnabled(false);
		this.charsetList.setVisibleRowCount(7);
		this.charsetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.charsetList.addListSelectionListener(this);
		this.popup.add(new JScrollPane(this.charsetList));

		this.charset.setToolTipText(ModuleCore.resources.get(
				"editor.byte.array.charset.tip"));
		this.charset.setCursor(
				Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.charset.addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						if (SwingUtilities.isLeftMouseButton(event) 
								&& event.getClickCount() == 1) {
							showCharsetList();
						}
					}
				});
		
		LisaGradientPanel buttons = 
			new LisaGradientPanel(
					ClientUtils.generalThemeStart.brighter(), 
					ClientUtils.generalThemeEnd.brighter());
		buttons.setLayout(new ExpressionLayout());
		buttons.add(this.load,
				"name = 'load'; h = max(h, save.h, input.h)");
		buttons.add(this.save,
				"name = 'save'; x = load.rx + 2; h = load.h");
		buttons.add(this.input,
				"name = 'input'; x = save.rx + 2; h = load.h");
		buttons.add(this.charset,
				"name = 'cs'; size: x = (input.rx + 8) | 0; place: x = parent.rx - w - 4; y = (parent.h - h) / 2");
		this.add(buttons,
				"name = 'buttons'; place: rx = parent.rx");
		this.add(this.editor,
				"name = 'editor'; y = buttons.by + 1; place: rx = parent.rx; by = parent.by");
		
		// Save stays disabled until setBody or setCharset gives the editor content to write.
		this.save.setEnabled(false);
		this.load.addActionListener(this);
		this.save.addActionListener(this);
		this.input.addActionListener(this);
	}

	/**
	 * Gets the editable flag.
	 * 
	 * @return the editable flag
	 */
	public boolean isEditable() {
		return this.editable;
	}
	
	/**
	 * Sets the editable flag to control the visibility of controls.
	 * 
	 * @param editable the editable flag
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		this.load.setVisible(editable);
		this.save.setVisible(editable);
		this.input.setVisible(editable);
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * Gets the contents of the byte array.
	 * 
	 * @return the byte array
	 */
	public byte[] getBody() {
		return this.editor.getData();
	}
	
	/**
	 * Sets or clears the contents of the byte array.
	 * 
	 * @param b the byte array or <code>null</code>
	 */
	public void setBody(byte[] b) {
		// The original reference is kept as the baseline for hasChanged, and null is accepted
		// here.
		this.originalBody = b;
		this.editor.setData(this.originalBody);
		this.save.setEnabled(true);
	}
	
	/**
	 * Gets the current character set that should be used when displaying the data as text.
	 * 
	 * @return the current character set
	 */
	public Charset getCharset() {
		return this.editor.getCharset();
	}
	
	/**
	 * Sets the current character set that should be used when displaying the data as text.
	 * 
	 * @param c the current character set
	 */
	public void setCharset(Charset c) {
		this.originalCharset = c;
		this.editor.setCharset(this.originalCharset);
		this.charset.setText(this.editor.getCharset().displayName());
		this.save.setEnabled(true);
	}
	
	/**
	 * Indicate if there is an easy way to append new data to the current data. 
	 * If true, this may display a simple input dialog or just append input dialog data by default.
	 * 
	 * @param b if input is easily available
	 */
	void setCanInput(boolean b) {
		this.input.setEnabled(b);
	}
	
	/**
	 * Displays the list of available character sets for the user to select from. Current character set 
	 * is selected by default.
	 */
	private void showCharsetList() {
		this.charsetList.removeListSelectionListener(this);
		this.charsetModel.clear();
		this.charsetModel.addAll(Charset.availableCharsets().values());
		this.popup.pack();
		this.charsetList.setSelectedValue(this.editor.getCharset(), true);
		this.charsetList.addListSelectionListener(this);
		
		LisaGradientPanel panel =
			(LisaGradientPanel) this.load.getParent();
		Dimension pref = this.popup.getPreferredSize();
		// Right-aligns the popup under the button bar, using the panel's coordinates relative to
		// this editor.
		int x = panel.getWidth() - pref.width;
		int y = panel.getY() + panel.getHeight();
		this.popup.show(this, x, y);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent event) {
		// Only the final selection event is handled, so a drag across several rows applies a
		// single charset.
		if (event.getValueIsAdjusting() == false) {
			if (event.getSource() == this.charsetList) {
				this.popup.setVisible(false);
				this.editor.setCharset(this.charsetList.getSelectedValue());
				this.charset.setText(this.editor.getCharset().displayName());
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == this.load) {
			loadFromFile();
		} else if (source == this.save) {
			saveToFile();
		} else if (source == this.input) {
			this.editor.doInputDialog();
		}
	}
	
	/**
	 * Display an open file dialog and load the binary data into the buffer.
	 */
	private void loadFromFile() {
		String fn = BrowseForStreamButton.browseFilesystem(
               true, 
               ModuleCore.resources.get("editor.byte.array.load"),
               SimpleFileFilter.allFilesFilter,
               LisaFrame.getInstance());
		if (!StrUtil.isEmpty(fn)) {
			try {
				this.editor.setData(StreamHelp.readFileAsBytes(fn));
			} catch (Throwable e) {
				LisaGuiPanel.errorMsg(
						LisaFrame.getInstance(),
						TITLE,
						ModuleCore.resources.get("editor.byte.array.load.error", fn),
						e);
			}
		}
	}

	/**
	 * Display a save dialog to save the current binary data to a file.
	 */
	private void saveToFile() {
		String fn = BrowseForStreamButton.browseFilesystem(
	              false, 
	              ModuleCore.resources.get("editor.byte.array.save"),
	              SimpleFileFilter.allFilesFilter,
	              LisaFrame.getInstance());
		if (!StrUtil.isEmpty(fn)) {
			try {
				byte[] data = this.editor.getData();
				StreamHelp.writeFileOfStreamContents(
						fn, 
						data == null ? EMPTY_DATA : data);
			} catch (Throwable e) {
				LisaGuiPanel.errorMsg(
						LisaFrame.getInstance(),
						VSE_HELPER.getServiceImageEditorTitle(),
						ModuleCore.resources.get("editor.byte.array.save.error", fn),
						e);
			}
		}
	}

	/**
	 * Answers whether changes have been made. This testing is based on the assumption that the value 
	 * objects passed into the editor can be equated using an <code>equals</code> method.
	 * 
	 * @return if changes have been made
	 */
	public boolean hasChanged() {
		return !Arrays.equals(
				this.originalBody, 
				this.editor.getData())
				|| (this.originalCharset == null 
						? this.editor.getCharset() != null
						: !this.originalCharset.equals(
								this.editor.getCharset()));
	}
}
