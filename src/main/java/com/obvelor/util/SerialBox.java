package com.obvelor.util;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Stands in for a {@link TestCase} in a serialization stream. The test case is carried as its
 * test definition XML, compressed, and is loaded again from that XML when the stream is read.
 */
public final class SerialBox implements Serializable
{
   private static final long serialVersionUID = 2291604215632871453L;

   private final byte[] compressedXml;

   public SerialBox(TestCase tc)
   {
      compressedXml = StrUtil.compressZlib(tc.toXMLString());
   }

   /**
    * Serialization reads back the test case, not the box.
    */
   private Object readResolve() throws ObjectStreamException
   {
      try
      {
         String xml = StrUtil.decompressZlib(compressedXml);
         TestCaseDocument doc = TestCase.openTestCaseDocFromStringBuffer(xml, null);
         return TestCase.loadTestCase(doc, null);
      }
      catch (Exception e)
      {
         InvalidObjectException ioe = new InvalidObjectException("Unable to load the serialized test case: " + e.getMessage());
         ioe.initCause(e);
         throw ioe;
      }
   }
}
