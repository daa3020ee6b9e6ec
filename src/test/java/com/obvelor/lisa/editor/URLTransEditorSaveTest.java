package com.obvelor.lisa.editor;

import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.URLTransBase;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Assume;
import org.junit.Test;

/**
 * The HTTP step's editor, without a window: the step of a .tst is shown in its editor, the host,
 * the path and the SSL tab are edited, the editor saves, and the test case written the way the
 * workstation saves it and opened again holds the edits. The editor's tables need a display (as
 * under Xvfb); without one the test is skipped.
 */
public class URLTransEditorSaveTest {

    @Test
    public void editsOfTheHttpStepAreSavedAndReopened() throws Exception {
        Assume.assumeFalse("the editor needs a display", GraphicsEnvironment.isHeadless());
        String tst = new File(getClass().getResource("/com/obvelor/lisa/steps/http.tst").toURI()).getPath();
        TestCaseInfo info;
        try (InputStream in = new FileInputStream(tst)) {
            info = open(in, tst);
        }
        URLTransEditor ed = (URLTransEditor) info.findNode("greet").getEditor();
        ed.display();
        ed.hostCB.setText("shop.example");
        ed.fileCB.setText("/cart");
        ((SSLInfoEditorBase) ed.tabs.getComponentAt(3)).display(new SSLInfo("{{LISA_HOME}}client.jks", "storepw", "keypw", "me"));
        ed.save();

        StringWriter saved = new StringWriter();
        info.writeXML(new PrintWriter(saved, true));
        TestCase tc = TestCaseInfo.createTestCase(new ByteArrayInputStream(saved.toString().getBytes(StandardCharsets.UTF_8)), tst,
                TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE));
        URLTransBase run = (URLTransBase) tc.getNode("greet");
        TestNodeInfo step = TestCaseInfo.createTestCaseInfo(tc).findNode("greet");

        assertEquals("http://shop.example:{{port}}/cart?lang=en", run.getURL());
        assertEquals("me", run.getSslInfo().getAlias());
        assertEquals("storepw", run.getSslInfo().getKeystorePassword());
        URLTransEditor again = (URLTransEditor) step.getEditor();
        again.display();
        assertEquals("shop.example", again.hostCB.getText());
        assertEquals("{{LISA_HOME}}client.jks", ((SSLInfoEditorBase) again.tabs.getComponentAt(3)).getSSLInfo().getKeystorePath());
    }

    private static TestCaseInfo open(InputStream in, String tst) throws Exception {
        TestCase tc = TestCaseInfo.createTestCase(in, tst, TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE));
        return TestCaseInfo.createTestCaseInfo(tc);
    }
}
