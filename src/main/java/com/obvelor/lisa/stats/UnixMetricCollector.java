package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.stats.unix.model.UnixMetricModel;
import com.obvelor.lisa.stats.unix.model.UnixMetricSetModel;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This metric collector executes a shell command on a UNIX system and then parses the VT100 
 * formatted output for a user supplied metric value.
 * 
 * Using the shell, just run your command, and piece through the output until you find the
 * metric you want to collect.  You can tweak the output by modifying your command line.  
 * For example, perhaps the command scrolls a timestamp off the screen using the 80 column
 * width that is default for VT100 and newer terminals.  Simply remove the offending stat.<br/><br/>
 * 
 * Every desired metric must invoke a new instance of this collector.<br/><br/>
 * 
 * The way UnixMetricCollector works is that the tool connects to the target system over ssh, executes
 * the command, ignores any output lines you tell it to, and then tells it where to 
 * find the metric that you want to collect.  Unless the collector runs continuously, the remainder
 * of the lines will be ignored and the ssh session is closed.<br/>
 * <b>How metric value is determined</b><br/>
 * The characters of the line from start (inclusive) to end (exclusive, truncated at the line length)
 * are interpreted as your metric.
 * 
 * <pre>
 *    iostat
 *    
 *    avg-cpu:  %user   %nice %system %iowait  %steal   %idle
 *               0.11    0.00    0.11    0.13    0.00   99.65
 *    
 *    Device:            tps   Blk_read/s   Blk_wrtn/s   Blk_read   Blk_wrtn
 *    sda               2.48         0.00         0.09       1312      93968
 *    sda1              2.46         0.00         0.09       1146      93896
 *    sda2              0.00         0.00         0.00          4          8
 *    sda3              0.01         0.00         0.00          3         64
 *    
 *  For the line "           0.05    0.02    0.05    0.06    0.00   99.82"
 *  you would use start=9, end=15, which gives "  0.05" and is parsed as 0.05.
 * </pre>
 * 
 * To determine the start/end position, count the exact number of characters from the beginning of the line to the metric.<br/>
 * REMEMBER HOW longs spaces are interpreted. Whether start points to start of space or the end. 
 * 
 * <br/><br/>
 * <b>Examples</b><br/><br/>
 * Note: There are several metrics that are output by the unix "top" command 
 * (or perhaps your equivalent).  Each of them needs its own collector with the same host,
 * user, password, and ignore line count, but with its own metric name and offsets.<br/><br/>
 * 
 * <code>
 * top -b<br/>
 * top - 16:26:01 up 2 days,  2:05,  1 user,  load average: 3.27, 3.68, 3.93<br/>
 * Tasks: 193 total,   1 running, 192 sleeping,   0 stopped,   0 zombie<br/>
 * Cpu(s):  1.1%us,  2.4%sy,  0.2%ni, 93.9%id,  0.0%wa,  0.0%hi,  0.4%si,  1.9%st<br/>
 * Mem:   8184516k total,  8135244k used,    49272k free,    46608k buffers<br/>
 *     Swap:  6291448k total,    11636k used,  6279812k free,  5767392k cached<br/>
 * </code>
 * <br/><br/>
 * 
 * The top command does not produce exactly 80 characters in a line, so make sure you find out where your 
 * start/end offsets lie.  If the start offset lies beyond the line length a ParseException is thrown.
 *
 */
public class UnixMetricCollector extends MetricCollector implements Serializable {
	static private Log log = LogFactory.getLog("com.obvelor.lisa.stats.UnixMetricCollector");
	
	private static final long serialVersionUID = 7526472295622776147L;

