package com.obvelor.util.swing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.PropReaderNodeController;
import com.obvelor.lisa.swing.ParameterCharset;
import com.obvelor.lisa.swing.ParameterCheckBox;
import com.obvelor.lisa.swing.ParameterComboBox;
import com.obvelor.lisa.swing.ParameterCustomEditor;
import com.obvelor.lisa.swing.ParameterFileStream;
import com.obvelor.lisa.swing.ParameterPanelCallback;
import com.obvelor.lisa.swing.ParameterPassword;
import com.obvelor.lisa.swing.ParameterTextArea;
import com.obvelor.lisa.swing.ParameterTextField;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * <p/>
 * The default parameter panel adapter
 * 
 * 
 */
public class ParameterPanel extends JPanel {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	/**
	 * Shared by all panels; debug output is guarded by isDebugEnabled where the message is built
	 * by string concatenation.
	 */
	protected static Logger cat = Logger.getLogger(ParameterPanel.class.getName());

	private ParameterPanelCallback ppc;

	private ParameterList pl = null;

	private ArrayList<ParameterCustomEditor> editors = new ArrayList<ParameterCustomEditor>();

	private ArrayList<Component> lefts = new ArrayList<Component>();

	private ArrayList<Component> centers = new ArrayList<Component>();

	private ArrayList<Component> rights = new ArrayList<Component>();

	private ArrayList<Parameter> textAreas = new ArrayList<Parameter>();

	/**
	 * Static, so a registration made through any panel applies to every panel, and a later
	 * registration for the same type replaces the earlier one.
	 */
	private static Map<Object, Class<?>> registeredEditors = new HashMap<Object, Class<?>>();

	/**
	 * The last File Stream parameter which is needed for View MetaData button in
	 * ParameterCharset
	 */
	ParameterFileStream lastStream;

	private ControllerBase ctr;

	/**
	 * Constructs with given ControllerBase
	 * @param ctr ControllerBase
	 */
	public ParameterPanel(ControllerBase ctr) {
		this.ctr = ctr;
	}
	
	/**
	 * Constructs with given PropReaderNodeController
	 * @param ctr PropReaderNodeController
	 * @param style Style
	 */
	public ParameterPanel(PropReaderNodeController ctr, Style style) {
		this((ControllerBase)ctr);
	}	

	/**
	 * Get the Controller
	 * 
	 * @return the ControllerBase passed to the constructor of the
	 *         ParameterPanel, null if ControllerBase is not passed.
	 */
	public ControllerBase getController() {
		return ctr;
	}
	/**
	 * Register a customized editor to be used for all parameter panels. This
	 * custom editor supercedes all the out-of-box editors. If registered
	 * editors are not set, default editors are used.
	 * @param type - type of parameter that should use the custom editor
	 * @param customEditorClass -the actual custom editor component class that
	 *            has to be registered.
	 */

	public void registerCustomEditor(Object type, Class customEditorClass) {
		registeredEditors.put(type, customEditorClass);
	}

	public Class getRegisteredCustomEditor(Object type) {
		return (Class) registeredEditors.get(type);
	}

	/**
	 * null constructor
	 */
	public ParameterPanel() {
		ppc = null;
		pl = null;
	}

	/**
	 * constructor, takes in the adapter callback. It is suggested, you call
	 * setParameterList not onely this in the constructor called by superclass.
	 * 
	 * @param ppc the adaptor
	 */
	public ParameterPanel(ParameterPanelCallback ppc) {
		this.ppc = ppc;
	}
	
	public ParameterPanel(Style style) {
		this();
	}
	
	public ParameterPanel(ParameterPanelCallback ppc, Style style) {
		this(ppc);
	}

	/**
	 * set the adaptor method
	 * 
	 * @param ppc the adapter
	 */
	public void setParameterPanelCallback(ParameterPanelCallback ppc) {
		this.ppc = ppc;
	}

	/**
	 * wrap the ParameterList in this GUI, optionally adding gui stuff
	 * 
	 * @param pl the parameterlist to show
	 * @param createGroupBox set to true only if superclass didn't create its
	 *            own groupbox
	 */
	public void setParameterList(ParameterList pl, boolean createGroupBox) {
		this.pl = pl;
		setup(createGroupBox);
	}

	/**
	 * wrap the ParameterList in this GUI
	 * 
	 * @param pl the ParameterList to show
	 */
	public void setParameterList(ParameterList pl) {
		setParameterList(pl, true);
	}

	/**
	 * The group box border is set before refresh so the rebuilt layout sees the final insets.
	 */
	private void setup(boolean createGroupBox) {
		if (createGroupBox) {
			setBorder(Borders.createGroupBox(null));
		}
		refresh();
	}

