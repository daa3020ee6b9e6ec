/*
 * Shows the coordinator's error events in a table above a report view. Clicking a row reads the
 * CycleUniqueId from the event's XML text, gets a report file from the ErrorReportGenerator, and
 * shows it in the embedded browser when browser support is on, otherwise in an external browser.
 * Event loading runs on new background threads and hands the rows back to the Swing thread.
 * updateFailureEvents switches to a new coordinator and reloads, while isRefreshing keeps the old
 * coordinator during an ongoing row update.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class FailuresListPanel extends JPanel {
	
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.FailuresListPanel");

	private Coordinator coord = null;
	
	private EventTableModel tmFailureEventsDyn = null;
	private JTable tblFailureEventsDyn = null;
	/**
	 * Row last handled by a click or selection, or -1 for none; a handler that gets no report path
	 * returns before updating it.
	 */
	private int prevSelIndex = -1;
	/**
	 * True only while updateEventRows runs on the Swing thread; during that time
	 * updateFailureEvents keeps the current coord.
	 */
	private boolean isRefreshing = false;
	
	private JPanel webViewPane = new JPanel(new BorderLayout());
	private BrowserUtils browserUtils = BrowserUtilFactory.getInstance();
	private BrowserWrapper webBrowser = null;
	private ErrorReportGenerator generator;
	
	private Map<String, String> errorEventReportMap = new HashMap<String, String>();

	
	/**
	 * The generator is created after setup, so it already exists when the table listeners
	 * installed there first use it.
	 */
	public FailuresListPanel(Coordinator coordinator, LisaGuiPanel owner) {
		this.coord = coordinator;
		errorEventReportMap.clear();
		setup();
		generator  = new ErrorReportGenerator(coord, "com/obvelor/lisa/gui/xsl/error-report.xsl");
	}
	private void setup() {
		setLayout(new BorderLayout());
		tblFailureEventsDyn = createEventTable();
		tblFailureEventsDyn.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		javax.swing.JScrollPane tablePanel = new JScrollPane(tblFailureEventsDyn);
		JPanel sourceHolder = new JPanel(new BorderLayout());
		// With embedded browser support on, the report view holds a recorder browser panel;
		// otherwise a label fills it, and reports open externally.
		if(browserUtils.isOn()) {
			webBrowser = browserUtils.getRecorderBrowserWrapper(true);
			webViewPane.removeAll();
			webViewPane.add(webBrowser.getBrowserPanel(), BorderLayout.CENTER);
			sourceHolder.add(webViewPane, BorderLayout.CENTER);
		} else {
			JLabel l = new JLabel(ModuleCore.resources.get("autogen.gui.FailuresListPanel.str.0", new String[0]));
			sourceHolder.add(l, BorderLayout.CENTER);
		}
		tblFailureEventsDyn.addMouseListener(new ErrorListMouseListener());
		JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePanel, sourceHolder);
		jsp.setDividerLocation(200);
		add(jsp, BorderLayout.CENTER);
		// The first load is queued on the Swing thread, and fillEventTable then moves the
		// coordinator call to a background thread so it doesn't block the UI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					fillEventTable();
				} catch(Exception ex) {
				}
			}
		});
		SwingMisc.repaintContainer(this);
	}
	
	/**
	 * Unlike updateEventTable, this passes the result to setEventRows even when it is null or
	 * empty.
	 */
	private void fillEventTable() {
		Thread t = new Thread() {
			public void run() {
    			try {
					final List errors = getErrorEvents();
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tmFailureEventsDyn.setEventRows(errors);
						}
					});
    			} catch (Exception ex) {
    				cat.error
    				("An error occured while trying refresh the Failures List Panel for the test run. " + ex.getMessage(), ex);
    			}
			}
		};
		t.start();
	}

	private void updateEventTable() {
		Thread t = new Thread() {
			public void run() {
    			try {
					final List errors = getErrorEvents();
			    	SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Null or empty results leave the existing rows as they are.
							if ((errors == null) || (errors.size() <= 0)) {
								//nothing
							} else {
								isRefreshing = true;
								tmFailureEventsDyn.updateEventRows(errors);
								isRefreshing = false;
							}
						}
					});
    			} catch (Exception ex) {
    				cat.error
    				("An error occured while trying refresh the Failures List Panel for the test run. " +
    						" This happened on a background thread. " + ex.getMessage(), ex);
    			}
			}
		};
		t.start();
	}
			
	

	/**
	 * Also assigns tmFailureEventsDyn, which the fill and update methods and clearAll read
	 * afterwards.
	 */
	public JTable createEventTable() {
		tmFailureEventsDyn = new EventTableModel();
		JTable jt = new ITKOJTable(tmFailureEventsDyn);
		NonHTMLTableCellRenderer.installInTable(jt);	// this, to render as text rather than HTML
		StripedTableCellRenderer.installInTable(jt);
		// add a popout to the events table
		PopoutTextView.addPopoutTextViewerJTable(
				LisaFrame.getMe(), ModuleLegacy.resources.get("etm.extendedDataView.title", new String[0]),
				jt, true, false, LisaPrefs.getLisaPrefsObj(), true, 80);  
		return jt;
	}
	
	/** Returns the error events from the coordinator, or null if they couldn't be collected. */
	protected List getErrorEvents() {
		// Failures are logged and turned into a null result, which each caller must handle.
		List errors = null;
		try {
			errors = coord.getErrorEvents();
		} catch (Exception ex) {
			cat.error("Couldn't collect test error message.", ex);
		}
		return errors;
	}
	
	/**
	 * The generator is pointed at the new coordinator even when coord itself is kept; the rows are
	 * then reloaded in the background.
	 */
	protected void updateFailureEvents(Coordinator c) throws RemoteException {
		if (!isRefreshing) {
			// keep the current coordinator while a refresh is in progress
			this.coord = c;
		}
		generator.setCoordinator(c);
		updateEventTable();
	}
	
	/**
	 * This is the only place in this class that gives updateEventRows a null list;
	 * updateEventTable filters out null and empty results.
	 */
	public void clearAll() {
		tmFailureEventsDyn.updateEventRows(null);
	}
	
	/**
	 * The browser is destroyed under the shared browser lock and set to null, so renderWebView
	 * does nothing afterwards.
	 */
	public void destroy() {
		if(webBrowser != null) {
			synchronized(BrowserUtils.BROWSER_LOCK) {
				webBrowser.destroy();
				webBrowser = null;
			}
		}
		if(browserUtils.isOn() && webViewPane != null)
			webViewPane.removeAll();
	}

	private class ErrorListMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e)
        {
			// Popup triggers, control-clicks and right-button clicks don't open a report.
			if(e.isPopupTrigger() || e.isControlDown() || (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
					return;
			int index = tblFailureEventsDyn.rowAtPoint(e.getPoint());
			String msg = null;
			if(index == -1)
				msg = "";
			else {
				// The long event text is XML whose CycleUniqueId child identifies the cycle; if
				// parsing fails, the id stays null and is still passed to the generator.
				msg = StrUtil.safeString(tblFailureEventsDyn.getModel().getValueAt(index, EventTableModel.EVENT_LONG));
				String uniqueId = null;
				try {
					Document msgElement = XMLUtils.openXMLDocFromStrBuffer(msg, false);
					uniqueId = XMLUtils.findChildGetItsText(msgElement.getDocumentElement(), "CycleUniqueId");
				}
				catch(Exception ex) {
					cat.error("Unable to load XML", ex);
				}
				// A report found by getReportPath is reused; a new one is generated only when that
				// lookup returns null.
				String reportPath = generator.getReportPath(uniqueId);
				if (reportPath==null) {
					reportPath = generator.getReport(uniqueId);
				}
				if(reportPath==null) {
					cat.error("Unable to generate report. Report path is null");
					return;
				}
				if(browserUtils.isOn()) {
					renderWebView(new File(reportPath));
				} else {
					ClientUtils.launchBrowser(null, reportPath);
				}
			}
			prevSelIndex = index;
        }
	}
	
	
	/**
	 * If the browser panel is no longer in the pane, it is added back before loading the file URL;
	 * with no browser, nothing happens.
	 */
	private void renderWebView(File oFile) {
		try {
			if (webBrowser != null) {
				Component[] allComps = webViewPane.getComponents();
				for (Component comp : allComps) {
					if (comp == webBrowser.getBrowserPanel()) {
						webBrowser.setLocation(oFile.toURL().toString());
						return;
					}
				}
				webViewPane.add(webBrowser.getBrowserPanel(), BorderLayout.CENTER);
				webBrowser.setLocation(oFile.toURL().toString());
				SwingMisc.repaintContainer(this);
			}
		} catch (Exception ex) {
			cat.error("An unexpected exception while rendering report html.",ex);
		}
	}

	private class ErrorListSelectionListener implements ListSelectionListener {
		public void valueChanged(final ListSelectionEvent event) {
			// Runs off the Swing thread. It skips the row already handled by either listener and
			// ignores selection events that are still adjusting. It then always calls getReport
			// rather than first looking up an existing path.
			Thread t = new Thread() {
				public void run() {
					try {
						int index = tblFailureEventsDyn.getSelectedRow();
						
						if (index == prevSelIndex) {
							// don't run again
							return;
						}
						
						if (event.getValueIsAdjusting()) {
							return;
						}
						
						String msg = null;
						if(index == -1)
							msg = "";
						else {
							msg = StrUtil.safeString(tblFailureEventsDyn.getModel().getValueAt(
									index, EventTableModel.EVENT_LONG
							));
							String uniqueId = null;
							try {
								Document msgElement = XMLUtils.openXMLDocFromStrBuffer(msg, false);
								uniqueId = XMLUtils.findChildGetItsText(msgElement.getDocumentElement(),
										"CycleUniqueId");
							}
							catch(Exception ex) {
								cat.error("Unable to load XML", ex);
							}
							String reportPath = generator.getReport(uniqueId);
							if(reportPath == null) {
								cat.error("Unable to generate report. Report path is null");
								return;
							}
							if(browserUtils.isOn()) {
								renderWebView(new File(reportPath));
							} else {
								ClientUtils.launchBrowser(null, reportPath);
							}
						}
						prevSelIndex = index;

					} catch (Exception ex) {
						cat.error
						("An error occured while trying refresh the Failures List Panel for the test run. " +
								" This happened on a background thread. " + ex.getMessage(), ex);
					}
				}
			};
			t.start();
		}
	}
}
