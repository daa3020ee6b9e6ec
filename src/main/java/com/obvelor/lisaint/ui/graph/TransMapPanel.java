/*
 * Shows a transaction map for a CompInfo tree, with a title, a zoom slider and a fit button along
 * the top and a scrolling TransMapGraph in the centre. display rebuilds the graph from scratch on
 * every call. The panel is also the graph's selection listener, forwarding the chosen cell's
 * CompInfo to the shared CompInfoPanel. When display was given a TestNodeInfo, the inner
 * GraphMouseListener turns right-clicks into popup menus that add a transaction-time or
 * always-present assertion to that test node, or open a web service test generator. Zoom state
 * lives in the slider, and the graph's scale is changed only through the slider's change listener.
 */
package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.AssertIntegrator;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.LisaCollector;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.ui.CompInfoPanel;
import com.obvelor.lisaint.ui.LisaSideCompInfo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;

public class TransMapPanel extends JPanel implements GraphSelectionListener {
    /**
     * Looked up once at class load; used only by createTestStep to open the generator dialog.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
	private static final long serialVersionUID = 1L;

	protected static Log cat = LogFactory.getLog("com.obvelor.lisaint.ui.TransMapPanel");
    /**
     * Set by display and read by the mouse listener; tni stays null when the map is shown without
     * a test node, which turns right-click menus off.
     */
    protected CompInfo compInfo;
    protected TestNodeInfo tni;
    protected TestExec ts;

    /**
     * Null until the first display; when set, it tells display there is an old graph to tear down.
     */
    private JScrollPane jsp;
    private ClientUtils.MultiLineLisaTitlePanel titleComp;
    private JSlider zoomer;

	private CompInfoPanel compInfoPanel;

    /**
     * Replaced on every display; the zoom and fit handlers do nothing while it is null.
     */
    private TransMapGraph graph;
    
    /**
     * Only the top bar is built here; the graph area is added by display.
     */
    public TransMapPanel(CompInfoPanel compInfoPanel) { 
        super(new BorderLayout());
        this.compInfoPanel = compInfoPanel;
        
        Component top = makeTop();
        add(top, BorderLayout.NORTH);
    }