	@NonNls
	public static final String NAME_ATTR = "name";
	@NonNls
	public static final String COMMAND_ATTR = "command";
	@NonNls
	public static final String DESCRIPTION_ATTR = "description";
	@NonNls
	public static final String IGNORE_LINE_COUNT_ATTR = "ignorelinecount";
	@NonNls
	public static final String IGNORE_TOKEN_LIST_ATTR = "ignoretokenlist";
	@NonNls
	public static final String METRIC_NAME_ATTR = "metric";
	@NonNls
	public static final String METRIC_TO_OFFSET_ATTR = "start";
	@NonNls
	public static final String METRIC_END_OFFSET_ATTR = "end";
	@NonNls
	public static final String METRIC_GAUGE_ATTR = "gauge";
	@NonNls
	public static final String DECIMAL_PLACES_ATTR = "decimalplaces";
	@NonNls
	public static final String HOST_ATTR = "host";
	@NonNls
	public static final String HOST_USER = "user";
	@NonNls
	public static final String HOST_PASSWORD = "password";
	@NonNls
	public static final String HOST_PRIVATEKEYFILE = "privateKeyFile";
	@NonNls
	public static final String TOKENIZE = "useTokens";
	@NonNls
	public static final String TOKEN_DELIM = "tokenDelimeters";
	@NonNls
	public static final String TOKEN_INDEX = "tokenIndex";
	@NonNls
	public static final String CONTINOUS = "continous";
	

	public static final int DEFAULT_IGNORE_LINE_COUNT = 3;

	private static final AtomicInteger COLLECTOR_ID = new AtomicInteger(0);
	
	private String m_name;
	private String m_command;
	private String m_metric;
	private String m_host;
	private String m_user;
	private String m_password;
	private String m_privateKeyFile;
	private int m_ignoreLineCount;
	private String[] m_ignoreTokens;
	private int m_startOffset;
	
	private int m_endOffset;
	private int m_decimalPlaces;
	private boolean m_gauge;
	private String m_description;
	
	private Number latestValueParsed = 0;
	
	private boolean m_useTokens;             // split a line by tokens and skip the first ignoreLineCount lines
	private String m_tokenSeparator;         // when splitting, what are the separators that identify different tokens, if None then use any white space
	private int m_tokenIndex; // after splitting, get the token up at index tokenIndex
	
	private boolean m_continous = false;  //need run command in the background and not to change the channel
	private boolean m_finish = false;
	private transient Thread collectorThread = null;
	
	public UnixMetricCollector() {}
	
	public UnixMetricCollector(UnixMetricSetModel setModel, UnixMetricModel model) {
		if (log.isDebugEnabled()) {
			log.debug("setModel->"+setModel);
			log.debug("model->"+model);
		}
		init(model.getCmdName(), model.getCommandLine(), setModel.getHost(), setModel.getUname(), setModel.getPassword(), setModel.getPrivateKeyFile(), model.getIgnoreLineCount(), model.getIgnoreTokenList(),
				model.getName(), model.getStartOffset(), model.getEndOffset(), model.isGauge(), model.getDecimalPlaces(), model.getDescription(), model.isUseTokenizer(),
				model.getTokenDelimeter(), model.getTokenIndex(), model.isContinous());
	}

	public UnixMetricCollector(String metric) { 
		m_metric = safeGet(metric); 
	}

	@Override
	public int getValueType() {
		return super.getValueType();
	}
	
	@Override
	public Metric createReportMetric(int sampleRate, int intervalSize) {
		return new UnixMetric(this, sampleRate, intervalSize, m_host, m_password, m_user, m_privateKeyFile, m_command, m_metric);
	}

