/*
 * Abstract panel contract: display shows an SslCertInfo, and getSSLInfo returns an SSLInfo from
 * the panel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.http.SslCertInfo;

import javax.swing.JPanel;

public abstract class SSLInfoEditorBase extends JPanel
{
    public abstract void display(SslCertInfo cert);
    public abstract SSLInfo getSSLInfo();
}
