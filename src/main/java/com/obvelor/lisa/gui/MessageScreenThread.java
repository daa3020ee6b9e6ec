/*
 * Collects styled messages from any thread and writes them to a LisaMainPanel from a background
 * loop, handing each write to the Swing event thread. push only appends to a queue and sets a
 * dirty flag. run wakes every 500 ms, drains the queue in arrival order, and merges consecutive
 * messages that share one style object into a single write.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.FIFOQueue;

import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class MessageScreenThread implements Runnable {
    protected static Log cat = LogFactory.getLog(MessageScreenThread.class);
    private FIFOQueue messages = new FIFOQueue();
    private LisaMainPanel lisa;
    /**
     * Set by push and cleared by run after a drain; run skips work while it is false and nothing
     * is held back.
     */
    private boolean dirty;

    public MessageScreenThread(LisaMainPanel lisa) {
        super();
        this.lisa = lisa;
    }

    public void push(String msg, SimpleAttributeSet style) {
        try {
            dirty = true;
            messages.push(new MessageItem(msg, style));
        } catch (Throwable t) {
            cat.error(ModuleLegacy.resources.get("gui.lmp.msgprob"), t);
        }
    }

    /**
     * Example: messages A, B and C with style s1, then D with s2, arrive together. A is written
     * alone and B and C are held in same. D then flushes them as one write of BC in s1, before D
     * itself is written in s2. Styles are compared by identity, so equal but distinct attribute
     * sets are not merged.
     */
    public void run() {
        MessageItem mi = null;
        MessageItem mi2 = null;
        SimpleAttributeSet last = null;
        FIFOQueue same = new FIFOQueue();
        StringBuffer sb = new StringBuffer(2046);
        long start = System.currentTimeMillis();
        while (true) {
            try {
                if (!dirty && same.empty()) {
                } else {
                    // Held-back messages are also flushed on a later pass once more than 100 ms
                    // have passed since the last flush, so a run of same-style messages is not
                    // held until a differently styled one arrives.
                    if (same.size() > 0 && System.currentTimeMillis() - start > 100) {
                        while (!same.empty()) {
                            mi2 = (MessageItem) same.pop();
                            sb.append(mi2.msg);
                        }
                        writeToLisa(sb.toString(), mi2.style);
                        sb.setLength(0);
                        start = System.currentTimeMillis();
                    }
                    synchronized (messages) {
                        for (; !messages.empty(); ) {
                            mi = (MessageItem) messages.pop();
                            if (last != null) {
                                if (mi.style == last) {
                                    same.push(mi);
                                    continue;
                                }

                                if (same.size() > 0) {
                                    while (!same.empty()) {
                                        mi2 = (MessageItem) same.pop();
                                        sb.append(mi2.msg);
                                    }
                                    writeToLisa(sb.toString(), mi2.style);
                                    sb.setLength(0);
                                    start = System.currentTimeMillis();
                                }

                                writeToLisa(mi.msg, mi.style);
                                last = mi.style;
                            } else {
                                writeToLisa(mi.msg, mi.style);
                                last = mi.style;
                            }
                        }

                    }
                    dirty = false;
                }
            } catch (Throwable t) {
                // Any failure drops all queued messages and is reported on standard output, and
                // then the loop carries on.
                messages.clear();
                System.out.println(ModuleLegacy.resources.get("gui.lmp.messerror"));
                t.printStackTrace(System.out);
            }

            try {
                // Interrupts are swallowed, so the loop does not end when the thread is
                // interrupted.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Defers the write to the Swing event thread, so this background thread never touches the
     * panel directly.
     */
    private void writeToLisa(final String msg, final SimpleAttributeSet style) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                lisa.writeMessagesFromThread(msg, style);
            }
        });
    }
}