	@Override
	public void initializeCollector(Element e) throws TestDefException {
		String host = XMLUtils.findChildGetItsText(e, HOST_ATTR);
		if (host == null || host.length() == 0) {
			log.warn("The metrics are missing the required field: "+ModuleLegacy.resources.get("stats.unix.host"));
		}		
		String user = XMLUtils.findChildGetItsText(e, HOST_USER);
		if (user == null || user.length() == 0) {
			log.warn("The metrics are missing the required field: "+ModuleLegacy.resources.get("stats.unix.user"));
		}
		String password = XMLUtils.findChildGetItsText(e, HOST_PASSWORD);
		if (password == null || password.length() == 0) {
			log.warn("The metrics are missing the required field: "+ModuleLegacy.resources.get("stats.unix.password"));
		}
		String privateKeyFile = XMLUtils.findChildGetItsText(e, HOST_PRIVATEKEYFILE);
		int ignoreLineCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, IGNORE_LINE_COUNT_ATTR), DEFAULT_IGNORE_LINE_COUNT);
		String ignoreTokens = XMLUtils.findChildGetItsText(e, IGNORE_TOKEN_LIST_ATTR);
		String ignoreTokenList[] = StrUtil.makeArrayFromCommas(ignoreTokens);
		String metric = XMLUtils.findChildGetItsText(e, METRIC_NAME_ATTR);
		if (metric == null || metric.length() == 0) {
			log.info(ModuleLegacy.resources.get("stats.unix.metric.not.selected"));
		}
		int startOffsetStr = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, METRIC_TO_OFFSET_ATTR), 0);
		int endOffsetStr = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, METRIC_END_OFFSET_ATTR), 0);
		boolean gauge = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, METRIC_GAUGE_ATTR), 2) == 1;
		String command = XMLUtils.findChildGetItsText(e, COMMAND_ATTR);
		String name = XMLUtils.findChildGetItsText(e, NAME_ATTR);
		int decimalPlaces = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, DECIMAL_PLACES_ATTR), 0);
		String description = XMLUtils.findChildGetItsText(e, DESCRIPTION_ATTR);
		
		boolean tokenize = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, TOKENIZE, "0"), 0) == 1;
		String tokenSep = XMLUtils.findChildGetItsText(e, TOKEN_DELIM, "");
		int tokenIdx = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, TOKEN_INDEX, "0"), 0);
		
		boolean continous = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e, CONTINOUS, "0"), 0) == 1;
		
		init(name, command, host, user, password, privateKeyFile, ignoreLineCount, ignoreTokenList, metric, startOffsetStr, endOffsetStr, gauge, decimalPlaces, description, tokenize, tokenSep, tokenIdx, continous);
	}
	
	private transient Connection conn = null;
	
	private Connection getConnection() throws IOException {
		return conn;
	}
	
	@Override
	protected boolean subInitializeCollector() {
		try {
			conn = new Connection(m_host);
			
			if (log.isDebugEnabled()) 
				log.debug("connecting to host: "+m_host);
			// The host's key must be listed in the user's known_hosts file.
			final KnownHosts knownHosts = new KnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts"));
			ConnectionInfo status = conn.connect((hostname, port, algorithm, key) -> knownHosts.verifyHostkey(hostname, algorithm, key) == KnownHosts.HOSTKEY_IS_OK);
			if (log.isDebugEnabled()) 
				log.debug("connection status: "+status.toString());
			String password = m_password;
			if(!StrUtil.isEmpty(m_password)){
				try {
					password = AESCrypto.decrypt(m_password);
				} catch (Exception e) {
					throw new RuntimeException(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.20"), e);
				}
			}
			boolean success = false;
			if(!StrUtil.isEmpty(m_privateKeyFile)){
				final Map<String, Object> launchState = getCoordinator().getRunInfo().getLaunchState();
				String fileName = TestExec.parseInState(m_privateKeyFile, launchState);
				File privatekeyFile = new File(fileName);
				success = conn.authenticateWithPublicKey(m_user, privatekeyFile, password);
			}else{
				success = conn.authenticateWithPassword(m_user, password);
			}
			if (log.isDebugEnabled()) 
				log.debug("authenticate success: "+success+" with credentials: "+"["+m_user+"/******]");
			if (!success) {
				if(conn != null){
					conn.close();
					conn = null;
				}
				throw new IOException(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.11"));
			}
			return true;
		} catch (IOException e) {
			log.error("Unable to initialize metric collector", e);
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		return false;
	}
	
	private synchronized Thread getCollectorThread(){
		if(collectorThread == null){
			collectorThread = new Thread(){
				@Override
				public void run(){
					Session s = null;
					InputStream in = null;
					try {
						if(s == null){
							s = getConnection().openSession();
						}
						s.execCommand(m_command);   //exec command one time
						
						StreamGobbler gobbler = new StreamGobbler(s.getStdout()); 
						// ignore the first N lines
						for (int i = 0; i < m_ignoreLineCount; i++) {
							String line = readLine(gobbler);
							if (log.isDebugEnabled()) {
								log.debug(" skipping line: " + line);
							}
						}
						while (!m_finish) {
							String line = null;
							do {
								line = readLine(gobbler);
								// check if this is a line to ignore, regardless if the line
								// is a null or an empty string, then loop over again
								if (lineToIgnore(line)) {
									line = null;
								}
							} while (line == null);
							
							if (log.isDebugEnabled()) {
								log.debug("  got good line: " + line);
							}
							String token = null;
				
							if (m_useTokens) {
								token = tokenizeLine(line, m_tokenSeparator, m_tokenIndex);
							} else {
								// do stupid parse
								token = parseLine(line, m_metric, m_startOffset, m_endOffset);
							}
							setLatestValueParsed(formatNumber(token, m_decimalPlaces));
						}
					} catch (Throwable th) {
						log.error("Command execution problem " + th.getMessage(), th);
						setLatestValueParsed(null);
					} finally {
						if (s != null)
							s.close();
					}
				}
			};
			int id = COLLECTOR_ID.incrementAndGet();
			collectorThread.setName(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.12", id, m_command));
			collectorThread.setDaemon(true);
			collectorThread.start();
		}
		return collectorThread;
	}
	
	private void collectOneMetricValue(){
		Session s = null;
		InputStream in = null;
		try {
			s = getConnection().openSession();
			s.execCommand(m_command);
			
			StreamGobbler gobbler = new StreamGobbler(s.getStdout());
			
			// ignore the first N lines
			for (int i = 0; i < m_ignoreLineCount; i++) {
				String line = readLine(gobbler);
				if (log.isDebugEnabled()) {
					log.debug(" skipping line: " + line);
				}
			}
			
			String line = null;
					
			do {
				line = readLine(gobbler);
				// check if this is a line to ignore, regardless if the line
				// is a null or an empty string, then loop over again
				if (lineToIgnore(line)) {
					line = null;
				}
			} while (line == null);
			
			if (log.isDebugEnabled()) {
				log.debug("  got good line: " + line);
			}
			String token = null;
			
			if (m_useTokens) {
				token = tokenizeLine(line, m_tokenSeparator, m_tokenIndex);
			} else {
				// do stupid parse
				token = parseLine(line, m_metric, m_startOffset, m_endOffset);
			}
			setLatestValueParsed(formatNumber(token, m_decimalPlaces));
		} catch (Throwable th) {
			log.error("Command execution problem " + th.getMessage(), th);
			setLatestValueParsed(null);
		} finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * Execute the command and read the value from the line
	 */
	@Override
	protected Object fetchMetricValue() {	
		if(m_continous){
			getCollectorThread();
		}else
			collectOneMetricValue();
			
		return getLatestValueParsed();
	}
	

	@Override
	public String getMetricHelpString() {
		return ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.13", m_metric, m_host, m_command);
	}

	@Override
	public void stopCollecting() {
		m_finish = true;
		if (log.isDebugEnabled()) log.debug("STOP COLLECTING METRIC");
	}
	
	
	private String safeGet(String s) {
		// may wish to trim the string as well if spaces on either side are exceeding
		return (s == null) ? "" : s;
	}

	private void init(String name, String command, String host, String user, String password, String privateKeyFile, int ignoreLineCount, String[] ignoreTokenList, String metric, int startOffsetStr,
			int endOffsetStr, boolean gauge, int decimalPlaces, String description, boolean tokenize, String tokenSep, int tokenIdx, boolean continous) {
		m_name = safeGet(name);
		m_command = safeGet(command);
		m_host = safeGet(host);
		m_metric = metric;
		m_password = safeGet(password);
		m_privateKeyFile = safeGet(privateKeyFile);
		m_user = safeGet(user);
		m_ignoreLineCount = ignoreLineCount;
		m_ignoreTokens = ignoreTokenList;
		m_startOffset = startOffsetStr;
		m_endOffset = endOffsetStr;
		m_decimalPlaces = decimalPlaces;
		m_gauge = gauge;
		
		m_description = description;

		m_useTokens = tokenize;
		m_tokenSeparator = tokenSep;
		m_tokenIndex = tokenIdx;
		m_continous = continous;
		collectorThread = null;
	}

	/**
	 * Read until you get a newline
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer(128);
		char ch;
		// esoterically may need to check for EOF when sb.length() == 0 but no
		// worries at this point
		for (;;) {
			ch = (char) in.read();
			if (ch == '\r' || ch == '\n' || ch == 0) {
				return sb.toString();
			}
			sb.append(ch);
			if (sb.length() > 512 && ch == (char) -1) {
				throw new IOException(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.14", sb.toString()));
			}
		}
	}

	/**
	 * See if they've set us up to use the ignore tokens
	 * 
	 * @param line
	 * @return
	 */
	private boolean lineToIgnore(String line) {
		if(line == null || line.trim().length() == 0) return true;
		
		boolean rv = false;
		if (m_ignoreTokens != null && m_ignoreTokens.length != 0) {
			String ignore;
			for (int i = 0; i < m_ignoreTokens.length; i++) {
				ignore = m_ignoreTokens[i];
				if (ignore == null) continue;
				if (log.isDebugEnabled()) {
					log.debug(" checking for ignore token: " + ignore);
				}
				if (line.indexOf(ignore.trim()) >= 0) {
					rv = true;
					if (log.isDebugEnabled()) {
						log.debug(" found token: " + ignore + " ignoring line: " + line);
					}
					break;
				}
			}
		}
		return rv;
	}
	
	private static String tokenizeLine(String line, String tokenDelimeter, int idx) throws ParseException {
		StringTokenizer st = null;
		if (line == null || line.trim() == null) {
			return null;
		} else {
			if (tokenDelimeter != null && tokenDelimeter.length() > 0)
				st = new StringTokenizer(line, tokenDelimeter);
			else
				st = new StringTokenizer(line);
		}
		
		String token = null;
		boolean found = false;
		int i = 0;
		while (st.hasMoreTokens() && !found) {
			token = st.nextToken();
			if (i == idx)
				found = true;
			i ++;
		}
		
		if (!found)
			throw new ParseException(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.15", idx), idx);
		
		return token;
	}
	
	/**
	 * Parse the given line to get the value of the metric
	 * 
	 * @param line
	 * @param start
	 * @param end
	 * @return
	 * @throws ParseException 
	 */
	private static String parseLine(String line, String metric, int start, int end) throws ParseException {
		if (line == null || line.length() < start) {
			throw new ParseException(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.16", metric), start);
		}
		String substring = null;
		try {
			substring = line.substring(start, (end >= line.length()) ? line.length() : end);
			if (log.isDebugEnabled()) {
				log.debug(" substring: [" + substring + "]");
			}
		} catch(IndexOutOfBoundsException ioobe) {
			throw new ParseException(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.17", start, end), start);
		}
		return substring;
	}

	private static Number formatNumber(String s, int decimals) throws ParseException {
		if (s == null) {
			if (log.isDebugEnabled()) {
				log.debug("number to format is null -- returning 0");
			}
			return 0;
		} else {
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			nf.setMaximumFractionDigits(decimals);
			
			Number n = nf.parse(s.trim());
			if (log.isDebugEnabled()) {
				log.debug("  parsed value: " + n);
			}
			return n;
		}
	}

	@Override
	public void subWriteXML(PrintWriter ps) {
		StringBuffer tokens = new StringBuffer();
		for (int i = 0; i < m_ignoreTokens.length; i ++) {
			tokens.append(m_ignoreTokens[i]);
			if (i < m_ignoreTokens.length - 1)
				tokens.append(ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.18"));
		}
		
		XMLUtils.streamTagAndChild(ps, NAME_ATTR, StrUtil.safeString(m_name));
		XMLUtils.streamTagAndChild(ps, COMMAND_ATTR, StrUtil.safeString(m_command));
		XMLUtils.streamTagAndChild(ps, DESCRIPTION_ATTR, StrUtil.safeString(m_description));
		XMLUtils.streamTagAndChild(ps, IGNORE_LINE_COUNT_ATTR, String.valueOf(m_ignoreLineCount));
		XMLUtils.streamTagAndChild(ps, METRIC_NAME_ATTR, StrUtil.safeString(m_metric));
		XMLUtils.streamTagAndChild(ps, IGNORE_TOKEN_LIST_ATTR, tokens.toString());
		XMLUtils.streamTagAndChild(ps, METRIC_TO_OFFSET_ATTR, StrUtil.safeString(m_startOffset));
		XMLUtils.streamTagAndChild(ps, METRIC_END_OFFSET_ATTR, StrUtil.safeString(m_endOffset));
		XMLUtils.streamTagAndChild(ps, METRIC_GAUGE_ATTR, String.valueOf(m_gauge ? 1 : 0));
		XMLUtils.streamTagAndChild(ps, DECIMAL_PLACES_ATTR, String.valueOf(m_decimalPlaces));
		XMLUtils.streamTagAndChild(ps, HOST_ATTR, StrUtil.safeString(m_host));
		XMLUtils.streamTagAndChild(ps, HOST_USER, StrUtil.safeString(m_user));
		XMLUtils.streamTagAndChild(ps, HOST_PASSWORD, StrUtil.safeString(m_password));
		XMLUtils.streamTagAndChild(ps, HOST_PRIVATEKEYFILE, StrUtil.safeString(m_privateKeyFile));
		XMLUtils.streamTagAndChild(ps, TOKENIZE, String.valueOf(m_useTokens ? 1 : 0));
		XMLUtils.streamTagAndChild(ps, TOKEN_DELIM, StrUtil.safeString(m_tokenSeparator));
		XMLUtils.streamTagAndChild(ps, TOKEN_INDEX, StrUtil.safeString(m_tokenIndex));
		XMLUtils.streamTagAndChild(ps, CONTINOUS, String.valueOf(m_continous?1:0));
	}

	@Override
	public String getShortName() {
		return ModuleLegacy.resources.get("autogen.stats.UnixMetricCollector.str.19", m_metric);
	}

	/**
	 * @return the latestValueParsed
	 */
	public Number getLatestValueParsed() {
		return latestValueParsed;
	}

	/**
	 * @param latestValueParsed the latestValueParsed to set
	 */
	public void setLatestValueParsed(Number latestValueParsed) {
		this.latestValueParsed = latestValueParsed;
	}

	@Override
	public boolean defaultOnGraph() {
		return true;
	}

	@Override
	public boolean defaultOnSummary() {
		return true;
	}

	@NonNls
	public static void main(String[] args) throws Exception {
		Number n = null;
		String line = "           0.05    0.02    0.05    0.06    0.00   99.82";
		
		n = formatNumber(parseLine(line, "test1", 9, 15) , 2);
		System.out.println(n);
		
		n = formatNumber(parseLine(line, "test2", 25, 31) , 2);
		System.out.println(n);
		
		n = formatNumber(parseLine(line, "test3", 49, 55) , 2);
		System.out.println(n);

		line = "sda               2.48         0.00         0.09       1312      93968";
		
		n = formatNumber(parseLine(line, "test4", 23, 35) , 2);
		System.out.println(n);
		
		n = formatNumber(parseLine(line, "test5", 36, 48) , 2);
		System.out.println(n);

		line = "Mem:          7994       2784       5210          0        584        503";
		
		n = formatNumber(parseLine(line, "free", 30, 40) , 0);
		System.out.println(n);
		
		n = formatNumber(parseLine(line, "active", 19, 29) , 0);
		System.out.println(n);

	}
	
}
