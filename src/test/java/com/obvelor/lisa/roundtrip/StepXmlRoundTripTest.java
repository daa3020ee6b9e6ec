package com.obvelor.lisa.roundtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse;
import com.obvelor.lisa.test.CustJavaNode;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.utils.ChecksumNode;
import com.obvelor.lisa.utils.FileSystemSnapshot;
import com.obvelor.util.XMLUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * A test case travels to a coordinator or simulator server as the XML TestCase.writeXML writes
 * (SerialBox), and is read back there with loadTestCase: each step's settings must survive the
 * trip, or the test fails to stage or runs with other settings there.
 */
public class StepXmlRoundTripTest {

    private static TestCase load(String xml) throws Exception {
        return TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, null), null);
    }

    @Test
    public void stepSettingsSurviveWritingAndReadingTheTestCase() throws Exception {
        String tst;
        try (InputStream in = getClass().getResourceAsStream("steps.tst")) {
            tst = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        TestCase back = load(load(tst).toXMLString());

        FileNode file = (FileNode) back.getNode("file");
        assertEquals("{{dir}}/in.bin", file.getLocation());
        assertEquals("content", file.getPropKey());
        assertTrue(file.isBinary());
        assertTrue(file.isCache());
        assertEquals("UTF-16", file.getCharset().name());
        assertEquals("fail", file.getOnError());

        ChecksumNode sum = (ChecksumNode) back.getNode("checksum");
        assertEquals("{{dir}}/in.txt", sum.getLocation());
        assertEquals("sum", sum.getPropKey());

        assertEquals("content", ((NodeConvertPropToLastResponse) back.getNode("convert")).getPropKey());

        FileSystemSnapshot snap = (FileSystemSnapshot) back.getNode("snapshot");
        assertEquals("{{dir}}", snap.getLocation());
        assertEquals("fail", snap.getOnError());

        CustJavaNode custom = (CustJavaNode) back.getNode("custom");
        assertEquals("com.obvelor.lisa.files.SampleCustJavaNode", custom.getClassName());
        assertEquals("{{user}}", custom.getParameters().getParameterValue("user"));

        // settings with no getter: the step's and the assertion's own XML, written once more
        String again = back.toXMLString();
        assertTrue(again, again.contains("<recursive>true</recursive>") && again.contains("<size>true</size>")
                && again.contains("<date>true</date>"));
        assertTrue(again, again.contains("<onErrorNode>fail</onErrorNode>"));
    }

    @Test
    public void anAssetPropertyWithXmlCharactersReadsBackUnchanged() throws Exception {
        StringWriter xml = new StringWriter();
        PrintWriter pw = new PrintWriter(xml);
        pw.print("<Props>");
        AssetUtils.streamXmlProp(pw, "q", "a<b & c");
        pw.print("</Props>");
        pw.flush();
        Map<String, Object> back = new HashMap<String, Object>();
        AssetUtils.readXmlProperties(XMLUtils.openXMLDocFromStrBuffer(xml.toString()).getDocumentElement(), back);
        assertEquals("a<b & c", back.get("q"));
    }

    /** A stored asset file whose doctype names a DTD that is not at hand quick parses, as its full load does. */
    @Test
    public void anAssetFileWithADoctypeQuickParses() throws Exception {
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE Asset SYSTEM \"asset.dtd\">"
                + "<Asset><AssetInfo type=\"t\"><name>orders</name></AssetInfo></Asset>";
        AssetInfo info = AssetInfo.quickParse(xml.getBytes(StandardCharsets.UTF_8));
        assertNotNull(info);
        assertEquals("orders", info.getName());
    }
}
