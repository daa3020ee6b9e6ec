/*
 * Appends one delimited row of evaluated property values to a file on each execution, and first
 * writes a header row of property keys when the file is absent or empty. initialize reads the
 * settings from the step XML, and writeSubXML writes them back, leaving out any setting that
 * equals its default. execute resolves the file name against the test state and checks that the
 * file can be written. It then gets or creates a log4j logger for that name, writes any header and
 * BOM through its own stream, appends the row through the logger's file appender, and finally
 * closes the appender's file. Loggers are kept in a static map keyed by resolved file name, so
 * every instance writing the same file shares one logger.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.w3c.dom.Element;

/**
 * The annotation ties the step to its controller and editor classes and takes both icons from the
 * legacy module's resources.
 */
@Step(nameKey = "com.obvelor.lisa.utils.WritePropsNode.name", descriptionKey = "com.obvelor.lisa.utils.WritePropsNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "utilNodes", controller = "com.obvelor.lisa.utils.WritePropsNodeController", editor = "com.obvelor.lisa.utils.WritePropsNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file.lg")
public class WritePropsNode extends TestNode
  implements PropertyUser
{
  private String file = null;

  private String encoding = null;

  private boolean includeBOM = false;

  /**
   * initialize turns an empty delimiter back into this default, and writeSubXML omits the tag
   * while the delimiter equals it.
   */
  private String delim = ",";

  private LineEnd lineEnd = LineEnd.PLATFORM;

  /**
   * Ordered pairs: each key becomes a header column and each value becomes a row cell. Read it
   * through getProperties, which creates an empty list on demand.
   */
  private ParameterList properties;

  /**
   * Unused by the shown code; writes are serialized by the lock per file name in execute.
   */
  private Map<String, ReentrantLock> innerLocks = new ConcurrentHashMap<String, ReentrantLock>();
  private ReentrantLock outerLock = new ReentrantLock();
  /**
   * Static and shared by all instances: it guards the lookup-or-create on loggers so each file
   * name gets one logger and one appender.
   */
  private static Lock appendersLock = new ReentrantLock();
  private static Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Vendor  All rights reserved";

  @NonNls
  public static final String FILE_PARAM = "file";

  @NonNls
  public static final String ENCODING_PARAM = "encoding";

  @NonNls
  public static final String BOM_PARAM = "bom";

  @NonNls
  public static final String DELIM_PARAM = "delim";

  @NonNls
  public static final String LINE_END_PARAM = "lineEnd";

  @NonNls
  public static final String PROPS_PARAM = "props";

  @NonNls
  public static final String DEFAULT_DELIM = ",";

  private static final Log logger = LogFactory.getLog(WritePropsNode.class);

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The property list is deep-copied so that editing the clone's pairs does not change this
    // node; the other fields are shared as super.clone leaves them.
    WritePropsNode n = (WritePropsNode)super.clone();

    if (this.getProperties() != null) {
      n.setProperties((ParameterList)this.getProperties().clone());
    }
    return n;
  }

  @Override
  public boolean isQuietTheDefault()
  {
    return true;
  }

  @Override
  public String getTypeName(){
    return ModuleLegacy.resources.get("test.writeps.typeNameMsg", new String[0]);
  }

  public String getFile() {
    return this.file;
  }

  public void setFile(String s) {
    this.file = s;
  }

  public String getEncoding() {
    return this.encoding;
  }

  public void setEncoding(String s) {
    this.encoding = s;
  }

  public boolean isIncludeBOM() {
    return this.includeBOM;
  }

  public void setIncludeBOM(boolean includeBOM) {
    this.includeBOM = includeBOM;
  }

  public String getDelim() {
    return this.delim;
  }

  public void setDelim(String d) {
    this.delim = d;
  }

  public LineEnd getLineEnd() {
    return this.lineEnd;
  }
  
  public void setLineEnd(LineEnd le) {
    this.lineEnd = le;
  }

  public ParameterList getProperties() {
    if (this.properties == null) {
      this.properties = new ParameterList();
    }
    return this.properties;
  }

  public void setProperties(ParameterList l) {
    this.properties = l;
  }
  
  @Override
  public void execute(TestExec ts){
    // The file setting may hold property references, so each execution can resolve to a different
    // file.
    String fname = ts.parseInState(this.file);
    File f = new File(fname);
    // renaming a file onto itself fails when it is locked or not writable
    if (f.exists() && !f.renameTo(f)) {
      logger.error(new FileNotFoundException("Cannot write to the file \"" + fname + "\" because it is locked or there are insufficient permissions"));
      ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), ModuleCore.resources.get("step.WritePropsNode.file.nonwritable", new String[] { fname }));
      return;
    }
    ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), fname);

    // The default and auto charsets are swapped for a concrete implementation, because both the
    // header writer and the appender need a real charset name.
    Charset charset = StreamHelp.getCharset(this.encoding);
    if ((StreamHelp.DEFAULT_CHARSET == charset) || (StreamHelp.AUTO_CHARSET == charset)) {
      charset = StreamHelp.DEFAULT_CHARSET_IMPL;
    }

    Logger l = null;
    // Interning gives one monitor per distinct resolved name string within the JVM.
    synchronized (fname.intern()) {
    appendersLock.lock();
    try {
      l = loggers.get(fname);
      if (l == null) {
        l = createLoggerFor(fname, charset);
        loggers.put(fname, l);
      }
      else {
        // A cached logger gets the current charset again, and activateOptions reopens its file
        // with that encoding, because the previous run closed it and may have used another
        // encoding.
        LoggerFileAppender fa = (LoggerFileAppender)l.getAppender(getAppenderNameByLogName(getLogNameByFileName(fname)));
        if (fa != null) {
          fa.setEncoding(charset.name());
          fa.activateOptions();
        }
      }
    } finally {
      appendersLock.unlock();
    }
	synchronized (this) {
      // The header is written only when the file is absent or empty, so appending runs do not
      // repeat it; this check and the row write share one lock per file name.
      if (!f.exists() || f.length() <= 0L) {
        try {
          // Append mode is used so that opening the stream never truncates rows already in the
          // file.
          FileOutputStream fos = new FileOutputStream(fname, true);
          Throwable fosError = null;

          try {
            Writer out = new BufferedWriter(new OutputStreamWriter(fos, charset));
            Throwable outError = null;

            // The nested try blocks close the writer and then the stream; when the body failed,
            // close errors are attached as suppressed exceptions to the original error.
            try
            {
              // The BOM goes straight to the raw stream before the buffered writer has flushed any
              // header text, so it lands at the very start of the file.
              if (this.includeBOM) {
                StreamHelp.writeBOM(charset.name(), fos);
              }
              writeHeader(ts, fname, out);
            }catch (Throwable ex)
            {
              outError = ex;
              throw ex;
            }
            finally
            {
              if (out != null) {
                if (outError != null)
                  try {
                    out.close();
                  } catch (Throwable x2) {
                    outError.addSuppressed(x2);
                  }
                else
                  out.close();
              }
            }
          }
          catch (Throwable ex)
          {
            fosError = ex;
            throw ex;
          }
          finally {
            if (fos != null)
              if (fosError != null)
                try {
                  fos.close();
                } catch (Throwable x2) {
                  fosError.addSuppressed(x2);
                }
              else
                fos.close();
          }
        }
        catch (Exception e) {
          // A header failure only raises an error event; execution still continues to the row
          // write below.
          ts.raiseEvent(TestEvent.EVENT_ERROR, this.name, LisaException.exceptionToString(ModuleCore.resources.get("autogen.utils.WritePropsNode.str.1", new String[] { fname }), this.name, e.getMessage(), e));
        }
      }

      // The row goes through the logger's appender, not the header stream, and the exact text
      // written, line end included, becomes the step's last response.
      String line = writeRow(ts, l);
      ts.setLastResponse(line);
    }
    // The appender's file is closed after every row; the cached-logger branch above reopens it on
    // the next run.
    LoggerFileAppender fa = (LoggerFileAppender)l.getAppender(getAppenderNameByLogName(getLogNameByFileName(fname)));
    if (fa != null)
      fa.closeFiles();
    }
  }

  private String getLogNameByFileName(String fname)
  {
    // Path separators, colons and spaces become underscores, so "C:\out dir/a.csv" becomes
    // "C__out_dir_a.csv".
    String logName = fname.replace('/', '_');
    logName = logName.replace('\\', '_');
    logName = logName.replace(':', '_');
    logName = logName.replace(' ', '_');
    return logName;
  }

  private String getAppenderNameByLogName(String logName) {
    return "writeprops_appender_for_" + logName;
  }

  private Logger createLoggerFor(String fname, Charset charset)
  {
    String logName = getLogNameByFileName(fname);
    // Additivity is off so rows reach only this appender, and the INFO level lets the info call in
    // writeRow through.
    Logger l = Logger.getLogger("writeProps." + logName);
    l.setAdditivity(false);
    l.setLevel(Level.INFO);
    LoggerFileAppender fa = new LoggerFileAppender();
    fa.setFile(fname);

    fa.setName(getAppenderNameByLogName(logName));
    fa.setEncoding(charset.name());
    // The layout emits only the rendered message, with no timestamp or level, so the file receives
    // exactly the row text.
    fa.setLayout(new Layout() {
      @Override
	public String format(LoggingEvent loggingEvent) {
        return loggingEvent.getRenderedMessage();
      }

      @Override
	public boolean ignoresThrowable()
      {
        return true;
      }

      @Override
	public void activateOptions()
      {
      }
    });
    // activateOptions opens the target file; a log4j FileAppender appends by default, so existing
    // content is kept.
    fa.getLayout().activateOptions();
    fa.activateOptions();
    l.addAppender(fa);
    return l;
  }

  private void writeHeader(TestExec ts, String fname, Writer out) throws IOException
  {
    // Each key is resolved against the state and escaped for the delimiter. Keys "a" and "b" with
    // "," and LF produce "a,b\n".
    ParameterList pl = getProperties();
    Enumeration<?> e = pl.terms();
    boolean first = true;

    while (e.hasMoreElements()) {
      Parameter p = (Parameter)e.nextElement();
      if (first) first = false; else
        out.write(this.delim);
      String s = ts.parseInState(p.getKey());
      String esc = StreamHelp.getEscapedToken(s, this.delim);
      out.write(esc);
    }

    out.write(this.lineEnd.getEndText());
    out.flush();
  }

  /**
   * Builds the row from the resolved, escaped values in key order. Values "1" and "x" with "," and
   * LF produce "1,x\n", which is logged at INFO.
   */
  private String writeRow(TestExec ts, Logger logger) {
    ParameterList pl = getProperties();
    Enumeration<?> e = pl.terms();
    StringBuilder buffer = new StringBuilder();
    boolean first = true;

    while (e.hasMoreElements()) {
      Parameter p = (Parameter)e.nextElement();
      if (first) first = false; else {
        buffer.append(this.delim);
      }
      String s = ts.parseInState(p.getValue());
      String esc = StreamHelp.getEscapedToken(s, this.delim);
      buffer.append(esc);
    }

    String result = buffer.append(this.lineEnd.getEndText()).toString();
    logger.info(result);
    return result;
  }

  @Override
  public void initialize(TestCase ignored, Element e)
    throws TestDefException
  {
    // Loading fails early on a JVM older than 1.4.
    if (!Utilities.isJVMVersion14Plus()) throw new TestDefException(this.name, ModuleCore.resources.get("autogen.utils.WritePropsNode.str.2", new String[0]), null);

    this.file = XMLUtils.findChildGetItsText(e, "file");
    // A file name is required; the other settings fall back to defaults.
    if (StrUtil.isEmpty(this.file)) throw new TestDefException(this.name, ModuleCore.resources.get("autogen.utils.WritePropsNode.str.3", new String[0]), null);

    this.encoding = XMLUtils.findChildGetItsText(e, "encoding");

    // The BOM flag falls back to false.
    this.includeBOM = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, "bom"), false);

    this.delim = XMLUtils.findChildGetItsText(e, "delim");
    if (StrUtil.isEmpty(this.delim)) {
      this.delim = ",";
    }
    String text = XMLUtils.findChildGetItsText(e, "lineEnd");
    // The stored text must be an enum constant name such as CRLF, matching what writeSubXML
    // writes; any other text makes valueOf throw.
    this.lineEnd = StrUtil.isEmpty(text) ? LineEnd.PLATFORM : LineEnd.valueOf(text);

    Element pl = XMLUtils.findChildElement(e, "props");
    // A missing props element gives an empty list, which yields rows holding only a line end.
    if (pl == null) {
      this.properties = new ParameterList();
    } else
      this.properties = new ParameterList(pl);
  }

  @Override
  public void writeSubXML(PrintWriter pw)
  {
    // Optional tags are written only when they differ from the defaults that initialize applies,
    // so a save followed by a load gives the same settings.
    XMLUtils.streamTagAndChild(pw, "file", this.file);
    XMLUtils.streamTagAndChild(pw, "encoding", this.encoding);
    if (this.includeBOM)
      XMLUtils.streamTagAndChild(pw, "bom", "true");
    if (!",".equals(this.delim))
      XMLUtils.streamTagAndChild(pw, "delim", this.delim);
    if ((this.lineEnd != null) && (this.lineEnd != LineEnd.PLATFORM)) {
      XMLUtils.streamTagAndChild(pw, "lineEnd", this.lineEnd.name());
    }
    XMLUtils.streamOpenTag(pw, "props");
    getProperties().writeXML(pw, 4, false);
    XMLUtils.streamCloseTag(pw, "props");
  }

  @Override
  public void fillAllPropertiesReferenced(Collection l)
  {
    // Property references are gathered from the file name and from each key. Each non-empty value
    // is added whole; an empty value is logged as an error and skipped.
    PropertyUserUtils.fillGettersFromString(l, this.file);

    ParameterList pl = getProperties();
    for (int i = 0; i < pl.size(); ++i) {
      Parameter p = pl.get(i);
      if (StrUtil.isEmpty(p.getValue()))
        this.cat.error("Step " + this.getName() + ": Please enter a proper value for key \"" + p.getKey() + "\" ");
      else {
        PropertyUserUtils.fillGettersFromString(l, p.getKey());
        l.add(p.getValue());
      }
    }
  }

  @Override
  public void fillAllPropertiesSet(Collection l)
  {
  }

  @Override
  public String generateName()
  {
    // When a file is set, the generated name uses only its last path component, for example
    // "a.csv" for "out/a.csv".
    String generatedName = super.generateName();
    if (this.getFile() != null) {
      File f = new File(this.getFile());
      generatedName = ModuleCore.resources.get("autogen.utils.WritePropsNode.str.4", new String[] { f.getName() });
    }
    return generatedName;
  }

  /**
   * Makes FileAppender's protected closeFile callable from execute.
   */
  private class LoggerFileAppender extends FileAppender
  {
    LoggerFileAppender()
    {
    }

    public void closeFiles() {
      super.closeFile();
    }
  }

  /**
   * Each constant pairs a localized display label with the text written at the end of each line.
   * PLATFORM reads the system line separator once, when the enum is initialized.
   */
  enum LineEnd
  {
    PLATFORM(ModuleCore.resources.get("step.WritePropsNode.LineEnd.platform", new String[0]), System.getProperty("line.separator")), 
    CRLF(ModuleCore.resources.get("step.WritePropsNode.LineEnd.crlf", new String[0]), "\r\n"), 
    CR(ModuleCore.resources.get("step.WritePropsNode.LineEnd.cr", new String[0]), "\r"), 
    LF(ModuleCore.resources.get("step.WritePropsNode.LineEnd.lf", new String[0]), "\n");

    private String display;

    private String endText;

    private LineEnd(@NonNls String display, @NonNls String endText)
    {
      this.display = display;
      this.endText = endText;
    }

    String getEndText() {
      return this.endText;
    }

    /**
     * Returns the localized label for display; XML storage uses name() instead.
     */
    @Override
    public String toString() {
      return this.display;
    }
  }
}
