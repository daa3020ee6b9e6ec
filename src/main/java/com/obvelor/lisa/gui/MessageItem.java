/*
 * Pairs one message's text with the style object it is written in, as queued by
 * MessageScreenThread.
 */
package com.obvelor.lisa.gui;

import javax.swing.text.SimpleAttributeSet;

class MessageItem {
    String msg;
    SimpleAttributeSet style;

    public MessageItem(String msg, SimpleAttributeSet style) {
        this.msg = msg;
        this.style = style;
    }

}
