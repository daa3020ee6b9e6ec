package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.smardec.asc.treetable.DefaultTreeTableModel;
import com.smardec.asc.treetable.JTreeTable;
import com.smardec.asc.treetable.TreeTableModel;
import com.smardec.asc.treetable.TreeTableNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A JSONEditor is an editor specifically for dealing with JSON syntax and enabling functionality
 * like adding and deleting items. The JSON data is shown in a <code>JTreeTable</code>.
 *
 */
public class JSONEditor extends JPanel implements ListSelectionListener
{
    @NonNls protected static final String ERROR = "Error";
    @NonNls protected static final String CONTENT = "Content";
    @NonNls protected static final String TOP_TEXT = "<top>";
    
    private static final Color BG_EVEN = StripedListRenderer.getBackground("Table", 0);
    private static final Color BG_ODD = StripedListRenderer.getBackground("Table", 1);    
    
    protected CardLayout dealer;
    protected JTextField prefix;
    protected JTextField suffix;
    protected DefaultTreeTableModel model;
    protected JSONTreeTable table;

    protected Action add;
    protected Action moveUp;
    protected Action moveDown;
    protected Action delete;
    protected boolean showingError;
    protected JButton create;
    private JScrollPane tableScrollPane;

    /**
     * Emit a string for use in writing JSON files.  This correctly quotes control and special
     * characters.
     * @param  s       The string that requires emission
     * @param  buffer  String representation of the text
     */
    @NonNls private static void emitString(String s, StringBuilder buffer)
    {
        // Reserves room for the whole string plus its two quotes; escapes can still grow the
        // buffer past this.
        buffer.ensureCapacity(buffer.length() + (s == null ? 0 : s.length()) + 2);
        buffer.append('\"');
        if (s != null)
        {
            for (int i = 0; i < s.length(); i++)
            {
                char ch = s.charAt(i);
                // Quote, backslash and the five named controls get a two-character escape; a quote
                // or backslash is kept as is after the backslash.
                if ("\"\\\b\f\n\r\t".indexOf(ch) >= 0)
                {
                    switch (ch)
                    {
                        case '\b':
                            ch = 'b';
                            break;
                        case '\f':
                            ch = 'f';
                            break;
                        case '\n':
                            ch = 'n';
                            break;
                        case '\r':
                            ch = 'r';
                            break;
                        case '\t':
                            ch = 't';
                            break;
                        default:
                            break;
                    }
                    buffer.append('\\').append(ch);
                }
                else if (ch < 32)
                {
                    buffer.append("\\u00");
                    if (ch < 16)
                    {
                        buffer.append('0');
                    }
                    buffer.append(Integer.toHexString(ch).toUpperCase());
                }
                else
                {
                    buffer.append(ch);
                }
            }
        }
        buffer.append('\"');
    }

    private boolean hasPadding = true;
    /**
     * Create a new JSONEditor to manage whitespace around JSON text
     */
    public @NonNls JSONEditor()
    {
        init();
    }

    /**
     * Create a new JSONEditor to manage whitespace around JSON text if needed
     * @param hasPadding  true to show the prefix and suffix padding fields
     */
    public JSONEditor(boolean hasPadding)
    {
        this.hasPadding = hasPadding;
        init();
    }

