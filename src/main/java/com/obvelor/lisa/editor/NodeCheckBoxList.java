package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * 
 * A node check box list. 
 * 
 */
public class NodeCheckBoxList extends JPanel
{
    /**
     * Data access pass through for controlling lists of TestNodeInfo objects.
     * 
     */
    public interface NodeCheckBoxListSupport
    {
        /**
         * Get visibility state on TestNodeInfo.
         * @return state
         * @param ni a node
         */
        boolean getIsNodeVisible(TestNodeInfo ni);

        /**
         * Get checked state on TestNodeInfo.
         * @return state
         * @param ni a node
         */
        boolean getIsNodeChecked(TestNodeInfo ni);

        /**
         * Set checked state on TestNodeInfo.
         * @param ni a node
         * @param val flag state
         */
        void setNodeChecked(TestNodeInfo ni, boolean val);
    }

    private TestCaseInfo tci;
    private NodeCheckBoxListSupport cb;
    /**
     * Holds one JCheckBox per visible node, in node order; rebuilt by every setup call.
     */
    private Collection boxes;
    private ActionListener onAll; // clicking all button
    private String title;
    private JList list;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String dsName = ""; //keeps track of what data set most recently edited..

    /**
     * When true, setup checks the first visible node if every visible node is unchecked.
     */
    private boolean defaultOneChecked = true;
    
    // for the inspector the list is shown at constant size, without a scroll pane
    private boolean forInspector = false;

    /**
     * Creates a new NodeCheckBoxList object.
     * 
     * @param title String
     * @param cb NodeCheckBoxListSupport
     * @param defaultOneChecked boolean
     */
    public NodeCheckBoxList(String title, boolean defaultOneChecked,
            NodeCheckBoxListSupport cb)
    {
        this(title, null, defaultOneChecked, cb);
    }

