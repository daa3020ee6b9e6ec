package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.http.LisaBasicCookieStore;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.w3c.dom.Element;

/**
 * Performs a set of a WebURLs requests and stores away the results for later comparison.
 * Normally returns only HTML, and in addition can extract the images as needed.
 */
@Step(nameKey = "com.obvelor.lisa.test.URLTrans.name",
descriptionKey = "com.obvelor.lisa.test.URLTrans.description",
moduleKey = "com.obvelor.lisa.core.ModuleCore",
category = { "webMethods", "webNodes" },
controller = "com.obvelor.lisa.editor.URLTransController",
editor = "com.obvelor.lisa.editor.URLTransEditor",
iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.webNode",
iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.webNode.lg")
public class URLTrans extends URLTransBase {
    /**
     * Retrieve a helper for WSXML
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /** Log for debugging **/
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.URLTrans");

    /** the name of the sem we put in the test so we know if we already hae one --
    it might NOT contain the same number if you keep changing the property!!! **/
    static final String THREAD_POOL_SEMAPHORE_KEY = "lisa.hidden.URLTrans.images.sem";

    /** Set the size of the thread pool **/
    static final String THREAD_POOL_SIZE = "lisa.URLTrans.images.poolSize";

    /** property key for an image listener **/
    static final String IMAGE_LISTENER = "lisa.URLTrans.images.listener";

    /** When fetching images, the default number of threads in the pool **/
    static final int DEF_THREAD_POOL_SIZE = 8;

    /** used to pass the number of loaded images **/
    public static final String IMAGE_LOAD_COUNT = "lisa.URLTrans.images.imageLoadCount";

    /** used to pass the number of loaded images with bad responses**/
    public static final String IMAGE_LOAD_BADIMAGECOUNT = "lisa.URLTrans.images.badImageCount";

    /** existing CommTransStats list from fetching an HTML page if we have it so we can add on and broadcast if desired **/
    public static final String CT_STATS_LIST = "lisa.URLTrans.ctstats";

    /** the version set on new instances **/
    public static final int DEFAULT_VERSION = 2;
    /** done here to allow static access **/
    @NonNls
    public static final String HTTP_COOKIE = "LISA_COOKIE_";

    @NonNls
    private static final String HTTP_PATH_SEPARATOR = "/";

    /**
     * Default timeout in seconds when waiting for all images to load.
     */
    static final int MAX_IMAGE_WAIT_TIME = 120;

	/** The pooled thread wait interval in milliseconds **/
	static final int IMAGE_WAIT_INTERVAL = 500;

    /** number of concurrent image loads, read from the test state on each request **/
    private int actualPoolSize;

    /** keep threads in a cached pool to save on restarting. start with no guys **/
    private static ExecutorService threadPool = Executors.newCachedThreadPool(new URLTransThreadPoolFactory());

    public URLTrans() {
        this.version = DEFAULT_VERSION;
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.urlt.typeNameMsg", new String[0]);
    }

    public void initialize(TestCase test, Element node) throws TestDefException {
        super.initialize(test, node);
    }

    /**
     * A smaller version of destroy. We deal with closing the connection and letting the cache get killed.
     * @param ts the current TS
     */
    public void destroy(TestExec ts) {
        // Passing false fetches without creating, so destroying a step that never sent a request
        // does nothing.
        CommTrans c = CommTrans.getCommTrans(ts, false);
        if (c != null) {
            c.destroy();
        }
    }

    /**
     * Get the thread pool semaphore key in the test.
     * @param ts the exec
     * @return the semaphore
     */
    private Semaphore getThreadPoolSemaphore(TestExec ts) {
        // Locking on the exec keeps two concurrent requests from each creating and storing a
        // separate semaphore.
        synchronized (ts) {
            Semaphore s = (Semaphore)ts.getStateObject(THREAD_POOL_SEMAPHORE_KEY);
            if (s == null) {
                // The semaphore is created once per test state with the pool size read at that
                // moment; later changes to the pool size property do not resize it.
                s = new Semaphore(actualPoolSize);
                ts.setStateObject(THREAD_POOL_SEMAPHORE_KEY, s);
            }
            return s;
        }
    }

    /**
     * how to actually test
     * @param ts the current test
     * @param url URL
     * @param postArgs post arguments
     * @param contentType the mime content type (optional)
     * @return the response
     * @throws Exception on error
     */
    public HtmlResponseWrapper doWebTrans(TestExec ts, URL url, byte[] postArgs, String contentType) throws Exception {
        // Read on every request, but it only takes effect the first time the semaphore is created
        // for this test state.
        actualPoolSize = ts.getStateInt(THREAD_POOL_SIZE, DEF_THREAD_POOL_SIZE);

        CommTrans c = CommTrans.getCommTrans(ts);
        if (url.getProtocol().equalsIgnoreCase("https")) {
            c.setSSLCertInfo(getSslInfo());
        }

        // Cookies are moved from test state into the connection before sending and back
        // afterwards, so cookies set by this response are visible to later steps.
        restoreCookies(ts, c);
        ByteArrayOutputStream req = new ByteArrayOutputStream(1024);
        ByteArrayOutputStream resp = new ByteArrayOutputStream(1024);
        long startTime  = System.currentTimeMillis();
        doSend(ts, c, url, postArgs, contentType);
        HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
        // The body is read first, which fills req and resp, so the headers and events below depend
        // on this order.
        wrapper.setBody(c.getResult(req, resp));
        // Add headers so we can do a better job of extracting to results of
        // hit. For example, GenericObject
        wrapper.setHeaders( resp.toString() );
        ts.setLastResponseCharset(c.getCharset());
        String reqs = req.toString();
        ts.raiseEvent(TestEvent.EVENT_REQUEST, name, reqs, false);

        StringBuffer sb = new StringBuffer(1024);
        sb.append(ModuleLegacy.resources.get("test.urltwi.requestedurl", new String[0])).append(url.toExternalForm()).append("\n").append(
        ModuleLegacy.resources.get("test.urltwi.response", new String[0])).append("\n").append(resp.toString());
        ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, url.toString());
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, sb.toString(), false);

        saveCookies(ts, c);

        if (CommTrans.DO_CT_STATS) {
            c.getStats().raisePerfStatEvent(ts, this.quiet);
        }

        if (isFetchImages()) {
            List<CommTransStats> statList = fetchImages(ts, url, wrapper);

            if (CommTrans.DO_CT_STATS) {
                long wallClockMillis = System.currentTimeMillis() - startTime;
                // The page's own stats are added last, after every image's stats, and the
                // wall-clock time covers the page and all image loads.
                statList.add(c.getStats());
                CommTransStats.raiseOtherEvents(ts, statList, name, this.quiet, actualPoolSize, wallClockMillis);
            }

        } else if (CommTrans.DO_CT_STATS) {
            c.getStats().raiseOtherEvents(ts, name, this.quiet);
        }

        // Certificate info is cleared so that a later plain request reusing this CommTrans does
        // not carry it.
        c.setSSLCertInfo(null);
        return wrapper;
    }

    /**
     * Actually do the send
     * @param ts TestExec
     * @param c CommTrans
     * @param url the URL
     * @param postArgs the post arguments
     * @param contentType the mime content type (optional)
     * @throws IOException on error
     */
    private void doSend(TestExec ts, CommTrans c, URL url, byte[] postArgs,
                        String contentType) throws IOException {
        // before we send anything out, check for static headers, add them to this urltrans's headerfields list
        ParameterList moreHeaderFields = WSXML_HELPER2.getStaticHeaders(ts, true, "lisa.http.transport-headers.");
		// Static transport headers come first and this step's headers are added after them.
		if(moreHeaderFields!=null) {
            moreHeaderFields.addAll(getHeaderFields());
		} else {
			moreHeaderFields = getHeaderFields();
		}
		// A null body selects GET; any body, even an empty one, selects POST.
		if (postArgs == null) {
            c.sendGET(url, moreHeaderFields);
        } else {
            c.sendPOST(url, postArgs, contentType, moreHeaderFields);
        }
    }

    private String getHttpCookieKey(final Cookie cookie) {
        StringBuffer name = new StringBuffer();
        // The key is prefix, domain, path, then name, with a "/" added when the path lacks one;
        // for example domain "a.com", path "/x", name "sid" gives "LISA_COOKIE_a.com/x/sid".
        name.append(HTTP_COOKIE).append(cookie.getDomain()).append(cookie.getPath());
        if (!cookie.getPath().endsWith(HTTP_PATH_SEPARATOR)) {
            name.append(HTTP_PATH_SEPARATOR);
        }
        name.append(cookie.getName());
        return name.toString();
    }

    /**
     * get the cookies from the CommTrans and place them in the state
     * @param ts TestExec
     * @param c CommTrans
     */
    private void saveCookies(TestExec ts, CommTrans c) {

        CookieStore store = c.getHTTPClientCookies();

        // Only this store type tracks expired cookies; those are removed from state before live
        // ones are written, and the tracked list is reset so it is not processed twice.
        if(store instanceof LisaBasicCookieStore) {
            LisaBasicCookieStore lisaStore = (LisaBasicCookieStore)store;
            /*
             * remove cookies which are new and expired
            */
            for(final Cookie cookie : lisaStore.getExpiredCookies())
                // if found cookie was expired...remove it from test state.
               ts.removeState(getHttpCookieKey(cookie));
            lisaStore.resetExpiredCookies();
        }

        // retrieve the cookies...
        for (final Cookie cookie : store.getCookies()) {
            ts.setStateValue(getHttpCookieKey(cookie), cookie);
        }
    }

    /**
     * get the cookies from the state and place them in the CommTrans
     * @param ts TestExec
     * @param c CommTrans
     */
    @SuppressWarnings("unchecked")
    private void restoreCookies(TestExec ts, CommTrans c) {

        if (ts==null || c==null)
            return;

        // A fresh store is filled from state each time, so the connection's cookies always match
        // the test state exactly.
        CookieStore store = new LisaBasicCookieStore(); 
    	Collection<?> cookies =  ts.getStateHTTPCookies().values();

       	for (Iterator<?> i = cookies.iterator(); i.hasNext();) { 
       		Object cookie = i.next();
       		if(cookie instanceof Cookie)
       			store.addCookie((Cookie)cookie);
       		else
       			cat.warn("Unable to restore cookie, value="+((cookie != null) ? cookie.toString() : "null"));
       	}
       	c.resetCookies(store);
    }

    /**
     * grab the images specified by the test case
     * @param ts TestExec
     * @param url URL
     * @param page HtmlResponseWrapper
     * @return the list of CommTransStats collected while grabbing the images
     * @throws com.obvelor.lisa.test.TestRunException on error
     */
    private List<CommTransStats> fetchImages(TestExec ts, URL url, HtmlResponseWrapper page) throws TestRunException {
    	List<CommTransStats> cttStatList = new CopyOnWriteArrayList<CommTransStats>();

        // The page is set as the last response first, because the tag filters below read from it.
        ts.setLastResponse(page);
        // the tags we're interested in are: <img>, <link>, <script> and <embed>
        Set<String> imageTags = getImageTags(ts);

        if(cat.isDebugEnabled())
            cat.debug("Getting Images: " + imageTags.toString());

        //converts URLs to URIs for pooling...
        //recall that URI is equals if the strings are the same, even though the host may be IP vs hostname!!!
        Set<URI> imageUriSet = convertToURLs(url, imageTags);// set of URI objects
        // store our values
        ts.setStateValue(IMAGE_LOAD_COUNT, new Integer(0), false);
        ts.setStateValue(IMAGE_LOAD_BADIMAGECOUNT, new Integer(0), false);
        ts.setStateValue(CT_STATS_LIST, cttStatList, false);
        // The latch is sized to the set after conversion, so each submitted loader must count down
        // exactly once.
        CountDownLatch latch  = new CountDownLatch(imageUriSet.size());
        Semaphore sem = getThreadPoolSemaphore(ts);

        // A URI that fails toURL or is interrupted before submission never counts the latch down,
        // so the wait below then runs to its full timeout.
        for (URI uri:imageUriSet) {
            try {
            	URL u = uri.toURL();
            	// Acquiring before execute caps in-flight loads at the semaphore's permits; each
            	// ImageLoader releases its permit in finally, so a failed load never leaks one.
            	sem.acquire();
                threadPool.execute(new ImageLoader(ts, u, latch, sem));
            } catch (MalformedURLException e) {
                cat.warn(ModuleLegacy.resources.get("test.urltwi.ex", new String[0]) +" : " + uri,e);
            } catch (InterruptedException e) {
            	cat.warn("Couldn't acquire the thread coiunt semaphore??",e);
            }
        }

        cat.debug("Images to grab: " + imageUriSet.size());

        try {
           // This waits a fixed 120 seconds rather than using MAX_IMAGE_WAIT_TIME; on timeout the
           // method still returns, and loaders still running keep adding to the returned stats
           // list and the counters afterwards.
           boolean gotThemAll = latch.await(120,TimeUnit.SECONDS);
           if (!gotThemAll) {
        	   cat.warn("We waited 120 seconds for the images etc to load and timed out!");
           }
        } catch (InterruptedException e) {
        	cat.error("Interrupted waiting for images to download!",e);
        }

        int imagesGrabbed = ts.getStateInt(URLTrans.IMAGE_LOAD_COUNT, 0);
        int imagesBadGrabbed = ts.getStateInt(URLTrans.IMAGE_LOAD_BADIMAGECOUNT, 0);
        cat.debug("Images grabbed " + (imagesGrabbed+imagesBadGrabbed));

        return cttStatList;
    }

    /**
     * Get the resource references of the img, link, script and embed tags from the page
     * @param ts TestExec
     * @return Set<String>
     * @throws TestRunException on error
     */
    private Set<String> getImageTags(TestExec ts) throws TestRunException {
        //img tags
        Set<String> all = new HashSet<String>();
        // this should be in one of the constants files
        String key = "lisa.urltrans.imglist";
        // All four filters write into the same state key, so each result must be copied out before
        // the next filter runs and overwrites it.
        FilterVectorOfTags img = new FilterVectorOfTags("html", 1, "img", null, null, "src", key);
        img.postFilter(ts);
        all.addAll((Vector) ts.getStateObject(key));

        FilterVectorOfTags link = new FilterVectorOfTags("html", 1, "link", null, null, "href", key);
        link.postFilter(ts);
        all.addAll((Vector) ts.getStateObject(key));

        FilterVectorOfTags script = new FilterVectorOfTags("html", 1, "script", null, null, "src", key);
        script.postFilter(ts);
        all.addAll((Vector) ts.getStateObject(key));

        FilterVectorOfTags embed = new FilterVectorOfTags("html", 1, "embed", null, null, "src", key);
        embed.postFilter(ts);
        all.addAll((Vector) ts.getStateObject(key));

        return all;
    }

    /**
     * Convert files from Strings to URLs
     * @param baseURL URL
     * @param imageList the images
     * @return Set<URI> of URLs
     */
    private Set<URI> convertToURLs(URL baseURL, Set<String> imageList) {
        Set<URI> uriSet = new HashSet<URI>();
        for (String imgFile:imageList) {
            URI uri = null;
            try {
                // Relative references resolve against the page URL; the set then removes
                // duplicates by URI string equality, so the same image reached by IP and by host
                // name is fetched twice.
                uri = new URL(baseURL, imgFile).toURI();
                uriSet.add(uri);
            } catch (URISyntaxException e) {
                cat.warn(ModuleLegacy.resources.get("test.urltwi.ex", new String[0]) + " " + imgFile,e);
            } catch (MalformedURLException e) {
                cat.warn(ModuleLegacy.resources.get("test.urltwi.ex", new String[0]) + " " + imgFile,e);
            }
        }
        return uriSet;
    }

    /**
     * The thread class for loading an Image
     */
    class ImageLoader implements Runnable {
        TestExec ts = null;
        URL url = null;
        CountDownLatch latch = null;
        Semaphore sem = null;


        public ImageLoader(TestExec ts, URL url, CountDownLatch latch, Semaphore sem) {
            this.ts = ts;
            this.url = url;
            this.latch = latch;
            this.sem = sem;
        }

        /**
         * Load the image and count it as good or bad in the test state
         */
        public void run() {
            try {
                // Each loader sends through its own CommTrans on a throwaway exec, so concurrent
                // loads never share the page's connection or cookie store.
                TestExec tempTS = new TestExec(ts.getTestCase(), "internal", null, 0, 0);
                CommTrans c = new CommTrans(tempTS);
                long exectime = System.currentTimeMillis();
                // Cookies and the Referer are passed as explicit headers because the temporary
                // CommTrans starts with none of the test's cookie state.
                c.sendGET(url, getMoreHeaders(url));
                c.getResult();
                exectime = System.currentTimeMillis() - exectime;
                int rc = c.getResponseCodeInt();

                if (CommTrans.DO_CT_STATS) {
                    c.getStats().raisePerfStatEvent(ts, quiet);
                    // This list is the one stored by fetchImages, so these stats end up in the
                    // list that doWebTrans later raises.
                    List<CommTransStats> list = (List<CommTransStats>)ts.getStateObject(CT_STATS_LIST);
                    list.add(c.getStats());
                }

                c.close();

                // Only 200 and 304 count as a good load; redirects and every other code go to the
                // bad count.
                boolean gotIt = (rc == 200 || rc == 304);

                if (cat.isDebugEnabled()) {
                    cat.debug("Retrieved image " + url.toString() + " and got response code " + rc);
                }

                //synch on ts so wrong based results don't happen
                synchronized(ts) {
                    String key;
                    if (gotIt) {
                        key = IMAGE_LOAD_COUNT;
                    } else {
                        key = IMAGE_LOAD_BADIMAGECOUNT;
                    }
                    int  count = ts.getStateInt(key, 0);
                    ts.setStateValue(key, new Integer( count + 1), false);
                    if (gotIt) {
                        String msg = ModuleCore.resources.get("autogen.test.URLTrans.ImageLoader.str.0",
                                new Object[]{url.toString(), Long.valueOf(exectime)});
                        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, msg);
                    }
                }

                if (!gotIt) {
                     ts.raiseEvent(TestEvent.EVENT_ERROR,
                                 ModuleLegacy.resources.get("test.urltwi.respcode", new String[0]) +
                                 " " + c.getResponseCode() + " " +
                                 ModuleLegacy.resources.get("test.urltwi.loading", new String[0]) +
                                 " " + url.toString(), null);
                }

            } catch (TestRunException e) {
                ts.raiseEvent(TestEvent.EVENT_ERROR,
                              ModuleLegacy.resources.get("test.urltwi.exonimg", new String[0]),
                              e.toString());

                //synch on ts so wrong based results don't happen
                synchronized(ts) {
                    int  count = ts.getStateInt(IMAGE_LOAD_BADIMAGECOUNT, 0);
                    ts.setStateValue(IMAGE_LOAD_BADIMAGECOUNT, new Integer( count + 1));
                }
            } catch (IOException e) {
                ts.raiseEvent(TestEvent.EVENT_ERROR,
                              ModuleLegacy.resources.get("test.urltwi.exonimg", new String[0]),
                              e.toString());

                //synch on ts so wrong based results don't happen
                synchronized(ts) {
                    int  count = ts.getStateInt(IMAGE_LOAD_BADIMAGECOUNT, 0);
                    ts.setStateValue(IMAGE_LOAD_BADIMAGECOUNT, new Integer( count + 1));
                }
            } finally {
                // Release and count down always run, including on unchecked exceptions, so neither
                // the wait nor the pool permits are stuck.
                sem.release();
                latch.countDown();
           }

        }

        /**
         * get additional headers for the request
         * @param url the URL
         * @return ParameterList
         */
        private ParameterList getMoreHeaders(URL url) {
            CommTrans ct = CommTrans.getCommTrans(ts);
            URL thisURL = ct.getThisURL();

            String referer = ((thisURL != null) ? thisURL.toString() : null);
            ParameterList pl = new ParameterList();
            if (referer != null) {
                pl.addParameter(new Parameter("Referer", referer));
            }

            StringBuilder cookieString = new StringBuilder();
            Collection c = ts.getStateHTTPCookies().values();

            for (Object cookieObj : c) {
				// The cast assumes every stored cookie value is a Cookie; restoreCookies skips
				// non-Cookie values, but this throws on one.
				Cookie cookie = (Cookie) cookieObj;
				// A cookie with no domain is sent only to the page's host; otherwise it goes only
				// when the host equals the domain or is a subdomain of it.
				String domain = (cookie.getDomain() != null) ? cookie.getDomain()
						: ((thisURL != null) ? thisURL.getHost() : null);
				if (domain != null && domain.startsWith(".")) {
					domain = domain.substring(1);
				}
				String host = url.getHost().toLowerCase();
				if (domain != null && (host.equals(domain.toLowerCase())
						|| host.endsWith("." + domain.toLowerCase()))) {
					cookieString.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
				}
			}

            if(cookieString.length()>0)
                pl.addParameter(new Parameter("Cookie", cookieString.toString()));

            return pl;
        }

    }
}
