/*
 * Identifies one Windows performance counter by machine, category, counter and instance, and
 * carries the account used to read it. It has two constructors: one from the four names, and one
 * from an XML element. writeXML writes the child elements that the XML constructor reads back. The
 * password goes out only in encrypted form and is skipped if encryption fails. Display names are
 * built as category\counter(instance). equals and hashCode use the four names and ignore case only
 * in the machine name.
 */
package com.obvelor.util.win32.wperfmon;

import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Names one Windows performance counter: machine, performance category, counter and instance,
 * plus the account used to read it. Two counter infos are equal when they name the same counter
 * on the same machine; the account does not count. The password is written to XML encrypted.
 */
public class CounterInfo implements Serializable {

    private static final long serialVersionUID = 6120913857402118336L;

    private static final Log log = LogFactory.getLog(CounterInfo.class.getName());

    /**
     * These tag names are shared by writeXML and the Element constructor, so the two stay in step.
     */
    private static final String MACHINE_TAG = "machine";
    private static final String CATEGORY_TAG = "category";
    private static final String COUNTER_TAG = "counter";
    private static final String INSTANCE_TAG = "instance";
    private static final String USER_TAG = "user";
    private static final String DOMAIN_TAG = "domain";
    private static final String PASSWORD_ENC_TAG = "password_enc";
    private static final String PASSWORD_TAG = "password";

    private String machineName;
    private String performanceCategory;
    private String counterName;
    private String instanceName;
    private String userName;
    private String password;
    private String domain;

    /**
     * No account is set; userName, domain and password stay null until their setters are called.
     */
    public CounterInfo(String machineName, String performanceCategory, String counterName, String instanceName) {
        this.machineName = machineName;
        this.performanceCategory = performanceCategory;
        this.counterName = counterName;
        this.instanceName = instanceName;
    }

    /**
     * Reads the counter written by writeXML from the element holding it.
     */
    public CounterInfo(Element e) {
        // Reads back the children that writeXML writes, matched by the same tag constants.
        machineName = XMLUtils.findChildGetItsText(e, MACHINE_TAG);
        performanceCategory = XMLUtils.findChildGetItsText(e, CATEGORY_TAG);
        counterName = XMLUtils.findChildGetItsText(e, COUNTER_TAG);
        instanceName = XMLUtils.findChildGetItsText(e, INSTANCE_TAG);
        userName = XMLUtils.findChildGetItsText(e, USER_TAG);
        domain = XMLUtils.findChildGetItsText(e, DOMAIN_TAG);
        // The helper is given both the encrypted and the plain tag names; writeXML itself only
        // ever writes the encrypted one.
        password = XMLUtils.findEncryptedChildGetItsText(e, PASSWORD_ENC_TAG, PASSWORD_TAG);
    }

    public void writeXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, MACHINE_TAG, machineName);
        XMLUtils.streamTagAndChild(ps, CATEGORY_TAG, performanceCategory);
        XMLUtils.streamTagAndChild(ps, COUNTER_TAG, counterName);
        XMLUtils.streamTagAndChild(ps, INSTANCE_TAG, instanceName);
        XMLUtils.streamTagAndChild(ps, USER_TAG, userName);
        XMLUtils.streamTagAndChild(ps, DOMAIN_TAG, domain);
        // A null password writes no password element at all.
        if (password != null) {
            try {
                // If encryption throws, the error is logged and only the password is omitted; the
                // other elements are already written.
                XMLUtils.streamTagAndChild(ps, PASSWORD_ENC_TAG, AESCrypto.encrypt(password));
            } catch (Exception ex) {
                log.error("Unable to encrypt the perfmon password; it is not saved", ex);
            }
        }
    }

    /**
     * category\counter(instance), as perfmon shows it.
     */
    public String getShortName() {
        // For category "Processor", counter "% Processor Time" and instance "_Total", this gives
        // "Processor\% Processor Time(_Total)".
        String s = StrUtil.safeString(performanceCategory) + "\\" + StrUtil.safeString(counterName);
        // An empty instance name leaves the parentheses off.
        if (!StrUtil.isEmpty(instanceName)) {
            s += "(" + instanceName + ")";
        }
        return s;
    }

    /**
     * \\machine\category\counter(instance)
     */
    public String getLongName() {
        // Prefixes two backslashes and the machine, for example "\\host\Processor\% Processor
        // Time(_Total)".
        return "\\\\" + StrUtil.safeString(machineName) + "\\" + getShortName();
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getPerformanceCategory() {
        return performanceCategory;
    }

    public void setPerformanceCategory(String performanceCategory) {
        this.performanceCategory = performanceCategory;
    }

    public String getCounterName() {
        return counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CounterInfo)) {
            return false;
        }
        CounterInfo c = (CounterInfo) o;
        // The machine name is compared ignoring case; the category, counter and instance must
        // match exactly. The account fields are not compared.
        return StrUtil.safeString(machineName).equalsIgnoreCase(StrUtil.safeString(c.machineName))
                && StrUtil.safeEquals(performanceCategory, c.performanceCategory)
                && StrUtil.safeEquals(counterName, c.counterName)
                && StrUtil.safeEquals(instanceName, c.instanceName);
    }

    public int hashCode() {
        // The machine name is lowercased before hashing, so names that equals treats as the same
        // differing only by case also hash alike.
        return (StrUtil.safeString(machineName).toLowerCase() + "\\" + getShortName()).hashCode();
    }

    public String toString() {
        return getLongName();
    }
}