	/**
	 * Returns the ParameterTextFied to use for unknown cases
	 * @return the default editor
	 */
	public ParameterCustomEditor getDefaultEditor() {

		return new ParameterTextField();

	}

	/**
	 * This is a utility call for subclasses to validate all editors. This
	 * usually precedes an actual transfer into the model, like ok()
	 * @return a message, or null if no errors
	 */
	public String isEditorValid() {

		// Stops at the first editor that reports a message, so only one problem is returned at a
		// time, in editor order.
		Iterator<ParameterCustomEditor> i = editors.iterator();
		while (i.hasNext()) {

			ParameterCustomEditor pce = i.next();
			String s = pce.validate();
			if (s != null)
				return s;

		}

		return null;

	}

	/**
	 * rebuild the custom widgets in the GUI.
	 */
	public void refresh() {

		// sync up my vectors
		this.removeAll();
		// The five lists are cleared together; lefts, centers and rights must stay index-aligned
		// with editors for the layout to pair the right components.
		editors.clear();
		textAreas.clear();
		lefts.clear();
		centers.clear();
		rights.clear();

		// handle nulls and easy ones
		if (pl == null)
			return;
		// With no parameter list the panel is left empty and keeps its previous layout manager.
		this.setLayout(new Layout());

		// loop over terms and handle each one
		Enumeration<Parameter> e = pl.terms();
		while (e.hasMoreElements()) {

			Parameter p = e.nextElement();

			// possibly fail, but catch first and do the rendering in this block
			try {
				// if null, use a text box
				Object type = p.getType();
				if (type == null) {
					editors.add(render(ParameterTextField.class, p));
				}

				else if (getRegisteredCustomEditor(type) != null) {
					editors.add(render(getRegisteredCustomEditor(type), p));
				}

				// if Class, test and handle the different cases
				else if (type instanceof Class) {

					Class ct = (Class) type;
					if (String.class.isAssignableFrom(ct)) {

						editors.add(render(ParameterTextField.class, p));

					}

					else if (Number.class.isAssignableFrom(ct)) {

						editors.add(render(ParameterTextField.class, p));

					}

					else if (Boolean.class.isAssignableFrom(ct)) {

						editors.add(render(ParameterCheckBox.class, p));

					}

					else if (InputStream.class.isAssignableFrom(ct)) {

						editors.add(renderStreamParameter(p));

					}

					else if (File.class.isAssignableFrom(ct)) {

						editors.add(renderStreamParameter(p));

					}

					else if (OutputStream.class.isAssignableFrom(ct)) {

						editors.add(renderStreamParameter(p));

					}

					else if (Cipher.class.isAssignableFrom(ct)) {

						editors.add(render(ParameterPassword.class, p));

					}

					else if (StringBuffer.class.isAssignableFrom(ct)) {

						// StringBuffer parameters are deferred and rendered after the loop, so
						// text areas always appear below all other editors regardless of list
						// order.
						textAreas.add(p);

					}

					else if (Charset.class.isAssignableFrom(ct)) {

						// The stream editor must already have been rendered for setStreamComponent
						// to get it, so a Charset parameter should follow its stream parameter.
						editors.add(renderCharsetParameter(p));

					}

					// must be custom
					else {

						// if callback exists
						if (ppc != null) {
							ParameterCustomEditor pce = ppc.getParameterCustomEditor(ct);
							// A null from the callback falls back to getDefaultEditor, as in the
							// non-Class branch below.
							if (pce == null)
								pce = getDefaultEditor();
							render(pce, p);
							editors.add(pce);
						}

						// use String type as a default
						else {
							cat.debug("Class of type " + ct.toString() + " not supported, using text box.");
							editors.add(render(ParameterTextField.class, p));
						}
					}
				}

				// if String[], render a combobox
				else if (type instanceof String[]) {

					editors.add(render(ParameterComboBox.class, p));
				}
				
				else if (type instanceof ParameterCustomEditor){
					ParameterCustomEditor editor = (ParameterCustomEditor) type;
					render(editor, p);
					editors.add(editor);
				}

				// everything else go through the callback
				else if (ppc != null) {
					// lets the callback handle types other than Class or
					// String[]
					ParameterCustomEditor pce = ppc.getParameterCustomEditor(type);
					// A null from the callback falls back to getDefaultEditor, a plain text field.
					if (pce == null) // No CustomEditor is Registered
						pce = getDefaultEditor(); // Use the Default Editor

					render(pce, p);
					editors.add(pce);

				}

				// must be some unsupported type...default to text box
				else {
					cat.warn("Unknown type " + type.toString() + ", using text box.");
					editors.add(render(ParameterTextField.class, p));
				}
			}

			// odd stuff happened
			catch (InstantiationException ex) {
				// Only reflection failures from newInstance are caught; a second attempt with a
				// text field is made, and if that fails too the parameter gets no editor.
				cat.error("Exception building editor for " + p + " will try text box", ex);
				try {
					editors.add(render(ParameterTextField.class, p));
				} catch (Exception ex2) {
					cat.error("Even that failed, so we're hosed for that parameter!", ex2);
				}
			}
			catch (IllegalAccessException ex) {
				cat.error("Exception building editor for " + p + " will try text box", ex);
				try {
					editors.add(render(ParameterTextField.class, p));
				} catch (Exception ex2) {
					cat.error("Even that failed, so we're hosed for that parameter!", ex2);
				}
			}
		} // hasMoreElements

		// Editors from this loop are appended after all others, which keeps editors, lefts,
		// centers and rights aligned because render adds one entry to each.
		for (Parameter parm : textAreas) {
			try {
				// stringbuffer goes through this special editor
				editors.add(render(ParameterTextArea.class, parm));
			}
			catch (InstantiationException ex) {
				cat.error("Exception building editor for " + parm + " will try text box", ex);
				try {
					editors.add(render(ParameterTextField.class, parm));
				} catch (Exception ex2) {
					cat.error("Even that failed, so we're hosed for that parameter!", ex2);
				}
			}
			catch (IllegalAccessException ex) {
				cat.error("Exception building editor for " + parm + " will try text box", ex);
				try {
					editors.add(render(ParameterTextField.class, parm));
				} catch (Exception ex2) {
					cat.error("Even that failed, so we're hosed for that parameter!", ex2);
				}
			}
		}

		revalidate();

	}