    /**
     * Each call discards the previous graph, unregistering its component from ToolTipManager
     * before dropping it. It then builds a new version 1 graph with a fresh mouse listener and
     * this panel as the selection listener.
     */
    public void display(CompInfo ci, TestNodeInfo tni, TestExec ts) {
        titleComp.setTitle(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.0", new String[]{ci.getName()}));
        this.compInfo = ci;
        this.tni = tni;
        this.ts = ts;
        
        // The plain title set above is replaced by the test-node variant.
        if (tni != null) {
            String title = ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.1", new String[]{ci.getName()});
            
            titleComp.setTitle(title);
        }
        
        if (jsp != null) {
        	ToolTipManager.sharedInstance().unregisterComponent(graph.getGraph());
            remove(jsp);
            jsp = null;
            graph = null;
        }
        
        graph = new TransMapGraph(compInfo, ts, new GraphMouseListener(), this);
        jsp = new JScrollPane(graph.getGraph());
        add(jsp, BorderLayout.CENTER);
        
        SwingMisc.repaintContainer(this);
    }
    

    /**
     * Builds the top bar, with the title in the centre and, on the right, a label, the zoom slider
     * and the fit button.
     */
    private Component makeTop() {
        JPanel topright = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        makeZoomer();
        
        topright.add(new JLabel(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.2", new String[0])));
        topright.add(zoomer);
        
        JButton fit = new JButton(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.3", new String[0]));
        fit.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                doZoomToFit();
            }
        });
        topright.add(fit);
        
        titleComp = ClientUtils.getMultiLineTitlePanel(ModuleLegacy.resources.get("pathf.title", new String[0]));
        
        JPanel top = new JPanel(new BorderLayout());
        top.add(titleComp, BorderLayout.CENTER);
        top.add(topright, BorderLayout.EAST);
        return top;
    }


    /**
     * The slider runs from 1 to 200 percent, starting at 100; its label table is set but labels
     * are not painted. Both dragging and doZoomToFit's setValue reach setScale through the change
     * listener.
     */
    private void makeZoomer() {
        zoomer = new JSlider(JSlider.HORIZONTAL, 1, 200, 100); 
        zoomer.setPaintTicks(true);
        Hashtable labelTable = new Hashtable();
        labelTable.put(new Integer(1), new JLabel(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.4", new String[0])));
        labelTable.put(new Integer(100), new JLabel(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.5", new String[0])));
        labelTable.put(new Integer(200), new JLabel(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.str.6", new String[0])));
        zoomer.setLabelTable(labelTable);
        zoomer.setPaintLabels(false);
        zoomer.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (graph == null) {
                	return;
                }
                graph.setScale(getZoom());
                SwingMisc.repaintContainer(graph.getParent());
            }
        });

    }
    
    /**
     * Converts the slider percent to a scale factor, so 150 becomes 1.5 and the minimum of 1
     * becomes 0.01.
     */
    private double getZoom() {
        double z = zoomer.getValue();
        z = z / 100D;
        cat.debug("Zoom is "+z);
        return z;
    }
    
    /**
     * Picks the largest zoom at which the whole graph fits the visible area: the smaller of the
     * width and height ratios, as a whole percent clamped to 1..200. For a 600x400 view and a
     * 1200x400 graph, xscale 0.5 and yscale 1.0 give 50. The slider's listener then applies the
     * scale.
     */
    private void doZoomToFit() {
        if (graph == null) {
            return;
        }
        Dimension gsize = graph.getScaledSize();
        Rectangle2D view = jsp.getVisibleRect();
        // A zero graph dimension makes its ratio infinite, so the other ratio decides; if both are
        // infinite, the int cast gives Integer.MAX_VALUE, clamped to 200, while a NaN from 0/0
        // casts to 0 and is raised to 1.
        double xscale = view.getWidth()/gsize.getWidth();
        double yscale = view.getHeight()/gsize.getHeight();
        double scale = Math.min(xscale, yscale);
        scale *= 100; // convert to zoom percent
        // The cast truncates, so 0.499 becomes 49 rather than 50.
        int z = (int)scale;
        z = Math.min(z, 200);
        z = Math.max(z, 1);
        zoomer.setValue(z);
    }


	/**
	 * Takes the cell reported by the event; a null cell or one without a holder leaves the
	 * CompInfoPanel unchanged, otherwise the holder's CompInfo is shown with the current TestExec.
	 */
	public void valueChanged(GraphSelectionEvent graphSelectionEvent) {
        CompInfoHolder cih = null;
        Object o = graphSelectionEvent.getCell(); 
        if (o == null) {
            cat.debug("Selection object is null");
            return;
        }

        cih = getCompInfoHolderFromUserObject(o);
        	            
        if (cih == null) {
            cat.debug("Couldn't find a CompInfoHolder, the cell is "+o.toString());
            return;
        }
        
        compInfoPanel.setCompInfo(cih.getCI(), this.ts);
	}


	/**
	 * Reads the user object of a cell, port or edge and casts it to CompInfoHolder; a user object
	 * of another type makes the cast throw, and any other kind of object yields null. JGraph's
	 * DefaultEdge and DefaultPort extend DefaultGraphCell, so the first test already matches them
	 * and the later ones read the same user object again.
	 */
	private CompInfoHolder getCompInfoHolderFromUserObject(Object o) {
		CompInfoHolder cih = null;
		
		if (o instanceof DefaultGraphCell) {
	        DefaultGraphCell gc = (DefaultGraphCell)o; 
	        cih = (CompInfoHolder)gc.getUserObject();
		}
		
		if (o instanceof DefaultPort) {
			DefaultPort dp = (DefaultPort)o;
	        cih = (CompInfoHolder)dp.getUserObject();
		}
		
		if (o instanceof DefaultEdge) {
			DefaultEdge de = (DefaultEdge)o;
	        cih = (CompInfoHolder)de.getUserObject();
		}
		
		return cih;
	}

	/**
	 * Handles right-clicks only for a panel shown with a test node, acting on the graph's current
	 * selection rather than the cell under the pointer. cih and selCell are fields, so the popup
	 * actions, which run later, read the holder set by the most recent right-click.
	 */
	private class GraphMouseListener extends MouseAdapter {
        CompInfoHolder cih;
        Object selCell;
        
        public void mouseClicked(MouseEvent evt) {
            if (tni == null) {
                return;
            }

            if (SwingUtilities.isRightMouseButton(evt)) {
                // use the currently selected cell
                selCell = graph.getSelectionCell();

                if (selCell == null) {
                    cat.debug("Selection object is null");
                    return;
                }

                // Only DefaultGraphCell selections, which include JGraph edges and ports, get a
                // menu; the root holder and TransInfo nodes are ignored.
                if (selCell instanceof DefaultGraphCell) {
                	DefaultGraphCell graphCell = (DefaultGraphCell) selCell;
                	cih = (CompInfoHolder) graphCell.getUserObject();
                    if (cih instanceof LisaHolder) {
                        // currently don't handle right click events
                        return;
                    }
                    if (cih.getCI() instanceof TransInfo) {
                        // currently don't handle right click events
                        return;
                    }
                    
                    // Edges offer a transaction-time assertion, ports show an information message,
                    // and plain node cells offer a test step and an always-present assertion.
                    if (graphCell instanceof DefaultEdge) {
                    	//build transaction time assertion
                        JPopupMenu pop = new JPopupMenu();
                        JMenuItem mi = new JMenuItem(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.0", new String[0]));
                        mi.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                createTransactionTimeAssert(cih);
                            }
                        });
                        pop.add(mi);
                        pop.show(evt.getComponent(), evt.getX(), evt.getY());
                    } else if (graphCell instanceof DefaultPort){ 
                    	LisaGuiPanel.infoMsg(TransMapPanel.this, ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.1", new String[0]), ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.2", new String[0]));
                    } else {
                        JPopupMenu pop = new JPopupMenu();
                        JMenuItem mi1 = new JMenuItem(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.3", new String[0]));
                        mi1.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                            	// Test steps can be generated only from ws-out nodes; any other
                            	// type gets a message instead of reaching createTestStep.
                            	if (cih.ci.getType().equalsIgnoreCase("ws-out") == false) {
                            		LisaGuiPanel.infoMsg(TransMapPanel.this, ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.3", new String[0]), ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.5", new String[0]));
                            		return;
                            	}
                                createTestStep(cih);
                            }
                        });
                        pop.add(mi1);

                        JMenuItem mi2 = new JMenuItem(ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.6", new String[0]));
                        mi2.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                createAlwaysPresentAssert(cih); 
                            }
                        });
                        pop.add(mi2);
                        
                        pop.show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
                
                if (cih == null) {
                    cat.debug("Couldn't find a CompInfoHolder, the cell is "+selCell.toString());
                    return;
                }

            }
        }


        /**
         * Runs only while a CompInfo is displayed. Builds an always-present assertion for the
         * holder's component name on the current test node, and a null result adds nothing.
         * Otherwise the assertion joins the node's results, a change event is pushed, and the
         * showing test case editor, if any, is refreshed so the assertion appears.
         */
        protected void createAlwaysPresentAssert(CompInfoHolder cih) {
            if (compInfo != null) {
                TestNodeInfo node = tni;
                
                AssertControllerBase ri = AssertIntegrator.genAssertComponentAlwaysPresentInPF(TransMapPanel.this, node.getTestCaseInfo(), node, cih.getCI().getName());

                if (ri == null) {
                    return;
                }
        
                node.results.add(ri);
                node.evMgr.pushEvent(ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.5", new String[0])); // Change event
                cat.info("Added "+ri.getTypeName()+" Filter.");
                if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
                }
            }
        }

        
        /**
         * Follows the same flow as createAlwaysPresentAssert, but builds the assertion from the
         * component's build time, passed as a decimal string, and from the ancestor path made by
         * generateTransTimeSearchString.
         */
        protected void createTransactionTimeAssert(CompInfoHolder cih) {
            if (compInfo != null) {
                TestNodeInfo node = tni;

                String searchString = this.generateTransTimeSearchString(cih);
                
                AssertControllerBase ri = AssertIntegrator.genLisaIntTransactionTime(TransMapPanel.this, node.getTestCaseInfo(), node, Long.toString(cih.getCI().getBuildTime()), searchString);

                if (ri == null) {
                    return;
                }
        
                node.results.add(ri);
                node.evMgr.pushEvent(ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.5", new String[0])); // Change event
                cat.info("Added "+ri.getTypeName()+" Filter.");
                if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
                }
            }
        }


        /**
         * For a ws-out node, the WSDL location is the node name with ?wsdl appended, and the
         * method is a ws-in child's name with its first four characters removed. When several
         * children are ws-in, the last one wins; if none is, a message is shown and no dialog
         * opens.
         */
        public void createTestStep(CompInfoHolder cih) {
        	if (cih.ci.getType().equalsIgnoreCase("ws-out")) {
        	
	        	String wsdlURL = null;
	            String wsMethod = null;
	            
	        	wsdlURL = "" + cih.getCI().getName() + "?wsdl";
	        	
	        	List<CompInfo> children = cih.ci.getChildren();
	        	for (int i = 0; i < children.size(); i++) {
	        		// Every child is cast to LisaCollector, so a child of another type throws
	        		// here, and a ws-in name shorter than four characters makes substring throw.
	        		LisaCollector kid = (LisaCollector)children.get(i);
	        		if (kid.getType().equalsIgnoreCase("ws-in")) {
	        			wsMethod = kid.getName().substring(4);
	        		}
	        	}
	        	
	        	if (wsdlURL == null || wsMethod == null) {
	        		LisaGuiPanel.infoMsg(TransMapPanel.this, ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.3", new String[0]), ModuleCore.resources.get("autogen.lisaint.ui.graph.TransMapPanel.GraphMouseListener.str.9", new String[0]));
	        		return;
	        	}
	        	
	            // The generator dialog is parented on the showing test case editor.
	            JDialog wsdlGeneratorDlg = WSXML_HELPER2.getWSDLTestAutoGeneratorInstance(TestCaseEditor.getShowingInstance(), wsdlURL, wsMethod);
	            wsdlGeneratorDlg.setVisible(true);
        	}
        }


		/**
		 * Builds a semicolon-separated path from the top ancestor down to this component, leaving
		 * out LisaSideCompInfo ancestors. For B under A under Root the result is Root;A;B, or
		 * Root;B if A is a LisaSideCompInfo.
		 */
		private String generateTransTimeSearchString(CompInfoHolder cih) {
			CompInfo ci = cih.getCI();
			
			StringBuffer str = new StringBuffer();
			str.append(ci.getName());
			
			while (ci.getParent() != null) {
				ci = ci.getParent();
				if (ci instanceof LisaSideCompInfo) {
					continue;
				}
				
				str.insert(0, ci.getName() + ";");
			}
			
			return str.toString();
		}
    }
}