    /**
     * Initialize the editor (prep things for laying out)
     */
    protected void init()
    {
        showingError = false;
        JPanel content;
        JPanel error;
        JLabel l;

        /*
        <code>
        :start: def-frame
        [+]---------------------------
        | JSONEditor
        [+]---------------------------
        </code>
        */
        setLayout(dealer = new CardLayout());
        content = new JPanel();
        if(hasPadding)
        {
            content.setLayout(new ExpressionLayout("JSONEditor"));
        }
        else
        {
            content.setLayout(new BorderLayout());
        }
        error = new JPanel(new ExpressionLayout());
        prefix = new JTextField(8);
        suffix = new JTextField(2);
        model = new JSONTreeTableModel(new Node(TOP_TEXT, ValueType.OBJECT, null));
        table = new JSONTreeTable(model);
        /*
        <code>
        [+]---
        [ New ]
        [+]--
        :end:
        </code>
        */
        create = new JButton(ModuleCore.resources.get("editor.JSONEditor.new", new String[0])); //$NON-NLS-1$

        /*
        <code>
        :start: action-defs
        </code>
        */
        createActions();
        /*
        <code>
        :end:
        </code>
        */

        table.setWideSelectionBackground(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setSurrendersFocusOnKeystroke(true);
        table.setDefaultEditor(ValueType.class, new DefaultCellEditor(new JComboBox(ValueType.values())));
        table.setAutoResizeMode(JTreeTable.AUTO_RESIZE_OFF);
        JTree tree = table.getTree();
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new NodeCellRenderer());

        tableScrollPane = new JScrollPane(table);
        /*
        <code>
        :start: main-frame
        [+]---------------------------
        | padding xxxx
        [+]---------------------------
        [ prefix ]   -> [.6][ suffix ]
        [+]---------------------------
        | json xxxxx     <
        |                <
        |                <----------
        |                <
        | buttons                   <
        [+]---------------------------
        </code>
        */
        if(hasPadding)
        {
            content.add("padding", new JLabel(ModuleCore.resources.get("editor.JSONEditor.padding", new String[0]), //$NON-NLS-1$
                    SwingConstants.RIGHT));
            content.add("prefix", prefix); //$NON-NLS-1$
            content.add("suffix", suffix); //$NON-NLS-1$
            content.add("json", tableScrollPane); //$NON-NLS-1$
            content.add("buttons", new TableButtonBar(add, delete, moveUp, moveDown, false)); //$NON-NLS-1$
        }
        else
        {
            content.add(tableScrollPane, BorderLayout.CENTER);
            content.add(new TableButtonBar(add, delete, moveUp, moveDown, false), BorderLayout.SOUTH);
        }
        /*
        <code>
        :end:
        :start: err-frame
        [+]---------------------------------
        | l  (not JSON message)             |
        [+]---------------------------------
        [ create ]
        [+]---------------------------------
        </code>
        */
        error.add(
            l = new JLabel(ModuleCore.resources.get("editor.JSONEditor.not.json", new String[0]),
                SwingConstants.CENTER), //$NON-NLS-1$
                "name = 'l'; place: y = (parent.h / 2) - h - 2; rx = parent.rx"); //$NON-NLS-1$
        error.add(create, "name = 'b'; y = l.by + 4; place: x = (parent.w - w) / 2"); //$NON-NLS-1$
        /*
        <code>
        :end:
        </code>
        */
        add(CONTENT, content);
        add(ERROR, error);
        crossVerify();
        table.getSelectionModel().addListSelectionListener(this);
        create.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setRoot(null);
                setVisible(CONTENT);                
            }
        });
    }

    /**
     * Bare instance without any UI, used only for parsing.
     *
     * @param   o  ignored
     */
    private JSONEditor(Object o)
    {
    }

    /**
     * Create {@link javax.swing.Action Actions} required by UI
     */
    @NonNls private void createActions()
    {
        add = new AbstractAction("Add") //$NON-NLS-1$
        {
            public void actionPerformed(ActionEvent e)
            {
                addItem();
            }
        };
        moveUp = new AbstractAction("MoveUp") //$NON-NLS-1$
        {
            public void actionPerformed(ActionEvent e)
            {
                moveSelectedItem(-1);
            }
        };
        moveDown = new AbstractAction("MoveDown") //$NON-NLS-1$
        {
            public void actionPerformed(ActionEvent e)
            {
                moveSelectedItem(+1);
            }
        };
        delete = new AbstractAction("Delete") //$NON-NLS-1$
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteSelectedItem();
            }
        };
    }

    /**
     * Called when a new item is selected
     *
     * @param  e  The {@link javax.swing.event.ListSelectionEvent ListSelectionEvent} to process
     */
    public void valueChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting())
        {
            crossVerify();
        }
    }

    /**
     * Add a new string item to the JSON.  The selected node (or the root when nothing is selected)
     * is used as the anchor.  If the anchor is an object or array, the item is appended as its last
     * child.  Otherwise the item is inserted into the anchor's parent at the anchor's position.
     * When the new item lands in an object, it gets the first unused field_* name (field_1,
     * field_2, ...); inside arrays the name is null.
     */
    private void addItem()
    {
        Node node;
        Node parent;
        String name;
        int i;
        int p;
        int idx;
        int row;

        row = table.getSelectedRow();
        // With no selection, row 0 (the root) is the anchor, so Add always has somewhere to
        // insert.
        node = table.getNodeForRow(row < 0 ? 0 : row);
        if (node != null)
        {
            parent = node;
            idx = parent.getChildCount();
            name = null;
            // A leaf cannot hold children, so the new item goes into the leaf's parent at the
            // leaf's index, ahead of the leaf.
            if (node.getType() == ValueType.STRING || node.getType() == ValueType.UNQUOTED)
            {
                parent = (Node)node.getParent();
                idx = model.getIndexOfChild(parent, node);
            }
            if (parent.getType() == ValueType.OBJECT)
            {
                p = 0;
                do
                {
                    // Tries field_1, field_2, ... until no child of the parent has that name, so
                    // an object never gets a duplicate generated name.
                    name = "field_" + (++p) + ""; //$NON-NLS-1$ //$NON-NLS-2$
                    for (i = 0, node = null; i < parent.getChildCount() && node == null; i++)
                    {
                        if (name.equals(parent.getChildAt(i).toString()))
                        {
                            node = (Node)parent.getChildAt(i);
                        }
                    }
                } while (node != null);
            }
            node = createNode(name, ValueType.STRING, "<value>"); //$NON-NLS-1$
            model.insertNodeInto(node, parent, idx);
            row = table.getTree().getRowForPath(new TreePath(node.getPath()));
            if (row >= 0 && row < table.getRowCount())
            {
                table.setRowSelectionInterval(row, row);
            }
        }
    }

    /**
     * Used to move the selected item within the sibling nodes.  The move is bounded by the
     * available number of siblings at either end.
     *
     * @param  delta  The number of spots to move by, (+)=down, (-)=up.
     */
    private void moveSelectedItem(int delta)
    {
        Node node;
        Node parent;
        Node n;
        int idx;
        int row;
        int p;
        LinkedList<Node> expanded;
        JTree tree;

        row = table.getSelectedRow();
        node = row < 0 ? null : table.getNodeForRow(row);
        if (node != null)
        {
            parent = (Node)node.getParent();
            if (parent != null)
            {
                idx = model.getIndexOfChild(parent, node);
                p = idx + delta;
                // Only the lower bound of the target index is checked here; the upper end is held
                // back by moveDown being disabled on the last sibling in crossVerify.
                if (idx >= 0 && idx < parent.getChildCount() && p >= 0 && idx < parent.getChildCount())
                {
                    expanded = new LinkedList<Node>();
                    tree = table.getTree();
                    // Only an expanded selected node has open descendants worth restoring; a
                    // collapsed one leaves the list empty.
                    if (!tree.isCollapsed(row))
                    {
                        /*
                        Removing and re-inserting the node collapses its expanded sub-nodes, so
                        collect them now in order to re-expand them afterwards.
                         */
                        gatherNodesToExpand(node, expanded);
                    }
                    // Removing first keeps sibling indexes consistent, so p counts positions among
                    // the other siblings.
                    model.removeNodeFromParent(node);
                    model.insertNodeInto(node, parent, p);
                    for (Node n1 : expanded)
                    {
                        n = n1;
                        tree.expandPath(new TreePath(n.getPath()));
                    }
                    row = table.getTree().getRowForPath(new TreePath(node.getPath()));
                    // The node is selected again at its new row so repeated moves keep working on
                    // the same item.
                    table.setRowSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Recursively gather all child nodes of this node that require expansion
     *
     * @param  parent  Current node to process (gather from)
     * @param  nodes   Where to add current node if it needs expansion and recursed gathered nodes
     */
    private void gatherNodesToExpand(Node parent, LinkedList<Node> nodes)
    {
        Node child;
        JTree tree;
        int i;

        tree = table.getTree();
        // The node is added before its children so expanding in list order opens parents before
        // their descendants.
        nodes.add(parent);
        for (i = 0; i < parent.getChildCount(); i++)
        {
            child = (Node)parent.getChildAt(i);
            // Only expanded children are followed; collapsed subtrees stay collapsed after the
            // move.
            if (!tree.isCollapsed(new TreePath(child.getPath())))
            {
                gatherNodesToExpand(child, nodes);
            }
        }
    }

    /**
     * Delete the selected item in the table and all of its children.
     */
    private void deleteSelectedItem()
    {
        Node node;
        Node parent;
        int row;

        row = table.getSelectedRow();
        node = row < 0 ? null : table.getNodeForRow(row);

        if (node != null)
        {
            parent = (Node)node.getParent();
            // The root has no parent and is never removed, so the tree always keeps a root.
            if (parent != null)
            {
                model.removeNodeFromParent(node);
            }
        }
    }

    /**
     * Update the enablement of the actions based on the current selection and the enabled state
     * of this editor.
     */
    protected void crossVerify()
    {
        Node node;
        Node parent;
        int row;
        boolean oe;

        row = table.getSelectedRow();
        node = row < 0 ? null : table.getNodeForRow(row);
        parent = node == null ? null : (Node)node.getParent();

        oe = isEnabled();
        // Add needs no selection because addItem falls back to the root.
        add.setEnabled(oe);
        // Move up needs an earlier sibling and move down a later one; the root, having no parent,
        // cannot move or be deleted.
        moveUp.setEnabled(oe && parent != null && parent.getChildBefore(node) != null);
        moveDown.setEnabled(oe && parent != null && parent.getChildAfter(node) != null);
        delete.setEnabled(oe && parent != null);
    }

    /**
     * A tuple used to return both results of finding the first bracket to start the JSON data
     */
    private static final class FindBracketResult
    {
        /**
         * The position of the bracket char
         */
        int pos;
        /**
         * A char that is '{' or '['
         */
        char bracket;
    }

    /**
     * Prescan the current value to see if it looks like JSON at all.  First, we are looking for a
     * nested set of properly balanced brackets.  So, we scan forward from the initial starting
     * point for a '{' or '['.  Once we find that, scan to the last balanced character (making sure
     * to also not account for any brackets within quoted text).  Also, if the first bracket that
     * we find is '{{', then it is treated as a LISA property reference, as opposed to a nested
     * object (which would be '{ {').  The bracketed text is then parsed and must yield an object
     * or an array.
     *
     * @param  text  The text to test to determine if it is indeed in JSON format.
     *
     * @return  true if the text should be treated as JSON data, or false otherwise.
     */
    public static boolean looksLikeJSON(String text)
    {
        FindBracketResult res;
        int start;
        int end;

        try
        {
            res = findFirstBracket(text);

            start = res.pos; //position of bracket

            /*
            Now scan forward for the matching ']' or '}' depending upon the starting bracket
             */
            end = start < 0 ? start : findLastBracket(text, start, res.bracket);

            /*
            Did we find the starting and ending characters?  That's the first step.
             */
            if (start < 0 || end <= start)
            {
                return false;
            }

            /*
            If that simple test looks like JSON, then parse it to see.
             */
            Node n = new JSONEditor(null).parse(text.substring(start, end + 1));
            // Brackets that balance are not enough: the bracketed text must parse to an object or
            // an array.
            return n != null && (n.getType() == ValueType.OBJECT || n.getType() == ValueType.ARRAY);
        }
        catch (ParseException pe)
        {
            return false;
        }
    }

    /**
     * Find the first bracket that identifies the start of the JSON object
     *
     * @param   text  The text to analyze/trim
     *
     * @return  FindBracketResult The position of the bracket in {@link FindBracketResult#pos} and
     *          the type of bracket it is in {@link FindBracketResult#bracket}
     *
     * @see #findLastBracket(String, int, char)
     */
    private static FindBracketResult findFirstBracket(String text)
    {
        int last = text.length() - 1;
        FindBracketResult res = new FindBracketResult();
        int len = text.length();

        for (int i = 0; i < len; i++)
        {
            if (text.charAt(i) == '{')
            {
                // A doubled brace opens a LISA property reference, so both characters are skipped
                // and the scan goes on; for "{{a}} {"x":1}" the result is the later single brace.
                if (i < last && text.charAt(i + 1) == '{')
                {
                    /*
                     * Skip the LISA case, since that isn't a valid JSON object start.
                     */
                    i++;
                }
                else
                {
                    res.pos = i;
                    res.bracket = '{';
                    return res;
                }
            }
            else
            {
                if (text.charAt(i) == '[')
                {
                    res.pos = i;
                    res.bracket = '[';
                    return res;
                }
            }
        }
        // -1 marks that no opening bracket was found; callers test pos before reading bracket.
        res.pos = -1;
        res.bracket = '\t'; //just set a dummy value
        return res;
    }

    /**
     * Find the last bracket to close off the JSON object
     *
     * @param   text          The text to analyze/trim
     * @param   startIndex    The index of the start bracket
     * @param   foundChar     Is the first found character '{' or '['?
     *
     * @return  The position of the bracket that needs closure or -1 if not found
     *
     * @see #findFirstBracket(String)
     */
    private static int findLastBracket(String text, int startIndex, char foundChar)
    {
        int bCount = 0;
        // A negative start index is clamped to 0 rather than failing.
        int startAt = startIndex < 0 ? 0 : startIndex;
        char endChar;
        boolean flag = false;
        boolean ignoreNext = false;
        boolean inQuotes = false;
        char eachChar;
        
        endChar = foundChar == '{' ? '}' : ']';
        for (int i = startAt; i < text.length(); i++)
        {
            eachChar = text.charAt(i);
            // The character after a backslash is skipped so an escaped quote does not toggle
            // quoting.
            if (ignoreNext)
            {
                ignoreNext = false;
                continue;
            }
            if (eachChar == '\\')
            {
                ignoreNext = true;
                continue;
            }
            // Brackets inside quoted text are not counted.
            if (eachChar == '"')
            {
                inQuotes = !inQuotes;
                continue;
            }
            if (inQuotes)
            {
                continue;
            }
            // Only the bracket kind that opened the value is counted, so in "[{]" the '{' is
            // ignored and the ']' closes at depth 0.
            if (eachChar == foundChar)
            {
                bCount++;
                flag = true;
            }
            else if (eachChar == endChar)
            {
                bCount--;
            }
            // flag stops a closing bracket met before any opening one from ending the scan at
            // depth 0.
            if (flag && bCount == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the text from the model.  The prefix and suffix are prepended and appended.
     *
     * @return  The string representation of the data from the root node (first call to emit)
     */
    public String getText()
    {
        // While the error card shows there is no model text to return, so null tells the caller
        // the JSON was not accepted.
        if (showingError)
        {
            return null;
        }
        Node root = (Node)model.getRoot();
        StringBuilder buffer = new StringBuilder();

        // The prefix and suffix are written back unchanged around the emitted tree so text outside
        // the brackets survives a round trip.
        buffer.append(prefix.getText());
        root.emit(buffer);
        buffer.append(suffix.getText());
        return buffer.toString();
    }


    /**
     * Set the text of this editor.  If the text value is empty, then the <code>{...}</code>
     * style value is auto-set for the root node.  Otherwise, the root needs to be one of those
     * two values (ignoring spaces prior to the root value).  Any text preceding the initial '{' or
     * '[' is considered the padding.  Any text following the the closing '}' or ']' is considered
     * post padding/suffix.  If the root value cannot be determined, then the view is shifted to the
     * error screen.
     *
     * @param  text  The text to try and parse into the final JSON arrangement
     */
    public void setText(String text)
    {
        Node root = null;
        int start;
        int end;
        FindBracketResult res;

        String key = CONTENT;
        // Empty input gets a fresh empty object root and the content card rather than the error
        // card.
        if (StrUtil.isEmpty(text))
        {
            setRoot(null);
        }
        else
        {
            try
            {
                /*
                First identify the starting '[' or '{' and the ending, equivalent ']' or '}' symbol.
                 */
                res = findFirstBracket(text);

                start = res.pos; //position of bracket

                end = start < 0 ? start : findLastBracket(text, start, res.bracket);


                if (start < 0 || end <= start)
                {
                    // A missing or unbalanced bracket pair uses the same error path as a parse
                    // failure and shows the error card.
                    throw new ParseException(null, 0);
                }
                // Text before the opening bracket and after the closing bracket become the padding
                // fields, e.g. "x = {..};" gives prefix "x = " and suffix ";".
                prefix.setText(text.substring(0, start));
                suffix.setText(text.substring(end + 1));

                if (start >= 0 && end >= 0)
                {
                    text = text.substring(start, end + 1);
                }

                root = parse(text);
                setRoot(root);
            }
            catch (ParseException pe)
            {
                // On a parse failure the old tree stays in the model; only the card changes.
                key = ERROR;
            }
        }
        setVisible(key);
    }

    /**
     * Change the currently visible card
     *
     * @param  which  The card to make visible from {@link #ERROR} or {@link #CONTENT}
     */
    protected void setVisible(String which)
    {
        dealer.show(this, which);
        // showingError follows the visible card so getText can tell whether the tree is current.
        showingError = ERROR.equals(which);
    }

    /**
     * Set the root node to the parsed version of the text.  If null, use the default root
     * @param root  The new root node, or null for an empty object
     */
    protected void setRoot(Node root)
    {
        if (root == null)
        {
            root = new Node(TOP_TEXT, ValueType.OBJECT, null);
        }
        model.setRoot(root);
        // Every row is expanded so a newly loaded document shows fully open.
        expandAllRows();
        SwingMisc.autoResize(table);
    }
    
    /**
     * Expand all rows for the JTreeTable
     */
    protected void expandAllRows(){
        JTree tree = table.getTree();
        
        // getRowCount grows as rows expand, so the loop also reaches rows opened during the loop
        // and expands the whole tree.
        for(int i=0; i<tree.getRowCount(); i++){
           tree.expandRow(i);
        }
    }

    /**
     * Take the text and parse it into the JSON structure.
     *
     * @param   text  The text to parse
     *
     * @return  The root node, or null if the text is empty
     *
     * @throws  ParseException when any of the parsing rules are broken from the text as specified.
     */
    protected Node parse(String text)
        throws ParseException
    {
        ParsePosition pos;
        Node n = null;

        if (!StrUtil.isEmpty(text))
        {
            pos = new ParsePosition(0);
            // The root is named TOP_TEXT; emit never writes the root's name because the root has
            // no parent.
            n = parseValue(text, pos, TOP_TEXT);
        }
        return n;
    }

    /**
     * Parse the next object as defined at the position specified.  This parses items that could go
     * into a compound value or even those that value types that cannot hold compound values.  Since
     * all values are inherently named (but not all of them can use the name- root can't be named),
     * we still pass that in.  Leading whitespace is skipped.
     *
     * @param   text  The text to parse and is not null
     * @param   pos   Where to start parsing you text.
     * @param   name  The name to give to the node to be returned
     *
     * @return  The node representing the parsed object
     *
     * @throws  ParseException If there is an issue with the text
     */
    protected Node parseValue(String text, ParsePosition pos, String name)
        throws ParseException
    {
        eatWhiteSpace(text, pos);
        final int max = text.length();
        int index = pos.getIndex();
        if (index < max)
        {
            char ch = text.charAt(index);
            if (ch == '{')
            {
                /*
                This could be a compound type or a LISA property.
                 */
                if(++index < max)
                {
                    if(text.charAt(index) == '{')
                    {
                        /*
                        LISA property value
                         */
                        return parseLISAPropertyReference(text, pos, name);
                    }
                    else
                    {
                        /*
                        Compound type
                         */
                        return parseCompoundValue(text, pos, name, true);
                    }
                }
                else
                {
                    throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.incomplete.object", new String[0]), index); //$NON-NLS-1$
                }
            }
            else if (ch == '[')
            {
                return parseCompoundValue(text, pos, name, false);
            }
            else if (ch == '\"')
            {
                return createNode(name, ValueType.STRING, parseString(text, pos));
            }
            else
            {
                return parseSimpleValue(text, pos, name);
            }
        }
        else
        {
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.end.of.input", new String[0]), index); //$NON-NLS-1$
        }
    }

    /**
     * Parse a LISA property reference value - <code>{@link #parseValue(String, ParsePosition, String)}</code>
     * detects the '{{' values including the property reference, and this method handles the parsing
     * of that piece of data.
     *
     * @param   text  The text to parse and is not null
     * @param   pos   Where to start parsing you text.
     * @param   name  The name to give to the node to be returned
     *
     * @return  The node representing the parsed object
     *
     * @throws  ParseException If there is an issue with the text
     */
    private Node parseLISAPropertyReference(String text, ParsePosition pos, String name)
            throws ParseException
    {
        int index = pos.getIndex();
        int end;

        // The reference runs to the first "}}" and both braces stay in the value, which is kept as
        // an UNQUOTED node so it is written back bare.
        end = text.indexOf("}}", index);
        if(end < 0)
        {
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.incomplete.lisa.prop",
                    new String[0]), index);
        }
        end += 2;
        pos.setIndex(end);
        return createNode(name, ValueType.UNQUOTED, text.substring(index, end));
    }

    /**
     * Parse an unquoted value (any text that is otherwise not a special character) to the current
     * value.  The value ends at whitespace, ',', '}' or ']'.
     *
     * @param   text   The text to parse
     * @param   pos    Where to start parsing, which is a non-whitespace character, but not '{', '[',
     *                 or '"'.
     * @param   name   The name to give to the node to be returned
     *
     * @return  The node representing the parsed object
     *
     * @throws  ParseException If there is an issue with the parsing
     */
    @NonNls private Node parseSimpleValue(String text, ParsePosition pos, String name)
        throws ParseException
    {
        int idx = pos.getIndex();
        int start = idx;
        int max = text.length();
        char ch;

        // With no terminator the value runs to the end of the text and pos is not advanced; the
        // caller then sees index < max and treats it as unbounded.
        for (; idx < max; idx++)
        {
            ch = text.charAt(idx);
            // A value such as 123, true or null ends at whitespace or a structural character; no
            // check is made that it is a valid JSON literal.
            if (Character.isWhitespace(ch) || ",}]".indexOf(ch) >= 0) //$NON-NLS-1$
            {
                pos.setIndex(idx);
                break;
            }
        }
        return createNode(name, ValueType.UNQUOTED, text.substring(start, idx));
    }

    /**
     * Parse a compound object (array or object at the current character).  At the end of this
     * parsing process, the next character is beyond the end-start markers for the compound value.
     * This method assumes that the parse position is at a non-white space character and that it is
     * either '{' (object mode) or '[' (array).
     *
     * @param   text    The text to parse
     * @param   pos     Where to start parsing
     * @param   name    The name to give to the node to be returned
     * @param   object  true if the object starting brace is '{' or not.
     *
     * @return  The node representing the parsed object
     *
     * @throws  ParseException If there is an issue with the parsing
     */
    private Node parseCompoundValue(String text, ParsePosition pos, String name, boolean object)
        throws ParseException
    {
        Node n;
        char ch;
        char ender;
        final int max = text.length();
        int index;

        ender = object ? '}' : ']';
        n = createNode(name, object ? ValueType.OBJECT : ValueType.ARRAY, null);

        // Steps past the opening '{' or '[' that parseValue left at pos.
        pos.setIndex(pos.getIndex() + 1);
        eatWhiteSpace(text, pos);
        index = pos.getIndex();
        // An empty "{}" or "[]" returns before any key is parsed, since parseObjectName would fail
        // on the closing bracket.
        if (index < max && text.charAt(index) == ender)
        {
            /*
            An empty compound type
             */
            pos.setIndex(index + 1);
            return n;
        }
        while (index < max)
        {
            /*
            Parse key if we are dealing with objects
             */
            name = object ? parseObjectName(text, pos) : null;

            n.add(parseValue(text, pos, name));
            eatWhiteSpace(text, pos);

            index = pos.getIndex();

            /*
            Update index and text as it might change.  We have to be done if we run out of size of
            the buffer.
             */
            if (index < max)
            {
                ch = text.charAt(index);

                // After a comma the loop parses another member, so a trailing comma such as "[1,]"
                // fails on the next value.
                if (ch == ',')
                {
                    /*
                    There are more values
                     */
                    index++;
                    pos.setIndex(index);
                    continue;
                }
                if (text.charAt(index) == ender)
                {
                    pos.setIndex(index + 1);
                    return n;
                }
                throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.unwanted.object.text", new String[0]), index); //$NON-NLS-1$
            }
        }
        // Input that ends before the closing bracket is reported as unbounded.
        throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.unbounded.object", new String[0]), index); //$NON-NLS-1$
    }

    /**
     * Create a new node for use in this table/tree node
     *
     * @param  name   The name for the value.  Is not available to be used with ARRAY types.
     * @param  type   The type of JSON element this is
     * @param  value  The text value of this element; null for objects and arrays.
     *
     * @return  A new generic type node.
     */
    protected Node createNode(String name, ValueType type, String value)
    {
        return new Node(name, type, value);
    }

    /**
     * Parse from the current position the beginning name of an object
     *
     * @param   text  The text to parse
     * @param   pos   Where to start parsing
     *
     * @return  The name of the object that we just parsed
     *
     * @throws  ParseException If there is a problem during parsing
     */
    private static String parseObjectName(String text, ParsePosition pos)
        throws ParseException
    {
        String name;
        int max;
        int index;

        name = parseString(text, pos);
        eatWhiteSpace(text, pos);
        index = pos.getIndex();
        max = text.length();

        if (index < max)
        {
            if (text.charAt(index) == ':')
            {
                pos.setIndex(index + 1);
                eatWhiteSpace(text, pos);
                // Whitespace after the colon is consumed here so parseValue starts at the value.
                return name;
            }
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.need.colon",
                new Object[]{new Character(text.charAt(index))}), index); //$NON-NLS-1$
        }
        throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.colon.end.of.input", new String[0]), index); //$NON-NLS-1$
    }

    /**
     * Parse from the current position the quoted string in the text.
     *
     * @param   text  The text to parse
     * @param   pos   Where to start parsing
     *
     * @return  The string that we just parsed
     *
     * @throws  ParseException If there is a problem during parsing
     */
    private static String parseString(String text, ParsePosition pos)
        throws ParseException
    {
        int index;
        StringBuilder buffer;
        char ch;
        int max;
        int end;

        eatWhiteSpace(text, pos);
        index = pos.getIndex();
        max = text.length();

        if (index < max && text.charAt(index) == '\"')
        {
            buffer = new StringBuilder();
            index++;
            while (index < max)
            {
                ch = text.charAt(index);

                if (ch == '\"')
                {
                    pos.setIndex(index + 1);
                    return buffer.toString();
                }
                if (ch == '\\')
                {
                    // A backslash as the last character adds nothing and the loop then ends with
                    // the unbounded-string error.
                    if (++index < max)
                    {
                        ch = text.charAt(index);
                        switch (ch)
                        {
                            case 'b':
                                buffer.append('\b');
                                break;

                            case 'f':
                                buffer.append('\f');
                                break;

                            case 'n':
                                buffer.append('\n');
                                break;

                            case 'r':
                                buffer.append('\r');
                                break;

                            case 't':
                                buffer.append('\t');
                                break;

                            case 'u':
                                try
                                {
                                    int value = Integer.parseInt(text.substring(index + 1, index + 5), 16);
                                    buffer.append((char)value);
                                    index += 4;
                                }
                                catch (Throwable t)
                                {
                                    throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.bad.unicode", new String[0]), index); //$NON-NLS-1$
                                }
                                break;
                            // Any other escaped character, including '"', '\\' and '/', is kept as
                            // itself.
                            default:
                                buffer.append(ch);
                                break;
                        }
                    }
                } else if(ch == '{'){
                    if(index + 1 < max){
                        // Inside a quoted string "{{...}}" is copied whole, so quotes inside the
                        // property reference do not end the string.
                        if(text.charAt(index + 1) == '{'){
                            /*
                            LISA property reference
                             */
                            end = text.indexOf("}}", index);
                            if(end < 0){
                                throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.incomplete.lisa.prop",
                                        new String[0]), index);
                            }
                            end += 2;
                            buffer.append(text.substring(index,end));
                            // Set one before the end because the shared increment below moves past
                            // the closing braces.
                            index = end - 1;
                        } else {
                            buffer.append(ch);
                        }
                    } else {
                        buffer.append(ch);
                    }
                } else {
                    buffer.append(ch);
                }
                if (index < max)
                {
                    index++;
                }
            }
            throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.unbounded.string", new String[0]), index); //$NON-NLS-1$
        }
        throw new ParseException(ModuleCore.resources.get("editor.JSONEditor.need.string", new String[0]), index); //$NON-NLS-1$
    }

    /**
     * Advance the position past any whitespace characters.
     *
     * @param  text   The text to parse
     * @param  index  An index to start evaluating and then to return current position after the
     *                eating ends.
     */
    private static void eatWhiteSpace(String text, ParsePosition index)
    {
        int max = text.length();
        int i;

        i = index.getIndex();
        // Uses Java's idea of whitespace, which is wider than the four characters JSON allows.
        while (i < max && Character.isWhitespace(text.charAt(i)))
        {
            i++;
        }
        index.setIndex(i);
    }

    /**
     * Customized setting to enable the UI when this object is enabled/disabled.
     *
     * @param  b  The enable state of the component.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        prefix.setEnabled(b);
        suffix.setEnabled(b);
        table.setEnabled(b);
        // The New button on the error card is hidden rather than disabled while the editor is
        // disabled.
        create.setVisible(b);
        crossVerify();
    }

    /**
     * A node has a value of one of these types
     */
    protected enum ValueType
    {
        /** An object type, so the value is enclosed in <code>{...}</code> */
        OBJECT, 
        /** An array, so the value is enclosed in <code>[...]</code> */
        ARRAY, 
        /** A quoted string, so the value is a string enclosed in quotes */
        STRING, 
        /** Any other data without quotes */
        UNQUOTED;


        /**
         * The string version of the name
         *
         * @return  The capitalized word only version
         */
        public String toString()
        {
            // Shows the constant in title case, e.g. UNQUOTED as "Unquoted", in the type combo box
            // and type column.
            return name().substring(0, 1) + name().substring(1).toLowerCase();
        }
    }

    /**
     * The basic data object for the tree node display.  The value keeps track of what to show and
     * knows how to interact with values based on column data.
     */
    protected static class Node extends TreeTableNode
    {
        /**
         * The name for the value.  Is not available to be used with ARRAY types.
         */
        protected String name;
        /**
         * The type of value this is
         */
        protected ValueType type;
        /**
         * The text value of this element; null for objects and arrays.
         */
        protected String value;

        /**
         * Construct a new node in the tree
         *
         * @param  name   The name for the value.  Is not available to be used with ARRAY types.
         * @param  type   The type of value this is
         * @param  value  The text value of this element; null for objects and arrays.
         */
        protected Node(String name, ValueType type, String value)
        {
            // Starts with no children; children are added later by the parser or by the model.
            super(Collections.emptyList());
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /**
         * Get the data type of this node
         *
         * @return  The data type for the node's data.
         */
        ValueType getType()
        {
            return type;
        }

        /**
         * Can the name for this node be edited?  This is mostly here for enforcing the arrays
         * cannot be named, but the user can still change things around a bit for the others.
         *
         * @return  true if the name can be edited for the current node or false if it is not
         *          available for editing
         */
        private boolean canNameChange()
        {
            Node parent = (Node)getParent();
            // The root and array members have no editable name, and emit writes no name for them
            // either.
            return parent != null && parent.type != ValueType.ARRAY;
        }

        /**
         * Get the value for the specified column of the tableModel. For this particular tree model,
         * the first column always provides the object.
         *
         * @param   column  The index of the column in effect
         *
         * @return  The data object for the row's column
         */
        public Object getValueAt(int column)
        {
            switch (column)
            {
                case 0:
                    return name;
                case 1:
                    return type;
                case 2:
                    return value;
                default:
                    // Any column past the value column returns the node itself.
                    return this;
            }
        }

        /**
         * Are any of the cells in the table editable?  This is mostly here for enforcing that
         * arrays cannot have names, but also for final arrays and objects don't expose nor access
         * values.
         *
         * @param   column  The index of the column in effect
         *
         * @return  true if the cell can be edited or false otherwise
         */
        public boolean isEditable(int column)
        {
            switch (column)
            {
                case 0:
                    return canNameChange();
                case 1:
                    return true;
                case 2:
                    return type == ValueType.STRING || type == ValueType.UNQUOTED;
            }
            return false;
        }

        /**
         * Set the value of the column data
         *
         * @param  value   New value
         * @param  column  The column to set
         *
         * @see #setType(com.smardec.asc.treetable.DefaultTreeTableModel, com.obvelor.lisa.editor.JSONEditor.ValueType)
         */
        public void setValueAt(Object value, int column)
        {
            setValueAt(null, value, column);
        }

        /**
         * Set the value of the column data
         *
         * @param  model   The model impacted by this edit action
         * @param  value   New value
         * @param  column  The column to set
         *
         * @see #setType(com.smardec.asc.treetable.DefaultTreeTableModel, com.obvelor.lisa.editor.JSONEditor.ValueType)
         */
        public void setValueAt(DefaultTreeTableModel model, Object value, int column)
        {
            String s = value == null ? "" : value.toString(); //$NON-NLS-1$
            switch (column)
            {
                case 0:
                    // An empty name is ignored so an object member never loses its key; names are
                    // trimmed.
                    if (!StrUtil.isEmpty(s))
                    {
                        name = s.trim();
                    }
                    break;
                case 1:
                    setType(model, (ValueType)value);
                    break;
                case 2:
                    if (type == ValueType.STRING || type == ValueType.UNQUOTED)
                    {
                        // Clearing the value stores null, and a cleared STRING is then written as
                        // "".
                        this.value = StrUtil.isEmpty(s) ? null : s;
                    }
                    break;
            }
        }

        /**
         * Set the new data type for the value.  Sometimes it does nothing, but other times the
         * value becomes empty or the children are removed.  Data items change names when being
         * arranged into arrays, which are implicit names now.
         *
         * @param  model Table model
         * @param  newType  The new data type
         *
         * @see #canNameChange()
         */
        protected void setType(DefaultTreeTableModel model, ValueType newType)
        {
            if(type == newType)
            {
                return;
            }
            // Switching between STRING and UNQUOTED keeps the text as is; only the quoting on
            // output changes.
            if ((type == ValueType.STRING && newType == ValueType.UNQUOTED)
                    || (type == ValueType.UNQUOTED && newType == ValueType.STRING))
            {
                /*
                Only the type changes
                 */
            }
            else if ((type == ValueType.STRING || type == ValueType.UNQUOTED)
                    && (newType == ValueType.OBJECT || newType == ValueType.ARRAY))
            {
                /*
                Compound values hold no text value
                 */
                value = null;
            }
            else if ((type == ValueType.OBJECT || type == ValueType.ARRAY)
                    && (newType == ValueType.STRING || newType == ValueType.UNQUOTED)
                    && model != null)
            {
                /*
                Remove all children
                 */
                while (getChildCount() > 0)
                {
                    // Always removes index 0 because each removal shifts the rest down.
                    model.removeNodeFromParent((Node)getChildAt(0));
                }
            }
            else if (type == ValueType.OBJECT && newType == ValueType.ARRAY && model != null)
            {
                /*
                Remove all names on fields
                 */
                for (int i = 0; i < getChildCount(); i++)
                {
                    Node n = (Node)getChildAt(i);
                    // Array members must have no name; nodeChanged refreshes each row in the view.
                    n.name = null;
                    model.nodeChanged(n);
                }
            }
            else if (type == ValueType.ARRAY && newType == ValueType.OBJECT && model != null)
            {
                /*
                Fix index names
                 */
                int p = 1;
                for (int i = 0; i < getChildCount(); i++)
                {
                    Node n = (Node)getChildAt(i);
                    // Converted members are named field_1, field_2, ... by position, the same
                    // pattern addItem uses.
                    n.name = "field_" + (p++) + ""; //$NON-NLS-1$ //$NON-NLS-2$
                    model.nodeChanged(n);
                }
            }
            type = newType;
        }

        /**
         * Emit this node's contents and children for use in writing JSON files. The leading name
         * and ':' are not emitted when in array mode since they have no names.
         *
         * @param  buffer  The buffer to add all of this to
         *
         * @see #emitString(String,StringBuilder)
         */
        void emit(StringBuilder buffer)
        {
            if (canNameChange())
            {
                emitString(name, buffer);
                buffer.append(':');
            }
            switch (type)
            {
                case OBJECT:
                    emitChildren('{', '}', buffer);
                    break;
                case ARRAY:
                    emitChildren('[', ']', buffer);
                    break;
                case STRING:
                    emitString(value, buffer);
                    break;
                case UNQUOTED:
                    // UNQUOTED text is written as is, so a null value appends the text "null".
                    buffer.append(value);
                    break;
                default:
                    break;
            }
        }

        /**
         * Emit this node's children, starting off with the specified type of starting enders
         *
         * @param  start   Starting delimiter- {@link #emit(StringBuilder)}
         * @param  end     The ending delimiter
         * @param  buffer  The buffer to add all of this to
         */
        void emitChildren(char start, char end, StringBuilder buffer)
        {
            buffer.append(start);
            for (int i = 0; i < getChildCount(); i++)
            {
                Node child = (Node)getChildAt(i);
                if (i > 0)
                {
                    buffer.append(',');
                }
                child.emit(buffer);
            }
            buffer.append(end);
        }

        /**
         * Display the name of the node.  This shows only a sensible representation of the name for
         * the data node in the model tree.
         *
         * @return  The name of the value
         */
        public String toString()
        {
            return name;
        }
    }


    /**
     * Table column names
     *
     * @see JSONTreeTableModel#getColumnName(int)
     */
    private static final String[] COLUMN_NAMES =
    {
        ModuleCore.resources.get("editor.JSONEditor.table.name", new String[0]), //$NON-NLS-1$
        ModuleCore.resources.get("editor.JSONEditor.table.type", new String[0]), //$NON-NLS-1$
        ModuleCore.resources.get("editor.JSONEditor.table.value", new String[0]) //$NON-NLS-1$
    };

    /**
     * The "database" for the table, so it has the meat for showing and editing the tables
     */
    private final class JSONTreeTableModel extends DefaultTreeTableModel
    {
        /**
         * Constructor for the incoming root
         *
         * @param  root  The initial root to this object
         */
        JSONTreeTableModel(Node root)
        {
            super(root);
        }
        
        /**
         * Get the number of columns in this model
         *
         * @return  The number of columns for the model
         */
        public int getColumnCount()
        {
            return COLUMN_NAMES.length;
        }

        /**
         * Get the name of the column.  Names are defined as a constant above this.
         *
         * @param   column  The column to investigate
         *
         * @return  The name for the column
         */
        public String getColumnName(int column)
        {
            // column must be 0 to 2; any other index throws.
            return COLUMN_NAMES[column];
        }

        /**
         * Get the column data type
         *
         * @param   column  The column to fetch
         *
         * @return  The data class for each column value
         */
        public Class<?> getColumnClass(int column)
        {
            switch (column)
            {
                case 0:
                    // Column 0 reports TreeTableModel.class so the tree table draws the tree in
                    // that column.
                    return TreeTableModel.class;
                case 1:
                    // Matches the ValueType editor set in init, so the type column edits through a
                    // combo box.
                    return ValueType.class;
                default:
                    return String.class;
            }
        }

        /**
         * Get the value for the specified column of the tableModel. For this particular tree model,
         * the first column always provides the object.
         *
         * @param   node    The node (same as TreePath's last node)
         * @param   column  The index of the column in effect
         *
         * @return  The data object for the row's column
         */
        public Object getValueAt(Object node, int column)
        {
            return ((Node)node).getValueAt(column);
        }

        /**
         * Are any of the cells in the table editable?  This is mostly here for enforcing that
         * arrays cannot have names, but also for final arrays and objects don't expose nor access
         * values.
         *
         * @param   node    The node (same as TreePath's last node)
         * @param   column  The index of the column in effect
         *
         * @return  true if the cell can be edited or false otherwise
         */
        public boolean isCellEditable(Object node, int column)
        {
            // A disabled editor makes every cell read-only, whatever the node allows.
            return JSONEditor.this.isEnabled() && ((Node)node).isEditable(column);
        }

        /**
         * Set the value of the column data
         *
         * @param  value   New value
         * @param  node    The node (same as TreePath's last node)
         * @param  column  The column to set
         */
        public void setValueAt(Object value, Object node, int column)
        {
            ((Node)node).setValueAt(this, value, column);
            nodeChanged((Node)node);
            // Columns are re-fitted after each edit so longer names or values stay visible.
            SwingMisc.autoResize(table);
        }
    }

    /**
     * A tree table that adds a helper method to allow for discovering the {@link Node} for a
     * particular row.
     *
     * @see #getNodeForRow(int)
     *
     */
    protected class JSONTreeTable extends JTreeTable
    {
        /**
         * Construct an instance
         *
         * @param  model  The model for the tree table
         */
        @NonNls protected JSONTreeTable(DefaultTreeTableModel model)
        {
            super(model);
            // Ends an edit when the table loses focus so the typed value is committed to the
            // model.
            putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); //$NON-NLS-1$
        }

        /**
         * Get the node for the specified row.  This is defined as a utility to turn a row into the
         * proper node with only a single method call.
         *
         * @param   row  The row to traverse.
         *
         * @return  A {@link Node} for the row or null if the row is out of bounds.
         *
         * @see javax.swing.JTree#getPathForRow(int)
         */
        public Node getNodeForRow(int row)
        {
            JTree tree = getTree();
            TreePath treePath = tree.getPathForRow(row);
            return treePath == null ? null : (Node)treePath.getLastPathComponent();
        }
        
        /**
         * Terminate editing, and remove the editor if one is active, keeping the edited cell
         * selected.
         */
        public void removeEditor()
        {
            int rowToSelect = getEditingRow();
            int columnToSelect = getEditingColumn();
            
            super.removeEditor();
            
            // The selection is taken before the editor is removed and put back after, so finishing
            // an edit keeps the edited cell selected.
            restoreSelection(rowToSelect, columnToSelect);
        }
        
        /**
         * Restore the tree table selection state
         * @param rowToSelect     The row to select, ignored if out of range
         * @param columnToSelect  The column to select, ignored if out of range
         */
        public void restoreSelection(int rowToSelect, int columnToSelect)
        {
            if (rowToSelect > -1 && rowToSelect < getRowCount())
                setRowSelectionInterval(rowToSelect, rowToSelect);
            
            if (columnToSelect > -1 && columnToSelect < getColumnCount())
                setColumnSelectionInterval(columnToSelect, columnToSelect);
        }
        
        @Override @NonNls
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
        {
            Component result = super.prepareRenderer(renderer, row, column);

            final boolean focused = hasFocus();
            final boolean selected = isCellSelected(row, column);

            // set bgcolor to match the StripedListRenderer colors
            if (selected)
            {
                if(isMacOS() && !focused)
                {
                    result.setBackground(MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
                    result.setForeground(UIManager.getColor("Table.foreground"));
                }
                else
                {
                    result.setBackground(UIManager.getColor("Table.selectionBackground"));
                    result.setForeground(UIManager.getColor("Table.selectionForeground"));
                }
            }
            else
            {
                // Unselected rows alternate the striped list colours by row parity.
                result.setBackground((row % 2 == 0) ? BG_EVEN : BG_ODD);
                result.setForeground(UIManager.getColor("Table.foreground"));
            }

            if(result instanceof JComponent)
            {
                JComponent jc = (JComponent)result;

                if(isGTK() && jc instanceof JCheckBox)
                {
                    // Under a GTK look and feel a check box renderer is made opaque so the row
                    // background shows.
                    jc.setOpaque(true);
                }

                if(!getCellSelectionEnabled() && !isEditing())
                {
                    if(isMacOS())
                    {
                        fixMacOsCellRendererBorder(jc, selected, focused);
                    }
                    else
                    {
                        // With row selection the cell focus border is removed so the row looks
                        // like one selection.
                        jc.setBorder(null);
                    }
                }
            }
            return result;
        }

        @NonNls
        protected boolean isGTK()
        {
            return UIManager.getLookAndFeel().getClass().getName().contains("GTK");
        }

        @NonNls private boolean isMacOS()
        {
            return System.getProperty("os.name").contains("Mac");
        }

        private void fixMacOsCellRendererBorder(JComponent renderer, boolean selected, boolean focused)
        {
            /*
            bottom horizontal line
             */
            Border border = selected ?
                            BorderFactory.createMatteBorder(0 /*top*/,0 /*left*/, 1 /*bottom*/, 0 /*right*/,
                                                            focused ? MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR :
                                                                    MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR) :
                            /*
                            just reserve the space
                             */
                            BorderFactory.createEmptyBorder(0 /*top*/, 0 /*left*/, 1 /*bottom*/, 0 /*right*/);
            /*
            right vertical line
             */
            if(getShowVerticalLines())
            {
                Color verticalLineColor = focused ?
                                          (selected ? MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR :
                                                   MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR) :
                                          (selected ? MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR :
                                                   MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR);
                Border verticalBorder = BorderFactory.createMatteBorder(0 /*top*/,0 /*left*/, 0 /*bottom*/, 1 /*right*/, verticalLineColor);
                border = BorderFactory.createCompoundBorder(border, verticalBorder);
            }
            renderer.setBorder(border);
        }
    }

    private static final Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xd9d9d9);
    private static final Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(0x346DBE); //darker blue
    private static final Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(0xd9d9d9);
    private static final Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(0xACACAC);
    private static final Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(0x7DAAEA);
    private static final Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(0xE0E0E0);
    private static final Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR = new Color(0xc0c0c0);

    /**
     * Size the editor to the preferred width of the table (plus the vertical scroll bar and a
     * small margin), after resizing the table columns to fit their content.
     */
    public void setEditorWidthByTableWidth()
    {
        SwingMisc.autoResize(table, true);
        Dimension d = table.getPreferredSize();
        int w = d.width + (tableScrollPane.getVerticalScrollBar() != null ? tableScrollPane.getVerticalScrollBar().getPreferredSize().width : 0);
        // Adds ten pixels beyond the table and scroll bar widths; height keeps the current
        // preferred height.
        d.width = w + 10; //tweak for scroll bar
        d.height = getPreferredSize().height;
        setPreferredSize(d);
    }

    /**
     * Given an array of path elements, select the node that goes to by walking the tree from the
     * root.  Each element is matched against the child names; "~1" in an element stands for "/".
     * The walk stops at the first element that cannot be found and the node reached so far is
     * selected.
     *
     * @param   paths    the path to select by walking tree from root
     * @param   mayHaveArrayIndex  whether elements below arrays may be numeric array indexes
     *
     * @return  true if the row is found and selected or false if the node could not or should not
     *          be selected.
     */
    public boolean selectNodeByPath(String[] paths, boolean mayHaveArrayIndex)
    {
        Node n;
        Node n2;

        n = (Node)model.getRoot();
        if (paths != null)
        {
            for(int i = 0; i < paths.length; i++)
            {
                String path = paths[i];
                // "~1" stands for '/' in a path element, so "a~1b" matches a child named "a/b".
                path = path.replaceAll("~1", "/");
                
                n2 = getChildNodeByName(n, path, mayHaveArrayIndex);
                if (n2 == null)
                {
                    break;
                }
                n = n2;
            }

            // A walk that stays at the root, e.g. when the first element is not found, selects
            // nothing and returns false.
            if (n.equals((Node)model.getRoot()))
            {
                return false;
            }
        }

        // A null paths array selects the root.
        return setSelectedRow(n);
    }

    /**
     * Get a particular child node from the list of siblings for the parent that is deemed to have a
     * particular name. The name can be a lookup on the name of the node or by array index,
     * depending upon the parent and mayHaveArrayIndex.
     *
     * @param   parent        Which parent to pick children from
     * @param   name          The name or array index string (possible)
     * @param   mayHaveArrayIndex  may the name provided here also be an array index string? (When
     *                        the parent is an array, the name is tried as an index first and only
     *                        matched by name otherwise)
     *
     * @return  A located node based on the name text or null if nothing is found
     */
    private Node getChildNodeByName(Node parent, String name, boolean mayHaveArrayIndex)
    {
        if (mayHaveArrayIndex && parent.getType().equals(ValueType.ARRAY))
        {
            try
            {
                int idx = Integer.parseInt(name);
                // An index is tried first under an array; an out-of-range index falls back to a
                // name match.
                if (idx >= 0 && idx < parent.getChildCount())
                {
                    return (Node)parent.getChildAt(idx);
                }
            }
            catch (NumberFormatException e)
            {
                /*
                Not an index; fall back to matching by name
                 */
            }
        }
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            Node child = (Node)parent.getChildAt(i);
            if (name.equals(child.toString()))
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Tries to walk the tree looking for the provided key-value pair.
     *
     * @param keyName      The key to look for
     * @param uri          The value to look for
     * @param stripSuffix  A suffix removed from the values before comparing them
     * @return true if a matching node was found and selected
     */
    public boolean selectNodeByKeyValue(String keyName, String uri, final String stripSuffix)
    {
        Node n;

        if (uri == null)
        {
            return false;
        }
        if (StrUtil.isNotEmpty(stripSuffix) && uri.endsWith(stripSuffix))
        {
            uri = uri.substring(0, uri.length() - stripSuffix.length());
        }
        
        n = (Node)model.getRoot();

        Node n2 = getChildNodeByRefKeyValue(n, keyName, uri, stripSuffix);
        
        if (n2 == null)
        {
            return false;
        }

        return setSelectedRow(n2);
    }

    /**
     * Get the node by following the tree looking for a matching JSON ref key value.
     *
     * @param   parent        The tree parent that children are traversed from to try and find a
     *                        matching key-value pair
     * @param   keyName       The key portion of the JSON ref key-value search
     * @param   value         The value portion of the JSON ref key-value search
     * @param   stripSuffix   A suffix removed from the node values before comparing them
     *
     * @return  A located node based on the name text or null if nothing is found
     */
    private Node getChildNodeByRefKeyValue(Node parent, String keyName, String value, final String stripSuffix)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            Node child = (Node)parent.getChildAt(i);
            {
                String name = child.toString();
                String childValue = child.value;
    
                if (StrUtil.isNotEmpty(childValue) && StrUtil.isNotEmpty(name))
                {
                    if (StrUtil.isNotEmpty(stripSuffix) && childValue.endsWith(stripSuffix))
                    {
                        childValue = childValue.substring(0, childValue.length() - stripSuffix.length());
                    }
                    
                    // Only a child with both a non-empty name and a non-empty value can match, and
                    // the suffix is stripped from both sides before comparing.
                    if (name.equals(keyName) && childValue.equals(value))
                    {
                        return child;
                    }
                }
            }
            // Search is depth first in child order and returns the first match anywhere below.
            Node grandChild = getChildNodeByRefKeyValue(child, keyName, value, stripSuffix);
            if (grandChild != null)
            {
                return grandChild;
            }
        }
        return null;
    }
    
    /**
     * Find the row for the node, expand and select it, and scroll it into view.
     *
     * @param   n  The node to select
     *
     * @return  true if it was selected or not
     */
    private boolean setSelectedRow(Node n)
    {
        int row;
        TreePath p;

        p = new TreePath(n.getPath());
        row = table.getTree().getRowForPath(p);
        // A row of -1 means a collapsed ancestor hides the node, so nothing is selected and false
        // is returned.
        if (row >= 0 && row < table.getRowCount())
        {
            /*
            Expand the node so its children are visible
             */
            table.getTree().expandPath(p);
            table.setRowSelectionInterval(row, row);
            Rectangle cellRect = table.getCellRect(row, 0, false);
            table.scrollRectToVisible(cellRect);
            return true;
        }
        return false;
    }

    /**
     * Deselect the selected rows
     */
    public void deselectSelectedRow()
    {
        table.clearSelection();
    }

    /**
     * The Node cell renderer prints the data node as a tree
     */
    public class NodeCellRenderer extends DefaultTreeCellRenderer
    {
        /**
         * Leaf node
         */
        private final Icon simpleIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.simple", new Object[0]);
        /**
         * Leaf node that shows quotes
         */
        private final Icon quotedIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.quoted", new Object[0]);
        /**
         * Node for an array
         */
        private final Icon arrayIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.array", new Object[0]);
        /**
         * Node for an object
         */        
        private final Icon objectIcon = ModuleCore.resources.getIcon("editor.JSONEditor.NodeCellRenderer.object", new Object[0]);

        /**
         * Constructs a new instance of <code>NodeCellRenderer</code>.
         */
        public NodeCellRenderer()
        {
        }
        
        /**
         * Configures the renderer based on the passed in components, choosing the icon from the
         * node's type. {@inheritDoc}
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            JLabel l = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The type is read from the table's node for this row rather than from value.
            Node n = table.getNodeForRow(row);
            if (n != null)
            {
                ValueType vt = n.getType();
                switch (vt)
                {
                    case ARRAY:
                        l.setIcon(arrayIcon);
                        break;

                    case OBJECT:
                        l.setIcon(objectIcon);
                        break;

                    case STRING:
                        l.setIcon(quotedIcon);
                        break;

                    case UNQUOTED:
                        l.setIcon(simpleIcon);
                        break;
                }
            }
            // Uses the tree's colours so the label does not paint its own selection over the
            // table's row colours.
            l.setBackground(tree.getBackground());
            l.setForeground(tree.getForeground());
            l.setOpaque(true);
            return l;
        }
    }
}