	/**
	 * save all of the editor values to the ParameterList
	 */
	public void save() {

		Iterator<ParameterCustomEditor> i = editors.iterator();
		while (i.hasNext()) {

			ParameterCustomEditor pce = i.next();
			if (cat.isDebugEnabled()) {
				cat.debug("save() - custom editor=" + pce);
			}
			// Saves in the same order the editors were built.
			pce.save(); // Pushes the informaton from the CustomEditor onto the Parameter as a side-affect

		}

	}

	/**
	 * Creates a ParameterFileStream parameter
	 * @param p parameter
	 * @return the Parameter Custom Editor (ParameterFileStream editor)
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	protected ParameterCustomEditor renderStreamParameter(Parameter p) throws InstantiationException, IllegalAccessException {
		return render(ParameterFileStream.class, p);
	}

	/**
	 * Creates a ParameterCharset parameter
	 * @param p parameter
	 * @return the Parameter Custom Editor (ParameterCharset editor)
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	protected ParameterCustomEditor renderCharsetParameter(Parameter p) throws InstantiationException, IllegalAccessException {
		// Cast is sound because render returns an instance of the class it is given.
		ParameterCustomEditor render = render(ParameterCharset.class, p);
		((ParameterCharset) render).setStreamComponent(lastStream);

		return render;
	}

	/**
	 * renders a gui into a widget
	 * @param editorClass the gui class
	 * @param p parameter
	 * @return the Parameter Custom Editor for ParameterClass
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private ParameterCustomEditor render(Class<?> editorClass, Parameter p) throws InstantiationException, IllegalAccessException {

		ParameterCustomEditor pce;
		if (cat.isDebugEnabled()) {
			cat.debug("render() - editorClass=" + editorClass + " parameter=" + p);
		}

		// new up the editor
		pce = (ParameterCustomEditor) editorClass.newInstance();
		// Set before render so the editor has its controller when setParameter and display run.
		pce.setController(ctr);
		render(pce, p);
		return pce;

	}

	protected void render(ParameterCustomEditor pce, Parameter p) {

		// keep last file stream parameter for View Metadata button
		if (pce instanceof ParameterFileStream)
			lastStream = (ParameterFileStream) pce;

		if (cat.isDebugEnabled()) {
			cat.debug("render() - customEditor=" + pce + " parameter=" + p);
		}

		// parameter and size up
		pce.setParameter(p);
		pce.display();
		Component c1 = pce.getLeftComponent(null);
		Component c2 = pce.getCenterComponent(null);
		Component c3 = pce.getRightComponent(null);

		// tune a jlabel if present
		if (c1 instanceof JLabel) {

			JLabel label = (JLabel) c1;
			String text = label.getText();
			if (text != null)
				text = text.trim();

			// Adds a trailing colon only to non-blank labels that lack one, e.g. "Name" becomes
			// "Name:", "Name:" is left as is.
			if ((text != null) && (text.length() > 0) && !text.endsWith(":"))
				text = text + ":";

			label.setText(text);
			label.setHorizontalAlignment(JLabel.RIGHT);
		}

		// Null components are still recorded so every editor contributes exactly one entry per
		// list.
		lefts.add(c1);
		centers.add(c2);
		rights.add(c3);

		// render it
		if (c1 != null)
			add(c1);
		if (c2 != null)
			add(c2);
		if (c3 != null)
			add(c3);

	}

	/**
	 * Inner class which handles laying out the panel.
	 * 
	 */
	private final class Layout implements LayoutManager {
		/**
		 * Each editor is one row: label column, then center and right side by side with a 4 pixel
		 * gap; rows are separated by 4 pixels.
		 */
		public Dimension preferredLayoutSize(Container parent) {

			final int xOff = 4;
			final int yOff = 4;
			Insets insets = parent.getInsets();

			// largest widths
			int leftWidth = 0;
			int rightWidth = 0;
			int height = 0;

			// loop over my component triplets for size
			for (int loop = 0; loop < editors.size(); loop++) {

				// get the triplet
				Component c1 = lefts.get(loop);
				Dimension left = (c1 == null) ? null : c1.getPreferredSize();
				Component c2 = centers.get(loop);
				Dimension center = (c2 == null) ? null : c2.getPreferredSize();
				Component c3 = rights.get(loop);
				Dimension right = (c3 == null) ? null : c3.getPreferredSize();

				// height of this line
				int h = 0;
				if (left != null) {
					leftWidth = StrictMath.max(leftWidth, left.width);
					h = left.height;
				}
				if ((center != null) && (right != null)) {
					// For example center 200 and right 80 need 284 pixels in the right column.
					rightWidth = StrictMath.max(rightWidth, center.width + right.width + xOff);
					h = StrictMath.max(h, StrictMath.max(center.height, right.height));
				}
				else if (center != null) {
					rightWidth = StrictMath.max(rightWidth, center.width);
					h = StrictMath.max(h, center.height);

				}
				else if (right != null) {
					rightWidth = StrictMath.max(rightWidth, right.width);
					h = StrictMath.max(h, right.height);
				}

				// add in
				if (height > 0)
					height += yOff;
				height += h;

			}

			// sum up
			int width = 0;
			// The 4 pixel gap between columns is added only when both columns have content.
			if ((leftWidth > 0) && (rightWidth > 0))
				width = leftWidth + rightWidth + xOff;
			else if (leftWidth > 0)
				width = leftWidth;
			else if (rightWidth > 0)
				width = rightWidth;

			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);

		}

