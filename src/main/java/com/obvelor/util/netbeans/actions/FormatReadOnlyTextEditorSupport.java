package com.obvelor.util.netbeans.actions;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Keeps, per read-only text component, whether its text has been formatted, so it is not
 * formatted twice. The support lives on the component's document.
 */
public class FormatReadOnlyTextEditorSupport {

    /**
     * The key is the class name, so one property slot on a document holds the support and nothing
     * else.
     */
    private static final String KEY = FormatReadOnlyTextEditorSupport.class.getName();

    private boolean textFormatted;

    private FormatReadOnlyTextEditorSupport() {
    }

    /**
     * The support of the component's document, made on first use.
     */
    public static FormatReadOnlyTextEditorSupport getEditorSupport(JTextComponent target) {
        // The flag is kept on the document, not on the component. Components sharing a document
        // share it, and a component given a new document starts unformatted.
        Document doc = target.getDocument();
        Object o = doc.getProperty(KEY);
        // Any other value under the key is replaced by a fresh support.
        if (o instanceof FormatReadOnlyTextEditorSupport)
            return (FormatReadOnlyTextEditorSupport) o;
        FormatReadOnlyTextEditorSupport s = new FormatReadOnlyTextEditorSupport();
        doc.putProperty(KEY, s);
        return s;
    }

    public boolean isTextFormatted() {
        return textFormatted;
    }

    public void setTextFormatted(boolean formatted) {
        this.textFormatted = formatted;
    }
}
