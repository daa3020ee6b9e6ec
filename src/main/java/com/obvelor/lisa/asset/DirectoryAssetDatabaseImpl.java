/*
 * Keeps an in-memory index of assets stored as XML files in one directory, and chains to an
 * optional parent database so that lookups, listings and saves fall through to the parent when
 * this directory does not define a URL. The index fills in two ways: the first call that needs the
 * full index runs sync() through ensureSync, while before that loadAsset and saveAssetInternal
 * index single files on demand and fileChanged queues its paths. Four maps guarded by one lock (by
 * URL, by info data, by file, and parameter URL to the URLs of assets using it) are kept in step
 * by addAssetEntry and removeAssetEntry. sync, fileChanged, loadAsset and saveAssetInternal gather
 * what changed inside their own synchronized block and notify listeners after leaving it, and
 * parent events are passed on only for URLs this directory does not itself define.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.GUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * {@link HierarchicalAssetDatabase} that uses one directory of XML files. 
 */
class DirectoryAssetDatabaseImpl extends AbstractAssetDatabase implements HierarchicalAssetDatabase {

    private static final Log logger = LogFactory.getLog(DirectoryAssetDatabaseImpl.class);

    /**
     * Appended by urlToFileName and generateFileName and stripped by fileNameToUrl; sync itself
     * reads files of any name found in the directory.
     */
    public static final String FILENAME_SUFFIX = ".xml";
    
    /**
     * Used by saveAsset whenever the calling thread has no callback installed through the
     * three-argument saveAsset.
     */
    public static final DefaultSaveCallback defaultSaveCallback = new DefaultSaveCallback();
    
    /**
     * Orders infos by their data rather than by URL or identity, so infoToAssetEntries groups
     * every entry whose info compares equal under compareDataTo into one bucket, which is exactly
     * what findEqualAssetsInternal looks up.
     */
    private static final Comparator<AssetInfo> ASSET_INFO_COMPARATOR = new Comparator<AssetInfo>() {
        public int compare(AssetInfo o1, AssetInfo o2) {
           return o1.compareDataTo(o2);
        }
    };
    
    
    /**
     * URL to entry for the assets this directory defines; when two files carry the same URL,
     * fileAdded keeps the one indexed first and reports the other as ERROR.
     */
    private final Map<String, AssetEntry> urlToAssetEntry = new HashMap<String, AssetEntry>();
    
    /**
     * Buckets of URL to entry keyed by info data; removeAssetEntry drops a bucket once its last
     * URL is removed.
     */
    private final TreeMap<AssetInfo, Map<String, AssetEntry>> infoToAssetEntries = new TreeMap<AssetInfo, Map<String, AssetEntry>>(ASSET_INFO_COMPARATOR);

    //maps parameter asset urls to the assets using them
    private final Map<String, Set<String>> urlToParentUrls = new HashMap<String, Set<String>>();
    
    /**
     * File path to entry, used by sync to skip files already indexed and by fileChanged to find
     * the entry an event refers to; keys are absolute because every entry path is resolved against
     * the absolute directory.
     */
    private final Map<Path, AssetEntry> fileToAssetEntry = new HashMap<Path, AssetEntry>();

    /**
     * Guards the four maps, initialized and preInitFileChanges; AssetEntry methods additionally
     * synchronize on the entry itself.
     */
    private final Object lock = new Object();
    
    /**
     * Set by the first sync; until then the listing methods trigger a sync, loadAsset may index
     * single files lazily and fileChanged only queues its paths.
     */
    private boolean initialized = false;
    /**
     * Paths reported to fileChanged before the first sync; replayed in arrival order at the end of
     * that sync and then cleared.
     */
    private final List<Path> preInitFileChanges = new LinkedList<Path>();
    
    /**
     * May stay null; when set, saving into a directory that does not exist yet asks it to start
     * watching the newly created directory.
     */
    private DefaultAssetContextFactory assetContextFactory;

    /**
     * Absolute so that paths from fileChanged, which are made absolute as well, compare equal in
     * pathStartsWith and in fileToAssetEntry.
     */
    private final Path directory;
    
    private final DirectoryAssetDatabaseImpl parent;
    /**
     * Context used for all file-driven reads and their notifications; it wraps the factory's root
     * context and this database, so syncing does not depend on any caller's context.
     */
    private final AssetContext syncContext = new AssetContextImpl(DefaultAssetContextFactory.getInstance().getRootAssetContext(), this, null, null, null, null, null, null);
    
    DirectoryAssetDatabaseImpl(File directory, DirectoryAssetDatabaseImpl parent) {
       this(directory.toPath(), parent);
    }
    
    DirectoryAssetDatabaseImpl(Path directory, DirectoryAssetDatabaseImpl parent) {
        this.directory = directory.toAbsolutePath();
        this.parent = parent;
        // Registers a listener on the parent so that its added, modified and deleted events can be
        // passed on to this database's listeners when this directory does not shadow the URL.
        if (parent != null) {
            parent.addListener(null, new ParentListener());
        }
    }
    
    void setAssetContextFactory(DefaultAssetContextFactory assetContextFactory) {
        this.assetContextFactory = assetContextFactory;
    }
    
    public HierarchicalAssetDatabase getParent() {
        return parent;
    }

    /**
     * Only the last path element of the directory is returned, so databases over directories with
     * the same leaf name report the same name.
     */
    public String getName() {
       return directory.getFileName().toString();
    }