    /**
     * Creates a new NodeCheckBoxList object.
     * 
     * @param title String
     * @param tc TestCaseInfo
     * @param callBack NodeCheckBoxListSupport
     * @param defaultOneChecked boolean
     */
    public NodeCheckBoxList(String title, TestCaseInfo tc,
            boolean defaultOneChecked, NodeCheckBoxListSupport callBack)
    {
        this.cb = callBack;
        this.defaultOneChecked = defaultOneChecked;

        if (title == null)
        {
            title = ModuleLegacy.resources
                .get("editor.nodechkboxlist.deftitle");
        }
        this.title = title;

        onAll = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                allButtonClick();
            }
        };

        if (tc != null)
        {
            setTestCase(tc);
        }
    }

    public void setForInspector()
    {
        forInspector = true;
    }

    /**
     * Update check box list.
     * @param tci The test case
     */
    public void setTestCase(TestCaseInfo tci)
    {
        this.tci = tci;
        setup();
    }

    /**
     * Recreate list.
     */
    public void refresh()
    {
        setup();
    }


    /**
     * To check if all the nodes except the pseudo nodes are unchecked it will
     * now return true.
     *
     * @return boolean
     */
    public boolean isAllNodesUnchecked()
    {
        // Compares the unchecked visible count against node total minus 4, which assumes four
        // pseudo nodes; setup uses 5 for the same check.
        int count = getFlagCounter();
        int length = tci.getNodes().size() - 4;
        return (count == length);
    }

    /**
     * Set active data set name.
     * @param dsName  (ds == data set)
     */
	public void setDataSetName(String dsName)
	{
		this.dsName = dsName;
	}

    /**
     * Get current active data set name.
     * @return (ds == data set)
     */
	public String getDataSetName()
	{
		return dsName;
	}

    /**
     * 
     * @param dataSet String
     * @return boolean
     */
    public boolean isReferenced(String dataSet)
    {
    	boolean yesno = false;
        // The iterator is created before the empty check, so a null tci fails here, not in
        // isRandEmpty.
        Iterator itr = tci.randSets.iterator();
        if(isRandEmpty())
        {
        	return yesno;
        }
    	while (itr.hasNext())
    	{
    		RandSetEditor randSet = (RandSetEditor)itr.next();
    		// Static selections never count as references.
    		if (randSet.isStaticSelected())
    		{
                continue;
            }
            // A set with no data set name counts as referencing any data set.
            if(randSet.getRandSet().getDSName() == null)
            {
                yesno = true;
                break;
            }
            else if(randSet.getRandSet().getDSName().equals(dataSet))
    		{
                yesno = true;
                break;
            }
    	}
        return yesno;
    }

    /**
     * 
     * @return boolean
     */
    public boolean isRandEmpty()
    {
    	// Returns false when tci is null, so a missing test case reads as not empty.
    	if ( null != tci )   // protect against null dereference
        if(0 == tci.randSets.size())
        {
        	return true;
        }
        
        return false;
    }
    /**
     * Save back check box data.
     *  
     */
    public void save()
    {
        // Pushes every box state back through the callback, including boxes the user never
        // touched.
        Iterator i = boxes.iterator();
        while (i.hasNext())
        {
            JCheckBox box = (JCheckBox) i.next();
            fireCallback(box);
        }
        SwingMisc.repaintContainer(list);
    }

    /**
     * 
     * Get the flagged counter.
     *  
     * @return int
     */
    private int getFlagCounter()
    {
        int uncheckedBox = 0; 
        for (Iterator it = tci.getNodes().iterator(); it.hasNext();)
        {
            TestNodeInfo tni = (TestNodeInfo) it.next();
            // Only visible nodes are counted, matching the nodes that get check boxes in setup.
            if (cb.getIsNodeVisible(tni))
            {
                if (!cb.getIsNodeChecked(tni))
                {
                    uncheckedBox++;
                }    
            }
        }
        return uncheckedBox;
    }
    /**
     * Bang on the GUI elements.
     *  
     */
    private void setup()
    {
        Iterator i;

        int iNodeLength = 0;

        // Counted before the boxes are rebuilt, so it reflects the callback state, not the old
        // boxes.
        int count = getFlagCounter();
        
        removeAll();
        
        boxes = new ArrayList();

        boolean staticFlag = defaultOneChecked;
        // Node total minus 5; the auto-check below fires only when the unchecked count equals
        // this, e.g. 8 nodes gives 3.
        iNodeLength = tci.getNodes().size() - 5; //for not counting pseudo Nodes.

        for (Iterator it = tci.getNodes().iterator(); it.hasNext();)
        {
            TestNodeInfo ni = (TestNodeInfo) it.next();
            if (cb.getIsNodeVisible(ni))
            {

                JCheckBox box = new JCheckBox(ni.getName());
                // staticFlag turns off after the first box, so at most one node is auto-checked
                // per setup.
                if (count == iNodeLength && staticFlag)
                {
                    /*
                     for use cases which contain both static and dynamic data 
                     sets and to check the first box of all the nodes present only 
                     the first time.
                     */
                    box.setSelected(true);
                    // The check is written back at once so the model agrees with the box without
                    // waiting for save.
                    cb.setNodeChecked(ni, true);
                    staticFlag = false;
                }
                else
                {
                    box.setSelected(cb.getIsNodeChecked(ni));
                }
                box.setBackground(Color.white);
                boxes.add(box);
            }
        }

        DefaultListModel listModel = new DefaultListModel();
        list = new JList(listModel);
        i = boxes.iterator();
        while (i.hasNext())
        {
            JCheckBox box = (JCheckBox) i.next();
            listModel.addElement(box);
        }

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new NodeListCellRenderer());
        list.addMouseListener(new NodeListMouseAdaptor());

        // The inspector shows the list directly at its natural size, so no scroll pane is made.
        JScrollPane jp = forInspector ? null : new JScrollPane(list); 

        if (forInspector)
        {
            // the default messes this up, gets the wrong color and looks bad
            list.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, 
                    UIManager.getColor("Panel.background").darker()));
        }

        JButton allB = ButtonManager.makeIconButton(ModuleLegacy.resources
                .get("editor.nodechkboxlist.allB"), ModuleLegacy.resources
                .getIcon("icon.checkall"), onAll);

        JPanel top = (JPanel) ClientUtils.makeTitleLabel(title);
        top.add(allB, BorderLayout.EAST);

        setLayout(new BorderLayout(0,0));
        add(top, BorderLayout.NORTH);
        // added for manual editor inspector...
        add(forInspector ? (Component)list : (Component)jp, BorderLayout.CENTER);

        SwingMisc.repaintContainer(this);
    }
    
    /**
     * 
     *   when on is clicked for the checkboxlist
     */
    private void allButtonClick()
    {
        boolean allOn = false;
        Iterator i;

        // if not all on, then turn all on
        i = boxes.iterator();
        while (i.hasNext())
        {
            JCheckBox box = (JCheckBox) i.next();
            if (!box.isSelected())
            {
                allOn = true;
                break;
            }
        }
        
        // snap everybody
        i = boxes.iterator();
        while (i.hasNext())
        {
            JCheckBox box = (JCheckBox) i.next();
            if (allOn && !box.isSelected())
            {
                box.setSelected(true);
            }
            else if (!allOn && box.isSelected())
            {
                box.setSelected(false);
            }
            // Every box is reported, even unchanged ones, so the model matches the boxes
            // afterwards.
            fireCallback(box);
        }
        
       
        SwingMisc.repaintContainer(list);
        // The event is pushed later on the event thread, after the callbacks and repaint above.
        SwingUtilities.invokeLater(new Runnable()
        {
        	public void run()
        	{
    			tci.getDSRandEventSink().pushEvent(this); 
        	}
        });
    }

    /**
     * 
     * Fire the callback
     * @param box 
     *  
     */
    private void fireCallback(JCheckBox box)
    {
        // Boxes are matched to nodes by display name; a renamed or removed node is skipped
        // silently.
        TestNodeInfo ni = tci.findNode(box.getText());
        if (ni == null)
        {
            return;
        }
        cb.setNodeChecked(ni, box.isSelected());
    }

    /**
     * 
     * 
     * A node list cell renderor.
     *  
     */
    class NodeListCellRenderer implements ListCellRenderer
    {

        /**
         * getListCellRendererComponent
         * 
         * @param list JList
         * @param value Object
         * @param index int
         * @param isSelected boolean
         * @param cellHasFocus boolean
         * @return Component
         * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
         *      java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            // Each list value is already a JCheckBox, so the stored box itself is painted.
            return (JCheckBox) value;
        }
    }

    /**
     * 
     * A node list mouse adaptor. Listens for mouses clicks on check boxes.
     *  
     */
    class NodeListMouseAdaptor extends MouseAdapter
    {

        /**
         * User was clicking on the checkbox list.
         * @param e MouseEvent
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent e)
        {
            // Uses the selection made by this press; a press with nothing selected yields null
            // here.
            JCheckBox box = ((JCheckBox) list.getSelectedValue());
            if (!box.isSelected())
            {
                box.setSelected(true);
            }
            else
            {
                box.setSelected(false);
            }
            fireCallback(box);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    SwingMisc.repaintContainer(list);
                }
            });
        }
    }
}
