/*
 * Stores how a metric was read from a Unix host: the host, the user, the private key file, the
 * command run and the metric taken from its output, on top of the common Metric fields. The
 * constructor hands the collector and the rates to Metric, then sets each string through its
 * setter. Every one of them passes through enforceColumnLength and is held to 255 characters, with
 * a warning logged when a string is cut. All five strings join equals and hashCode after the
 * inherited fields, and the class check keeps a UnixMetric from equalling another Metric subclass.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;

import org.apache.log4j.Logger;

/**
 * A metric read by running a command on a Unix host over SSH. The password the collector logs in
 * with is not kept in the report.
 */
public class UnixMetric extends Metric {

  private static final Logger LOG = Logger.getLogger(UnixMetric.class.getName());

  /**
   * These are display labels for the truncation warning; the host and user labels are read from
   * keys under the Report resource prefix.
   */
  private static final String HOST_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.1");
  private static final String USER_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.2");
  private static final String KEY_FILE_NAME = ModuleLegacy.resources.get("autogen.stats.UnixMetric.str.0");
  private static final String COMMAND_NAME = ModuleLegacy.resources.get("autogen.stats.UnixMetric.str.1");
  private static final String METRIC_NAME = ModuleLegacy.resources.get("autogen.stats.UnixMetric.str.2");

  /*
   * The host the command runs on
   */
  private String host;

  /*
   * The user logged in as
   */
  private String user;

  /*
   * The private key file used instead of the password, if any
   */
  private String privateKeyFile;

  /*
   * The command run
   */
  private String command;

  /*
   * The metric read from the command output
   */
  private String metric;

  public UnixMetric() {
  }

  /**
   * A null string, such as privateKeyFile when none is used, is stored as null, and equals counts
   * it equal only to another null.
   */
  public UnixMetric(UnixMetricCollector mc,
                    int sampleRate,
                    int intervalRate,
                    String host,
                    String password,
                    String user,
                    String privateKeyFile,
                    String command,
                    String metric) {
    super(mc, sampleRate, intervalRate);
    setHost(host);
    setUser(user);
    setPrivateKeyFile(privateKeyFile);
    setCommand(command);
    setMetric(metric);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = enforceColumnLength(LOG, UnixMetric.class, HOST_NAME, host);
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = enforceColumnLength(LOG, UnixMetric.class, USER_NAME, user);
  }

  public String getPrivateKeyFile() {
    return privateKeyFile;
  }

  /**
   * A key file path over 255 characters keeps its first 255 characters and logs a warning under
   * KEY_FILE_NAME.
   */
  public void setPrivateKeyFile(String privateKeyFile) {
    this.privateKeyFile = enforceColumnLength(LOG, UnixMetric.class, KEY_FILE_NAME, privateKeyFile);
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = enforceColumnLength(LOG, UnixMetric.class, COMMAND_NAME, command);
  }

  public void setMetric(String metric) {
    this.metric = enforceColumnLength(LOG, UnixMetric.class, METRIC_NAME, metric);
  }

  /**
   * The inherited fields are compared first through super.equals.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    // By this point super.equals has checked type, name, description, value type and both rates,
    // so only the Unix-specific strings remain.
    if (!super.equals(o)) return false;

    final UnixMetric that = (UnixMetric) o;

    if (host != null ? !host.equals(that.host) : that.host != null) return false;
    if (user != null ? !user.equals(that.user) : that.user != null) return false;
    if (privateKeyFile != null ? !privateKeyFile.equals(that.privateKeyFile) : that.privateKeyFile != null) return false;
    if (command != null ? !command.equals(that.command) : that.command != null) return false;
    if (metric != null ? !metric.equals(that.metric) : that.metric != null) return false;

    return true;
  }

  public int hashCode() {
    int result;
    // Starting from the Metric hash keeps hashCode consistent with equals, which also compares the
    // inherited fields first.
    result = super.hashCode();
    result = 29 * result + (host != null ? host.hashCode() : 0);
    result = 29 * result + (user != null ? user.hashCode() : 0);
    result = 29 * result + (privateKeyFile != null ? privateKeyFile.hashCode() : 0);
    result = 29 * result + (command != null ? command.hashCode() : 0);
    result = 29 * result + (metric != null ? metric.hashCode() : 0);
    return result;
  }
}
