package com.obvelor.lisa.gui;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The Helpful Hints pane of the main window: shows the context help (HTML) that
 * {@link ContextHelpMgr} picks for the focused component.  Links open in the browser.
 */
public class HelpfulHintsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** the pane that shows the help; the main window has one */
    private static volatile HelpfulHintsPanel current;

    private final JEditorPane view = new JEditorPane();

    public HelpfulHintsPanel() {
        super(new BorderLayout());
        view.setContentType("text/html");
        view.setEditable(false);
        view.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // getURL is null for a link that does not form a URL, so the raw href is used.
                    String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
                    if (url != null) {
                        ClientUtils.launchBrowser(HelpfulHintsPanel.this, url);
                    }
                }
            }
        });
        add(new JScrollPane(view), BorderLayout.CENTER);
        current = this;
    }

    /**
     * Shows the given help text in the Helpful Hints pane.
     *
     * @param content the text, plain or HTML
     */
    public static void setViewContent(final String content) {
        // Read once, so the null check and the update use the same panel.
        final HelpfulHintsPanel panel = current;
        if (panel == null) {
            return;
        }
        Runnable show = new Runnable() {
            public void run() {
                // Null shows as empty; the caret is set to 0 so the view scrolls back to the top.
                panel.view.setText(content == null ? "" : content);
                panel.view.setCaretPosition(0);
            }
        };
        // The view is only changed on the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
