/*
 * Holds an HTTP response split into a trimmed header block and a trimmed body, filled either
 * through setFullResponse or through the two setters. getFullResponse joins the two parts with no
 * separator, so after trimming the result can differ from the text that was split. toString yields
 * only the body.
 */
package com.obvelor.lisa.http.html;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.SplitResponse;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.util.StrUtil;

public class HtmlResponseWrapper {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor, Inc. All rights reserved";
    private static BrowserUtils browserUtils = BrowserUtilFactory.getInstance();
    private String headers;
    private String body;

    /**
     * Splits the full response into headers and body; returns false if there is no body
     */
    public boolean setFullResponse(String fullResponse) {
	SplitResponse sr = browserUtils.splitHeaderFromBody(fullResponse);
	// When the split fails or the body is empty, the method returns false before any setter runs,
	// so the earlier headers and body stay as they were.
	if (sr == null)
	    return false;
	if (StrUtil.isEmpty(sr.response))
	    return false;
	setHeaders(sr.headers);
	setBody(sr.response);
	return true;
    }

    public String getHeaders() {
	return headers;
    }

    public void setHeaders(String headers) {
	if (headers != null)
	    headers = headers.trim();
	this.headers = headers;
    }

    public String getBody() {
	return body;
    }

    public void setBody(String body) {
	if (body != null)
	    body = body.trim();
	this.body = body;
    }

    public String getFullResponse() {
	// The buffer is sized by length(), so it holds both parts without growing; a null part counts
	// as zero there and is skipped here.
	StringBuffer sb = new StringBuffer(length());
	if (headers != null)
	    sb.append(headers);
	if (body != null)
	    sb.append(body);
	return sb.toString();
    }

    @Override
    public String toString() {
	return getBody();
    }

    public int length() {
	return (headers != null ? headers.length() : 0) + (body != null ? body.length() : 0);
    }
}
