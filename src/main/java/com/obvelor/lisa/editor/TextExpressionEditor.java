package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.text.RegexUtil;
import com.obvelor.util.text.SearchAndReplacePanel;
import com.obvelor.util.text.stringsearch.BoyerMooreHorspool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.MatchResult;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Text expression editor
 */
public class TextExpressionEditor extends JPanel {
    /** UID */
    private static final long serialVersionUID = 1L;

    protected static Log cat = LogFactory.getLog(TextExpressionEditor.class);

    public static final byte ANYTHING_BYTE = (byte) '*';
    public static final byte MUST_BYTE = (byte) '-';
    public static final byte PROPKEY_BYTE = (byte) 'p';

    public static Color MUST_COLOR = Color.yellow;
    public static Color PROPKEY_COLOR = Color.red;
    public static Color ANY_COLOR = Color.white;

    private static SimpleAttributeSet mustAS = new SimpleAttributeSet();
    private static SimpleAttributeSet anyAS;
    private static SimpleAttributeSet propAS;
    static {
        StyleConstants.setBackground(mustAS, MUST_COLOR);
        anyAS = new SimpleAttributeSet();
        StyleConstants.setBackground(anyAS, ANY_COLOR);
        propAS = new SimpleAttributeSet();
        StyleConstants.setBackground(propAS, PROPKEY_COLOR);
    }

    private TestCaseInfo tc; // for property lookups
    private String title; // for error msgs
    private boolean assertMode; // true for assert editing, false for data filters

    private JScrollPane holder; // scroll pane that holds the text
    /**
     * The cap keeps the scroll pane from asking its parent for more than 300x300.
     */
    private JTextPane source = new JTextPane() {
        public Dimension getPreferredScrollableViewportSize() {
            // need to give it a size as its parent is a scroller
            // cap it at a max so it isn't too high
            Dimension size = super.getPreferredScrollableViewportSize();
            if (size.width > 300) {
                size.width = 300;
            }
            if (size.height > 300) {
                size.height = 300;
            }
            return size;
        }
    };
    private JPanel buttons; // contains the buttons
    private JButton mustB; // button to set must
    private JButton mustNotB; // button to set anything
    private JButton propB; // button to set property
    private JButton undoB; // button to undo last operation
    private JButton search; // button to support search in text area.

    private boolean editable; // is this editable or not (if not
    // passthrough)
    private String originalExpression; // what the original rexp was (if not
    // editable)
    private byte[] regExBytes; // regular expression = mapping to the text
    private String result; // the text to which the expression is applied
    private String sp_result; // for undo
    private String sp_expression;
    private int startOffset = 0; // from props expansion

