package com.obvelor.lisa.web.recorder;

/**
 * Receives each recorded proxy transaction and any problem the proxy reports while recording.
 */
public interface ProxyListener
{

    void newTrans(ProxyTrans paramProxyTrans);

    void warning(String paramString, Throwable paramThrowable);

    void error(String paramString, Throwable paramThrowable);
}
