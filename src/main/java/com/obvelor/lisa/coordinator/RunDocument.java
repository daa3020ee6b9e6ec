/*
 * Loads a run document either from a path or from an already parsed DOM, with the extension
 * defaulting to ".stg". It records the document path and later adds it to a launch state. The
 * stagingDoc field is assigned only in calculate, so until calculate runs it stays null.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaDocument;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RunDocument extends LisaDocument {
  
  private static final long serialVersionUID = -5078364847276194862L;
  
  protected static Log cat=LogFactory.getLog("com.obvelor.lisa.coordinator.RunDocument");
  
  private String stagingDoc;
  
  protected RunDocument() {
  }
  
  public RunDocument(String pathToDoc) throws IOException, SAXException {
    this(pathToDoc, ".stg");
  }
  
  public RunDocument(String pathToDoc, String extension) throws IOException, SAXException {
    super(pathToDoc, extension);
  }
  
  public RunDocument(Document doc, String pathToDoc) {
    this(doc, pathToDoc, ".stg");
  }
  
  public RunDocument(Document doc, String pathToDoc, String extension) {
    super(doc, pathToDoc, extension);
  }
  
  @Override
  protected void calculate(String pathToDoc, String extension) {
    super.calculate(pathToDoc, extension);
    
    this.stagingDoc = pathToDoc;
  }
  
  @Override
  public void addSourceInfoToLaunchState(Map<String, Object> launchState) {
    super.addSourceInfoToLaunchState(launchState);
    
    // This runs after the superclass has added its entries, so STAGING_DOC replaces any value the
    // superclass stored under that key.
    launchState.put("STAGING_DOC", stagingDoc);
  }
  
}
