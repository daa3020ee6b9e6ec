/*
 * A single shared frame for trying a regular expression on sample text. showWindow creates it on
 * the first call and later only shows and raises it. Closing only hides it, so the expression and
 * text stay for the next showing. The expression field and the input area share one document
 * listener, so each edit in either reruns evaluate. evaluate compiles the expression, reports
 * whether the whole text matches, then lists each find() hit with its span and groups in the
 * read-only result area.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A window to try a regular expression on some text: each change shows whether the whole text
 * matches and every match found, with its groups.
 */
final class RegexHelperWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Created on the first showWindow call and reused afterwards; HIDE_ON_CLOSE keeps this
     * instance alive between showings.
     */
    private static RegexHelperWindow window;

    private final JTextField regex = new JTextField(40);
    private final JTextArea input = new JTextArea(8, 40);
    private final JTextArea result = new JTextArea(8, 40);

    /**
     * Shows the window (one per workstation).
     */
    static void showWindow() {
        if (window == null) {
            window = new RegexHelperWindow();
            window.pack();
            window.setLocationRelativeTo(LisaFrame.getInstance());
        }
        window.setVisible(true);
        window.toFront();
    }

    private RegexHelperWindow() {
        super(ModuleLegacy.resources.get("menu.help.regex.window"));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        result.setEditable(false);

        JPanel top = new JPanel(new BorderLayout(5, 0));
        top.add(new JLabel("Regex:"), BorderLayout.WEST);
        top.add(regex, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(input), new JScrollPane(result));
        split.setResizeWeight(0.5);

        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.add(top, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        content.setPreferredSize(new Dimension(560, 420));
        setContentPane(content);

        DocumentListener update = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                evaluate();
            }

            public void removeUpdate(DocumentEvent e) {
                evaluate();
            }

            public void changedUpdate(DocumentEvent e) {
                evaluate();
            }
        };
        regex.getDocument().addDocumentListener(update);
        input.getDocument().addDocumentListener(update);
    }

    private void evaluate() {
        String expression = regex.getText();
        // An empty expression clears the result instead of compiling, since an empty pattern would
        // report an empty hit at every position.
        if (expression.length() == 0) {
            result.setText("");
            return;
        }
        Pattern pattern;
        try {
            pattern = Pattern.compile(expression);
        } catch (PatternSyntaxException e) {
            result.setText(e.getMessage());
            return;
        }
        String text = input.getText();
        StringBuilder sb = new StringBuilder();
        sb.append("matches(): ").append(pattern.matcher(text).matches()).append('\n');
        // A second matcher is used because matches() above consumed the first, so find() starts
        // again from the beginning of the text.
        Matcher m = pattern.matcher(text);
        int count = 0;
        while (m.find()) {
            count++;
            // For example, pattern a(b)? on "ab a" gives find() #1 [0,2]: ab with group(1): b,
            // then #2 [3,4]: a with group(1): null, since an unmatched group prints as null.
            sb.append("find() #").append(count).append(" [").append(m.start()).append(',').append(m.end()).append("]: ")
                    .append(m.group()).append('\n');
            for (int g = 1; g <= m.groupCount(); g++) {
                sb.append("    group(").append(g).append("): ").append(m.group(g)).append('\n');
            }
            // Ends the loop after a zero-length match at the end of the text; for example, x* on
            // "ab" gives empty hits at [0,0], [1,1] and [2,2] and stops there.
            if (m.end() == m.start() && m.end() >= text.length()) {
                break;
            }
        }
        if (count == 0) {
            sb.append("find(): false\n");
        }
        result.setText(sb.toString());
        // Moving the caret to the start keeps the view scrolled to the top, where the matches()
        // line is.
        result.setCaretPosition(0);
    }
}
