/*
 * Callback contract that receives each new ProxyTrans, plus warning and error messages with their
 * causes.
 */
package com.obvelor.lisa.web.recorder;

public interface ProxyListener
{

    void newTrans(ProxyTrans paramProxyTrans);

    void warning(String msg, Throwable tw);

    void error(String msg, Throwable tw);
}
