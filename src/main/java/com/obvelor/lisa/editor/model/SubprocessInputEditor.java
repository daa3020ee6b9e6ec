/*
 * Edits a sub-process test's input parameters as one table in two sections. Row 0 is a heading,
 * then come the accepted parameters, then a second heading at the separator row, then the
 * prospective parameters. The prospective list is rebuilt by display from the keys the test's
 * steps reference but never set. The button bar (through actionPerformed) and the table's context
 * menu and Delete key all call the same Model methods. crossVerify recomputes which buttons are
 * enabled each time the selection settles. save writes the accepted list back to the test's
 * initial state.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/** 
 * This editor is used for subtest definition, to establish the 'sub-process' parameters.
 */
final class SubprocessInputEditor extends JPanel implements Editor, ListSelectionListener, ActionListener {

	/**
	 * Matches keys made of the three letters "Key" and optional digits; addParameter reads the
	 * digits after those three letters as a used suffix number.
	 */
	@NonNls
	private static final Pattern KEY_PATTERN = Pattern.compile("Key\\d*");
    
	private static final Color HEADER_BACKGROUND;
	static {
		// Each channel of the brightened theme colour is raised and clamped to 255, so a red of
		// 240 becomes min(265, 255) = 255.
		Color work = ClientUtils.generalThemeEnd.brighter();
		HEADER_BACKGROUND = new Color(StrictMath.min(work.getRed() + 25, 255), StrictMath.min(work.getGreen() + 20, 255), StrictMath.min(work.getBlue() + 25, 255));
	}

	private TestCaseInfo      testCaseInfo;
	private Table             table;
	private Model             model;
	private ButtonBar         buttonBar;

	/**
	 * Three column headings: key, description and value, in the order getValueAt and setValueAt
	 * switch on. Column 0's heading is also the base key that addParameter gives new rows.
	 */
	private static final String[] NAMES = new String[] {
		ModuleCore.resources.get("autogen.util.license.License.str.29", new String[0]),
		ModuleCore.resources.get("autogen.util.ParametersTableModel.str.0", new String[0]),
		ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.str.3", new String[0])
	}
	; // $NON-NLS-1$

   SubprocessInputEditor(TestCaseInfo testCaseInfo) {
	   
		super(new BorderLayout());
		
		this.testCaseInfo = testCaseInfo;
		
		JPanel center = new JPanel(new BorderLayout());

		// The model is kept in a field because the button handlers and display call it directly,
		// not through the table.
		table = new Table(model = new Model());
		buttonBar = new ButtonBar(ButtonBar.STANDARD | ButtonBar.PROMOTE, ModuleLegacy.resources.get("model.editor.subproc.input.tips", new String[0]), this);		
		
		// Only a sub-process test has its initial state loaded as accepted rows; otherwise the
		// accepted section starts empty.
		if (testCaseInfo.isSubProcess())
			initAsSubprocess();

		center.add(table.getTableHeader(), BorderLayout.NORTH);
		center.add(table, BorderLayout.CENTER);

		center.setBorder(BorderFactory.createLineBorder(Inspector.BORDER));
		add(center, BorderLayout.CENTER);
		add(buttonBar, BorderLayout.SOUTH);
		setBorder(Inspector.getDefaultSpacingBorder());

		// Sets the initial button state before the selection listener is attached, so the first
		// selection change is the first recompute.
		crossVerify();
		table.getSelectionModel().addListSelectionListener(this);
	}

