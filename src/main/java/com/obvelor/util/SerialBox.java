package com.obvelor.util;

import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Stands in for a {@link TestCase} in a serialization stream. The test case is carried as its
 * test definition XML, compressed, and is loaded again from that XML when the stream is read.
 * What the XML doesn't hold travels beside it: the launch state (with the properties of the
 * project's configurations), the project root and the configuration in use.
 */
public final class SerialBox implements Serializable
{
   /**
    * Fixed, so streams written with this UID still read after the class changes.
    */
   private static final long serialVersionUID = 2291604215632871453L;

   private final byte[] compressedXml;
   private final LinkedHashMap<String, Object> launchState;
   private final String projectRoot;
   private final Configuration config;

   public SerialBox(TestCase tc)
   {
      // A snapshot: later changes to the test case are not carried. Everything kept here,
      // including the launch state values and the config, must itself be serializable.
      compressedXml = StrUtil.compressZlib(tc.toXMLString());
      launchState = new LinkedHashMap<String, Object>(tc.getLaunchState());
      projectRoot = tc.getProjectRoot();
      config = tc.getRealTimeConfig();
   }

   /**
    * Serialization reads back the test case, not the box.
    */
   private Object readResolve() throws ObjectStreamException
   {
      // readResolve may throw only ObjectStreamException, so every failure is wrapped with its
      // cause kept.
      try
      {
         String xml = StrUtil.decompressZlib(compressedXml);
         TestCaseDocument doc = TestCase.openTestCaseDocFromStringBuffer(xml, null);
         TestCase tc = TestCase.loadTestCase(doc, null);
         // The launch state, root and config are applied after loading, on top of what the XML
         // produced.
         tc.addToLaunchState(launchState);
         tc.setProjectRoot(projectRoot);
         tc.setRealTimeConfig(config);
         return tc;
      }
      catch (Exception e)
      {
         InvalidObjectException ioe = new InvalidObjectException("Unable to load the serialized test case: " + e.getMessage());
         ioe.initCause(e);
         throw ioe;
      }
   }
}