    /**
     * Create an expression editor
     * 
     * @param tc
     *            the TCI with properties
     * @param title
     *            title to use with any dialogs
     * @param assertMode
     *            true for assert editing, false if data filter editing
     */
    public TextExpressionEditor(TestCaseInfo tc, String title, boolean assertMode) {
        this.tc = tc;
        this.title = title;
        this.assertMode = assertMode;

        // F3 repeats the last search
        source.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F3) {
                    locateNext();
                }
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F3) {
                    locateNext();
                }
            }

            public void keyReleased(KeyEvent e) {
                // Do nothing
            }
        });
    }

    public JTextPane getTextPane() {
        return source;
    }

    /**
     * Turn a string and a regular expression into an editable JTextPane
     * 
     * @param result
     *            the text to use (response message, stored in a session, etc)
     * @param re
     *            the serialized expression -- should match results
     */
    public void display(String result, String re) {
        // An expression that cannot be decoded is treated as having no tokens, so all the text
        // shows as 'anything'.
        String[] expression = new String[0];
        try {
            expression = (String[]) StrUtil.decodeStringToObject(re);
        } catch (Exception e) {
        }

        this.result = StrUtil.safeString(result);
        if (expression == null) {
            expression = new String[0];
        }

        // Empty or null text cannot be marked, so the raw expression is kept unchanged and handed
        // back by getExpression.
        editable = (!StrUtil.isEmpty(this.result));

        // clear her out
        removeAll();

        // add scrolled source and buttons panel
        this.setLayout(new BorderLayout(0, 0));
        this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // not sure how to handle the error message so just reuse the doco panel
        if (!editable) {
            this.originalExpression = re;
            add(new DocoPanel(null,
                    ModuleCore.resources.get("autogen.editor.TextExpressionEditor.str.0")),
                    BorderLayout.CENTER);
            return;
        }

        // The buttons and scroll pane are built only once and reused on later display calls.
        if (mustB == null) {
            makeEditorObjects();
        }

        add(holder, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        // turn it into bytes
        try {
            // initRegEx rebuilds the text because property keys replace the text they cover. The
            // returned bytes therefore line up one to one with sb, not with the incoming result,
            // and this.result must be swapped for sb straight afterwards.
            StringBuffer sb = new StringBuffer(this.result.length() + 256);
            this.regExBytes = initRegEx(expression, this.result, sb);
            this.result = sb.toString();
            applyBackgrounds();

            // defer so that the scrollpane comes in
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    source.setCaretPosition(0);
                }
            });
        } catch (Exception ex) {
            cat.debug("Error in display", ex);
        }

        SwingMisc.repaintContainer(this);
    }

    /**
     * Validate the editor -- is it ok to use?
     * 
     * @return error msg if something is wrong, otherwise null
     */
    public String isEditorValid() {
        if (!editable) {
            return null;
        }

        return validateExpressions(this.result, this.regExBytes);
    }

    private void makeEditorObjects() {
        // source is a plain text pane, set to not be editable and to use
        // colored fonts/backgrounds
        source.setEditable(false);

        holder = new JScrollPane(source, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
        mustB = ButtonManager.makeIconButton(ModuleLegacy.resources.get("cmap.must"),
                ModuleLegacy.resources.getIcon("icon.cmapmusticon"), "must");
        buttons.add(mustB);
        mustB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                must();
            }
        });

        mustNotB = ButtonManager.makeIconButton(ModuleLegacy.resources.get("cmap.any"),
                ModuleLegacy.resources.getIcon("icon.cmapanyicon"), "not");
        buttons.add(mustNotB);
        mustNotB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                source.requestFocus(true);
                anything();
            }
        });

        propB = ButtonManager.makeIconButton(
                (assertMode ? ModuleLegacy.resources.get("cmap.prop") : ModuleLegacy.resources
                        .get("cmap.prop.filter")), ModuleLegacy.resources.getIcon("icon.cmapprop"),
                "prop");
        buttons.add(propB);
        propB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                property();
            }
        });

        undoB = ButtonManager.makeIconButton(
                ModuleCore.resources.get("autogen.editor.TextExpressionEditor.str.3"),
                ModuleLegacy.resources.getIcon("icon.undo"), "undo");
        buttons.add(undoB);
        undoB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        });

        search = ButtonManager.makeIconButton(
                ModuleCore.resources.get("autogen.util.swing.SimpleSearchDialog.str.3"),
                ModuleLegacy.resources.getIcon("icon.magnifier"), "search");
        buttons.add(search);
        search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSearchReplace();
            }
        });
    }

    private void undo() {
        if (sp_expression == null) {
            cat.info("Nothing to undo.");
            return;
        }

        // Swaps the current state with the saved one, so pressing undo a second time redoes the
        // change. display rebuilds the bytes from the serialized expression, which stays aligned
        // because every marker run, including property keys, is kept.
        String c_result = this.result;
        String c_expression = makeExpression(this.regExBytes, this.result);

        display(sp_result, sp_expression);
        sp_result = c_result;
        sp_expression = c_expression;
        startOffset = 0;
    }

    private void savePoint() {
        sp_result = result;
        sp_expression = makeExpression(regExBytes, result);
    }

    /**
     * Set the colored background so it is visible.
     */
    private void applyBackgrounds() {
        source.setText("");
        try {
            // Rebuilds the whole document run by run from result and regExBytes. Both must have
            // the same length, or the styling stops at the first out-of-range error.
            for (int i = applyNext(0); i < result.length(); i = applyNext(i))
                ;
        } catch (Exception ex) {
            cat.debug("Problem mapping existing expression");
        }

        SwingMisc.repaintContainer(this);
    }

    /**
     * Insert the next run of identically marked text with its color
     * 
     * @param index
     *            offset
     * @return next index
     */
    private int applyNext(int index) throws BadLocationException {
        // Finds the end of the run of identical bytes starting at index, then inserts that run
        // with a single style. Each call advances by at least one character, so the loop in
        // applyBackgrounds always ends.
        int end;
        for (end = index; end < result.length() && regExBytes[index] == regExBytes[end]; end++)
            ;

        Document doc = source.getDocument();
        String insert = result.substring(index, end);

        SimpleAttributeSet sas;
        switch (regExBytes[index]) {
        case ANYTHING_BYTE:
            sas = anyAS;
            break;
        case MUST_BYTE:
            sas = mustAS;
            break;
        case PROPKEY_BYTE:
            sas = propAS;
            break;
        default:
            sas = anyAS;
            break;
        }
        doc.insertString(doc.getLength(), insert, sas);

        return end;
    }

    /**
     * 'Must' button was hit
     */
    private void must() {
        unPaintFlag = false;

        text = source.getSelectedText();
        start = source.getSelectionStart();
        end = source.getSelectionEnd();

        // check for valid selection
        // note: works with a start of zero and an end > start.
        if (!isSelectionActive(text, start, end))
            return;

        savePoint();
        doBackground(mustAS, MUST_BYTE);
        doLiveCheck();
    }

    /**
     * 'Anything is allowed' button was hit
     */
    private void anything() {
        // without a current selection the last 'must' selection is reused
        unPaintFlag = true;
        savePoint();
        doBackground(anyAS, ANYTHING_BYTE);
        doLiveCheck();
    }

    private boolean isSelectionActive(String text, int start, int end) {
        // check for valid selection
        // note: works with a start of zero and an end > start.
        if (StrUtil.isEmpty(text) || start == -1 || start == end) {
            cat.info(ModuleLegacy.resources.get("editor.asse.needselect"));
            return false;
        }

        return true;
    }

    // set when marking text as 'anything'
    boolean unPaintFlag;
    // last 'must' selection, reused when unpainting without a selection
    String text = null;
    int start, end;

    private void doBackground(SimpleAttributeSet attribs, byte assignByte) {
        String text = "";
        int start = 0;
        int end = 0;

        // When marking 'anything' with no current selection, the selection stored by the last
        // must() is reused. If that stored selection is not usable, it is cleared and nothing is
        // changed.
        if (unPaintFlag) {
            // Means get or reset information
            if (source.getSelectedText() == null) {
                text = this.text;
                start = this.start;
                end = this.end;
                if (!isSelectionActive(text, start, end)) {
                    this.text = null;
                    this.start = this.end = 0;
                    return;
                }

            } else {
                text = source.getSelectedText();
                start = source.getSelectionStart();
                end = source.getSelectionEnd();
            }

        } else {
            text = source.getSelectedText();
            start = source.getSelectionStart();
            end = source.getSelectionEnd();
        }

        try {
            String fromresponse = this.result.substring(start, end);
            cat.debug("Result s/e offsets are " + fromresponse);
        } catch (Exception ex) {
            cat.debug("Bad text handling1: " + ex.getMessage(), ex);
        }

        try {
            Document doc = source.getDocument();
            // Removes and reinserts the same text so that the new background applies. Offsets in
            // the document and in regExBytes are the same because both hold this.result, though on
            // Windows pane offsets may differ.
            doc.remove(start, text.length());

            doc.insertString(start, text, attribs);

            // Only bytes in [start, end) change, so the length stays the same and the bytes stay
            // aligned with the text.
            for (int i = start; i < end; i++) {
                this.regExBytes[i] = assignByte;
            }
        } catch (Exception ex) {
            cat.debug("Bad text handling2: " + ex.getMessage(), ex);
        }
        SwingMisc.repaintContainer(this);
    }

    /**
     * Property selection was hit.
     */
    private void property() {
        String selection = source.getSelectedText();
        int start = source.getSelectionStart();
        int end = source.getSelectionEnd();

        if (StrUtil.isEmpty(selection) || start == -1 || start == end) {
            cat.info(ModuleLegacy.resources.get("editor.asse.needselect"));
            return;
        }

        if (!propSetAllowedHere(start, end)) {
            LisaGuiPanel
                    .infoMsg(
                            this,
                            this.title,
                            ModuleCore.resources
                                    .get("autogen.editor.TextExpressionEditor.str.5"));
            return;
        }

        String propKey = CEProperty.getPropertyFromUser(this, this.tc, "");
        if (propKey == null) {
            return;
        }
        // Keys are always stored in braces so that initRegEx and makeExpression recognise them as
        // property tokens.
        if (!propKey.startsWith("{{")) {
            propKey = "{{" + propKey + "}}";
        }

        // The undo point is taken after the user has confirmed a key, so a cancelled dialog leaves
        // the previous undo state in place.
        savePoint();
        // perform update
        try {
            Document doc = source.getDocument();
            doc.remove(start, selection.length());
            doc.insertString(start, propKey, propAS);
            SwingMisc.repaintContainer(this);

            // now update the regex and result
            int diff = propKey.length() - selection.length();
            // Only the latest diff is kept, and setSelection adds it to every offset. undo clears
            // it to 0.
            startOffset = diff;
            byte[] nregExBytes = new byte[this.regExBytes.length + diff];
            StringBuffer newres = new StringBuffer(nregExBytes.length);
            for (int i = 0; i < start; i++) {
                nregExBytes[i] = this.regExBytes[i];
                newres.append(this.result.charAt(i));
            }
            // just put in the whole string as a key -- handling 'start within
            // and
            // end outside'
            // doesn't seem worth the time at the moment
            for (int i = start; i < start + propKey.length(); i++) {
                nregExBytes[i] = PROPKEY_BYTE;
            }
            newres.append(propKey);
            for (int i = end; i < this.regExBytes.length; i++) {
                nregExBytes[i + diff] = this.regExBytes[i];
                newres.append(this.result.charAt(i));
            }
            this.regExBytes = nregExBytes;
            this.result = newres.toString();
        } catch (Exception ex) {
            cat.debug("Bad text handling3: " + ex.getMessage(), ex);
        }
        SwingMisc.repaintContainer(this);

        // do validity check
        doLiveCheck();
    }

    /**
     * Is it ok to do a property set in this selection spot?
     * 
     * @param start
     *            first point
     * @param end
     *            last point
     * @return true if ok, otherwise false
     */
    private boolean propSetAllowedHere(int start, int end) {
        // can put them at the extremes
        if (start == 0 || end == this.result.length()) {
            return true;
        }

        if (start > 0 && this.regExBytes[start - 1] != MUST_BYTE) {
            return false;
        }

        if (end < this.result.length() && this.regExBytes[end] != MUST_BYTE) {
            return false;
        }

        return true;
    }

    /**
     * Get the expression. If it they don't want an editor, just return the
     * original expression.
     * 
     * @return re used, LISA serialized
     */
    public String getExpression() {
        if (!editable) {
            return this.originalExpression;
        }

        return makeExpression(this.regExBytes, this.result);
    }

    // ////
    // statics for general use
    // ////

    /**
     * Map the expression tokens onto the text: fills nresult with the text and
     * returns one marker byte per character
     */
    public static byte[] initRegEx(String[] regEx, String result, StringBuffer nresult) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(result.length() + 256);

        // Walks the tokens in order, finding each MUST token at or after resindex, so tokens must
        // appear in the text in the same order as in the array. Text between two found tokens
        // becomes ANYTHING, the remainder after the last token becomes ANYTHING, and a token that
        // is not found stops the walk so everything after it is ANYTHING. Text following a
        // property key, up to the next found token or the end, is the text the key replaced and
        // is left out.
        int resindex = 0;
        boolean skipNextAny = false; // last expansion was property
        for (int i = 0; i < regEx.length; i++) {
            String mustToken = regEx[i];
            // A token wrapped in {{ }} is written into nresult as the key itself, not as text
            // taken from result. It becomes one PROPKEY byte per character of the key and does not
            // advance resindex. For example "{{foo}}" adds 7 'p' bytes and 7 characters to
            // nresult.
            if (mustToken.startsWith("{{") && mustToken.endsWith("}}")) {
                nresult.append(mustToken);
                for (int x = 0; x < mustToken.length(); x++) {
                    bytes.write(PROPKEY_BYTE);
                }
                // leave resindex where it was
                skipNextAny = true; // mark it
                continue;
            }

            int startMust = result.indexOf(mustToken, resindex);
            if (startMust == -1) {
                cat.debug("Unexpected end of buffer -- didn't find expected token " + mustToken);
                break;
            }

            // add anything up to it
            if (!skipNextAny) {
                for (int x = resindex; x < startMust; x++) {
                    nresult.append(result.charAt(x));
                    bytes.write(ANYTHING_BYTE);
                }
            } else
                skipNextAny = false;

            // add the regex
            for (int x = startMust; x < startMust + mustToken.length(); x++) {
                nresult.append(result.charAt(x));
                bytes.write(MUST_BYTE);
            }

            resindex = startMust + mustToken.length();
        }

        // add tail
        for (int i = resindex; !skipNextAny && i < result.length(); i++) {
            nresult.append(result.charAt(i));
            bytes.write(ANYTHING_BYTE);
        }

        return bytes.toByteArray();
    }

    /**
     * Serialize the marked text into an encoded expression
     */
    public static String makeExpression(byte[] regExBytes, String result) {
        List<String> list = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        // -1 never equals a marker byte, but the i > 0 guard, not this value, is what stops a
        // split before the first character.
        byte lastByte = -1;
        // Empty text gives an empty array rather than a single empty entry.
        if (result.length() > 0) {
            // Consecutive characters with the same byte form one list entry. An ANYTHING run keeps
            // its entry but with every character left out, so it serializes as an empty string.
            // For example, bytes "**--p" over "abcdk" give ["", "cd", "k"]. A PROPKEY run keeps
            // its key text, so it reads back as a {{ }} token.
            for (int i = 0; i < regExBytes.length; i++) {
                if (i > 0 && regExBytes[i] != lastByte) {
                    list.add(sb.toString());
                    sb.setLength(0);
                }

                // mark must and property byte for serilaize
                if (regExBytes[i] != ANYTHING_BYTE) {
                    sb.append(result.charAt(i));
                }
                lastByte = regExBytes[i];
            }
            list.add(sb.toString());
        }

        String[] regex = list.toArray(new String[list.size()]);

        String s = "";
        try {
            s = StrUtil.serializeToEncodedString(regex);
        } catch (Exception e) {
        }

        return s;
    }

    // doesn't have to be really efficient
    private static void getAllTokens(String result, byte[] regExBytes, List<Integer> offsets,
            List<Boolean> mustBooleans, List<String> tokens) {
        StringBuffer sb = new StringBuffer(128);
        byte thisbyte = (byte) 0;
        byte lastbyte = (byte) 0;

        // lastbyte starts at 0, which is not a marker, so the first character always opens a
        // token. Setting i to x - 1 jumps past the run, so the four lists stay index-aligned with
        // one entry per run.
        for (int i = 0; i < regExBytes.length; i++) {
            thisbyte = regExBytes[i];
            if (thisbyte != lastbyte) {
                // marker!
                offsets.add(new Integer(i));
                mustBooleans.add(new Boolean(thisbyte == MUST_BYTE));

                // now build the string
                int x = i;
                for (sb.setLength(0); x < regExBytes.length && regExBytes[x] == thisbyte; x++) {
                    sb.append(result.charAt(x));
                }
                i = x - 1;
                tokens.add(sb.toString());
            }
            lastbyte = thisbyte;
        }
    }

    /**
     * Validate the expressions -- a MUST token may not occur in the
     * 'anything' text just before it.
     */
    public static String validateExpressions(String result, byte[] regExBytes) {
        List<Integer> offsets = new LinkedList<Integer>();
        List<Boolean> mustBools = new LinkedList<Boolean>();
        List<String> tokens = new LinkedList<String>();

        getAllTokens(result, regExBytes, offsets, mustBools, tokens);

        // Only adjacent runs are compared. An error is reported when a MUST run follows a non-MUST
        // run that contains the MUST text, because the search in initRegEx would then stop at the
        // earlier copy inside the 'anything' text. The index i given in the message counts runs
        // from 0.
        for (int i = 1; i < offsets.size(); i++) {
            Boolean priorMust = mustBools.get(i - 1), must = mustBools.get(i);
            String token = tokens.get(i);
            String priorToken = tokens.get(i - 1);

            // first case: wasn't must, is must, and is a substring of the last
            // token
            if (must && !priorMust && priorToken.indexOf(token) > -1) {
                String[] data = { String.valueOf(i), token };
                return ModuleLegacy.resources.get("editor.asse.badmust", data);
            }
        }

        return null;
    }

    private void doLiveCheck() {
        String msg = validateExpressions(this.result, this.regExBytes);
        if (msg != null) {
            LisaGuiPanel.infoMsg(this, title, msg);
        }
    }

    /**
     * Set the selected text, ensuring nothing goes from the beginning to the
     * end
     * 
     * @param s
     *            start (ie, 4)
     * @param e
     *            end (ie, 8)
     */
    public void setSelection(int s, int e) {
        // modify the offset to get past property replacement
        if (e > this.result.length()) {
            cat.debug("Attempt to set caret beyond text length");
            return;
        }

        Caret caret = source.getCaret();
        int dot = s + startOffset;
        int end = e + startOffset;

        caret.setDot(dot);
        caret.moveDot(end);
        caret.setSelectionVisible(true);

    }

    /**
     * Get the list of properties referenced in the given regex in lisa
     * serialized form
     * 
     * @param re
     *            lisa serialized expression
     * @return list of properties, without braces (ie, ['foo', 'bar'])
     */
    public static String[] getPropertiesReferenced(String re) {
        List<String> l = new LinkedList<String>();
        TestExec.getKeysFromString(l, re);

        return l.toArray(new String[l.size()]);
    }

    /**
     * Search panel, created on first use.
     */
    SearchAndReplacePanel sarp = null;

    public void showSearchReplace() {
        sarp = SearchAndReplacePanel.getSearchAndReplacePanel(LisaPrefs.getLisaPrefsObj());
        sarp.setSearchAndReplaceEnabled(false);
        sarp.showDialog(this);

        if (sarp.isCanceled())
            return;

        if (sarp.isRegEx())
            regEx(false);
        else
            locateString(false);
    }

    public void locateNext() {
        SearchAndReplacePanel sarp = getSearchAndReplace();

        if (sarp.isRegEx())
            regEx(true);
        else
            locateString(true);
    }

    /**
     * Used to store these value locally to ensure next (F3) keypresses work from
     * same offset.
     */
    private String lastSelectedText = "";
    private int lastOffset = 0;

    private int lastFoundIndex = -1;

    public void locateString(boolean next) {
        SearchAndReplacePanel sarp = getSearchAndReplace();
        if (sarp.isReplaceAction())
            return; // need to disable this at the moment.

        try {

            String text = null;
            int offSet = 0;

            if (sarp.isSearchForSelectedTextOnly()) {

                if (next) {
                    text = lastSelectedText;
                    offSet = lastOffset;
                } else {
                    text = source.getSelectedText();
                    // Now, store to ensure if these variables lose content, we
                    // don't
                    lastSelectedText = text;

                    offSet = source.getSelectionStart();
                    lastOffset = offSet;
                }

            } else
                text = source.getText();

            if (text == null) {
                cat.info("No text available for search.  Make sure you have selected text or are doing a global search.");
                return; // seems like nothing to search
            }

            if (!next)
                lastFoundIndex = -1;

            String searchText = (sarp.isCaseSensitive()) ? text : text.toUpperCase();
            String patternText = (sarp.isCaseSensitive()) ? sarp.getSearchText()
                    : sarp.getSearchText().toUpperCase();

            // Searches from the character after the last hit. Without next, lastFoundIndex is
            // reset to -1, so a new search starts at 0. A miss returns -1, so the next F3 starts
            // again from the top.
            lastFoundIndex = BoyerMooreHorspool.INSTANCE.searchString(searchText,
                    lastFoundIndex + 1, // incremental search
                    patternText);

            if (lastFoundIndex != -1) {
                // Found offsets are relative to the searched string, so the selection start is
                // added back when searching selected text only.
                int s = lastFoundIndex + offSet;
                int e = s + patternText.length();
                // Subtracts one for each newline before the hit on Windows, so the pane selection
                // lines up with the pane's own offsets.
                int rCount = getWindowsNewLineCount(text, s); // Windows is counted
                // twice

                source.select(s - rCount, e - rCount);

                cat.debug("Location params :: [" + s + " , " + e + " , " + lastOffSet + ", rcount="
                        + rCount + "] ");
                source.requestFocus();
            } else if (!next) {
                JOptionPane.showMessageDialog(this,
                        ModuleCore.resources
                                .get("autogen.editor.TextExpressionEditor.str.7"));
                cat.info("There was no search match...");
            } else {
                JOptionPane.showMessageDialog(this,
                        ModuleCore.resources
                                .get("autogen.editor.TextExpressionEditor.str.6"));
                cat.info("Search is moving back to the beginning of the document or selected text.");
            }

        } catch (Exception x) {
            cat.error("Search failed", x);
        }
    }

    /**
     * On Windows, returns the number of newlines before offset s, which is
     * subtracted from the found offsets; elsewhere returns zero.
     */
    private int getWindowsNewLineCount(String text, int s) {
        int count = 0;
        if (text != null && Utilities.isWindows()) {
            char[] ch = text.toCharArray();
            // Only characters before s are counted, and s includes the selection offset. For
            // example, with a hit at 10 and two newlines before it, the selection moves to 8.
            for (int i = 0; i < ch.length && i < s; i++) {
                if (ch[i] == '\n')
                    count++;
            }
        }
        return count;
    }

    /**
     * Returns current search and replace panel.
     */
    public SearchAndReplacePanel getSearchAndReplace() {
        // The first F3 before any search opens the dialog, so sarp is set before it is used.
        if (sarp == null)
            showSearchReplace();

        return sarp;
    }

    // ////////////////////////////////////////////////////////////////////////
    // - Support for performing Regual Expressions
    // ////////////////////////////////////////////////////////////////////////

    MatchResult[] REmatches = null;
    int lastMatchIdx = 0;
    int lastOffSet = 0;

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "Though not explicitly thrown, we want to protect against Runtime")
    public void regEx(boolean next) {
        SearchAndReplacePanel sarp = getSearchAndReplace();

        if (sarp.isReplaceAction())
            return; // need to disable this at the moment.

        try {

            String text = null;
            int offSet = 0;

            // For next with selected-text-only, text stays null, so the newline correction counts
            // nothing. Matches come from the cached array anyway.
            if (sarp.isSearchForSelectedTextOnly()) {
                if (next) {
                    offSet = lastOffSet;
                } else {
                    text = source.getSelectedText();
                    offSet = source.getSelectionStart();
                    lastOffSet = offSet;
                }
            } else
                text = source.getText();

            // Matches are computed once per new search and stepped through with lastMatchIdx. When
            // they run out, the index resets, so the next F3 wraps back to the first match.
            if (!next) {
                // need to recompute the cache
                lastMatchIdx = 0;
                REmatches = RegexUtil.getMatchResults(sarp.getSearchText(), text);
            }

            boolean isMatch = (REmatches != null) && (REmatches.length != 0);
            MatchResult rm = null;

            if (isMatch && lastMatchIdx < REmatches.length) {
                rm = REmatches[lastMatchIdx++];

                if (rm != null) {
                    int s = rm.start() + offSet;
                    int e = rm.end() + offSet;
                    int rCount = getWindowsNewLineCount(text, s); // Windows is
                    // counted twice
                    source.select(s - rCount, e - rCount);

                    cat.debug("Location params :: [" + s + " , " + e + " , " + lastOffSet
                            + ", rcount=" + rCount + "] ");

                    source.requestFocus();
                }

            } else if (!next) {
                JOptionPane.showMessageDialog(this,
                        ModuleCore.resources
                                .get("autogen.editor.TextExpressionEditor.str.7"));
                cat.info("There was no search match...");
            } else {
                lastMatchIdx = 0;// restart from the first match
                JOptionPane.showMessageDialog(this,
                        ModuleCore.resources
                                .get("autogen.editor.TextExpressionEditor.str.6"));
                cat.info("Search is moving back to the beginning of the document or selected text.");
            }

        } catch (Exception x) {
            cat.error("Regular expession search failed", x);
        }

    }

}
