package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Subclasses our super class and adds a few params.
 *
 */
@SuppressWarnings({"serial"})
public abstract class LisaIntFilterExt extends LisaIntFilterBase
{
  // The logger name differs from the class name; log configuration has to use this string.
  private static Category cat = Category.getInstance("com.obvelor.lisaint.LisaIntFilterBaseExt");

  /**
   * Name of the "send header" param.
   */
  public static final String SEND_HEADER_KEY="sendHeader";
  public static final String FORCE_GC_KEY = "forceGC";
  public static final String ALLOW_EXCEPTION_TO_FAIL_KEY = "allowExceptionToFail";
  public static final String LOGGER_NAME_KEY = "logger";
  public static final String LOG_LEVEL_KEY = "logLevel";

  // Boxed fields go to String.valueOf in getParameters, so each default shows as "true" or
  // "false".
  private Boolean enableIntegration = Boolean.TRUE;
  private Boolean forceGC = Boolean.FALSE;
  private Boolean allowExceptionToFail = Boolean.TRUE;
  @NonNls
  private String logLevel = "INFO";
  private String loggerName ="";
  @NonNls
  protected static final String[] levels = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

  /**
   * Return the parameters of this filter.
   * @return parms of this guy.
   */
  @Override
  public ParameterList getParameters()
  {
    ParameterList p = new ParameterList();
    p.addAll(super.getParameters());
    // Only the parameters are listed here; initialize only calls the parent, so none of these
    // values is read from the filter XML.
    p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.sendHdr"), SEND_HEADER_KEY, String.valueOf(enableIntegration), Boolean.class));
    p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.forceGC"), FORCE_GC_KEY, String.valueOf(forceGC), Boolean.class));
    p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.failOnException"), ALLOW_EXCEPTION_TO_FAIL_KEY, String.valueOf(allowExceptionToFail), Boolean.class));
    p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.logLevel"), LOG_LEVEL_KEY, logLevel, levels));
    p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.loggerName"), LOGGER_NAME_KEY,loggerName, String.class));
    return p;
  }


  /**
   * Initialize from the filter's config element.
   * @param e The element that holds the config for this guy.
   */
  @Override
  public void initialize(Element e) throws TestDefException
  {
    super.initialize(e);
  }

  /**
   * Get the rule.
   * @return the rule.
   */
  public Boolean isIntegrationEnabled()
  {
    return enableIntegration;
  }

  /**
   * Set the filter rule.
   * @param useIntegrationHeader the rule.
   */
  public void setIntegrationEnabled(boolean useIntegrationHeader)
  {
    // The parameter name mentions a header, but this setter controls the value listed under the
    // "sendHeader" key.
    this.enableIntegration = useIntegrationHeader;
  }

  /**
   * Return the option for System.gc().
   * @return the option to force a GC during Lisa's runs.
   */
  public Boolean isForceGC()
  {
    return forceGC;
  }

  /**
   * Set the option to force a GC during Lisa's runs.
   * @param forceGC value to set forcing a GC during Lisa's runs.
   */
  public void setForceGC(boolean forceGC)
  {
    this.forceGC = forceGC;
  }

  /**
   * Return whether to allow an exception in Lisa to cause a test to fail or not.
   * @return value to force a test to fail if an exception occurs or not.
   */
  public Boolean isFailTestOnLoggedException()
  {
    return allowExceptionToFail;
  }

  /**
   * Set the setting to allow an exception in Lisa's log to cause a test to fail or not.
   * @param allowExceptionToFail setting for test to fail on exception or not.
   */
  public void setFailTestOnLoggedException(boolean allowExceptionToFail)
  {
    this.allowExceptionToFail = allowExceptionToFail;
  }

  /**
   * Get the logger name.
   * @return the logger name.
   */
  public String getLoggerName()
  {
    return loggerName;
  }

  /**
   * Set the logger name.
   * @param loggerName the logger name.
   */
  public void setLoggerName(String loggerName)
  {
    this.loggerName = loggerName;
  }

  /**
   * Get the logger level.
   * @return level .
   */
  public String getLogLevel()
  {
    return logLevel;
  }

  /**
   * Set the logger level.
   * @param logLevel e.g. DEBUG
   */
  public void setLogLevel(String logLevel)
  {
    this.logLevel = logLevel;
  }


  @Override
  public String toString()
  {
    return "LisaIntFilterExt{" +
            "sendHeader=" + enableIntegration +
            ", forceGC=" + forceGC +
            ", allowExceptionToFail=" + allowExceptionToFail +
            ", logLevel='" + logLevel + '\'' +
            ", loggerName='" + loggerName + '\'' +
            '}';
  }

  /**
   * Does nothing.
   * @param args ignored.
   */
  public static void main(String[] args)
  {

  }
}
