package com.obvelor.util.netbeans;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import com.obvelor.util.netbeans.actions.FormatReadOnlyTextEditorSupport;
import com.obvelor.util.netbeans.actions.ReadOnlyTextFormatter;

/**
 * A text editor panel for text of a given syntax (XML, BeanShell, JavaScript, SQL or plain): a
 * scrolling monospaced editor pane. A read-only panel may be told to
 * show its text formatted.
 */
public class NetBeansEditorPanel extends JPanel {

    private static final int TAB_SIZE = 4;

    private final EditorType editorType;
    private final JEditorPane editorPane = new JEditorPane();
    private boolean forceReadOnlyFormat;

    public NetBeansEditorPanel(EditorType editorType) {
        super(new BorderLayout());
        this.editorType = editorType;
        // the plain text kit: DefaultEditorKit has no view factory, so its text would not show
        editorPane.setEditorKit(editorPane.getEditorKitForContentType("text/plain"));
        // Plain text views read this property, so a tab spans four columns.
        editorPane.getDocument().putProperty(PlainDocument.tabSizeAttribute, Integer.valueOf(TAB_SIZE));
        // Records the syntax on the document for code that reads it; the plain text kit itself
        // draws no highlighting.
        editorPane.getDocument().putProperty("mimeType", editorType.getMimeType());
        // Only the family changes to monospaced, keeping the default size, so columns and tabs
        // line up.
        editorPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, editorPane.getFont().getSize()));
        add(new JScrollPane(editorPane), BorderLayout.CENTER);
    }

    public EditorType getEditorType() {
        return editorType;
    }

    public JEditorPane getEditorPane() {
        return editorPane;
    }

    public Document getDocument() {
        return editorPane.getDocument();
    }

    /**
     * Sets the text; a read-only panel told to force the format shows it formatted.
     */
    public void setText(String text) {
        editorPane.setText(text);
        FormatReadOnlyTextEditorSupport support = FormatReadOnlyTextEditorSupport.getEditorSupport(editorPane);
        // Cleared on every new text, so earlier formatting is never reported for text that was not
        // formatted.
        support.setTextFormatted(false);
        // Both conditions are read at this moment: forcing the format or making the panel
        // read-only later does not format text already set.
        if (forceReadOnlyFormat && !editorPane.isEditable()) {
            ReadOnlyTextFormatter.doFormatText(editorPane);
            support.setTextFormatted(true);
        }
    }

    public String getText() {
        return editorPane.getText();
    }

    public void setEditable(boolean editable) {
        editorPane.setEditable(editable);
    }

    public void setEditable(Boolean editable) {
        // A null value counts as not editable.
        setEditable(editable != null && editable.booleanValue());
    }

    public boolean isEditable() {
        return editorPane.isEditable();
    }

    public void setCaretPosition(int pos) {
        // Clamped to the document length, since a position past the end would throw; a negative
        // position is passed on unchanged.
        editorPane.setCaretPosition(Math.min(pos, editorPane.getDocument().getLength()));
    }

    public int getCaretPosition() {
        return editorPane.getCaretPosition();
    }

    /**
     * When set, the text of a read-only panel is shown formatted.
     */
    public void setForceReadOnlyFormat(boolean force) {
        // Takes effect at the next setText; the current text is not reformatted.
        this.forceReadOnlyFormat = force;
    }

    public void grabFocus() {
        // Focus goes to the editor pane, so key input lands in the text rather than on the panel.
        editorPane.grabFocus();
    }

    public void requestFocus() {
        editorPane.requestFocus();
    }
}