	private void crossVerify() {
		 
		// Selected rows come back in ascending order, so r[0] is the topmost and r[r.length - 1]
		// the bottom-most selection.
		int[] r = table.getSelectedRows();
		// Button mask: add is always on. These match the cases in actionPerformed.
		int b = ButtonBar.ADD;
		int sep = model.getSeparatorRow();

		boolean canDelete = hasDeletables(r, sep);
		boolean canPromote = hasPromotables(r, sep);
		
		if (canPromote)
			b += ButtonBar.PROMOTE;
		
		if (canDelete)
			b += ButtonBar.DELETE;
		
		// check to see if there's elements above this selection.
		if (r.length > 0 && r[0] > 1 && r[r.length - 1] < sep) {
			b += ButtonBar.UP;
		}
		// check to see if there's elements below this selection.
		if (r.length > 0 && r[0] > 0 && r[r.length - 1] < sep - 1) {
			b += ButtonBar.DOWN;
		}

		buttonBar.setEnabled(b);
	}
	
	
	/**
	 * True when any selected row lies strictly between heading row 0 and the separator, i.e. is an
	 * accepted parameter. Heading and prospective rows never count, and an empty selection gives
	 * false.
	 */
	static boolean hasDeletables(int[] r, int sep) {
		
		if (r.length > 0) {
			
			for (int loop = 0; loop < r.length; loop++)
			
				if (r[loop] > 0 && r[loop] < sep)
					return true;
		}
		
		return false;
	}
	
