/*
 * A panel listing response attachments in a table above a read-only text area. setAttachments
 * copies the given list into the list the table model reads. It then refreshes the table and the
 * count label and selects the first row. That selection fires the listener, which fills the text
 * area through bodyText, so the body follows the selected row.
 */
package com.obvelor.lisa.gui.nx.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the attachments of a response (content id, content type, size) and shows the body of the
 * one selected: text as it is, binary content in Base64.
 */
public class AttachmentsViewer extends AttachmentsViewerBase {
    private static final long serialVersionUID = 1L;

    /**
     * Owned list that the table model reads; setAttachments replaces its whole contents.
     */
    private final List<CallWrapper.AttachmentData> attachments = new ArrayList<CallWrapper.AttachmentData>();
    private final AbstractTableModel model = new AbstractTableModel() {
        private static final long serialVersionUID = 1L;

        public int getRowCount() {
            return attachments.size();
        }

        public int getColumnCount() {
            return 3;
        }

        // Column names come from resource keys that end in the column index, 0 to 2.
        public String getColumnName(int column) {
            String key = "autogen.gui.nx.ui.AttachmentsViewer.col." + column;
            return ModuleCore.resources.get(key);
        }

        public Object getValueAt(int row, int column) {
            CallWrapper.AttachmentData a = attachments.get(row);
            switch (column) {
            case 0:
                return a.getCid();
            case 1:
                return a.getContentType();
            default:
                // Size column: the byte count when bytes are present, otherwise the character
                // length of the string content.
                return a.getBytes() != null ? a.getBytes().length : StrUtil.safeString(a.getStr()).length();
            }
        }
    };
    private final JTable table = new JTable(model);
    private final JTextArea body = new JTextArea();
    private final JLabel count = new JLabel();

    public AttachmentsViewer() {
        setLayout(new BorderLayout());
        // Single selection, so the body area shows exactly one attachment.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int row = table.getSelectedRow();
                // With no selection the row is -1, and the body is cleared.
                body.setText(row < 0 ? "" : bodyText(attachments.get(row)));
                // Moving the caret to 0 makes long bodies open at their top.
                body.setCaretPosition(0);
            }
        });
        body.setEditable(false);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(body));
        // The table gets 30% of any extra height and the body gets the rest.
        split.setResizeWeight(0.3);
        add(count, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
    }

    /**
     * @param attachments the attachments to list; null for none
     */
    public void setAttachments(List<CallWrapper.AttachmentData> attachments) {
        // Elements are copied into the internal list, so adding to or removing from the caller's
        // list later does not change what the table shows.
        this.attachments.clear();
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        // The model is refreshed before selecting, so the table knows the new row count when row 0
        // is selected below.
        model.fireTableDataChanged();
        count.setText(ModuleCore.resources.get("autogen.gui.nx.ui.AttachmentsViewer.str.0", this.attachments.size()));
        if (!this.attachments.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        } else {
            // With no rows nothing is selected, so the body is cleared here.
            body.setText("");
        }
    }

    /**
     * String content is returned as it is. Bytes are decoded as UTF-8 when the lower-cased content
     * type starts with "text/" or contains "xml" or "json", as in "application/soap+xml". All
     * other bytes are shown as MIME Base64, which breaks lines every 76 characters.
     */
    private static String bodyText(CallWrapper.AttachmentData a) {
        if (a.getBytes() == null) {
            return StrUtil.safeString(a.getStr());
        }
        String type = StrUtil.safeString(a.getContentType()).toLowerCase();
        if (type.startsWith("text/") || type.contains("xml") || type.contains("json")) {
            return new String(a.getBytes(), StandardCharsets.UTF_8);
        }
        return Base64.getMimeEncoder().encodeToString(a.getBytes());
    }
}