    /**
     * Per-thread so that the callback passed to the three-argument saveAsset also reaches the
     * nested saves of parameter assets, which re-enter through the two-argument form.
     */
    private static final ThreadLocal<SaveCallback> currentSaveCallback = new ThreadLocal<SaveCallback>();
    
    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset, SaveCallback saveCallback) throws LisaException {
        // The previous value is restored in finally, so nested calls with their own callback
        // unwind correctly and an exception does not leave this thread's callback installed.
        SaveCallback oldSaveCallback = currentSaveCallback.get();
        currentSaveCallback.set(saveCallback);
        try {
            return saveAsset(context, asset);            
        } finally {
            currentSaveCallback.set(oldSaveCallback);
        }
        
    }
    
    /**
     * Non-null only while a top-level save runs on this thread; it collects the URLs saved or
     * reused during that save, so an equal parameter asset found later is offered to
     * getEquivalentParameter first.
     */
    private static final ThreadLocal<Set<String>> newlyUsedParameterAssetUrls = new ThreadLocal<Set<String>>();
    
    
    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
        // A reference is saved by saving the asset it points to; a dangling reference is returned
        // unchanged after a warning.
        if (asset instanceof RefAsset) {
            Asset<C> reffedAsset = ((RefAsset<C>) asset).getAsset(context);
            if (reffedAsset == null) {
                logger.warn("Tried to save a RefAsset that referred to a missing or invalid Asset: "+ AssetUtils.getAssetInfo(asset).getUrl());
                return asset;
            } else {
                asset = reffedAsset;
            }    
        }
        SaveCallback saveCallback = currentSaveCallback.get();
        if (saveCallback == null) {
            saveCallback = defaultSaveCallback;
        }
        // The outermost save on this thread creates the shared set; nested parameter saves see it
        // non-null and reuse it, and only the outermost call clears it in finally, even when the
        // save throws.
        boolean root = newlyUsedParameterAssetUrls.get() == null;
        if (root) {
            newlyUsedParameterAssetUrls.set(new HashSet<String>()); 
        }
        SaveResult result;
        try {
            result = saveAssetInternal(context, asset, saveCallback, true);
        } finally {
            if (root) {
                newlyUsedParameterAssetUrls.set(null);
            }
        }
        // SAVED and USED_EXISTING both hand back a reference instead of the full asset; after
        // SAVED the original name is set again on the reference's info.
        if (result == SaveResult.SAVED) {
            //replace the new asset with a ref to itself.
            String name = asset.getInfo().getName();
            asset = new RefAsset<C>(asset.getInfo());
            asset.getInfo().setName(name);
        } else if (result == SaveResult.USED_EXISTING) {
            asset = new RefAsset<C>(asset.getInfo());
        } else {
            // The canceled results return the asset unchanged and are only logged, at debug level.
            if (logger.isDebugEnabled()) {
                logger.debug("Asset "+asset.getInfo()+" was not saved in "+directory+", reason: "+result);
            }
        }
        return asset;
    }

    
    
    public Asset<?> loadAsset(AssetContext context, String url) throws LisaException {
        Asset<?> asset = null;
        boolean added = false;
        // The lookup and any lazy indexing happen under the lock, while the listener call and the
        // parent fallback happen after it is released.
        synchronized (lock) {
            AssetEntry entry = urlToAssetEntry.get(url);
            if (entry != null) {
                asset = entry.loadAsset(context);
            } else if (!initialized) {
                //lazy add it.
                Path file = urlToFileName(url);
                if (Files.exists(file)) {
                    AssetEntry newEntry = new AssetEntry(file);
                    // For a fresh entry with no info, a readable regular file with a positive
                    // timestamp yields NEW; fileAdded reports ERROR for a non-regular or
                    // unreadable file or a URL already indexed, and only NEW is indexed here.
                    SyncResult result = fileAdded(syncContext, newEntry);
                    //only want new assets
                    if (result == SyncResult.NEW) {
                        addAssetEntry(syncContext, newEntry);
                        asset = newEntry.loadAsset(context);
                        added = true;
                    }
                }
            }
        }
        
        if (asset != null) {
            AssetInfo info = AssetUtils.getAssetInfo(asset);
            //need a source
            info.setSource(this);
            // added is true only for a lazily indexed file; notifyAdded with checkParent reports
            // it as a modification when the parent also defines the URL.
            if (added) {
                notifyAdded(syncContext, info, true);
            }
            return asset;
        } else {
            // Only a URL this directory does not define, or cannot lazily index, is passed on to
            // the parent.
            return parent != null ? parent.loadAsset(context, url) : null;
        }
    }

    public String getAssetName(AssetContext context, String url) throws LisaException {
        synchronized (lock) {
            AssetEntry entry = urlToAssetEntry.get(url);
            if (entry != null) {
            	// A stored name wins; otherwise a name is generated from the cached asset, which
            	// may read the file if the soft reference was cleared.
            	String name = entry.getInfo().getName();             
            	if (name != null) {
                   return name;
                }
            	 
                return entry.generateAssetName(context);
            }
        }
        
        // Falls through to the parent only when this directory has no entry for the URL.
        return parent== null ? null : parent.getAssetName(context, url);
    }
    
    public Asset<?> removeAsset(AssetContext context, String url) throws LisaException {
        AssetEntry entry;
        Asset<?> asset = null;
        synchronized (lock) {
            entry = urlToAssetEntry.get(url);
            if (entry != null) {
                asset = entry.loadAsset(context);
                // The file is deleted before the index entry is dropped, so if deletion throws,
                // the entry stays indexed and no listener is told.
                entry.deleteAsset();
                removeAssetEntry(url, entry);
            }
        }
        if (entry != null) {
            // With checkParent, if the parent still defines the URL, listeners get a modification
            // carrying the parent's info instead of a deletion.
            notifyDeleted(context, entry.getInfo(), true);
            return asset;
        }
        // The removal is passed to the parent only when this directory does not define the URL, so
        // a local definition shields the parent's file.
        return parent == null ? null : parent.removeAsset(context, url);
    }
    
    public Asset<?> loadFullAsset(AssetContext context, String url) throws LisaException {
        Asset<?> asset = loadAsset(context, url);
        if (asset == null) {
            return null;
        }
        // The source of the dereferenced clone is copied from the loaded asset, so callers still
        // see which database in the chain supplied it.
        Asset<?> clone = AssetUtils.cloneAndDereferenceAsset(context, asset);
        AssetUtils.getAssetInfo(clone).setSource(AssetUtils.getAssetInfo(asset).getSource());
        return clone;
    }

    public AssetInfo getAssetInfo(AssetContext context, String url) {
        synchronized (lock) {
            AssetEntry entry = urlToAssetEntry.get(url);
            if (entry != null) {
                // A new AssetInfo built from the entry's info is returned rather than the indexed
                // instance, which keeps serving as a TreeMap key.
                return new AssetInfo(entry.getInfo());
            }
        }
        
        
        // The parent is consulted only when this directory has no entry, so a local definition
        // shadows the parent's info.
        return parent == null ? null : parent.getAssetInfo(context, url);
    }

    public Collection<AssetInfo> findEqualAssets(AssetContext context, Asset<?> asset) {
        AssetInfo info = AssetUtils.getAssetInfo(context, asset);        
        info.setHashcode(asset.hashCode());
         
        Map<String, AssetInfo> foundMap = new HashMap<String, AssetInfo>();
        // Results are keyed by URL, so a URL defined both here and in an ancestor appears once,
        // with the nearer database deciding.
        findEqualAssetsInternal(asset, foundMap);
        return foundMap.values();
    }
    
    private void findEqualAssetsInternal(Asset<?> asset, Map<String, AssetInfo> foundMap) {
        // Ancestors are searched first so that each nearer level can then drop their findings for
        // URLs it redefines and add its own.
        if (parent != null) {
            parent.findEqualAssetsInternal(asset, foundMap);
        }
        

        synchronized(this.lock) {
            // A parent result whose URL this directory redefines survives only if the local info
            // is equal to it; a different local definition removes it.
            if (!foundMap.isEmpty()) {
                Iterator<Map.Entry<String, AssetInfo>> iter = foundMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, AssetInfo> foundMapEntry = iter.next();
                    if (urlToAssetEntry.containsKey(foundMapEntry.getKey())) {
                        if (!urlToAssetEntry.get(foundMapEntry.getKey()).getInfo().equals(foundMapEntry.getValue())) {
                            iter.remove();
                        }
                    }                
                }
            }
            
            // The asset's info is the lookup key, so matching uses compareDataTo; two entries with
            // equal data under different URLs share one bucket and are both returned.
            Map<String, AssetEntry> map = this.infoToAssetEntries.get(asset.getInfo());
            if (map == null || map.isEmpty()) {
                return;
            }
            
            for (AssetEntry entry : map.values()) { 
                // A result already found under the URL, from an ancestor, is kept rather than
                // replaced.
                if (!foundMap.containsKey(entry.getInfo().getUrl())) {
                    foundMap.put(entry.getInfo().getUrl(), entry.getInfo());
                }
            }
        }        
        
    }

    /**
     * @see com.obvelor.lisa.asset.AssetDatabase#listAssetsByType(com.obvelor.lisa.asset.AssetContext,
     *      java.lang.String[])
     */
    @Override
    public Collection<AssetInfo> listAssetsByType(AssetContext context, String... types) {
        // Each type becomes a template holding only that type, and an asset is kept if it matches
        // any template; an empty types array gives no templates and therefore no results.
        AssetInfo assetInfos[] = new AssetInfo[types.length];
        
        for (int i = 0; i < types.length; i++) {
            assetInfos[i] = new AssetInfo();
            assetInfos[i].setType(types[i]);
        }
        
        return findMatchingAssets(context, assetInfos);
    }    

    /**
     * @see com.obvelor.lisa.asset.AssetDatabase#findMatchingAssets(com.obvelor.lisa.asset.AssetContext,
     *      com.obvelor.lisa.asset.AssetInfo[])
     */
    @Override
    public Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo... infos) {
        HashMap<String, AssetInfo> map = new HashMap<String, AssetInfo>();
       
        findMatchingAssetsInternal(infos, map);
        return map.values();
    }
    
    private void findMatchingAssetsInternal(AssetInfo infos[], Map<String, AssetInfo> foundMap) {
        // Same layering as findEqualAssetsInternal: ancestors first, then this level prunes and
        // adds.
        if (parent != null) {
            parent.findMatchingAssetsInternal(infos, foundMap);
        }
        
        synchronized(this.lock) {
            if (!foundMap.isEmpty()) {
                Iterator<Map.Entry<String, AssetInfo>> iter = foundMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, AssetInfo> foundMapEntry = iter.next();
                    // A parent result for a URL this directory redefines survives only if the
                    // local definition also matches one of the templates.
                    if (urlToAssetEntry.containsKey(foundMapEntry.getKey())) {
                        if (!hasMatch(urlToAssetEntry.get(foundMapEntry.getKey()).getInfo(), infos)) {
                           iter.remove();
                        }
                    }                
                }
            }
            
            // Every local match is put unconditionally, replacing the parent's info for the same
            // URL; only entries indexed so far are seen.
            for (AssetEntry entry : urlToAssetEntry.values()) {
                AssetInfo info = entry.getInfo();
                if (info != null && hasMatch(info, infos)) {
                    foundMap.put(info.getUrl(), info);
                }
            }
        }
        
    }
    
    /**
     * Returns true on the first template the info matches; with no templates it returns false.
     */
    private static boolean hasMatch(AssetInfo info, AssetInfo infos[]) {
       for (AssetInfo templateInfo : infos) {
           if (info.matches(templateInfo)) {
              return true;
           }
       }
       
       return false;
    }
    
    /**
     * Only this directory's own assets; the parent chain is not walked.
     */
    public Collection<AssetInfo> listDefinedAssets(AssetContext context) {
        HashMap<String, AssetInfo> map = new HashMap<String, AssetInfo>();
        listAssetsInternal(false, map);
        return map.values();        
    }

    /**
     * Local entries are collected first and parents then fill in only missing URLs, so a child's
     * definition shadows its ancestors'.
     */
    public Collection<AssetInfo> listAssets(AssetContext context) {
        HashMap<String, AssetInfo> map = new HashMap<String, AssetInfo>();
        listAssetsInternal(true, map);
        return map.values();
    }
    
    
    public void listAssetsInternal(boolean includeParent, Map<String, AssetInfo> map) {
        // Triggers the first full directory scan if it has not run yet.
        ensureSync();
        
        synchronized(this.lock) {            
            for (AssetEntry entry : this.urlToAssetEntry.values()) {            
                AssetInfo info = entry.getInfo();
                // The first info stored for a URL is kept, which is the nearest database's because
                // callers fill the map from the child upward.
                if (!map.containsKey(info.getUrl())) {
                   map.put(info.getUrl(), info);
                }
            }
        }
               
        // includeParent is passed on unchanged, so the whole ancestor chain is listed.
        if (includeParent && parent != null) {
            parent.listAssetsInternal(includeParent, map);
        }
    }
    
    public Collection<AssetInfo> listParametersForParentAsset(AssetContext context, AssetInfo assetInfo) {
        ensureSync();
        //I get a set, so I don't want to leak the internal set.
        Set<String> parameterAssetUrls = null;
        synchronized(lock) {
            AssetEntry entry = urlToAssetEntry.get(assetInfo.getUrl());
            if (entry != null) {
                // getParameterAssetUrls returns an empty set or a copy, never null, so a null here
                // means only that this directory does not define the asset.
                parameterAssetUrls = entry.getParameterAssetUrls();
            }
        }
        
        // The parent is asked only when this directory does not define the asset; a local
        // definition without parameters yields an empty set and stops the walk.
        if (parameterAssetUrls ==null && parent != null) {
            return parent.listParametersForParentAsset(context, assetInfo);
        } else {
            return urlsToInfos(context, parameterAssetUrls);
        }
    }
    

    public Collection<AssetInfo> listParentAssetsForParameter(AssetContext context, AssetInfo parameterAssetInfo) {
        return urlsToInfos(context, getAssetUrlsForParameter(parameterAssetInfo));
    }    

    
    
    protected Set<String> getAssetUrlsForParameter(AssetInfo parameterAssetInfo) {
        ensureSync();
        
        // Ancestors are resolved first; each level returns either null or a set built freshly for
        // this call, so this level may modify it.
        Set<String> parentAssetUrlsForParameter = parent == null ? null : parent.getAssetUrlsForParameter(parameterAssetInfo);
        
        Set<String> parameterAssetUrls; 
        
        synchronized(lock) {
            Set<String> childParameterAssetUrls = urlToParentUrls.get(parameterAssetInfo.getUrl());
            if (parentAssetUrlsForParameter == null) {
                // Copied so callers never hold the internal set, which changes as entries are
                // added and removed.
                parameterAssetUrls = childParameterAssetUrls == null ? null : new LinkedHashSet<String>(childParameterAssetUrls);
            } else {
               //combine the two, dropping parent urls that this database defines itself.
               parameterAssetUrls = parentAssetUrlsForParameter;
               Iterator<String> iter = parameterAssetUrls.iterator();
               while (iter.hasNext()) {
                  String url = iter.next();
                  // For example, the parent gives users {a, b} and this directory defines b
                  // without the parameter and c with it: b is dropped, c is added, giving {a, c}.
                  if (urlToAssetEntry.containsKey(url)) {
                     iter.remove();
                  }
               }
               
               if (childParameterAssetUrls != null) {
                  parameterAssetUrls.addAll(childParameterAssetUrls);
               }
            }            
        }
        return parameterAssetUrls;
    }
    
    /**
     * URLs are resolved through getAssetInfo, which falls through the parent chain; URLs that
     * resolve nowhere are skipped, so the list can be shorter than the set.
     */
    private Collection<AssetInfo> urlsToInfos(AssetContext context, Set<String> parameterAssetUrls) {
        ensureSync();
        if (parameterAssetUrls != null && !parameterAssetUrls.isEmpty()) {
            List<AssetInfo> assetInfoList = new ArrayList<AssetInfo>(parameterAssetUrls.size()) ;
            for (String url : parameterAssetUrls) {
                AssetInfo parameterInfo = getAssetInfo(context, url);
                if (parameterInfo!= null) {
                    assetInfoList.add(parameterInfo);
                }
            }            
            return assetInfoList;
        }
        
        return Collections.emptyList();
    }
    
    /**
     * Outcome of saveAssetInternal, passed from parent to child: SAVED wrote a file, USED_EXISTING
     * pointed the asset at an equal stored one, and each CANCELED value records which callback
     * question was answered no.
     */
    private enum SaveResult {
        SAVED, CANCELED_OVERWRITE, CANCELED_OVERRIDE, CANCELED_SAVENEW, USED_EXISTING
    }
    
    private SaveResult saveAssetInternal(AssetContext context, Asset<?> asset, SaveCallback callback, boolean rootAsset) throws LisaException {
        AssetInfo info = AssetUtils.getAssetInfo(context, asset);
        String url = info.getUrl();
        Path fileName = isDatabaseUrl(url) ?  urlToFileName(url) : null;
        AssetEntry originalAssetEntry = null;
        boolean newAsset = true;
            
        // With a URL, the entry is looked up in the index and, if absent, read from disk on
        // demand, so an existing file is overwritten rather than duplicated under a second name.
        if (url != null) {
            boolean addedOnDemand = false;
            synchronized(lock) {                
                originalAssetEntry = urlToAssetEntry.get(url);
                
                
                //check to see if it exists on disk.
                if (originalAssetEntry == null && fileName != null) {
                    Path file = directory.resolve(fileName);                    
                    if (Files.exists(file)) {
                        //try to read it in.
                        originalAssetEntry = new AssetEntry(file);
                        try {
                            // sync on a fresh entry always parses the file, so its result shows
                            // whether the file is readable and which URL it holds.
                            SyncResult syncResult = originalAssetEntry.sync(context);
                            //had an error, we are going to clobber it!
                            if (syncResult == SyncResult.DELETED || syncResult == SyncResult.ERROR) {
                                logger.warn("Overwriting invalid asset file "+file+" for asset "+url);
                                originalAssetEntry = null;
                            //the URLs don't match! don't clobber it!
                            } else if (!url.equals(originalAssetEntry.getInfo().getUrl())) {
                                // Clearing fileName makes generateFileName pick a fresh name
                                // later, so the other asset's file is left as it is.
                                fileName = null;
                                originalAssetEntry = null;
                            //re-add it
                            } else {
                                // Indexed at once under the lock so concurrent lookups see it;
                                // listeners are told after the lock is released.
                                addAssetEntry(context, originalAssetEntry);
                                addedOnDemand = true;                                                                
                            }                            
                        } catch (LisaException e) {
                            logger.warn("Overwriting invalid file "+file+" for asset "+url);
                            originalAssetEntry = null;
                        }
                        
                    } 
                }                
            }
            // The on-demand addition is announced before the overwrite, so listeners see an add
            // followed by a modification.
            if (addedOnDemand) {
               notifyAdded(context, originalAssetEntry.getInfo(), true);
            }                
        } 
        
        // Only when this directory has no entry is the save tried in the parent first, with
        // rootAsset false; a new asset that no level defines is therefore written by the outermost
        // ancestor, or not at all if its saveAsNew answers no.
        if (originalAssetEntry == null && parent != null) {
            SaveResult result = parent.saveAssetInternal(context, asset, callback, false);
            // SAVED, USED_EXISTING and CANCELED_SAVENEW end the save at this level; a declined
            // overwrite or override above means the asset exists in an ancestor, so this level
            // asks overrideExisting whether to shadow it with its own file, which counts as a
            // modification.
            switch (result) {
                case SAVED:
                    return SaveResult.SAVED; 
                case USED_EXISTING:
                    return SaveResult.USED_EXISTING;
                case CANCELED_SAVENEW:
                    return SaveResult.CANCELED_SAVENEW;
                case CANCELED_OVERRIDE:
                case CANCELED_OVERWRITE:
                    if (callback.overrideExisting(this, asset, parent.getAssetInfo(context, url), rootAsset)) {
                        newAsset = false;
                    } else {
                        return SaveResult.CANCELED_OVERRIDE;
                    }
            }
        } 
        
        if (originalAssetEntry != null) {
            // An existing local entry is overwritten only with the callback's consent; newAsset
            // false makes listeners get a modification instead of an addition.
            if (callback.overwriteExisting(this, asset, originalAssetEntry.getInfo(), rootAsset)) {
                newAsset = false;
            } else {                
                return SaveResult.CANCELED_OVERWRITE;
            }
        } 
        
        // Read before the parameters are saved, because those nested saves add their URLs to this
        // same set.
        Set<String> newlyParameterChildAssetUrlSet = newlyUsedParameterAssetUrls.get();
        
        // Parameters the callback wants stored separately are saved first, through the context's
        // database on this thread, so the static thread-locals still apply to them.
        saveParameterAssets(context, asset, callback);
        
        //search for previous equivalent asset
        info.setHashcode(asset.hashCode());
        
        // Equality is searched through the context's database, which need not be this one, so
        // equal assets anywhere in that chain are candidates.
        Collection<AssetInfo> equalAssets = context.getAssetDatabase().findEqualAssets(context, asset);
        
        
        if (!equalAssets.isEmpty()) {
            AssetInfo chosenInfo = null;
                        
            // Equal assets saved or reused earlier in the same top-level save are moved out of the
            // candidates and offered to getEquivalentParameter first; getEquivalent sees only the
            // rest, and only if no earlier one was chosen.
            if (newlyParameterChildAssetUrlSet != null) {
                List<AssetInfo> newlyUsedAssetInfos = null;
                for (Iterator<AssetInfo> iter = equalAssets.iterator(); iter.hasNext();) {
                    AssetInfo equalAssetInfo = iter.next();
                    //ok, we've used it
                    if (newlyParameterChildAssetUrlSet.contains(equalAssetInfo.getUrl())) {
                        if (newlyUsedAssetInfos == null) {
                            newlyUsedAssetInfos = new LinkedList<AssetInfo>();
                        }
                        newlyUsedAssetInfos.add(equalAssetInfo);
                        iter.remove();
                    }
                }
                
                if (newlyUsedAssetInfos != null) {
                    chosenInfo = callback.getEquivalentParameter(asset, newlyUsedAssetInfos);
                }
            }
            
            if (chosenInfo == null && !equalAssets.isEmpty()) {
                chosenInfo = callback.getEquivalent(asset, equalAssets);
            }
            
            // Reusing means adopting the chosen info, URL included, on the asset; no file is
            // written and no listener is told.
            if (chosenInfo != null && chosenInfo.getUrl()  != null) {
                //ignore duplicates.  It has already been saved
                asset.setInfo(chosenInfo);
                if (newlyParameterChildAssetUrlSet != null) {
                    newlyParameterChildAssetUrlSet.add(url);
                }
                return SaveResult.USED_EXISTING;
            }                
        } 
            
        
        // newAsset is still true only when no local entry existed and the parent path did not
        // report one either.
        if (newAsset && !callback.saveAsNew(this, asset)) {
            return SaveResult.CANCELED_SAVENEW;
        }
        
        if (fileName == null) {
            fileName = generateFileName(context, asset);
        }
        
        if (url == null) {
            url = fileNameToUrl(fileName);
        } 
        
        info.setUrl(url);
        
        //set the entry
        info.setEntry(context.getAssetClassRegistry().getRegisteredEntryForAsset(asset));

        
        // Serialised to memory before the lock is taken, so a failure while writing XML leaves
        // both disk and index untouched.
        ByteArrayOutputStream baos = writeAssetToXml(context, asset);

        // When fileName is already absolute, resolve returns it unchanged, so this works for names
        // from urlToFileName and generateFileName alike.
        AssetEntry entry = new AssetEntry(directory.resolve(fileName));
        // setInfo also marks this database as the info's source.
        entry.setInfo(new AssetInfo(info));
        
        synchronized (lock) {
            try {
                // The directory is created on the first save into it, and only in that case is the
                // factory asked to start watching it.
                if (!Files.exists(directory)) {
                    try {
                    	Files.createDirectories(directory);
                    } catch (IOException e) {
                        throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.str.0", new Object[] {directory, e.getMessage()}), e);
                    }
                    //notify watching service
                    if (assetContextFactory != null) {
                        assetContextFactory.startWatching(directory, this);
                    }
                }
                // write records the file's new timestamp, so a later sync of this entry reports
                // UNCHANGED instead of re-reading what was just written.
                entry.write(baos);
            } catch (IOException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.str.1", new Object[] {entry.getFile(), e.getMessage()}), e);
            }
            
            //remove the original entry if one exists.
            if (originalAssetEntry != null) {
                // The old entry is unindexed before the new one is added; removeAssetEntry only
                // removes map values that are still that exact entry object.
                removeAssetEntry(url, originalAssetEntry);
            }
            
            addAssetEntry(context, entry);
            if (newlyParameterChildAssetUrlSet != null) {
                newlyParameterChildAssetUrlSet.add(url);
            }
        }    
        
        //now that we are safely saved and everything is as it should be, set the asset's source.
        asset.getInfo().setSource(this);
        
        //now (and only now) can I notify the listeners.
        if (newAsset) {
            // With checkParent, an addition becomes a modification when the parent already defines
            // the URL, as after an override.
            notifyAdded(context, asset.getInfo(), true);
        } else {
            notifyModified(context, asset.getInfo());
        }
        
        return SaveResult.SAVED;
    }
    
    /**
     * PrintWriter over a byte stream uses the platform default charset; the flush is needed
     * because the writer buffers and is never closed.
     */
    private static ByteArrayOutputStream writeAssetToXml(AssetContext context, Asset<?> asset) throws LisaException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter ps =  new PrintWriter(baos);
        context.getAssetClassRegistry().writeFullAssetToXml(context, ps, asset);
        ps.flush();
        return baos;
    }
    
    
    /**
     * Null and RefAsset parameters are left alone; any other parameter the callback selects is
     * saved, and the visitor returns the saved result in its place.
     */
    private static void saveParameterAssets(final AssetContext context, final Asset<?> asset, final SaveCallback callback) throws LisaException {
        asset.visitParameters(context, new AssetVisitor() {
            public <C> Asset<C> visit(AssetContext context, Asset<C> parameterAsset) throws LisaException {
                if (parameterAsset != null &&  !(parameterAsset instanceof RefAsset) && callback.shouldSaveParameterSeparately(asset, parameterAsset)) {
                    parameterAsset = context.getAssetDatabase().saveAsset(context, parameterAsset);
                }
                return parameterAsset;
            }            
        });
    }

    
    /**
     * The entry must already have info with a URL. It replaces any entry under that URL in
     * urlToAssetEntry and in its bucket, but does not unmap the old entry's parameters, which is
     * why modifyAssetEntry does that first.
     */
    private void addAssetEntry(AssetContext context, AssetEntry entry) {
        synchronized(lock) {
            AssetInfo info = entry.getInfo();
                        
            String url = info.getUrl();
            this.urlToAssetEntry.put(url, entry);
            Map<String, AssetEntry> map = this.infoToAssetEntries.get(info);
            if (map == null) {
                map = new HashMap<String, AssetEntry>();
                this.infoToAssetEntries.put(info, map);
            }
            map.put(url, entry);
            // Loads the asset and records the URLs of its RefAsset parameters before they are
            // mapped back to this asset's URL.
            entry.rebuildUrlToParameterAsset(context);
            mapParametersToParent(url, entry.getParameterAssetUrls());
                        
            fileToAssetEntry.put(entry.getFile(), entry);
        }        
    }
    
    /**
     * Each map removal except the parameter unmapping checks identity first, so removing a stale
     * entry does not disturb a newer entry already indexed under the same URL or file.
     */
    private void removeAssetEntry(String url, AssetEntry entry) {
        synchronized(lock) {
            if (this.urlToAssetEntry.get(url) == entry) {
                this.urlToAssetEntry.remove(url);
            }
                        
            Map<String, AssetEntry> map = this.infoToAssetEntries.get(entry.getInfo());
            if (map != null) {
                if (map.get(url) == entry) {
                    map.remove(url);
                    if (map.isEmpty()) {
                       this.infoToAssetEntries.remove(entry.getInfo());
                    }
                }
            }
                                    
            unmapParametersToParent(url, entry.getParameterAssetUrls());
            

            if (this.fileToAssetEntry.get(entry.getFile()) == entry) {
                this.fileToAssetEntry.remove(entry.getFile());
            }
        }        
    }
    
    /**
     * Called after a sync reported MODIFIED; the URL is unchanged, since fileModified turns a URL
     * change into ERROR.
     */
    private void modifyAssetEntry(AssetContext context, AssetEntry entry) {
        synchronized(lock) {
            //remove the previous parameter data
            AssetEntry oldEntry = this.urlToAssetEntry.get(entry.getInfo().getUrl());
            // Often oldEntry is the very same object as entry, whose parameter set still holds the
            // values from before the re-read, because only addAssetEntry rebuilds it.
            if (oldEntry != null) {
                unmapParametersToParent(entry.getInfo().getUrl(), oldEntry.getParameterAssetUrls());
            }
            addAssetEntry(context, entry);
        }
    }
    
    private void mapParametersToParent(String url, Collection<String> parameterUrls) {
        if (!parameterUrls.isEmpty()) {
            for (String parameterUrl : parameterUrls) {
                Set<String> parentUrls = this.urlToParentUrls.get(parameterUrl);
                if (parentUrls == null) {
                    parentUrls = new HashSet<String>();
                    this.urlToParentUrls.put(parameterUrl, parentUrls);
                }
                parentUrls.add(url);
            }
        }
    }

    /**
     * Empty sets are removed, so urlToParentUrls holds only parameters that still have at least
     * one user.
     */
    private void unmapParametersToParent(String url, Collection<String> parameterUrls) {
        if (!parameterUrls.isEmpty()) {
            for (String parameterUrl : parameterUrls) {
                Set<String> parentUrls = this.urlToParentUrls.get(parameterUrl);
                if (parentUrls != null) {
                    parentUrls.remove(url);
                    if (parentUrls.isEmpty()) {
                        this.urlToParentUrls.remove(parameterUrl);
                    }
                }
            }            
        }
    }
        
    /**
     * Only the flag check is locked; sync takes the lock itself.
     */
    private void ensureSync() {
        //only sync until the first sync has completed.
        synchronized (lock) {
            if (initialized) {
                return;
            }
        }
        sync();
        
    }
    
    /**
     * Runs three steps under the lock: re-read every indexed entry, scan the directory for files
     * not yet indexed, and on the first run replay the queued fileChanged paths; listeners are
     * then told in the order deleted, modified, added.
     */
    void sync() {
       AssetContext context = syncContext;
        
       List<AssetEntry> added = new LinkedList<AssetEntry>();
        List<AssetEntry> modified = new LinkedList<AssetEntry>();
        List<AssetEntry> deleted = new LinkedList<AssetEntry>();
        
         
        synchronized (this.lock) {
            List<String> deletedUrls = new LinkedList<String>();
            // Deleted entries are only collected during the iteration, since removing from
            // urlToAssetEntry would break the iterator; modified ones are re-indexed at once,
            // which replaces values without changing the key set.
            for (Map.Entry<String, AssetEntry> urlEntry : urlToAssetEntry.entrySet()) {
                AssetEntry entry = urlEntry.getValue();
                SyncResult result = fileModified(context, entry);
                if (result == SyncResult.DELETED || result == SyncResult.ERROR) {
                    deleted.add(entry);
                    deletedUrls.add(urlEntry.getKey());
                } else if (result == SyncResult.MODIFIED) {
                    modified.add(entry);                
                    modifyAssetEntry(context, entry);
                }
            }
            
            if (!deleted.isEmpty()) {
                // deletedUrls was filled in step with deleted, so the two lists are walked
                // together.
                Iterator<String> deletedUrlIter = deletedUrls.iterator();
                for (AssetEntry entry : deleted) {
                    removeAssetEntry(deletedUrlIter.next(), entry);
                }
            }
        
            //now, with an exclusive lock on us to prevent add/remove in parallel.
            if (Files.exists(directory)) {                
                DirectoryStream<Path> dirStream = null;
                try {
                    dirStream = Files.newDirectoryStream(directory);
                    for (Iterator<Path> iter = dirStream.iterator(); iter.hasNext(); ) {
                        Path file = iter.next();
                        //no need to resync it.
                        if (fileToAssetEntry.containsKey(file)) {
                           continue;
                        }

                        AssetEntry entry = new AssetEntry(file);
                        // fileAdded reports ERROR for subdirectories and other non-regular files,
                        // unreadable files and URLs already indexed from another file; these are
                        // only logged.
                        SyncResult result = fileAdded(context, entry);
                        if (result == SyncResult.ERROR || result == SyncResult.DELETED) {
                            logger.info("Unable to read file in asset directory: "+file);
                        } else if (result == SyncResult.MODIFIED) {
                            //this isn't a real possibility, but I'll let it slide.
                            modifyAssetEntry(context, entry);
                            modified.add(entry);
                        } else {
                            addAssetEntry(context, entry);
                            added.add(entry);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Read Asset file: " + file);
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Error reading directory " + directory + ": " + e.getMessage(), e);
                } finally {
                    if (dirStream != null) {
                       try {
                          dirStream.close();
                       } catch (IOException e) {
                          logger.warn("Error closing directory: " + e.getMessage(), e);
                       }
                    }
                }
            }
            
            // The flag is set before the replay so fileChanged processes the queued paths instead
            // of queueing them again; the lock is reentrant, so its nested synchronized blocks
            // proceed.
            if (!initialized) {
                initialized = true;
                if (!preInitFileChanges.isEmpty()) {
                    for (Path file : preInitFileChanges) {
                        fileChanged(file);
                    }
                }
                preInitFileChanges.clear();
            }            
        }          
        
        //notify the listeners as appropriate.
        if (!deleted.isEmpty()) {
            // Deletions go out first, each with checkParent, so a URL the parent still defines is
            // reported as a modification with the parent's info.
            for (AssetEntry assetEntry : deleted) {
                notifyDeleted(context, assetEntry.getInfo(), true);                                                
            }            
        }
        
        if (!modified.isEmpty()) {
            for (AssetEntry assetEntry : modified) {
                notifyModified(context, assetEntry.getInfo());
            }
        }
        
        if (!added.isEmpty()) {
            for (AssetEntry assetEntry : added) {
                notifyAdded(context, assetEntry.getInfo(), true);                                                
            }
        }        
        
    }
        
    /**
     * Re-reads an indexed entry and turns a read failure into ERROR, so callers drop the entry
     * instead of failing.
     */
    private SyncResult fileModified(AssetContext context, AssetEntry entry) {
        //we may have a modified asset;
        SyncResult  result;
        AssetInfo oldInfo = entry.getInfo();
        
        try {
            result = entry.sync(context);
        } catch (LisaException e) {
            logger.warn("Failed to sync existing asset "+entry.getInfo().getUrl()+" from the file "+entry.getFile()+": "+ e.getMessage(), e);
            //we return an error, as then we will just clear this one out
            result = SyncResult.ERROR;
        }
        
        if (result == SyncResult.MODIFIED && 
                (oldInfo.getUrl() != null && !oldInfo.getUrl().equals(entry.getInfo().getUrl()))) {
            logger.warn("Asset in file "+entry.getFile()+" was changed to a different asset.  This is an error condition.");
            result = SyncResult.ERROR;
        }
        
        // On MODIFIED the whole bucket found under the old info is removed from
        // infoToAssetEntries, since the re-read info may sort differently; addAssetEntry then
        // files the entry under its new info.
        if (result == SyncResult.MODIFIED) {
            synchronized(this.lock) {                        
                this.infoToAssetEntries.remove(oldInfo);
            }
        }
        return result;
    }
    
    /**
     * A fresh entry has no info and a zero timestamp, so a readable file with a positive timestamp
     * gives NEW; a URL already indexed becomes ERROR, leaving the first file indexed.
     */
    private SyncResult fileAdded(AssetContext context, AssetEntry entry) {
        //we have a new asset file, add it!
        if (!Files.isRegularFile(entry.file)) {
            return SyncResult.ERROR;
        }                

        synchronized(this.lock) {
            SyncResult result;
            try {
                result = entry.sync(context);
            } catch (LisaException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error reading file "+entry.getFile()+": "+e.getMessage(), e);
                }
                result = SyncResult.ERROR;
            }

            if (result != SyncResult.ERROR && result != SyncResult.DELETED) {
                //we read it, are we a duplicate?
                AssetEntry existingEntry = urlToAssetEntry.get(entry.getInfo().getUrl());
                if (existingEntry != null) {
                    logger.warn("Found duplicate asset URL " + entry.getInfo().getUrl() + " in files "+entry.getFile() + " and " + existingEntry.getFile());
                    result = SyncResult.ERROR;                    
                }
            }

            return result;
        }        
    }
    
    
    /**
     * Handles a watch event for one path, which must lie inside the directory; the event can mean
     * a new, changed or deleted file.
     */
    public void fileChanged(Path file) {
        if (!file.isAbsolute()) {
            file = file.toAbsolutePath();
        }
        if (!pathStartsWith(file, directory)) {
            logger.warn("Received event for file in the wrong directory: " + file);
            return;
        }
        
        AssetInfo added = null;
        AssetInfo modified = null;
        AssetInfo deleted = null;
        AssetContext context = syncContext;
        
        synchronized(lock) {
            // Before the first sync the index is incomplete, so the path is queued for sync to
            // replay.
            if (!initialized) {
                preInitFileChanges.add(file);
                return;
            }
        
            AssetEntry entry = fileToAssetEntry.get(file);
            SyncResult result;
            if (entry == null) {
                //this could be a new file!
                result = SyncResult.NEW;
            } else {            
                String url = entry.getInfo().getUrl();
                // fileModified returns NEW when the entry held no URL, DELETED when the file is
                // gone, and ERROR when it cannot be read or now holds another URL.
                result = fileModified(context, entry);
                
                if (result == SyncResult.NEW) {
                    //deleted and then replaced quickly.  Treat it as a deletion.
                    deleted = entry.getInfo();
                    removeAssetEntry(entry.getInfo().getUrl(), entry);
                    // Setting ERROR sends the path through the fresh read below, so listeners see
                    // a deletion followed by an addition.
                    result = SyncResult.ERROR;
                } else if (result == SyncResult.MODIFIED) {
                    //an updated asset
                    modified = entry.getInfo();
                    modifyAssetEntry(context, entry);
                } else if (result == SyncResult.DELETED || result == SyncResult.ERROR) {
                    //deleted asset.
                    deleted = entry.getInfo();
                    removeAssetEntry(url, entry);
                }
            }                    
            
            
            // Both an unknown path and a dropped entry get a fresh read; only NEW is indexed, so a
            // deleted file or one whose URL is indexed from another file leads to no addition.
            if (result == SyncResult.NEW || result == SyncResult.ERROR) {
                entry = new AssetEntry(file);
                result = fileAdded(context, entry);

                if (result == SyncResult.NEW) {
                    addAssetEntry(context, entry);
                    added = entry.getInfo();
                }                
            }            
        }
        
        //now notify the listeners
        if (deleted != null) {
            // Same notification order as sync: deleted, modified, added.
            notifyDeleted(context, deleted, true);    
        }
        
        if (modified != null) {
            notifyModified(context, modified);
        }
        
        if (added != null) {
            notifyAdded(context, added, true);
        }
    }

    
    
    /**
     * Walks up the parents of file comparing each to startsWith, so the directory itself counts
     * while a sibling sharing a name prefix does not; for example /a/bc against /a/b gives false.
     */
    private static boolean pathStartsWith(Path file, Path startsWith) {
    	for (Path path = file; path != null; path = path.getParent()) {
    		if (path.equals(startsWith)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns 0 when the attributes cannot be read.
     */
    private static long getLastModified(Path path) {
       try {
          return Files.getFileAttributeView(path, BasicFileAttributeView.class).readAttributes().lastModifiedTime().toMillis();
       } catch (IOException e) {
          return 0;
       }
    }
    
    /**
     * Returns 0 when the attributes cannot be read, which gives an empty byte array in loadFile.
     */
    private static long getSize(Path path) {
       try {
          return Files.getFileAttributeView(path, BasicFileAttributeView.class).readAttributes().size();
       } catch (IOException e) {
          return 0;
       }
    }
    
    /**
     * Only this directory, not the parent; the indexed info itself is returned.
     */
    protected AssetInfo getDefinedInfoForUrl(String url) {
       AssetEntry entry;
       synchronized(lock) {
          entry = urlToAssetEntry.get(url);
       }
       return entry != null ? entry.getInfo() : null;
    }
    
    private Path urlToFileName(String url) {
        return directory.resolve(url.substring("config://".length())+FILENAME_SUFFIX);
    }
    
    private static String fileNameToUrl(Path fileName) {
        String name = fileName.getFileName().toString();
        return "config://" + name.substring(0, name.length() - FILENAME_SUFFIX.length());
    }
    
    private static boolean isDatabaseUrl(String url) {
        return url != null && url.startsWith("config://");
    }

    /**
     * The registry's prefix plus a new GUID keeps generated names distinct within the directory.
     */
    private Path generateFileName(AssetContext context, Asset<?> asset) {

        return directory.resolve(context.getAssetPrefixRegistry().getPrefix(context, asset) + "-" + GUID.newGUID() + FILENAME_SUFFIX);
    }
                
    /**
     * For internal use, the same as calling {@link #notifyAdded(AssetContext, AssetInfo)},
     * but that checks for parent data that needs to be notified for a modify, if checkParent is true.
     */
    protected void notifyAdded(AssetContext context, AssetInfo info, boolean checkParent) {
        // The parent is asked for the URL, so this reads through the parent chain.
        if (checkParent && parent != null && parent.getAssetInfo(context, info.getUrl()) != null) {
            //this was from the children, so as far as we are concerned, the parent was already defined and this is a modify!
            notifyModified(context, info);           
        } else {
            notifyAdded(context, info);
        }
    }
    
    @Override
    protected void notifyAdded(AssetContext context, AssetInfo info) {
        super.notifyAdded(context, info);
        
        //notify any parents that have this set as a parameter that the parameter might have been updated.
        //don't notify if we haven't initialized yet.
        synchronized(lock) {
            // Users are not notified before the first sync, while urlToParentUrls holds only the
            // entries indexed so far.
            if (!initialized) {
                return;
            }
        }        
        
        checkAndNotifyParentsOfModifiedParameter(context, info);
    }

    @Override
    protected void notifyModified(AssetContext context, AssetInfo info) {
       // Then every asset that uses this one as a parameter, here or in ancestors, gets a
       // parameter-modified event.
       super.notifyModified(context, info);
       checkAndNotifyParentsOfModifiedParameter(context, info);
    }

    @Override
    protected void notifyParameterModified(AssetContext context, AssetInfo info, AssetInfo parameterInfo) {
       super.notifyParameterModified(context, info, parameterInfo);
       // This walks up the usage chain: if c uses b and b uses a, a change in a notifies b, and
       // b's notification notifies c.
       checkAndNotifyParentsOfModifiedParameter(context, info);
    }    
    
    private void checkAndNotifyParentsOfModifiedParameter(AssetContext context, AssetInfo info) {
       //notify any parents that have this set as a parameter that the parameter might have been updated.
       Collection<AssetInfo> parents = listParentAssetsForParameter(context, info);
       if (!parents.isEmpty()) {
          for (AssetInfo parentInfo : parents) {
             notifyParameterModified(context, parentInfo, info);
          }
       }
    }
    
    @Override
    protected void notifyDeleted(AssetContext context, AssetInfo info) {
        // Assets still referring to the deleted one are warned about and told that their parameter
        // changed.
        super.notifyDeleted(context, info);
        
        //notify any parents that have this set as a parameter that the parameter has been deleted.
        Collection<AssetInfo> parents = listParentAssetsForParameter(context, info);
                
        if (!parents.isEmpty()) {
            for (AssetInfo parentInfo : parents) {
                logger.warn("Asset "+AssetUtils.getAssetName(info)+" was deleted while still being used by asset "+AssetUtils.getAssetName(context, parentInfo));
                notifyParameterModified(context, parentInfo, info);
            }
        }
    }
    
    /**
     * For internal use, the same as calling {@link #notifyDeleted(AssetContext, AssetInfo)},
     * but that checks for parent data that needs to be notified for a modify, if checkParent is true.
     */
    protected void notifyDeleted(AssetContext context, AssetInfo info, boolean checkParent) {
        // If the parent still defines the URL, the local deletion uncovers the parent's version,
        // so listeners get a modification with the parent's info.
        if (checkParent && parent != null) {
            AssetInfo parentInfo = parent.getAssetInfo(context, info.getUrl());
            if (parentInfo != null) {
                //the parent still exists, this is a modfication based on the parent data now
                //being used!
                notifyModified(context, parentInfo);
                return;
            }
        }
        
        notifyDeleted(context, info);
    }
    
    /**
     * A parent event matters here only when this directory does not shadow the URL.
     */
    private void notifyParentAdded(AssetContext context, AssetInfo info) {
        //I only want to notify if I don't already have this asset!
        if (getDefinedInfoForUrl(info.getUrl()) == null) {
           // checkParent is false because the event already comes from the parent.
           notifyAdded(context, info, false);
        }
    }
    
    private void notifyParentModified(AssetContext context, AssetInfo info) {
        //I only want to modified if I don't already have this asset!
        if (getDefinedInfoForUrl(info.getUrl()) == null) {
            notifyModified(context, info);
        }        
    }
    
    /**
     * Like notifyParentAdded, it passes the event on only for URLs this directory does not define.
     */
    private void notifyParentDeleted(AssetContext context, AssetInfo info) {
        //I only want to deleted if I don't already have this asset!
        if (getDefinedInfoForUrl(info.getUrl()) == null) {
            //don't recheck our parent.
            notifyDeleted(context, info, false);
        }                
    }
    
    /**
     * Passes the parent's events into this database's notifications, filtered by the notifyParent
     * methods.
     */
    private class ParentListener implements AssetDatabase.Listener {
        public void assetAdded(AssetContext context, AssetInfo assetInfo) {
            notifyParentAdded(context, assetInfo);
        }

        public void assetDeleted(AssetContext context, AssetInfo assetInfo) {
            notifyParentDeleted(context, assetInfo);
        }

        public void assetModified(AssetContext context, AssetInfo assetInfo) {
            notifyParentModified(context, assetInfo);
        }
        
        public void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo) {
            //we don't care about our parent's parameters 
        }
    }
    
    /**
     * Outcome of reading a file: NEW for an entry with no previous URL, UNCHANGED when timestamp
     * or content shows no difference, MODIFIED, DELETED when the file is gone or yields no asset,
     * and ERROR when nothing usable could be read.
     */
    private enum SyncResult {
        NEW, UNCHANGED, MODIFIED, DELETED, ERROR
    }
    
    /**
     * One file and the state from its last read: the parsed info, the timestamp at that read and a
     * soft-cached asset that is reloaded from disk when cleared. Its methods synchronize on the
     * entry, and the database mostly calls them while also holding its own lock.
     */
    private class AssetEntry {
        
        private final Path file;        
        //we want to preserve order here.
        private final Set<String> parameterAssetUrls = new LinkedHashSet<String>(2);
        private AssetInfo info;
        /**
         * Milliseconds recorded at the last read or write; 0 until then, so the first sync reads
         * any file with a positive timestamp.
         */
        private long lastModified;
        
        /**
         * Soft so the parsed asset can be dropped under memory pressure; cacheAsset reloads it
         * from the file when needed.
         */
        private SoftReference<Asset<?>> assetRef;
                        
        private AssetEntry(Path file) {
            this.file = file;
        }
        
        public Path getFile() {
            return file;
        }

        public synchronized AssetInfo getInfo() {
            return info;
        }

        /**
         * Also marks this database as the info's source.
         */
        public synchronized void setInfo(AssetInfo info) {
            this.info = info;
            this.info.setSource(DirectoryAssetDatabaseImpl.this);
        }

        /**
         * Returns an immutable empty set or a copy, so callers can iterate it outside the entry's
         * lock.
         */
        public synchronized Set<String> getParameterAssetUrls() {
            if (parameterAssetUrls.isEmpty()) {
                return Collections.emptySet();
            }
            return new HashSet<String>(parameterAssetUrls);
        }

        /**
         * Writes the buffered XML to the file, creating or truncating it, and then records the
         * resulting timestamp.
         */
        public synchronized void write(ByteArrayOutputStream baos) throws IOException {
            OutputStream out = Files.newOutputStream(file);
            baos.writeTo(out);
            out.close();
            lastModified = getLastModified(file);
        }
        
        

        /**
         * Re-reads the info based on the file.
         *  @return the result
         *  @throws LisaException if there was an issue reading the Asset file
         */
        public synchronized SyncResult sync(AssetContext context) throws LisaException {
            if (!Files.exists(file)) {
                return SyncResult.DELETED;
            }            
            
            long fileLastModified = getLastModified(file);
            // A timestamp not newer than the last read or write skips parsing and reports
            // UNCHANGED.
            if (fileLastModified <= lastModified) {
                return SyncResult.UNCHANGED;
            }
            Asset<?> newAsset;
            AssetInfo newAssetInfo;
            try {
                newAsset = loadAssetInternal(context);
                if (newAsset == null) {
                    return SyncResult.DELETED;
                }
                newAssetInfo = AssetUtils.getAssetInfo(newAsset);
                newAssetInfo.setHashcode(newAsset.hashCode());
            } catch (LisaException e) {
                logger.warn("Unable to read " + (info != null ? "asset " + info.getUrl() : "") + " from file " + file + ": " + e.getMessage(), e);
                // When full parsing fails, quickParse on the raw bytes may still recover the info,
                // so the entry can stay indexed while its cached asset is null.
                newAsset = null;
                //read it in and get a partial info set
                byte[] bytes = loadFile();
                newAssetInfo = AssetInfo.quickParse(bytes);
            }
            if (newAssetInfo == null) {
                return SyncResult.ERROR;
            }
            
            final SyncResult result;
            Asset<?> oldAsset = assetRef == null ? null : assetRef.get();
            // Decision order: no previous URL gives NEW; a different URL, info that differs by
            // equals or by matching in either direction, or a different asset when both old and
            // new are at hand gives MODIFIED; anything else gives UNCHANGED.
            if (info == null || info.getUrl() == null) {
                result = SyncResult.NEW;
            } else if (!info.getUrl().equals(newAssetInfo.getUrl())) {
                //the url changed.
                result = SyncResult.MODIFIED;
            } else if (!newAssetInfo.equals(info) || !newAssetInfo.matches(info) || !info.matches(newAssetInfo)) {
                //the info has changed.
                result = SyncResult.MODIFIED;
            } else if (oldAsset != null && newAsset != null && !oldAsset.equals(newAsset)) {
                result = SyncResult.MODIFIED;
            } else {
                result = SyncResult.UNCHANGED;
            }
            
            if (newAssetInfo.getUrl() == null) {
                //set the URL!
                newAssetInfo.setUrl(fileNameToUrl(file));
            }
            
            // State is replaced even for UNCHANGED, so the stored timestamp advances and the next
            // sync skips the file until it changes again.
            info = newAssetInfo;            
            info.setSource(DirectoryAssetDatabaseImpl.this);
            assetRef = new SoftReference<Asset<?>>(newAsset);
            lastModified = getLastModified(file);
            
            return result;
        }
                
        /**
         * Reads the whole file into memory, or returns null once it no longer exists.
         */
        private byte[] loadFile() throws LisaException {
            try {                
               if (!Files.exists(file)) {
                   return null;
               }
               
               InputStream in = Files.newInputStream(file);
               
               // The length is checked first because a Java array cannot hold more than
               // Integer.MAX_VALUE bytes.
               long length = getSize(file);
                if (length > Integer.MAX_VALUE) {
                    throw new IOException("File "+file+" is too big: "+length+" bytes");
                }                            
                byte[] bytes = new byte[(int)length];
                for (int i = 0; i < bytes.length; i += in.read(bytes, i, bytes.length - i)) {                 
                }
                in.close();   
                
                return bytes;    
            } catch (ClosedByInterruptException e) {
               // An interrupted channel read becomes an InterruptedLisaException without a cause,
               // while other I/O failures keep theirs.
               throw new InterruptedLisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.AssetEntry.str.0", new String[] {info != null ? info.getUrl() : file.toString(), e.getMessage()}), null);
            } catch (IOException e) {
               throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.AssetEntry.str.0", new String[] {info != null ? info.getUrl() : file.toString(), e.getMessage()}), e);
            } 
        }
        
        /**
         * @param context
         * @return a clone of the asset
         * @throws LisaException
         */
        public synchronized Asset<?> loadAsset(AssetContext context) throws LisaException {
            // cacheAsset returns the shared cached instance, reading the file only if the soft
            // reference is empty or was cleared.
            Asset<?> asset = cacheAsset(context);
            if (asset == null) {
                return null;
            }            
            //never give someone else a reference
            return asset.deepClone();
        }
        
        public synchronized String generateAssetName(AssetContext context) throws LisaException {
           Asset<?> asset = cacheAsset(context);
           if (asset == null) {
              return null;
           }
           // The name is generated from the cached instance, without the deep clone that loadAsset
           // makes.
           return asset.generateName(context);
        }
        
        /**
         * The nested synchronized(this) uses the same lock the public callers already hold, so
         * re-entering it proceeds at once.
         */
        private Asset<?> cacheAsset(AssetContext context) throws LisaException {            
            synchronized(this) {
                Asset<?> asset = assetRef == null ? null : assetRef.get(); 
                if (asset == null) {
                    asset = loadAssetInternal(context);
                    if (asset == null) {
                        return null;
                    }
                    assetRef = new SoftReference<Asset<?>>(asset); 
                }
                return asset;            
            }
        }
        
        /**
         * Parses from an in-memory copy of the file and maps I/O, XML and missing-class failures
         * to LisaException; returns null when the file is gone.
         */
        private synchronized Asset<?> loadAssetInternal(AssetContext context) throws LisaException {                        
            byte[] bytes = loadFile();
            if (bytes == null) {
               return null;
            }
                                    
            try {   
                return AssetUtils.readAssetFromFile(context, new ByteArrayInputStream(bytes));                
            } catch (IOException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.AssetEntry.str.1", new String[] {info != null ? info.getUrl() : "n/a", e.getMessage()}), e);
            } catch (SAXException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.AssetEntry.str.1", new String[] {info != null ? info.getUrl() : "n/a", e.getMessage()}), e);
            } catch (ClassNotFoundException e) {
                 throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.AssetEntry.str.2", new String[] {info != null ? info.getUrl() : "n/a", e.getMessage()}), e);
            }
        }
        
        /**
         * A file that is already gone is not an error.
         */
        public synchronized void deleteAsset() throws LisaException {
           try {
              Files.deleteIfExists(file);
           } catch (IOException e) {
              throw new LisaException(ModuleAsset.resources.get("autogen.asset.DirectoryAssetDatabaseImpl.AssetEntry.str.3", new Object[] {file, e.getMessage()}), e);
           }
        }
        
        /**
         * Collects references at any depth by recursing into non-reference parameters, but not
         * into the assets the references point to.
         */
        public synchronized void rebuildUrlToParameterAsset(AssetContext context) {
            try {
                Asset<?> asset = loadAsset(context);
                // Cleared only after loading succeeded, so a load failure keeps the previous URLs;
                // a failure during the visit leaves the set as far as it got, and both cases are
                // only logged.
                parameterAssetUrls.clear();
                asset.visitParameters(context, new AssetVisitor() {
                    public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
                        if (asset instanceof RefAsset) {
                            parameterAssetUrls.add(asset.getInfo().getUrl());
                        } else if (asset != null) {
                            //recurse into the node.
                            asset.visitParameters(context, this);
                        }
                        return asset;
                    }                    
                });
            } catch (LisaException e) {
                logger.warn("Error while rebuild parent to parameter mapping: "+ e.getMessage(), e);
            }
        }
    }    
}
