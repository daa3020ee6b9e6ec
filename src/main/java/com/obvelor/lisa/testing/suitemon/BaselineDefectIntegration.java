/*
 * Reads the defect integration switches from environment properties when it is built, and
 * raiseAsDefect turns one ExecutionResult into a defect draft. The draft's title and description
 * are POSTed as a form under a freshly generated token. The description is then copied to the
 * system clipboard, and a browser is opened on the capture URL, which carries the same token. The
 * token is the only link between the stored form data and the browser page, so both requests must
 * use one value. Failures in the POST or the browser launch are printed and swallowed, and they do
 * not stop the later steps.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaMainPanelBase;
import com.obvelor.lisa.http.LisaHttpClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.util.GUID;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BaselineDefectIntegration {
    private static Log logger = LogFactory.getLog(BaselineMonitor.class);
    private static final String LISA_PATHFINDER_OSLC_ACTIVE="lisa.pathfinder.oslc.active";
    private static final String LISA_PATHFINDER_OSLC_NAME="lisa.pathfinder.oslc.name";
    private static final String LISA_PATHFINDER_QC_ACTIVE="lisa.pathfinder.qc.active";
    private static final String PATHFINDER_DEFECT_CAPTURE="lisa.portal.defect.capture.url";
    private static final String PATHFINDER_SAVE_DATA = "lisa.portal.save.defect.data.url"; 
    @NonNls
    private static final String TOKEN="token";
    @NonNls
    private static final String TITLE="title";
    @NonNls
    private static final String DESCRIPTION="description";
    private Boolean isQcActive;
    private Boolean isOslcActive;
    private String oslcName;
    private Component parentComponent;

    public BaselineDefectIntegration(Component parentComponent) {
        this.parentComponent = parentComponent;
        // Boolean.valueOf yields true only for the text "true" in any case, so an absent property
        // (default "false") or any other value leaves the flag off.
        isOslcActive = Boolean.valueOf(Environment.getProperty(LISA_PATHFINDER_OSLC_ACTIVE, "false"));
        isQcActive = Boolean.valueOf(Environment.getProperty(LISA_PATHFINDER_QC_ACTIVE, "false"));
        // An empty string, not null, stands for "no name configured".
        oslcName = Environment.getProperty(LISA_PATHFINDER_OSLC_NAME, "");
    }

    public String getOslcName() {
        return oslcName;
    }

    public boolean isActive() {
        // Both flags are set in the constructor, so unboxing here cannot meet null; the
        // integration counts as active if either kind is switched on.
        return isOslcActive || isQcActive;
    }

    /**
     * Submitting first means the token's data has been sent before the browser asks for it; the
     * token is returned and used even when the POST failed.
     */
    public void raiseAsDefect(ExecutionResult execResult) {
        String token = submitContentToIntegrationScript(execResult);
        copyToClipboard(createDescriptionForDefect(execResult));
        spawnBrowserForDefect(token);
    }

    private void spawnBrowserForDefect(String token) {
        try {
            String scriptUrl = LisaMainPanelBase.getWebAppURL(PATHFINDER_DEFECT_CAPTURE);
            // The OSLC flag wins when both are on, so with oslc=true and qc=true the URL gets
            // "?lwOp=oslc"; with both off it still gets "?lwOp=qc".
            scriptUrl = scriptUrl + (isOslcActive ? "?lwOp=oslc" : "?lwOp=qc");
            // The token is appended without URL encoding.
            scriptUrl = scriptUrl + "&token=" + token + "";
            StageRegressionRun.log.debug("Spawning browser for: " + scriptUrl);
            ClientUtils.launchBrowser(parentComponent, scriptUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns the newly generated token, whether or not the server accepted the data.
     */
    private String submitContentToIntegrationScript(ExecutionResult execResult) {
        String token = GUID.newGUID();
        HttpClient httpclient = new LisaHttpClient();
        HttpPost post = null;
        HttpResponse response = null;

        try {
            String scriptUrl = LisaMainPanelBase.getWebAppURL(PATHFINDER_SAVE_DATA);
            post = new HttpPost(scriptUrl);

            List<NameValuePair> formFields = new ArrayList<NameValuePair>();
            formFields.add(new BasicNameValuePair(TOKEN, token));
            formFields.add(new BasicNameValuePair(TITLE, createTitleForDefect(execResult)));
            formFields.add(new BasicNameValuePair(DESCRIPTION, createDescriptionForDefect(execResult)));

            post.setEntity(new UrlEncodedFormEntity(formFields));
            response = httpclient.execute(post);
            int result = response.getStatusLine().getStatusCode();
            // A non-200 status is only logged, and the body is still read and checked below.
            if (result != 200) {
                logger.error("Failed to POST content to OSLC provider.  http result = " + result);
            }
            String responseBody = EntityUtils.toString(response.getEntity());
            // Success is judged by the body exactly equalling a localized resource string; a
            // mismatch is logged but not reported to the caller.
            if (responseBody == null || !responseBody.equals(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5"))) {
                logger.error("Unexpected response retrieved from OSLC provider.  response = " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The entity is consumed and the connection released in every path, including
            // exceptions, so the pooled connection is not left open.
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
            if (post!=null){
                post.releaseConnection();
            }
        }
        return token;
    }

    private void copyToClipboard(String content) {
        StringSelection data = new StringSelection(content);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is also passed as its own clipboard owner, so no separate owner object is
        // needed.
        clipboard.setContents(data, data);
    }

    private String createTitleForDefect(ExecutionResult execResult) {
        StringBuffer sb = new StringBuffer(1024);
        // The title is a localized template with the step name as its single argument.
        sb.append(ModuleCore.resources.get("autogen.testing.suitemon.BaselineDefectIntegration.str.4", new String[] { execResult.getStepName() }));
        return sb.toString();
    }

    /**
     * The layout is label, expected text, separator, label, actual text, separator, with one line
     * each; a null expected or actual value is appended as the text "null".
     */
    private String createDescriptionForDefect(ExecutionResult execResult) {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(ModuleCore.resources.get("autogen.testing.suitemon.BaselineDefectIntegration.str.5")).append("\n");
        sb.append(execResult.getExpected()).append("\n");
        sb.append("-----------------------").append("\n");
        sb.append(ModuleCore.resources.get("autogen.testing.suitemon.BaselineDefectIntegration.str.7")).append("\n");
        sb.append(execResult.getActual()).append("\n");
        sb.append("-----------------------").append("\n");
        return sb.toString();
    }
}
