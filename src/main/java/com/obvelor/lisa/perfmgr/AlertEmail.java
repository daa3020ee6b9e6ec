package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryAlert;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.JavaMail;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xpath.XPathUtilsBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hold the fields for the email alert about metric events.
 *
 */
public class AlertEmail implements Serializable
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    private static Log cat = LogFactory.getLog(AlertEmail.class.getName());

    /**
     * This static value is used if the user does not set the email "From" (the
     * one that is set in the GUI). It can be overridden with the system property
     * lisa.alert.email.emailAddr
     */
    @NonNls
    public static final String EMAIL_ADDR_KEY = "lisa.alert.email.emailAddr"; //$NON-NLS-1$

    /**
     * Read once at class load. sendMail may later replace it process-wide with an alert's own
     * "from".
     */
    public static String lisaSenderEmailAddr = System.getProperty(EMAIL_ADDR_KEY, "alerts@mailer.example"); //$NON-NLS-1$

    /**
     * System property key for the default SMTP hosts.
     */
    @NonNls
    public static final String EMAIL_HOSTS_KEY = "lisa.alert.email.defHosts"; //$NON-NLS-1$

    /**
     * System property key for the SMTP port.
     */
    @NonNls
    public static final String EMAIL_PORT_KEY = "lisa.alert.email.smtpPort"; //$NON-NLS-1$

    @NonNls
    private static final String ZERO = "0.0";

    private static final String ALERT_TAG = "AlertEmail";
    private static final String LOW_TAG = "low";
    private static final String HIGH_TAG = "high";
    private static final String HOST_TAG = "mailHost";
    private static final String EMAIL_TAG = "emailTo";
    private static final String SUBJECT_TAG = "emailSub";
    private static final String FROM_TAG = "emailFrom";
    private static final String MSG_TAG = "emailMsg";
    private static final String USER_TAG = "user";
    private static final String PASSWORD_TAG = "password";
    private static final String PASSWORD_ENC_TAG = "password_enc";
    private static final String PORT_TAG = "port";

    /** The metric */
    private String onMetric = null;
    /** The low threshold */
    private double low = 0.0;
    /** The high threshold */
    private double high = 0.0;
    /** The email sender of the message */
    private String from = null;
    /** The subject of the message */
    private String sub = null;
    /** The contents of the message */
    private String msg = null;
    /** The mail host to use to send the message from */
    private String mailHost = null;
    /** If needed, the authentication user */
    private String user = null;
    /** If needed, the authentication password */
    private String password;
    /** If needed, the alternate port */
    private String port = null;
    /** A list of addresses to send this email to */
    private List toList = null;
    /** Set once the alert has been triggered */
    private volatile boolean alreadyAlerted = false;
    /** This is the log4j Logger where we will log alerts */
    private static Logger ALERT_LOGGER = Logger.getLogger("com.obvelor.lisa.alert");

    /**
     * A single shared worker for all instances, so at most one alert mail is in progress at a
     * time.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final long serialVersionUID = 4960618141142955943L;

    /**
     * Constructs a metric bound alert.
     * @param onMetric metric bound to
     */
    public AlertEmail(String onMetric)
    {
        this.onMetric = onMetric;
        this.toList = new ArrayList();
    }

    /**
     * Constructs a metric bound alert.
     * @param onMetric metric bound to
     * @param low threshold
     * @param high threshold
     * @param sub of the message
     * @param msg of the message
     * @param from email source
     * @param mailHost to add to the message
     * @param toList A list of where to send this to
     */
    public AlertEmail(String onMetric, double low, double high, String from, String sub, String msg, String mailHost, List toList)
    {
        this.onMetric = onMetric;
        this.low = low;
        this.high = high;
        this.from = from;
        this.sub = sub;
        this.msg = msg;
        this.mailHost = mailHost;
        this.toList = toList;
    }

    /**
     * Constructs a metric bound alert.
     * @param onMetric metric bound to
     * @param low threshold
     * @param high threshold
     * @param sub of the message
     * @param msg of the message
     * @param from email source
     * @param mailHost to add to the message
     * @param toList a list of where to send this to
     * @param user  an user to use to authenticate to the mail host
     * @param password the password to use to authenticate to the mail host
     * @param port if the mail host doesn't run on the default port, specify the port value here
     */
    public AlertEmail(String onMetric, double low, double high, String from, String sub, String msg, String mailHost, List toList, String user, String password, String port)
    {
        this.onMetric = onMetric;
        this.low = low;
        this.high = high;
        this.sub = sub;
        this.from = from;
        this.msg = msg;
        this.mailHost = mailHost;
        this.toList = toList;
        this.user = user;
        this.password = password;
        // An empty or null port defaults to "25". Only this constructor applies the default; the
        // other two leave port null.
        if (StrUtil.isEmpty(port))
        {
            port = "25";
        }
        this.port = port;
    }

    /**
     * Print out the xml to the PrintWriter
     * @param ps Print writer to stream out to
     */
    public void writeXML(PrintWriter ps)
    {
        XMLUtils.streamOpenTag(ps, ALERT_TAG);
        
        XMLUtils.streamTagAndChild(ps, LOW_TAG, String.valueOf(getLow()) );
        XMLUtils.streamTagAndChild(ps, HIGH_TAG, String.valueOf(getHigh()) );
        XMLUtils.streamTagAndChild(ps, FROM_TAG, getFrom() );
        XMLUtils.streamTagAndChild(ps, SUBJECT_TAG, getSub());
        XMLUtils.streamTagAndChild(ps, MSG_TAG, getMsg() );
        XMLUtils.streamTagAndChild(ps, HOST_TAG, getMailHost() );

        XMLUtils.streamTagAndChild(ps, USER_TAG, getUser() );

        try
        {
            // The password is written only in encrypted form. If encryption fails, the
            // password_enc tag is omitted and readAlert then gets no password, so on reload the
            // alert falls back to unauthenticated sending.
            XMLUtils.streamTagAndChild(ps, PASSWORD_ENC_TAG, AESCrypto.encrypt(getPassword()) );
        }
        catch (Exception e)
        {
            AlertEmail.cat.error( "Unable to encrypt the password", e);
        }

        XMLUtils.streamTagAndChild(ps, PORT_TAG, getPort() );

        // Each recipient is written as its own emailTo element. A null toList throws
        // NullPointerException here.
        for (Iterator i = getToList().iterator(); i.hasNext();)
        {
            String to = (String)i.next();
            XMLUtils.streamTagAndChild(ps, EMAIL_TAG, to);
        }

        XMLUtils.streamCloseTag(ps, ALERT_TAG);
        ps.flush();
    }

    /**
     * Creates an alert and reads it from a DOM Element
     * @param metricName metric to bind the alert to
     * @param parent element
     * @return the alert, or null if the element has none
     * @throws TestDefException
     */
    public static AlertEmail readAlert(String metricName, Element parent) throws TestDefException
    {
        Element alertElement = XMLUtils.findChildElement(parent, ALERT_TAG);
        if (alertElement == null)
        {
            return null;
        }
        try
        {
            // A missing or empty threshold is read as 0.0 rather than failing. Non-numeric text
            // throws and is wrapped as a TestDefException.
            String t = safeDGet(XMLUtils.findChildGetItsText(alertElement, LOW_TAG));
            double lowValue = Double.parseDouble(t);
            t = safeDGet(XMLUtils.findChildGetItsText(alertElement, HIGH_TAG));
            double highValue = Double.parseDouble(t);
            String host = XMLUtils.findChildGetItsText(alertElement, HOST_TAG);
            String user = XMLUtils.findChildGetItsText(alertElement, USER_TAG);
            String password = null;
           
            try
            {
                // A decryption failure is only logged. The password stays null and the alert is
                // built without credentials.
                password = AESCrypto.decrypt(XMLUtils.findChildGetItsText(alertElement, PASSWORD_ENC_TAG));
            }
            catch(Exception e)
            {
                AlertEmail.cat.error("Unable to decrypt the password", e);
            }

            String port = XMLUtils.findChildGetItsText(alertElement, PORT_TAG);
            if (port == null)
            {
                port = "";
            }
            String sub = XMLUtils.findChildGetItsText(alertElement, SUBJECT_TAG);
            if (sub == null)
            {
                sub = "";
            }
            String from = XMLUtils.findChildGetItsText(alertElement, FROM_TAG);
            // A missing emailFrom falls back to the current static default sender, which an
            // earlier unauthenticated send may have replaced.
            if (from == null)
            {
                from = AlertEmail.lisaSenderEmailAddr;
            }
            String msg = XMLUtils.findChildGetItsText(alertElement, MSG_TAG);
            if (msg == null)
            {
                msg = "";
            }
            List toList = new ArrayList();
            List toNodes = XMLUtils.getChildNodeList(alertElement, EMAIL_TAG);
            for (Iterator i = toNodes.iterator(); i.hasNext();)
            {
                Element e = (Element)i.next();
                String to = XMLUtils.getChildText(e);
                // Empty emailTo elements are skipped, so the list may end up empty.
                if (!StrUtil.isEmpty(to))
                {
                    toList.add(to);
                }
            }
            // Credentials are kept only when both user and password are non-empty. Otherwise port
            // is dropped as well, even if it was set.
            if (StrUtil.isEmpty(user) || StrUtil.isEmpty(password) )
            {
                return new AlertEmail(metricName, lowValue, highValue, from, sub, msg, host, toList);
            }
            else
            {
                return new AlertEmail(metricName, lowValue, highValue, from, sub, msg, host, toList, user, password, port);
            }
        }
        catch (Exception ex)
        {
            throw new TestDefException(ModuleLegacy.resources.get("perfmgr.alem.badread") + " " + ex.getMessage(), ex);
        }
    }

    /**
     * Maps null or empty numeric text to "0.0" so Double.parseDouble never sees an empty string.
     */
    private static String safeDGet(String s)
    {
        if (s == null || s.length() == 0)
        {
            return ZERO;
        }
        return s;
    }

    /**
     * @return Metric bound to
     */
    public String getOnMetric()
    {
        return onMetric;
    }

    /**
     * @return Low threshold
     */
    public double getLow()
    {
        return low;
    }

    /**
     * @param low Value to be set.
     */
    public void setLow(double low)
    {
        this.low = low;
    }

    /**
     * @return High threshold
     */
    public double getHigh()
    {
        return high;
    }

    /**
     * @param high Value to be set.
     */
    public void setHigh(double high)
    {
        this.high = high;
    }

    /**
     * @return subject
     */
    public String getSub()
    {
        return sub;
    }

    /**
     * @param sub subject to be set
     */
    public void setSub(String sub)
    {
        this.sub = sub;
    }

    /**
     * Gets the email source
     * @return The email source
     */
    public String getFrom()
    {
        return from;
    }

    /**
     * Sets the email source
     * @param from email source
     */
    public void setFrom(String from)
    {
        this.from = from;
    }

    /**
     * Gets the message
     * @return the message
     */
    public String getMsg()
    {
        return msg;
    }

    /**
     * Sets the message
     * @param msg message to be set
     */
    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    /** 
     * Gets the host
     * @return the host
     */
    public String getMailHost()
    {
        return mailHost;
    }

   /**
    * Sets the mailhost to send from
    * @param mailHost to be set
    */
    public void setMailHost(String mailHost)
    {
        this.mailHost = mailHost;
    }

    /**
     * Get the user
     * @return user
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Set the user
     * @param user user to authenticate to the mail host
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * @return Get the user password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Set the user password
     * @param password to authenticate to the mail host
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return The port needed if the mail host doesn't run on the default port
     */
    public String getPort()
    {
        return port;
    }

    /**
     * Set the port to use  if the mail host doesn't run on the default port
     * @param port
     */
    public void setPort(String port)
    {
        this.port = port;
    }

   /**
    * @return List addresses to be sent to
    */
    public List getToList()
    {
        return toList;
    }

    /**
     * Set the list of addresses to send the email to.
     * @param toList List of addresses
     */
    public void setToList(List toList)
    {
        this.toList = toList;
    }

    /**
     * Maps each element to itself, giving a set-like table for JavaMail. Duplicates collapse to
     * one entry, and a null element throws NullPointerException because Hashtable rejects null
     * keys.
     */
    private static Hashtable convertListToHash(List l)
    {
        Hashtable ht = new Hashtable(l.size());
        for (Iterator i = l.iterator(); i.hasNext();)
        {
            Object o = i.next();
            ht.put(o, o);
        }
        return ht;

    }
    
    @NonNls
    public static final String CRLF = " <br>\n\r";

    private double alertValue;

    /**
     * Send the alert
     *
     * @param mc metric claimed to exceed thresholds
     * @param val observed value
     */
    @NonNls
    public void alertCheck(final MetricCollector mc, double val)
    {
        if (AlertEmail.cat.isDebugEnabled())
        {
            AlertEmail.cat.debug("Alert check for metric controller " + mc + " for value " + val);
        }

        // only alert once
        if (this.alreadyAlerted)
        {
            AlertEmail.cat.debug("Already alerted!");
            return;
        }

        // are we outside of thresholds?
        if (val >= this.low && val <= this.high)
        {
            AlertEmail.cat.debug("Value within range");
            return;
        }
        else if (!FeatureMatrix.canRaiseAlerts())
        {
            AlertEmail.cat.warn(ModuleLegacy.resources.get("perfmgr.alem.badlic"));
        }
        else
        {
            // send an email!
            // need to prepare all the variables outside the thread
            AlertEmail.cat.warn(ModuleLegacy.resources.get("perfmgr.alem.sending") + " " + getOnMetric());
            // The value is stored in a field instead of being captured by the runnable, so a later
            // alertCheck that passes the flag check can overwrite it before an earlier queued
            // runnable reads it.
            this.alertValue = val;

            final Runnable r = new Runnable()
            {
                /**
                 *  This method send the email
                 */
                @Override
                public void run()
                {
                    // A second alertCheck can queue another runnable before the first one sets the
                    // flag, because alertCheck reads the flag without locking. This re-check on
                    // the executor thread drops such duplicates, and since that executor runs one
                    // task at a time, only the first queued runnable sends.
                    if (AlertEmail.this.alreadyAlerted)
                    {
                        AlertEmail.cat.warn("Already alerted");
                        return;
                    }
                    // The flag is set before any work, so a failed send (exception, or a logged
                    // error in runOldWay) is never retried; this alert stays silent for the rest
                    // of the instance's life.
                    AlertEmail.this.alreadyAlerted = true;

                    try
                    {
                        ErrorReportGenerator gen = new ErrorReportGenerator(mc.getCoordinator());
                        gen.setXSLFilePath("com/obvelor/lisa/gui/xsl/alert-email.xsl");
                        gen.setUniqueId(mc.getCoordinator().getUniqueId());
                        // An empty report file name or empty file content falls back to the
                        // plain-text template in runOldWay.
                        String filename = gen.getReport();
                        if (StrUtil.isEmpty(filename))
                        {
                            AlertEmail.cat.warn("Could not generate alert mail from html???  - going back to the previous template");
                            runOldWay();
                            return;
                        }

                        final File f = new File(filename);
                        String html = FileUtils.readFileToString(f);
                        // The temp report is deleted after reading unless lisa.dev.keep.tmp.html
                        // is "true", which keeps it for inspection and prints its path.
                        if (Boolean.valueOf(Environment.getProperty("lisa.dev.keep.tmp.html", "false"))) //$NON-NLS-1$ //$NON-NLS-2$
                        {
                            System.out.println("Keeping temp file " + f.getCanonicalPath()); //$NON-NLS-1$
                        }
                        else
                        {
                            FileUtils.deleteQuietly(f);
                        }

                        
                        if (StrUtil.isEmpty(html))
                        {
                            AlertEmail.cat.warn("Could not generate alert mail from html???  - going back to the previous template");
                            runOldWay();
                            return;
                        }

                        final String tag = "<div class=\"bodyText\" name=\"messageBody\">";
                        int index = html.indexOf(tag);
                        // If the marker div is missing, the report HTML is mailed without the
                        // alert details; metric, range and observed value then appear only in the
                        // subject and history event.
                        if (index > -1)
                        {
                            final StringBuilder sb = new StringBuilder();

                            sb.append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.on")).append(" ").append(AlertEmail.this.onMetric).append("<P>");
                            sb.append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.acceptable.range")).append(" ").append(AlertEmail.this.low).append(ModuleLegacy.resources.get("autogen.perfmgr.AlertEmail.str.3")).append(AlertEmail.this.high).append("<P>");
                            sb.append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.observed")).append(" ").append(AlertEmail.this.alertValue).append("<P>");
                            // The user message is HTML-encoded here but appended raw in runOldWay,
                            // so markup in it renders only on the fallback path.
                            sb.append("<P>").append(StrUtil.htmlEncode(getMsg())).append("<P>");
                            try
                            {
                                // Adding the probable cause of failure
                                String fail = attemptToSummariseFailure(mc.getCoordinator());
                                if (!StrUtil.isEmpty(fail))
                                {
                                    sb.append("Probable cause of failure: " + StrUtil.htmlEncode(fail)); //$NON-NLS-1$
                                    sb.append("<P>"); //$NON-NLS-1$
                                }
                            }
                            catch(Exception ex)
                            {

                            }

                            // insert the alert details right after the message body tag
                            html = html.substring(0, index + tag.length()) + sb.toString() + html.substring(index + tag.length());
                        }

                        sendMail(mc, html);


                    }
                    catch (IOException e)
                    {
                        AlertEmail.cat.warn("Could not send mail?", e);
                    }
                    catch (MessagingException e)
                    {
                        AlertEmail.cat.warn("Could not send mail?", e);
                    }



                }



                /**
                 * This reports back a summary of the first thing that failed in the test
                 * @param coordinator run
                 * @return summary of failure
                 * @throws Exception could not do this for some reason
                 */
                private String attemptToSummariseFailure(Coordinator coordinator) throws Exception
                {
                    // look at the errors and ascertain what caused the metric to "spike" the alarm
                    List<TestEvent> fails = coordinator.getErrorEvents();
                    // Only the first error event that contains a CycleHistory document is
                    // examined. The result is the text of its first AssertFired element, so an
                    // event without one yields an empty string and the remaining events are not
                    // checked.
                    for (TestEvent te : fails)
                    {
                        String longDesc = te.getLongDesc();
                        if (!StrUtil.isEmpty(longDesc) && longDesc.indexOf("<CycleHistory>") > -1)  //$NON-NLS-1$
                        {
                            Document doc = XMLUtils.openXMLDocFromStrBuffer(longDesc);
                            XObject list = XPathUtilsBase.executeXPath("(//*[name() = 'AssertFired'])[1]", doc, XMLUtils.getPrefixToNamespaceUriMap(doc)); //$NON-NLS-1$
                            return list.toString();
                        }
                    }
                    return ""; //$NON-NLS-1$
                }

                /**
                 * Calls the email functionality the "old way"
                 */
                public void runOldWay()
                {
                    try
                    {
                        Coordinator c = mc.getCoordinator();
                        StringBuilder msg = new StringBuilder("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
                        msg.append(CRLF);
                        msg.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">").append(CRLF);
                        msg.append("<HTML><BODY>");
                        msg.append("<PRE>");
                        msg.append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.on")).append(" ").append(AlertEmail.this.onMetric).append(CRLF);
                        msg.append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.acceptable.range")).append(" ").append(AlertEmail.this.low).append(ModuleLegacy.resources.get("autogen.perfmgr.AlertEmail.str.3")).append(AlertEmail.this.high).append(CRLF);
                        msg.append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.observed")).append(" ").append(AlertEmail.this.alertValue).append(CRLF);
                        msg.append(getMsg());
                        if (c != null)
                        {
                            msg.append(CRLF);
                            msg.append(ModuleLegacy.resources.get("autogen.perfmgr.AlertEmail.str.4")).append(ModuleLegacy.resources.get("perfmgr.alert.msg.alert.detail")).append(ModuleLegacy.resources.get("autogen.perfmgr.AlertEmail.str.5"));
                            msg.append(CRLF);
                            // append any test engine failures
                            String error = c.makeMessageFromErrorEvents();
                            if (error == null)
                            {
                                error = "";
                            }
                            // When the error text holds an embedded XML document that doesn't
                            // already look like XML overall, the text before "<?xml " goes in
                            // unchanged and only the XML tail is pretty-printed and encoded.
                            int indexOf = error.indexOf("<?xml ");
                            if (XMLUtils.looksMoreLikeXMLThanHTML(error) || indexOf <= -1)
                            {
                                // nothing to do here
                            }
                            else
                            {
                                // needs to be split
                                String firstPart = error.substring(0, indexOf);
                                String secondPart = error.substring(indexOf);
                                msg.append(firstPart);
                                msg.append(CRLF); //$NON-NLS-1$ //$NON-NLS-2$
                                error = secondPart;

                            }
                            msg.append("<CODE>");
                            String pretty = XMLUtils.formatAsXMLIfItLooksLikeXML(error);
                            String enc = XMLUtils.encodeString(pretty);
                            msg.append(enc);
                            msg.append("</CODE>");
                            // just in case
                            msg.append(CRLF).append(CRLF);
                        }
                        msg.append("</PRE>");
                        msg.append("</BODY></HTML>");
                        String body = msg.toString();
                        AlertEmail.cat.info("Invoking mailer to send email alert to " + AlertEmail.this.toList);
                        sendMail(mc, body);

                        // Redundant with the flag already set in run(). It is reached only when
                        // the send succeeds.
                        AlertEmail.this.alreadyAlerted = true;
                    }
                    catch (MessagingException ex)
                    {
                        AlertEmail.cat.error(ModuleLegacy.resources.get("perfmgr.alem.badsend") + " " + ex.getMessage(), ex);
                    }
                    catch (IOException ex)
                    {
                        AlertEmail.cat.error(ModuleLegacy.resources.get("perfmgr.alem.badsend") + " " + ex.getMessage(), ex);
                    }
                }


                private void sendMail(final MetricCollector mc, String body) throws RemoteException, MessagingException, IOException
                {
                    // subject should contain user's subject and the run name
                    final StringBuilder sub = new StringBuilder();
                    sub.append(ModuleLegacy.resources.get("perfmgr.alert.subject"));
                    final Coordinator c = mc.getCoordinator();
                    if (c != null)
                    {
                        sub.append(c.getRunName());
                    }
                    sub.append(" ").append(AlertEmail.this.onMetric).append(": ");
                    sub.append(getSub());

                    JavaMail jm;
                    // The authenticated constructor is used only when user, password and port are
                    // all non-null. readAlert leaves them null unless both user and password are
                    // non-empty, so a partial set of credentials falls back to the unauthenticated
                    // host.
                    if ((getUser() != null) && (getPassword() != null) && (getPort() != null) )
                    {
                        jm = new JavaMail(getMailHost(), getUser(), getPassword(), getPort());
                    }
                    else
                    {
                        jm = new JavaMail(getMailHost());

                        if (!StrUtil.isEmpty(AlertEmail.this.from))
                        {
                            // Without authentication, a non-empty per-alert "from" overwrites the
                            // static default sender for every AlertEmail in the JVM, and that
                            // value stays in place after this send.
                            AlertEmail.lisaSenderEmailAddr = AlertEmail.this.from;
                        }
                    }
                    jm.setType("text/html; charset=utf-8"); //$NON-NLS-1$
                    if (c != null)
                    {
                        // fire history alert
                        MetricHistoryAlert mha = new MetricHistoryAlert(c.getUniqueId(),
                                mc.getMetricHelpString(), Double.valueOf(AlertEmail.this.low),
                                Double.valueOf(AlertEmail.this.high), Double.valueOf(AlertEmail.this.alertValue));
                        // The history event is fired before the mail is sent, so it is recorded
                        // even when sending then fails.
                        TestEvent te = new HistoryEvent("Metric", null, TestEvent.EVENT_METRICALERT, mha.getStagingId(), mha); //$NON-NLS-1$
                        
                        c.fireTestEvent(te);
                    }
                    AlertEmail.cat.info("About to send email to " + AlertEmail.this.toList);
                    AlertEmail.cat.debug(body); //$NON-NLS-1$


                    // The sender and reply address are always the static default, never the
                    // instance's own "from" field directly. Recipients go in as a Hashtable, so
                    // duplicate addresses collapse to one key and the send order is not kept.
                    jm.sendMessage(AlertEmail.convertListToHash(AlertEmail.this.toList), 
                            AlertEmail.lisaSenderEmailAddr, 
                            AlertEmail.lisaSenderEmailAddr,
                            sub.toString(), 
                            body);

                    ALERT_LOGGER.info(body);
                }
            };


            // app ids 4 and 5 send synchronously, all others on the background executor
            final int app = Environment.getAppId();
            // Apps 4 and 5 run the send on the caller's thread, so alertCheck blocks until the
            // mail is out; all other apps queue it on the shared single-thread executor, so sends
            // from every instance run one at a time in submit order.
            if( (app== 4) || (app== 5))
            {
                r.run();
            }
            else
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            r.run();
                        }
                        catch (RuntimeException e)
                        {
                            AlertEmail.cat.error(ModuleLegacy.resources.get("perfmgr.alem.badsend") + " " + e.getMessage(), e);
                        }
                    }
                });
            }


        }
    }

}