		/**
		 * Minimum equals preferred, so the panel does not shrink below its preferred size.
		 */
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {

			// insets and parent size
			final int xOff = 4;
			final int yOff = 4;
			Insets insets = parent.getInsets();
			int parentWidth = parent.getWidth() - insets.left - insets.right;

			// compute the left size
			int leftWidth = 0;
			// The label column width is the widest preferred label width, so all labels line up.
			Iterator<Component> i = lefts.iterator();
			while (i.hasNext()) {
				Component c1 = i.next();
				if (c1 != null) {
					leftWidth = StrictMath.max(leftWidth, c1.getPreferredSize().width);
				}
			}

			// locations and sizes
			int x1 = insets.left;
			int y = insets.top;
			int x2 = (leftWidth == 0) ? x1 : x1 + leftWidth + xOff;
			// Center and right share whatever width remains after the label column, so they
			// stretch with the parent.
			int rw = parentWidth - ((leftWidth == 0) ? 0 : (leftWidth + xOff));
			int rx = x1 + parentWidth;

			// place components
			for (int loop = 0; loop < editors.size(); loop++) {

				// get the triplet
				Component c1 = lefts.get(loop);
				Dimension left = (c1 == null) ? null : c1.getPreferredSize();
				Component c2 = centers.get(loop);
				Dimension center = (c2 == null) ? null : c2.getPreferredSize();
				Component c3 = rights.get(loop);
				Dimension right = (c3 == null) ? null : c3.getPreferredSize();
				int h = 0;
				if (left != null)
					h = left.height;
				if ((center != null) && (right != null))
					h = StrictMath.max(h, StrictMath.max(center.height, right.height));
				else if (center != null)
					h = StrictMath.max(h, center.height);
				else if (right != null)
					h = StrictMath.max(h, right.height);

				// layout
				if (left != null)
					c1.setBounds(x1, y, leftWidth, h);
				if ((center != null) && (right != null)) {
					// Right keeps its preferred width flush with the right edge and center gets
					// the rest, e.g. rw 300 and right 80 leave 216 for center.
					c2.setBounds(x2, y, rw - right.width - xOff, h);
					c3.setBounds(rx - right.width, y, right.width, h);
				}
				else if (center != null)
					c2.setBounds(x2, y, rw, h);
				else if (right != null)
					c3.setBounds(x2, y, rw, h);

				// update y
				if (y > insets.top)
					y += yOff;
				y += h;

			}
		}

		public void addLayoutComponent(String name, Component component) {
		}

		public void removeLayoutComponent(Component component) {
		}
		
	}

}
