package com.obvelor.lisa.gui.nx.ui;

import com.obvelor.lisa.dynexec.axis.CallWrapper;

import java.util.List;

import javax.swing.JPanel;

/**
 * <code>AttachmentsViewerBase</code> provides a superclass for attachment GUI components. Any implementing panels
 * should implement the {@code setAttachments()} method.
 */
public abstract class AttachmentsViewerBase extends JPanel {
    /**
     * Sets the list of attachment data to display.  Each attachment in the
     * list is expected to be an instance of {@link CallWrapper.AttachmentData}.
     *
     * @param attachments The list of attachments.
     */
    public abstract void setAttachments(List<CallWrapper.AttachmentData> attachments);
}
