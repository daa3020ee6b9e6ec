/*
 * Hands out realistic sample values such as SSNs, card numbers, names, addresses and birthdays,
 * looked up by field name and backed by the TestData JPA table. On first use, ensureTestDataExists
 * counts the rows and, if the table is empty, bulk-loads a CSV from the LISA home dir or from a
 * packaged resource. It then records the highest row id and takes localized field names from row
 * 0. getRandomTestData picks a random data row in 1..maxId. Each instance's generate caches one
 * such row, so that successive fields describe the same person. All static state is shared by
 * every caller: maxId, the pattern sets, the LOCAL_ names and the init flag; the static
 * synchronized methods guard it with the class lock.
 */
package com.obvelor.lisa.test.data;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.StringGeneratorPattern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestDataGenerator {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    /* Highest id in the TestData table, -1 if the table is empty */
    private static int maxId = 0;

    /**
     * Seeded from the clock, so the rows handed out differ from run to run; it is only used inside
     * the class-locked getRandomTestData.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * The TreeSet keeps patterns in their natural order, and getBuiltinPatterns copies them in
     * that order; it starts with the 16 English names and gains localized ones through
     * refreshPatternNameSet.
     */
    private static Set<StringGeneratorPattern> patterns = new TreeSet<>();
    /**
     * The names generate accepts, copied from patterns after each change to that set, so it grows
     * once localized names are known.
     */
    private static Set<String> knownPatternNames = new HashSet<>();
    private static Log logger = LogFactory.getLog(TestDataGenerator.class);
    /**
     * Set true only once initialization has finished, whether the table held rows or not; until
     * then every caller goes through the full check.
     */
    private static volatile boolean haveInitializedTestDataTable = false;
    /**
     * System property holding a SimpleDateFormat pattern for the birthday column; it is consulted
     * only when the CSV comes from the LISA home dir.
     */
    private static final String DATE_FORMAT_PROP_NAME = "lisa.testdata.import.datePattern";

    /**
     * Resource text passed as the source of every pattern registered here, English and localized
     * alike.
     */
    static final String source = ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.16",
	    new String[0]);

    /**
     * English pattern names; each branch of generate compares the requested name against one of
     * these and its LOCAL_ counterpart.
     */
    @NonNls
    public static final String SSN = "SSN";
    @NonNls
    public static final String CREDIT_CARD = "Credit Card";
    @NonNls
    public static final String CC_EXPIRY = "CC Expiry";
    @NonNls
    public static final String CC_VERIFICATION_CODE = "CC Verification Code";
    @NonNls
    public static final String FIRST_NAME = "First Name";
    @NonNls
    public static final String MIDDLE_INITIAL = "Middle Initial";
    @NonNls
    public static final String LAST_NAME = "Last Name";
    @NonNls
    public static final String STREET_ADDRESS = "Street Address";
    @NonNls
    public static final String CITY = "City";
    @NonNls
    public static final String STATE_CODE = "State Code";
    @NonNls
    public static final String ZIP_CODE = "Zip Code";
    @NonNls
    public static final String COUNTRY = "Country";
    @NonNls
    public static final String EMAIL = "Email";
    @NonNls
    public static final String TELEPHONE = "Telephone";
    @NonNls
    public static final String BIRTHDAY = "Birthday";
    @NonNls
    public static final String UPS_TRACKING_CODE = "UPS Tracking Code";

    // these will be set to localized names if the user supplies them
    public static String LOCAL_SSN = "";
    public static String LOCAL_CREDIT_CARD = "";
    public static String LOCAL_CC_EXPIRY = "";
    public static String LOCAL_CC_VERIFICATION_CODE = "";
    public static String LOCAL_FIRST_NAME = "";
    public static String LOCAL_MIDDLE_INITIAL = "";
    public static String LOCAL_LAST_NAME = "";
    public static String LOCAL_STREET_ADDRESS = "";
    public static String LOCAL_CITY = "";
    public static String LOCAL_STATE_CODE = "";
    public static String LOCAL_ZIP_CODE = "";
    public static String LOCAL_COUNTRY = "";
    public static String LOCAL_EMAIL = "";
    public static String LOCAL_TELEPHONE = "";
    public static String LOCAL_BIRTHDAY = "";
    public static String LOCAL_UPS_TRACKING_CODE = "";

    /**
     * Set by getTestDataAsInputStream when a readable TestData.csv exists in the LISA home dir;
     * loadTestDataFromResource reads it afterwards to choose the birthday date format.
     */
    private static boolean loadedUserSuppliedCsvFile;

    static {
	// Registers the 16 English field names; localized names are added later by
	// refreshPatternNameSet.
	patterns.add(new StringGeneratorPattern(SSN, "", source));
	patterns.add(new StringGeneratorPattern(CREDIT_CARD, "", source));
	patterns.add(new StringGeneratorPattern(CC_EXPIRY, "", source));
	patterns.add(new StringGeneratorPattern(CC_VERIFICATION_CODE, "", source));
	patterns.add(new StringGeneratorPattern(FIRST_NAME, "", source));
	patterns.add(new StringGeneratorPattern(MIDDLE_INITIAL, "", source));
	patterns.add(new StringGeneratorPattern(LAST_NAME, "", source));
	patterns.add(new StringGeneratorPattern(STREET_ADDRESS, "", source));
	patterns.add(new StringGeneratorPattern(CITY, "", source));
	patterns.add(new StringGeneratorPattern(STATE_CODE, "", source));
	patterns.add(new StringGeneratorPattern(ZIP_CODE, "", source));
	patterns.add(new StringGeneratorPattern(COUNTRY, "", source));
	patterns.add(new StringGeneratorPattern(EMAIL, "", source));
	patterns.add(new StringGeneratorPattern(TELEPHONE, "", source));
	patterns.add(new StringGeneratorPattern(BIRTHDAY, "", source));
	patterns.add(new StringGeneratorPattern(UPS_TRACKING_CODE, "", source));
	// Mirrors the pattern names into the lookup set used by isKnownName.
	for (StringGeneratorPattern p : patterns) {
	    knownPatternNames.add(p.getName());
	}
    }

    public static synchronized TestData getRandomTestData() {
	// maxId becomes -1 only when ensureTestDataExists finds no rows, so this check only trips on
	// calls made after such an initialization.
	if (maxId == -1) {
	    // means the table is actually empty.
	    throw new IllegalStateException(ModuleCore.resources.get(
		    "autogen.test.data.TestDataGenerator.str.17", new String[0]));
	}
	ensureTestDataExists();

	EntityManager em = JpaUtil.getReportUtil().getEm();
	// nextInt(maxId) yields 0..maxId-1, so adding 1 gives 1..maxId and never picks the header row
	// 0; with maxId 5000 the ids range over 1..5000.
	int randomRowId = random.nextInt(maxId) + 1; // data rows start at 1.
	// An id missing from the table returns null here, which is reported with the same message as
	// an empty table.
	TestData td = em.find(TestData.class, randomRowId);
	if (td == null) {
	    throw new IllegalStateException(ModuleCore.resources.get(
		    "autogen.test.data.TestDataGenerator.str.17", new String[0]));
	}
	if (logger.isDebugEnabled()) {
	    logger.debug("random td: " + td);
	}
	return td;
    }

    /**
     * Exact, case-sensitive lookup against the English names plus whichever localized names have
     * been loaded.
     */
    public static boolean isKnownName(String name) {
	return knownPatternNames.contains(name);
    }

    /**
     * Row shared by all generate calls on this instance, fetched on the first call; a new instance
     * is needed to get a different person.
     */
    private TestData testDataSample;

    public synchronized String generate(String name, String pattern) throws IllegalArgumentException {
	// Ensuring the data first means any localized names from the header are already in
	// knownPatternNames before the name check.
	ensureTestDataExists();
	if (!isKnownName(name)) {
	    throw new IllegalStateException(ModuleCore.resources.get(
		    "autogen.test.data.TestDataGenerator.str.18", new String[] { name }));
	}
	// Only the first call picks a row, so name, address, email and card values returned by one
	// instance all come from one record.
	if (testDataSample == null) {
	    testDataSample = getRandomTestData();
	}

	// Each branch accepts either the English constant or the localized header name for the same
	// column.
	if (SSN.equals(name) || LOCAL_SSN.equals(name)) {
	    return testDataSample.getSsn();
	} else if (CREDIT_CARD.equals(name) || LOCAL_CREDIT_CARD.equals(name)) {
	    String card = testDataSample.getCcNumber();

	    // A dash in the pattern, or an empty pattern, groups the digits in fours; the card value
	    // must have at least 16 characters or substring throws. For example 4111111111111111
	    // becomes 4111-1111-1111-1111.
	    if (pattern.contains("-") || pattern.length() == 0) {
		card = card.substring(0, 4) + "-" + //
			card.substring(4, 8) + "-" + //
			card.substring(8, 12) + "-" + //
			card.substring(12, 16);
	    }

	    // A pattern with a space and no dash gives 4111 1111 1111 1111; any other pattern returns
	    // the digits unchanged.
	    if (pattern.contains(" ")) {
		card = card.substring(0, 4) + " " + //
			card.substring(4, 8) + " " + //
			card.substring(8, 12) + " " + //
			card.substring(12, 16);
	    }
	    return card;
	} else if (CC_EXPIRY.equals(name) || LOCAL_CC_EXPIRY.equals(name)) {
	    return testDataSample.getCcExpires();
	} else if (CC_VERIFICATION_CODE.equals(name) || LOCAL_CC_VERIFICATION_CODE.equals(name)) {
	    return testDataSample.getCcVerification();
	} else if (FIRST_NAME.equals(name) || LOCAL_FIRST_NAME.equals(name)) {
	    return testDataSample.getGivenName();
	} else if (MIDDLE_INITIAL.equals(name) || LOCAL_MIDDLE_INITIAL.equals(name)) {
	    return testDataSample.getMiddleInitial();
	} else if (LAST_NAME.equals(name) || LOCAL_LAST_NAME.equals(name)) {
	    return testDataSample.getSurname();
	} else if (STREET_ADDRESS.equals(name) || LOCAL_STREET_ADDRESS.equals(name)) {
	    return testDataSample.getStreetAddress();
	} else if (CITY.equals(name) || LOCAL_CITY.equals(name)) {
	    return testDataSample.getCity();
	} else if (STATE_CODE.equals(name) || LOCAL_STATE_CODE.equals(name)) {
	    return testDataSample.getStateCode();
	} else if (ZIP_CODE.equals(name) || LOCAL_ZIP_CODE.equals(name)) {
	    return testDataSample.getZipCode();
	} else if (COUNTRY.equals(name) || LOCAL_COUNTRY.equals(name)) {
	    return testDataSample.getCountry();
	} else if (EMAIL.equals(name) || LOCAL_EMAIL.equals(name)) {
	    return testDataSample.getEmail();
	} else if (TELEPHONE.equals(name) || LOCAL_TELEPHONE.equals(name)) {
	    return testDataSample.getTelephone();
	} else if (BIRTHDAY.equals(name) || LOCAL_BIRTHDAY.equals(name)) {
	    // The output format comes from the resource bundle with pseudo-localization undone, and a
	    // new formatter is built on every call.
	    SimpleDateFormat sdf = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources
		    .get("autogen.test.data.TestDataGenerator.str.19", new String[0])));
	    return sdf.format(testDataSample.getBirthday());
	} else if (UPS_TRACKING_CODE.equals(name) || LOCAL_UPS_TRACKING_CODE.equals(name)) {
	    return testDataSample.getUps();
	}
	// Reached only when the name is in knownPatternNames but equals none of the English names or
	// the current localized names.
	throw new RuntimeException(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.20",
		new String[0]));
    }

    /**
     * Runs the initialization first so that localized patterns are included, then returns a
     * read-only snapshot; patterns added later do not appear in it.
     */
    public static List<StringGeneratorPattern> getBuiltinPatterns() {
	ensureTestDataExists();
	List<StringGeneratorPattern> list = new ArrayList<>(patterns);
	return Collections.unmodifiableList(list);
    }

    /**
     * Lazily ensures that the TestData table holds the requisite data, loading it if the table is empty,
     * and records the highest id and any localized field names.
     */
    public static synchronized void ensureTestDataExists() {
	// After the first completed run this returns at once, so the database is queried only once per
	// JVM.
	if (haveInitializedTestDataTable) {
	    return;
	}
	EntityManager em = JpaUtil.getReportUtil().getEm();
	Query queryRowCount = em.createQuery("SELECT count(td.id) from TestData td");
	Number n = (Number) queryRowCount.getSingleResult();
	// After a load, a new EntityManager is taken and the rows are recounted, because the load
	// wrote through a separate isolated EntityManager; the new count feeds the consistency check
	// below.
	if (n.intValue() == 0) {
	    // table is empty
	    loadTestDataFromResource();
	    // get a fresh EntityManager
	    em = JpaUtil.getReportUtil().getEm();
	    queryRowCount = em.createQuery("SELECT count(td.id) from TestData td");
	    n = (Number) queryRowCount.getSingleResult();
	}

	// JPQL max over an empty table returns null, handled next.
	Query q = em.createQuery("SELECT max(td.id) from TestData td");
	Number max = (Number) q.getSingleResult();
	// no rows in the table at all
	if (max == null) {
	    maxId = -1;
	    haveInitializedTestDataTable = true;
	    logger.info("No test data detected in db!!. Should not happen unless you have a deliberately empty LISA_HOME/TestData.csv");
	    return;
	}
	maxId = max.intValue();
	logger.info("There are " + maxId + " rows of test data");
	// A clean table holds either rows 1..maxId, or those plus header row 0. For example 5000 data
	// rows plus a header give a count of 5001 against maxId 5000, which passes; 4990 rows would
	// warn.
	if ((n.intValue() != maxId) && (n.intValue() != (maxId + 1))) {
	    // the row count does not match the ids, so rows are missing or duplicated
	    logger.warn("The number of rows in the TestData table (" + n.intValue()
		    + ") does not equal the maximum value of the id field (" + maxId
		    + "). This means something is wrong with your test data. It is recommended that you recreate the LISA "
		    + "database or at the very least drop the TestData table (it will be recreated automatically)");
	}
	// Row 0 exists only when the CSV began with a header of localized column names; the loader
	// stored the birthday label from field 13 in the slot that getMothersMaiden reads back.
	TestData td = em.find(TestData.class, 0);
	if (td != null) {
	    // row 0 holds the localized field names, which are accepted as
	    // pattern names as well
	    LOCAL_FIRST_NAME = td.getGivenName();
	    LOCAL_MIDDLE_INITIAL = td.getMiddleInitial();
	    LOCAL_LAST_NAME = td.getSurname();
	    LOCAL_STREET_ADDRESS = td.getStreetAddress();
	    LOCAL_CITY = td.getCity();
	    LOCAL_STATE_CODE = td.getStateCode();
	    LOCAL_ZIP_CODE = td.getZipCode();
	    LOCAL_COUNTRY = td.getCountry();
	    LOCAL_EMAIL = td.getEmail();
	    LOCAL_TELEPHONE = td.getTelephone();
	    LOCAL_BIRTHDAY = td.getMothersMaiden();
	    LOCAL_CREDIT_CARD = td.getCcNumber();
	    LOCAL_CC_VERIFICATION_CODE = td.getCcVerification();
	    LOCAL_CC_EXPIRY = td.getCcExpires();
	    LOCAL_SSN = td.getSsn();
	    LOCAL_UPS_TRACKING_CODE = td.getUps();

	    refreshPatternNameSet();
	}
	// Reached only if loading did not throw, so a failed load leaves the flag false and the next
	// call tries again.
	haveInitializedTestDataTable = true;
    }

    /**
     * Adds one pattern per localized name and then copies every name into the lookup set; this is
     * called both from the CSV header parse and from reading row 0.
     */
    private static void refreshPatternNameSet() {
	patterns.add(new StringGeneratorPattern(LOCAL_SSN, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_CREDIT_CARD, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_CC_EXPIRY, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_CC_VERIFICATION_CODE, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_FIRST_NAME, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_MIDDLE_INITIAL, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_LAST_NAME, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_STREET_ADDRESS, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_CITY, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_STATE_CODE, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_ZIP_CODE, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_COUNTRY, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_EMAIL, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_TELEPHONE, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_BIRTHDAY, "", source));
	patterns.add(new StringGeneratorPattern(LOCAL_UPS_TRACKING_CODE, "", source));
	for (StringGeneratorPattern p : patterns) {
	    knownPatternNames.add(p.getName());
	}

    }

    private static void loadTestDataFromResource() {
	InputStream is = getTestDataAsInputStream();
	// Null means neither the home-dir file nor any packaged resource, including the en_US
	// fallback, could be opened.
	if (is == null) {
	    String msg = ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.23", new String[0]);
	    logger.error(msg);
	    throw new IllegalStateException(msg);
	}
	Reader isr;
	try {
	    // guessing the encoding consumes the stream, so open it again
	    // before reading
	    String encoding = StreamHelp.guessEncoding(is);
	    is = getTestDataAsInputStream();
	    isr = StreamHelp.toSafeReader(is, encoding);
	} catch (IOException e1) {
	    String msg = ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.26", new String[0]);
	    logger.error(msg, e1);
	    throw new IllegalStateException(msg);
	}
	BufferedReader br = new BufferedReader(isr);
	// use an isolated EntityManager for the bulk load
	EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
	em.getTransaction().begin();
	long startTime = System.currentTimeMillis();
	int linesProcessed = 0;
	String line = null;
	int errors = 0;
	try {
	    SimpleDateFormat sdf = null;
	    String userDefinedDatePattern = System.getProperty(DATE_FORMAT_PROP_NAME);
	    // Under a ja_JP default locale with no property set, year-first dates are assumed.
	    if (userDefinedDatePattern == null && "ja_JP".equals(Locale.getDefault().toString())) {
		userDefinedDatePattern = "yyyy/MM/dd";
	    }
	    // For a home-dir CSV, the property pattern is used if set, otherwise the locale's default
	    // SimpleDateFormat; bundled resources are always read as MM/dd/yyyy. The flag was set by
	    // the getTestDataAsInputStream calls above.
	    if ((loadedUserSuppliedCsvFile) && (userDefinedDatePattern == null)) {
		sdf = new SimpleDateFormat();
	    } else if (((loadedUserSuppliedCsvFile) && (userDefinedDatePattern != null))) {
		sdf = new SimpleDateFormat(userDefinedDatePattern);
	    } else {
		sdf = new SimpleDateFormat("MM/dd/yyyy");
	    }
	    for (line = br.readLine(); line != null; line = br.readLine()) {
		// String.split drops trailing empty strings, so a line ending in a comma would come up one
		// field short; appending 0 makes an empty last field count as the twentieth.
		if (line.endsWith(",")) {
		    // one way or another missing values on the end make things
		    // a pain. You can end up with 19 or 20 when there's a last
		    // 0 field. So let's be agnostic.
		    line += "0";
		}
		String[] split = line.split(",");
		// Each record must have exactly 20 fields: id, 18 values and field 13 as a date.
		if (split.length != 20) {
		    logger.error("Bad record, expected 20 comma separated fields, got " + split.length + " : " + line);
		    logger.error("lines processed: " + linesProcessed);
		    // bail if there are too many errors
		    if (errors++ > 50) {
			logger.error("Too many errors, bailing out of loading testdata");
			break;
		    }
		} else {
		    // A first row without an integer id is a header with localized field
		    // names; it is recorded and stored with id 0. Data rows have an integer
		    // id and a birth date in field 13.
		    int id = 1;
		    // Used only for the header row, id 0; data rows replace it with the parsed field 13.
		    Date birthday = new Date();
		    try {
			id = Integer.parseInt(split[0]);
		    } catch (NumberFormatException e) {
			// Only the very first line may lack an integer id; later ones are counted as errors
			// and skipped.
			if (linesProcessed != 0) {
			    logger.error("Bad record (no integer field id in field 0) : " + line);
			    logger.error("lines processed: " + linesProcessed);
			    // bail if there are too many errors
			    if (errors++ > 50) {
				logger.error("Too many errors, bailing out of loading testdata");
				break;
			    }
			    linesProcessed++;
			    continue;
			} else {
			    // the first row is a csv header in the locale of the user.
			    setupLocalFieldNames(split);
			    // The header is stored as row 0, which getRandomTestData never picks and
			    // ensureTestDataExists reads back for the localized names.
			    id = 0;
			}
		    }
		    if (id > 0) {
			try {
			    // A birth date that fails to parse skips the whole record and counts as an error.
			    birthday = sdf.parse(split[13]);
			} catch (ParseException e) {
			    // record is bogus skip to the next
			    logger.error("Cannot parse birth date '" + split[13] + "' ", e);
			    logger.error("We are using date format '" + sdf.toLocalizedPattern() + "'");
			    logger.error("Override by setting " + DATE_FORMAT_PROP_NAME);
			    if (errors++ > 50) {
				logger.error("Too many errors, bailing out of loading testdata");
				break;
			    }
			    linesProcessed++;
			    continue;
			}
		    }
		    // A Date cannot hold the header's birthday label, so for row 0 field 13 is passed in
		    // place of field 12.
		    TestData td = //
			    new TestData(id, split[1], split[2], split[3], split[4], split[5], split[6], split[7],
				    split[8], split[9], split[10], split[11], id != 0 ? split[12] : split[13],
				    birthday, split[14], split[15], split[16], split[17], split[18], split[19]);

		    em.persist(td);
		    if (logger.isTraceEnabled()) {
			logger.trace("created test data object: " + td);
		    }
		    // flush and clear periodically to keep the persistence
		    // context small
		    if ((linesProcessed % 250) == 0) {
			if (logger.isDebugEnabled()) {
			    logger.debug("Flushing test data, rows processed = " + linesProcessed);
			}
			em.flush();
			em.clear();
		    }
		    // Commits every 2000 lines and opens a new transaction, so an I/O failure later rolls
		    // back only the rows since the last commit.
		    if ((linesProcessed % 2000) == 0) {
			if (logger.isDebugEnabled()) {
			    logger.debug("Committing test data, rows processed = " + linesProcessed);
			}
			em.getTransaction().commit();
			em.getTransaction().begin();
		    }
		}
		linesProcessed++;
	    }
	    // Commits the rows after the last periodic commit, including after a bail-out for too many
	    // errors.
	    em.getTransaction().commit();
	} catch (IOException e) {
	    logger.error("Error loading TestData.csv", e);
	    logger.error("Line " + linesProcessed);
	    // Undoes only the uncommitted batch, then fails the load so that ensureTestDataExists does
	    // not mark the table initialized.
	    em.getTransaction().rollback();
	    throw new IllegalStateException(ModuleCore.resources.get(
		    "autogen.test.data.TestDataGenerator.str.25", new String[0]));
	} finally {
	    // Closes the reader chain and the isolated EntityManager on every path.
	    StreamHelp.close(is);
	    StreamHelp.close(isr);
	    StreamHelp.close(br);
	    em.close();
	    // Integer division, so loads under a second are reported as 0 seconds.
	    long totalTime = (System.currentTimeMillis() - startTime) / 1000;
	    logger.info("One-time load of test data to reports db took " + totalTime + " seconds");
	}
    }

    /**
     * Maps header columns to the localized names, using the same positions the loader uses for
     * data; columns 0, 1, 12 and 14 are not used.
     */
    private static void setupLocalFieldNames(String[] split) {
	LOCAL_FIRST_NAME = split[2];
	LOCAL_MIDDLE_INITIAL = split[3];
	LOCAL_LAST_NAME = split[4];
	LOCAL_STREET_ADDRESS = split[5];
	LOCAL_CITY = split[6];
	LOCAL_STATE_CODE = split[7];
	LOCAL_ZIP_CODE = split[8];
	LOCAL_COUNTRY = split[9];
	LOCAL_EMAIL = split[10];
	LOCAL_TELEPHONE = split[11];
	LOCAL_BIRTHDAY = split[13];
	LOCAL_CREDIT_CARD = split[15];
	LOCAL_CC_VERIFICATION_CODE = split[16];
	LOCAL_CC_EXPIRY = split[17];
	LOCAL_SSN = split[18];
	LOCAL_UPS_TRACKING_CODE = split[19];

	// Registers the new names at once, so generate accepts them as soon as the header has been
	// parsed.
	refreshPatternNameSet();
    }

    /**
     * Opens the test data: a TestData.csv in the LISA home dir if present, otherwise the packaged
     * resource for the locale, falling back to en_US.
     *
     * @return the test data stream, or null if none was found
     */
    private static InputStream getTestDataAsInputStream() {
	// override with a file in the LISA_HOME dir if there
	File f = new File(Environment.getLisaHomeFile("TestData.csv"));
	// The home-dir file takes precedence over every packaged resource.
	if (f.exists() && f.isFile() && f.canRead()) {
	    logger.debug("Attempting to load test data from " + f.getAbsolutePath());
	    try {
		// if this is the user supplied file then the date format is also
		// taken to be the user supplied one.
		return new FileInputStream(f);
	    } catch (FileNotFoundException e) {
		// soft trap this, the file was there a while ago, but is not anymore???
		logger.error("This should never happen. File was there now it's gone??");
	    } finally {
		// Runs on both the return and the exception path, so the flag is set whenever the file
		// passed the checks above.
		loadedUserSuppliedCsvFile = true;
	    }
	}
	// if not there then use the one in the resource, which can
	// be overridden by a property for locale
	String locale = StrUtil.safeString(System.getProperty("lisa.testdata.locale"), Locale.getDefault(
		Locale.Category.FORMAT).toString());
	String resourceName = "com/obvelor/lisa/test/data/TestData_" + locale + ".csv";
	InputStream is = TestDataGenerator.class.getClassLoader().getResourceAsStream(resourceName);
	// A missing localized resource falls back to en_US; if that is missing too, null is returned.
	if (is == null) {
	    // just reset to en_US and roll on
	    logger.info("Localised resource " + resourceName + " not found");
	    resourceName = "com/obvelor/lisa/test/data/TestData_en_US.csv";
	    is = TestDataGenerator.class.getClassLoader().getResourceAsStream(resourceName);

	}
	logger.info("TID: " + Thread.currentThread().getId() + " loading test data from resource " + resourceName);
	return is;
    }

    /**
     * Runs ensureTestDataExists on a minimum priority thread after a 10 second delay.
     */
    public static void backgroundEnsureTestDataExists() {
	// Starts the initialization without blocking the caller; the class lock still serializes it
	// with any foreground call.
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    // An interrupt cuts the delay short and the initialization runs at once.
		    Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		ensureTestDataExists();

	    }
	});
	t.setName(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.26", new String[0]));
	// Minimum priority so the one-time load competes as little as possible with other threads.
	t.setPriority(Thread.MIN_PRIORITY);
	t.start();
    }

}
