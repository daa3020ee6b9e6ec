/*
 * Reflows markup so that each tag or text run gets its own line. doFormatText reads the document's
 * FormatReadOnlyTextEditorSupport flag but never sets it. Callers such as
 * NetBeansEditorPanel.setText set it after formatting. format scans tag by tag and tracks the
 * nesting depth, and appendLine writes each non-empty piece with that depth's indent.
 */
package com.obvelor.util.netbeans.actions;

import javax.swing.text.JTextComponent;

/**
 * Formats the markup (HTML or XML) shown in a read-only text component: each tag starts a line,
 * indented by its nesting depth.
 */
public final class ReadOnlyTextFormatter {

    private static final String INDENT = "  ";

    private ReadOnlyTextFormatter() {
    }

    /**
     * Replaces the component's text with the formatted text, unless it was formatted already.
     */
    public static void doFormatText(JTextComponent target) {
        if (FormatReadOnlyTextEditorSupport.getEditorSupport(target).isTextFormatted())
            return;
        String text = target.getText();
        // Text with no '<' has no tag, so it is left as it is and the caret does not move.
        if (text == null || text.indexOf('<') < 0)
            return;
        target.setText(format(text));
        target.setCaretPosition(0);
    }

    static String format(String text) {
        // Sized at the text plus a quarter to leave room for added newlines and indents.
        StringBuilder out = new StringBuilder(text.length() + text.length() / 4);
        int depth = 0;
        int i = 0, n = text.length();
        while (i < n) {
            int lt = text.indexOf('<', i);
            if (lt < 0) {
                appendLine(out, text.substring(i).trim(), depth);
                break;
            }
            appendLine(out, text.substring(i, lt).trim(), depth);
            int gt = text.indexOf('>', lt);
            // An unclosed '<' ends the scan, and the rest is written as a single line.
            if (gt < 0) {
                appendLine(out, text.substring(lt).trim(), depth);
                break;
            }
            String tag = text.substring(lt, gt + 1);
            boolean closing = tag.startsWith("</");
            // Comments, declarations, processing instructions and void HTML tags open no nesting
            // level.
            boolean selfContained = tag.endsWith("/>") || tag.startsWith("<!") || tag.startsWith("<?")
                    || isVoidHtmlTag(tag);
            // A closing tag dedents before it is written so that it lines up with its opening tag.
            // The depth is clamped at 0 for unmatched closers. For example, "<a><b>x</b></a>"
            // gives "<a>", "  <b>", "    x", "  </b>", "</a>".
            if (closing)
                depth = Math.max(0, depth - 1);
            appendLine(out, tag, depth);
            if (!closing && !selfContained)
                depth++;
            i = gt + 1;
        }
        return out.toString();
    }

    private static boolean isVoidHtmlTag(String tag) {
        // For example, "<BR/>" loses its '<', is cut at the first whitespace, '/' or '>' to give
        // "BR", and lowercases to "br".
        String name = tag.substring(1).replaceAll("[\\s/>].*$", "").toLowerCase();
        return name.equals("br") || name.equals("hr") || name.equals("img") || name.equals("input")
                || name.equals("meta") || name.equals("link");
    }

    private static void appendLine(StringBuilder out, String s, int depth) {
        // Whitespace-only text between tags trims to empty and is skipped, so no blank lines
        // appear.
        if (s.length() == 0)
            return;
        // Newlines go only between pieces, so the output neither starts nor ends with one.
        if (out.length() > 0)
            out.append('\n');
        for (int d = 0; d < depth; d++)
            out.append(INDENT);
        out.append(s);
    }
}