	/**
	 * True when any selected row lies below the separator, i.e. is a prospective parameter that
	 * can be moved into the accepted list.
	 */
	static boolean hasPromotables(int[] r, int sep) {
		
		if (r.length > 0) {
			
			for (int loop = 0; loop < r.length; loop++)
			
				if (r[loop] > sep)
					return true;
		}
		
		return false;
	}


	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while a drag selection is still changing, so buttons are
		// recomputed once per settled selection.
		if (!e.getValueIsAdjusting())
			crossVerify();
	}

	void initAsSubprocess() {
		model.loadAcceptedParameters(testCaseInfo.getInitialState());
	}
	
	public void actionPerformed(ActionEvent e) {
		
		int n = ButtonBar.getSourceType(e);

		switch (n) {
		
			case ButtonBar.PROMOTE :
				model.promote(table.getSelectedRows());
				break;

			case ButtonBar.ADD :
				// addParameter returns the table row of the new entry, which is then selected on
				// its own.
				int row = model.addParameter();
				table.getSelectionModel().setSelectionInterval(row, row);
				break;
			
			case ButtonBar.DELETE :
				table.deleteSelectedRows();
				break;
			
			case ButtonBar.UP : {
				int[] r = table.getSelectedRows();
				if (r.length > 0) {
					// moveUp and moveDown return the new first and last table rows of the moved
					// block, so the selection follows the rows.
					int[] hi_low = model.moveUp(r);
					table.getSelectionModel().setSelectionInterval(hi_low[0], hi_low[1]);
				}
				break;
			}
			case ButtonBar.DOWN : {
				int[] r = table.getSelectedRows();
				if (r.length > 0) {
					int[] hi_low = model.moveDown(r);
					table.getSelectionModel().setSelectionInterval(hi_low[0], hi_low[1]);
				}
				break;
			}
		}
	}


	public void display() {
		
		ParameterList prospective = new ParameterList(false);

		// The walk starts from the first node only; with no nodes the prospective list is replaced
		// by an empty one.
		TestNodeInfo step = testCaseInfo.getNodes().size() == 0 ? null : testCaseInfo.getNodes().get(0);

		if (step != null) {
			
			Set<String> processedSteps = new HashSet<String>();
			Set<String> propertiesSet = new HashSet<String>();

			// First gathers every key referenced along the reachable steps and every key those
			// steps set. Then keys from the launch state, the first configuration and the accepted
			// list join the set, and any prospective key in the set is dropped.
			findProspectiveParameters(step, prospective, propertiesSet, processedSteps);

			propertiesSet.addAll(testCaseInfo.getLaunchState().keySet());
			
			getConfigurationPropertiesSet(propertiesSet);

			// Keys already accepted are excluded so a parameter is never shown in both sections.
			for (Parameter parameter : model.accepted) 
				propertiesSet.add(parameter.getKey());

			removeSetParameters(prospective, propertiesSet);
		}
		
		model.setProspectiveList(prospective);
	}
	
	private void findProspectiveParameters(TestNodeInfo step, ParameterList prospective, Set<String> propertiesSet, Set<String> processedSteps) {

		// Steps are tracked by name so a connection loop or a step reached twice is walked only
		// once.
		processedSteps.add(step.getName());
		
		Collection<String> referenced = step.getPropertiesReferenced();
		Collection<String> set = step.getPropertiesSet();

		if (referenced != null) {
			
			for (String key : referenced) {
			
				// Only the first step to reference a key supplies its row, so its description
				// names that step.
				if (!prospective.containsKey(key)) {
					
					Parameter state = testCaseInfo.getAllStateVariables().getParameter(key);
					// The value comes from the test's state variables when one exists under that
					// key; otherwise a default text from the resources is used.
					String value = (state == null) ? ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.str.1", new String[0]) : state.getValue();
					String description = ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.str.2", new String[] {step.getName()});
					prospective.addParameter(new Parameter(description, key, value));
				}
			}
		}

		if (set != null) {
			propertiesSet.addAll(set);
		}

		// Recurses depth-first along every connection whose target step name has not been
		// processed; a target name with no matching node is skipped.
		for (StepConnection stepConnection: step.getStepConnections()) {
			String nextName = stepConnection.getTargetStep(); 
			if (!processedSteps.contains(nextName)) {
				TestNodeInfo next = testCaseInfo.findNode(nextName);
				if (next != null) {
					findProspectiveParameters(next, prospective, propertiesSet, processedSteps);
				}
			}
		}
	}

	private void getConfigurationPropertiesSet(Set<String> propertiesSet) {
		Configuration configuration = testCaseInfo.configs.size() == 0 ? null : testCaseInfo.configs.get(0);
		if (configuration != null) {
			ParameterList list = null;
			// If the configuration cannot produce its properties, the exception is swallowed and
			// no configuration keys are excluded.
			try {
				list = configuration.getProps(testCaseInfo.getLaunchState());
			} catch (TestDefException tde) {
				list = null;
			}
			if (list != null) {
				for (Parameter parameter : list) {
					propertiesSet.add(parameter.getKey());
				}
			}
		}
	}

	private void removeSetParameters(ParameterList prospective, Set<String> propertiesSet) {
		String[] keys = prospective.getKeyArray();
		// Walks backwards so removing an entry does not shift the positions still to be checked.
		// Position loop in the key array is used as the list index to remove.
		for (int loop = keys.length -1; loop >= 0; loop--)
			if (propertiesSet.contains(keys[loop]))
				prospective.remove(loop);
	}
	
	public String getErrorMessage() {
		return null;
	}

	public void save() {
		// Overwrites the test's initial state with the accepted rows; prospective rows are not
		// saved.
		model.save(testCaseInfo.getInitialState());
	}

	public void destroy() {
	}

	// ============================================================================================
	//
	// 	These are the sub-classes that implement of the table, its model and its cell renderer.
	//
	// ============================================================================================
	
	private static final class Table extends JTable implements ActionListener {

		private JPopupMenu   context;
		private JMenuItem    add;
		private JMenuItem    promote;
		private JMenuItem    delete;

		Table(Model model) {

			super(model);
			setColumnSelectionAllowed(false);
			setDefaultRenderer(String.class, new Renderer());

			context = new JPopupMenu();
			add = new JMenuItem(ModuleLegacy.resources.get("model.editor.add", new String[0]), ModuleLegacy.resources.getIcon("icon.addnode", new Object[0]));
			promote = new JMenuItem(ModuleLegacy.resources.get("model.editor.promote", new String[0]), ModuleITKOUtils.resources.getIcon("autogen.util.swing.controls.Tray.str.4", new Object[0]));
			delete = new JMenuItem(ModuleLegacy.resources.get("model.editor.delete2", new String[0]), ModuleLegacy.resources.getIcon("icon.trash", new Object[0]));

			context.add(add);
			context.add(promote);
			context.add(delete);
			context.pack();

			addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent evt) {

					int col = columnAtPoint(evt.getPoint());

					// A single right-click on the key column opens the context menu. Clicks that
					// PopoutTextView accepts on any other column open the cell text in a larger
					// viewer, if the cell is not empty.
					if (col == 0 && SwingUtilities.isRightMouseButton(evt) && evt.getClickCount() == 1)
						showContextMenu(evt.getX(), evt.getY());
					else if (col > 0 && PopoutTextView.isCorrectMouseEvent(evt)) {
						String text = Table.this.getToolTipText(evt);
						if (text != null) {
							PopoutTextView.launchExtendedView(LisaFrame.getMe(), "Extended View", text, true, false, null, true, 80);
						}
					}
				}
			});

			add.addActionListener(this);
			promote.addActionListener(this);
			delete.addActionListener(this);

			// Binds the Delete key to the same deletion as the button and the menu item.
			getInputMap().put(KeyStroke.getKeyStroke("pressed DELETE"), "delete");
			getActionMap().put("delete", new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					Table.this.deleteSelectedRows();
				}
			});
		}

		private void showContextMenu(int x, int y) {
			
			int[] r = getSelectedRows();
			int sep = ((Model) getModel()).getSeparatorRow();

			// Menu items follow the same enable rules as the button bar, but are computed only
			// when the menu opens.
			promote.setEnabled(hasPromotables(r, sep));
			delete.setEnabled(hasDeletables(r, sep));
			
			context.show(this, x, y);
		}

		public void actionPerformed(ActionEvent e) {
			
			Model model = (Model) getModel();
			Object src = e.getSource();
			
			if (src == add) {
			
				int row = model.addParameter();
				getSelectionModel().setSelectionInterval(row, row);
			}
			else if (src == promote) 
				model.promote(getSelectedRows());
				
			else if (src == delete) 
				deleteSelectedRows();
		}

		public String getToolTipText(MouseEvent evt) {
			// The tooltip is the raw cell text, so heading rows and empty cells show none. The
			// double-click viewer reuses this text.
			return (String) getValueAt(rowAtPoint(evt.getPoint()), columnAtPoint(evt.getPoint()));
		}

		void deleteSelectedRows() {
			
			Model model = (Model) getModel();
			int[] r = getSelectedRows();
			
			if (r != null && r.length > 0) {
				
				// Only accepted rows are removed by the model; selected heading or prospective
				// rows are ignored.
				model.delete(r);
				
				int count = model.getRowCount();
				
				if (count > 0) {
					// Reselects the row where the first deleted row was, or the last row if the
					// table is now shorter. With rows 2 and 3 deleted from six, row 2 is selected
					// again.
					final int row = (r[0] < count ? r[0] : count - 1);
					// Deferred to the event queue so the selection is set after the table has
					// handled the deletion events.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setRowSelectionInterval(row, row);
						}
					});
				}
			}
		}

		public void paint(Graphics g) {	
			
			super.paint(g);
			
			// This just adds a couple of headings, used to label the 2 sections of the table for the user.
			renderHeading(g, 0, ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.Table.str.1", new String[0]));
			renderHeading(g, ((Model) getModel()).getSeparatorRow(), ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.Table.str.2", new String[0]));
		}

		private void renderHeading(Graphics g, int row, String title) {

			// Borrows the column-header renderer so the section headings look like the table
			// header, then spans the label across all columns.
			Component c = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(this, title, false, false, row, 0);
			Rectangle b = getCellRect(row, 0, true);
			b.add(getCellRect(row, getColumnCount() - 1, true));
			((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
			c.setBackground(HEADER_BACKGROUND);
			// The renderer paints at its own origin, so the graphics are shifted to the row's
			// rectangle and shifted back for later painting.
			g.translate(b.x, b.y);
			c.setBounds(b);
			c.paint(g);
			g.translate(-b.x, -b.y);
		}
	}	

	
	
	private static final class Model extends AbstractTableModel {

		/**
		 * The two lists behind the table: accepted parameters are editable and saved, prospective
		 * ones are suggestions rebuilt by display.
		 */
		private ParameterList accepted = new ParameterList(false);
		private ParameterList prospective = new ParameterList(false); 

		Model() { }

		void loadAcceptedParameters(ParameterList source) {
			accepted.clear();
			if (source != null) {
				for (Parameter parameter: source) {
					String key = parameter.getKey();
					String description = parameter.getName();
					String value = parameter.getValue(); 
					// Each source entry is copied into a new Parameter, so table edits do not
					// change the source objects until save.
					accepted.addParameter(new Parameter(description, key, value));
				}
			}
			fireTableDataChanged();
		}

		void setProspectiveList(ParameterList source) {
			prospective = source;
			// The list passed in is kept as the model's own list and sorted in place by key.
			prospective.sortOnKeys();
			fireTableDataChanged();
		}
		
		int getSeparatorRow() {
			// Row 0 is the first heading, so with three accepted parameters they fill rows 1 to 3
			// and the separator heading is row 4.
			return accepted.size() + 1;
		}

		private Parameter getParameter(int rowIndex) {
			
			Parameter p = null;
			int sep = getSeparatorRow();
			
			// Returns null for both heading rows. Rows above the separator map to accepted index
			// rowIndex - 1, and rows below it to prospective index rowIndex - sep - 1.
			if (rowIndex > 0 && rowIndex != sep) {
			
				if (rowIndex < sep) 
					p = accepted.get(rowIndex - 1);
				else
					p = prospective.get(rowIndex - sep - 1);
			}
			
			return p;
		}

		int addParameter() {
			
			String key = ModuleCore.resources.get("autogen.util.license.License.str.29", new String[0]);
			// Bit n marks suffix n as taken, with bit 0 standing for the bare base key.
			BitSet used = new BitSet();
			
			for (int loop = 0; loop < accepted.size(); loop++) {
				
				String test = accepted.get(loop).getKey();
				
				if (KEY_PATTERN.matcher(test).matches()) {
				
					if (key.equals(test))
						used.set(0);
					else {
						used.set(Integer.parseInt(test.substring(3)));
					}
				}				
			}

			// A suffix is added only when the bare base key is taken; the smallest free number is
			// used. If bits 0, 1 and 2 are set, nextClearBit(0) is 3, so 3 is appended.
			if (used.get(0))
				key += String.valueOf(used.nextClearBit(0));

			return addParameter(new Parameter(ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.Model.str.0", new String[0]), key, ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.str.1", new String[0])));
		}
		
		private int addParameter(Parameter parameter) { 
			
			accepted.addParameter(parameter);
			fireTableDataChanged();

			// Finds where the list placed the new entry and returns its table row (index + 1), or
			// heading row 0 if no entry equals it.
			for (int loop = 0; loop < accepted.size(); loop++)
				if (parameter.equals(accepted.get(loop)))
					return loop + 1;

			return 0;
		}

		void promote(int[] rowIndexes) {

			if (rowIndexes.length > 0) {
				
				List<Parameter> work = new ArrayList<Parameter>();
				int sep = getSeparatorRow();

				// Runs from the last selected row back so removing from prospective does not shift
				// the indices still to be read. As a result, promoted entries are appended to
				// accepted from the lowest table row up.
				for (int loop = rowIndexes.length -1; loop >= 0; loop--) {
					
					int rowIndex = rowIndexes[loop];
					
					if (rowIndex > sep) {
						int index = rowIndex - sep - 1; 						
						work.add(prospective.get(index));
						prospective.remove(index);
					}
				}
				
				for (Parameter parameter:work)
					accepted.addParameter(parameter);
				
				fireTableDataChanged();
			}
		}

		void delete(int[] rowIndexes) {

			if (rowIndexes.length > 0) {
				
				int sep = getSeparatorRow();

				// Deletes bottom-up so earlier indices stay valid; sep is read once, which holds
				// because only rows above it are removed.
				for (int loop = rowIndexes.length -1; loop >= 0; loop--) {
					int rowIndex = rowIndexes[loop];
					if (rowIndex > 0 && rowIndex != sep && rowIndex < sep) {
						accepted.remove(rowIndex - 1);
						fireTableRowsDeleted(rowIndex, rowIndex);
					}
				}
			}
		}

		int[] moveUp(int[] r) {
			
			// Record the current positions of the selected rows
			int[] hotspot = new int[2]; 
			// Table rows are turned into accepted indices. The block from the first to the last
			// selected index is moved as one contiguous range.
			int top = r[0] - 1;
			int bottom = r[r.length - 1] - 1;
			
			// When the block already starts at the first accepted entry, nothing moves and only
			// row 1 is reselected.
			if (top == 0) {
				hotspot[0] = 1;
				hotspot[1] = 1;
			}			
			else {
				
				for (int k = top; k <= bottom; k++)
					accepted.moveUp(k);

				// The reported rows are each old table row minus one: rows 3 to 4 give indices 2
				// to 3, which are also the new table rows.
				hotspot[0] = top;
				hotspot[1] = bottom;
			}

			// Update the data model
			fireTableDataChanged();
			return hotspot;
		}

		int[] moveDown(int[] r) {
			
			// Record the current positions of the selected rows
			int[] hotspot = new int[2];
			int top = r[0] - 1;
			int bottom = r[r.length - 1] - 1;

			// Both branches report each old table row plus one: rows 2 to 3 give indices 1 to 2
			// and hotspot rows 3 to 4.
			if (bottom == accepted.size()) {
				hotspot[0] = top + 2;
				hotspot[1] = bottom + 2;
			}
			else {
				
				// Moves from the bottom up so each entry steps into a place already vacated.
				for (int k = bottom; k >= top; k--)
					accepted.moveDown(k);
				
				hotspot[0] = top + 2;
				hotspot[1] = bottom + 2;
			}

			// Update the data model
			fireTableDataChanged();
			return hotspot;
		}
		
		void save(ParameterList target) {
			target.clear();
			// The target receives the accepted Parameter objects themselves, so after saving they
			// are shared between the model and the test.
			for (Parameter parameter: accepted)
				target.addParameter(parameter);
		}

		
		
		
		public int getRowCount() {
			// The two extra rows are the section headings.
			return accepted.size() + prospective.size() + 2;
		}
		public int getColumnCount() {
			return NAMES.length;
		}

		public String getColumnName(int columnIndex) {
			return NAMES[columnIndex];
		}
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {

			Parameter p = getParameter(rowIndex);

			if (p != null) {
				switch (columnIndex) {
					case 0 :
						return p.getKey();
					case 1 :
						return p.getName();
					case 2 :
						return p.getValue();
				}
			}

			return null;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the separator row is refused. Row 0 passes this check, but setValueAt ignores
			// it because getParameter returns null there.
			return rowIndex != getSeparatorRow();
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			
			Parameter p = getParameter(rowIndex);
			
			if (p != null) {
				
				// Input is trimmed; a blank key is ignored so a row never loses its key, while a
				// blank description or value is stored as an empty string.
				String v = (aValue == null) ? "" : aValue.toString().trim();
				
				if (columnIndex != 0 || v.length() > 0) {
				
					switch (columnIndex) {
						case 0 :
							p.setKey(v);
							break;
						case 1 :
							p.setName(v);
							break;
						case 2 :
							p.setValue(v);
							break;
					}
					
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
			}
		}
	}

	
	
	private static final class Renderer extends ITKOJTable.DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable list, Object value, boolean selected, boolean focused, int index, int col) {
			// Keeps the base renderer's text and selection colours, then stripes unselected rows
			// by row index.
			super.getTableCellRendererComponent(list, value, selected, focused, index, col);
			setOpaque(true);

			if (!selected) {
				setBackground(StripedListRenderer.getBackground("Table", index));
			}
			return this;
		}
	}
}
