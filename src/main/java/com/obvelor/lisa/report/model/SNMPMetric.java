/*
 * Extends Metric with the settings of an SNMP walk: agent host, starting OID, display name,
 * community, port and a version-1 flag. The full constructor hands the collector and rates to
 * Metric, then sends the four strings through their setters so each one passes
 * enforceColumnLength, while the port and the flag are boxed directly. equals and hashCode layer
 * these six fields on top of Metric's own comparison.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.SNMPCollector;

import org.apache.log4j.Logger;

/**
 * A metric collected from an SNMP agent.
 *
 */
public class SNMPMetric extends Metric {

  /**
   * Logger and resource-bundle column labels are handed to enforceColumnLength; the host and name
   * labels reuse keys defined for Report and ReportProperty.
   */
  private static final Logger LOG = 
		 Logger.getLogger(SNMPMetric.class.getName());
  private static final String HOST_NAME = 
		 ModuleLegacy.resources.get("autogen.report.model.Report.str.1");
  private static final String START_OID_NAME = 
		 ModuleLegacy.resources.get("autogen.report.model.SNMPMetric.str.0");
  private static final String NAME_NAME = 
		 ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0");
  private static final String COMMUNITY_NAME = 
		 ModuleLegacy.resources.get("autogen.report.model.SNMPMetric.str.1");

  /*
   * The host which the SNMP server is listening on
   */
  private String host;

  /*
   * The starting OID to begin walking from
   */
  private String startOid;

  /*
   * The friendly name of the OID walk
   */
  private String name;

  /*
   * The SNMP community name
   */
  private String community;

  /*
   * The SNMP port to connect to on the host
   */
  private Integer port;

  /*
   * Whether to use SNMP version 1
   */
  private Boolean v1Attr;

  public SNMPMetric() {
  }

  /**
   * Passes the collector and rates to Metric and leaves every SNMP field null.
   */
  public SNMPMetric(SNMPCollector mc,
                    int sampleRate,
                    int intervalRate) {
    super(mc, sampleRate, intervalRate);
  }


  public SNMPMetric(SNMPCollector mc,
                    int sampleRate,
                    int intervalRate,
                    String host,
                    String startOid,
                    String name,
                    String community,
                    int port,
                    boolean v1Attr) {
    super(mc, sampleRate, intervalRate);
    // Strings go through their setters so enforceColumnLength checks each one; port and the
    // version flag are boxed directly without any check.
    setHost(host);
    setStartOID(startOid);
    setName(name);
    setCommunity(community);
    this.port = new Integer(port);
    this.v1Attr = new Boolean(v1Attr);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = enforceColumnLength(LOG, SNMPMetric.class, HOST_NAME, host);
  }

  public String getStartOID() {
    return startOid;
  }

  public void setStartOID(String startOid) {
    this.startOid = enforceColumnLength(LOG, SNMPMetric.class, START_OID_NAME, startOid);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = enforceColumnLength(LOG, SNMPMetric.class, NAME_NAME, name);
  }

  public String getCommunity() {
    return community;
  }

  public void setCommunity(String community) {
    this.community = enforceColumnLength(LOG, SNMPMetric.class, COMMUNITY_NAME, community);
  }

  public Integer getPort() {
    return port;
  }

  /**
   * Accepts null, unlike the full constructor, which always stores a boxed value.
   */
  public void setPort(Integer port) {
    this.port = port;
  }

  /**
   * The Boolean wrapper may be null when it is set through setV1attr or left unset by the shorter
   * constructors.
   */
  public Boolean getV1attr() {
    return v1Attr;
  }

  public void setV1attr(Boolean v1Attr) {
    this.v1Attr = v1Attr;
  }

  /**
   * Requires the exact same class, then Metric's own equality, then all six SNMP fields, with null
   * equal only to null.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    final SNMPMetric that = (SNMPMetric) o;

    if (community != null ? !community.equals(that.community) : that.community != null) return false;
    if (host != null ? !host.equals(that.host) : that.host != null) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (port != null ? !port.equals(that.port) : that.port != null) return false;
    if (startOid != null ? !startOid.equals(that.startOid) : that.startOid != null) return false;
    if (v1Attr != null ? !v1Attr.equals(that.v1Attr) : that.v1Attr != null) return false;

    return true;
  }

  /**
   * Starts from Metric's hash and folds in the same six fields as equals, using multiplier 29 and
   * 0 for null, so equal metrics get equal hashes.
   */
  public int hashCode() {
    int result;
    result = super.hashCode();
    result = 29 * result + (host != null ? host.hashCode() : 0);
    result = 29 * result + (startOid != null ? startOid.hashCode() : 0);
    result = 29 * result + (name != null ? name.hashCode() : 0);
    result = 29 * result + (community != null ? community.hashCode() : 0);
    result = 29 * result + (port != null ? port.hashCode() : 0);
    result = 29 * result + (v1Attr != null ? v1Attr.hashCode() : 0);
    return result;
  }
}
