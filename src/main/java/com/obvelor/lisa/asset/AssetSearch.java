/*
 * Searches for assets of the requested types and reports each hit to a callback, which can ask for
 * the search to stop. A run first replays a cached result for the same database, start asset and
 * types, provided the database revision has not changed since it was recorded. Otherwise it
 * searches and stores a new result. With a start asset, it walks the hierarchical database outward
 * from that asset and copies every asset it reaches into a discovery context. That context's
 * wrapped database sends new saves through checkAssetAndNotify, listeners build autoconfigurable
 * assets from parameter combinations, and collected discovery assets run on a separate thread.
 * Without a start asset, only parameterless autoconfigurable classes are tried. The stop flag is
 * shared state guarded by the instance monitor.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetSearch implements Runnable {

	private static final Log logger = LogFactory.getLog(AssetSearch.class);

	private final AssetContext baseContext;
	private final TestExec testExec;
	private final AssetInfo startAssetInfo;
	private final boolean skipExistingSameType;
	private final AssetSearchCallback callback;
	private final ProgressCallback progress;
	/**
	 * Ordered set copied from the varargs, so duplicate types collapse; it is also part of the
	 * cache key.
	 */
	private final Set<String> types;
	/**
	 * Filled by the discovery database's saveAsset and read by index in runDiscoveryAssets, so
	 * entries appended while discovery runs are still picked up.
	 */
	private final List<DiscoveryAsset<?>> discoveryAssets = new LinkedList<DiscoveryAsset<?>>();
	/**
	 * Messages collected during a run and turned into one exception by checkErrors.
	 */
	private final List<String> errors = new LinkedList<String>();
	/**
	 * Non-null only while an AutoConfigEntry is saving an asset on the current thread; the
	 * discovery database reads it to mark that save as autoconfigured.
	 */
	private static final ThreadLocal<Boolean> autoConfiguringThreadLocal = new ThreadLocal<Boolean>();

	private boolean stopped;
	/**
	 * Becomes true when the discovery thread starts; after that, saves count as discovered and a
	 * stop request also interrupts the thread.
	 */
	private boolean discoveryStarted;
	/**
	 * Non-null only while runDiscoveryAssets is waiting on the discovery thread.
	 */
	private Thread runningThread;
	private CacheResult cacheResult;


	/**
	 * Each shorter constructor passes skipExistingSameType as false; the ones without a progress
	 * argument use the no-op progress callback.
	 */
	public AssetSearch(AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, String... types) {
		this(context, null, startAssetInfo, false, callback, NoopProgressCallback.instance, types);
	}

	public AssetSearch(@Nullable TestExec testExec, AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, String... types) {
		this(context, testExec, startAssetInfo, false, callback, NoopProgressCallback.instance, types);
	}

	public AssetSearch(AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, ProgressCallback progress, String... types) {
		this(context, null, startAssetInfo, false, callback, progress, types);
	}

	public AssetSearch(@Nullable TestExec testExec, AssetContext context, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, ProgressCallback progress, String... types) {
		this(context, testExec, startAssetInfo, false, callback, progress, types);
	}

	/**
	 * Same as the overload above, with context and testExec in the other order.
	 */
	public AssetSearch(AssetContext context, @Nullable TestExec testExec, @Nullable AssetInfo startAssetInfo, AssetSearchCallback callback, ProgressCallback progress, String... types) {
		this(context, testExec, startAssetInfo, false, callback, progress, types);
	}

	@SuppressWarnings("unchecked")
	public AssetSearch(AssetContext context, @Nullable TestExec testExec, @Nullable AssetInfo startAssetInfo, boolean skipExistingSameType, AssetSearchCallback callback, ProgressCallback progress, String... types) {
		// The context is derived from testExec when absent, so one of the two is required.
		if ( context == null && testExec == null ) {
			throw new NullPointerException("At least one of context or testExec must be non-null");
		}

		this.baseContext = context != null ? context : DefaultAssetContextFactory.getInstance().getRuntimeModelScopeAssetContext(testExec);
		this.testExec = testExec;
		this.startAssetInfo = startAssetInfo;
		this.skipExistingSameType = skipExistingSameType;
		this.callback = callback;
		this.progress = progress;
		// An empty types array gives an empty set, and then no asset counts as a hit.
		this.types = new LinkedHashSet<String>(Arrays.asList(types));
	}


	/**
	 * The flag is set before the interrupt, and both happen under the monitor that
	 * runDiscoveryAssets uses when it assigns runningThread.
	 */
	public synchronized void stop() {
		stopInternal();
		if ( runningThread != null ) {
			runningThread.interrupt();
		}
	}

	/**
	 * Sets the flag only, without interrupting any thread.
	 */
	public synchronized void stopInternal() {
		stopped = true;
	}

	/**
	 * An interrupt on the discovery thread becomes a permanent stop, even after the interrupt
	 * status is cleared.
	 */
	private synchronized boolean isStopped() {
		if ( runningThread != null && runningThread.isInterrupted() ) {
			stopped = true;
		}
		return stopped;
	}


	/**
	 * Returns normally when no errors were recorded. One error is wrapped in its own message.
	 * Several errors follow a header line, one per line, so errors A and B give the header, then
	 * "\nA\nB".
	 */
	public void checkErrors() throws LisaException {
		if ( !errors.isEmpty() ) {
			if ( errors.size() == 1 ) {
				throw new LisaException(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.4", new String[] { errors.get(0) }), null);
			} else {
				StringBuilder buffer = new StringBuilder();
				buffer.append(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.5", new String[0]));
				for ( String error : errors ) {
					buffer.append("\n").append(error);
				}
				throw new LisaException(buffer.toString(), null);
			}
		}
	}


	@SuppressWarnings("VariableNotUsedInsideIf")
	public void run() {
		try {
			// first, try to use the cache
			int revision = baseContext.getAssetDatabase().getRevision();
			cacheResult = getCacheResult();
			if ( cacheResult != null && cacheResult.dbRevision == revision ) {
				// Playback returns true only if the callback asked to stop. Otherwise control
				// falls through to a full search, and the callback then receives those hits again.
				if ( cacheResult.playback(baseContext, startAssetInfo, callback) ) {
					if ( logger.isTraceEnabled() ) {
						logger.trace("Used cache result for asset search.");
					}
					return;
				}
			}

			// ok, cache wasn't good enough - do a search
			try {
				// A fresh result replaces the old one before searching, so the replayed entries
				// are not carried over.
				cacheResult = new CacheResult(revision);
				if ( startAssetInfo != null ) {
					runStartingPointSearch();
				} else {
					runNoArgAutoconfigureSearch();
				}
			} finally {
				// Saving happens in a finally block, so a search that stops early or throws still
				// stores whatever it recorded.
				saveCacheResult();
			}
		} finally {
			if ( progress != null ) {
				progress.setFinished();
			}
		}
	}


	private void runStartingPointSearch() {
		// expand from the start point: walk up the parent tree, and at each asset reached also walk down
		// its parameter tree looking for assets of the desired type(s); every asset is visited at most once
		List<AssetInfo> foundAssetInfos = searchDb(startAssetInfo);

		// If the callback reports it needs no more existing assets, the flag is set, the check
		// below returns, and noMoreNewAssets is not called.
		if ( callback.noMoreExistingAssets(baseContext, startAssetInfo) ) {
			stopInternal();
		}

		// Null means the database is not hierarchical, or the callback stopped the walk.
		if ( foundAssetInfos == null ) {
			return;
		}

		if ( isStopped() ) {
			return;
		}

		// create the discovery context, to hold assets we've found
		AssetContext discoveryContext = createDiscoveryContext(foundAssetInfos);

		// add the autoconfig asset listeners to the discovery context, the listeners will look for existing assets that can be used
		// as parameters for autoconfigurable assets
		addAutoConfigurableAssetListeners(discoveryContext);

		if ( isStopped() ) {
			return;
		}

		// take the found asset list and copy it into the discovery context
		saveToDb(discoveryContext, foundAssetInfos, ProgressUtils.wrap(progress, 0, 0.5));

		if ( isStopped() ) {
			return;
		}

		// run the discovery assets that were added to the discovery context
		if ( !discoveryAssets.isEmpty() && testExec != null ) {
			runDiscoveryAssets(discoveryContext, testExec, ProgressUtils.wrap(progress, 0.5, 1));
		}

		//noinspection ConstantConditions
		callback.noMoreNewAssets(baseContext, startAssetInfo);
	}

	private void runNoArgAutoconfigureSearch() {
		// A true answer here ends the method before any class is tried.
		if ( callback.noMoreExistingAssets(baseContext, startAssetInfo) ) {
			return;
		}

		for ( String type : types ) {
			List<AssetClassEntry> entries = baseContext.getAssetClassRegistry().getRegisteredEntriesForType(type);

			for ( AssetClassEntry entry : entries ) {
				// Only classes marked AUTOCONFIGURABLE with no parameter types can be built
				// without inputs.
				if ( entry.getUsages().contains(AssetClassUsage.AUTOCONFIGURABLE) ) {
					//noinspection unchecked
					Class<? extends Asset<?>> assetClass = (Class<? extends Asset<?>>)entry.getTypeModelClass();
					String[] parameterTypes = assetClass.getAnnotation(AutoConfigurableAssetClass.class).parameterTypes();

					if ( parameterTypes.length == 0 ) {
						try {
							Asset<?> asset = entry.newInstance();
							// The callback is asked only when autoConfigure succeeds. Its first
							// true answer ends the search without calling noMoreNewAssets.
							if ( ((AutoConfigurableAsset)asset).autoConfigure(baseContext, Collections.<Asset<?>>emptyList())
									&& callback.foundNewAsset(baseContext, startAssetInfo, asset, false, true) ) {
								return;
							}
						} catch ( LisaException e ) {
							if ( logger.isDebugEnabled() ) {
								logger.debug("Error autoconfiguring asset " + entry + ": " + e.getMessage(), e);
							}
							// Failures are recorded and the loop moves on to the next entry.
							errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.6", new Object[] { entry, e.getMessage() }));
						}
					}
				}
			}
		}

		//noinspection ConstantConditions
		callback.noMoreNewAssets(baseContext, null);
	}

	private <C> Asset<C> checkAssetAndNotify(AssetContext context, AssetDatabase db, Asset<C> asset, boolean discovered, boolean autoConfigured) {
		// Other assets of the start asset's type are returned without being saved or reported;
		// only the start asset itself continues.
		if ( startAssetInfo != null && startAssetInfo.getType().equals(asset.getType()) ) {
			if ( !startAssetInfo.getUrl().equals(AssetUtils.getAssetInfo(asset).getUrl()) ) {
				return asset;
			}
		}

		Asset<C> savedAsset = null;
		try {
			// A failed save leaves savedAsset null. A different returned object is also passed
			// back without any report.
			savedAsset = db.saveAsset(context, asset);
		} catch ( LisaException e ) {
			logger.warn("Failed to add asset " + AssetUtils.getAssetName(context, asset) + " to discovery database: " + e.getMessage());
		}
		
		if ( savedAsset != asset ) {
			return savedAsset;
		}


		// Only requested types are reported. New assets, discovered or autoconfigured, are
		// reported as stripped clones; assets already in the database are reported by their info.
		if ( types.contains(asset.getType()) ) {
			boolean stop;
			if ( discovered || autoConfigured ) {
				Asset<C> newAsset = cloneAndRemoveTempUrls(context, asset);

				cacheResult.foundNewAsset(newAsset, discovered, autoConfigured);
				stop = callback.foundNewAsset(baseContext, startAssetInfo, newAsset, discovered, autoConfigured);
			} else {
				cacheResult.foundExistingAsset(asset.getInfo());
				stop = callback.foundExistingAsset(baseContext, startAssetInfo, asset.getInfo());
			}

			if ( stop ) {
				// Once discovery has started, stop also interrupts the discovery thread; before
				// that, only the flag is set.
				if ( discoveryStarted ) {
					stop();
				} else {
					stopInternal();
				}
			}
		}

		return asset;
	}

	private static <C> Asset<C> cloneAndRemoveTempUrls(AssetContext context, Asset<C> asset) {
		// Working on a deep clone keeps the URLs of the asset stored in the discovery database
		// intact.
		Asset<C> clonedAsset = asset.deepClone();
		try {
			clonedAsset.visitParameters(context, URL_CLEANUP_VISITOR);
		} catch ( LisaException e ) {
			// ignore
		}
		return clonedAsset;
	}

	private static final AssetVisitor URL_CLEANUP_VISITOR = new AssetVisitor() {
		@Override
		public <C> Asset<C> visit(AssetContext context, Asset<C> asset) {
			// Every visited asset loses its URL except a RefAsset that has a source.
			if ( !(asset instanceof RefAsset) || asset.getInfo().getSource() == null ) {
				asset.getInfo().setUrl(null);
			}
			return asset;
		}
	};

	/**
	 * Each found asset is loaded in full from the base database and saved into the discovery
	 * database. Because its URL is in the existing set, that save takes the plain path, but it
	 * still queues discovery assets.
	 */
	private void saveToDb(AssetContext discContext, List<AssetInfo> foundAssetInfos, ProgressCallback progress) {
		if ( !(baseContext.getAssetDatabase() instanceof HierarchicalAssetDatabase) ) {
			return;
		}

		HierarchicalAssetDatabase db = (HierarchicalAssetDatabase)baseContext.getAssetDatabase();
		int count = 0;
		for ( AssetInfo info : foundAssetInfos ) {
			if ( isStopped() ) {
				return;
			}
			try {
				if ( progress != null ) {
					// The counter advances only when progress is present. With four infos the
					// fractions are 0, 0.25, 0.5 and 0.75, inside the wrapped 0 to 0.5 range.
					progress.setDeterminate((double)count++ / foundAssetInfos.size());
				}
				if ( logger.isDebugEnabled() ) {
					logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.0", new String[] { AssetUtils.getAssetName(baseContext, info), AssetUtils.getAssetClassName(baseContext, info) }));
				}
				Asset<?> asset = db.loadFullAsset(baseContext, info.getUrl());
				discContext.getAssetDatabase().saveAsset(discContext, asset);
			} catch ( LisaException e ) {
				// A failed transfer is logged, and the remaining assets are still copied.
				logger.warn("Failed to transfer asset " + AssetUtils.getAssetName(info) + " from original database to discovery database: " + e.getMessage(), e);
			}
		}
	}

	private AssetContext createDiscoveryContext(List<AssetInfo> existingInfos) {
		// URLs of assets already found in the base database; saves of these are treated as copies,
		// not new assets.
		final Set<String> existingUrls = new HashSet<String>();
		for ( AssetInfo info : existingInfos ) {
			existingUrls.add(info.getUrl());
		}

		AssetContext baseDiscContext = DefaultAssetContextFactory.getInstance().createDiscoveryAssetContext(baseContext);
		return new AssetContextImpl(baseDiscContext, new AbstractDelegatingAssetDatabase(baseDiscContext.getAssetDatabase()) {
			@Override
			public void addListener(AssetContext context, Listener listener) {
				// Initializing before registration lets a discovery listener see assets already in
				// the database, not only later additions.
				if ( listener instanceof AbstractDiscoveryListener ) {
					((AbstractDiscoveryListener)listener).initialize(context);
				}
				super.addListener(context, listener);
			}

			@Override
			@SuppressWarnings("unchecked")
			public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
				if ( !existingUrls.contains(AssetUtils.getAssetInfo(asset).getUrl()) ) {
					// A URL outside the copied set marks a new asset. It counts as discovered once
					// the discovery thread has started, and as autoconfigured when the
					// thread-local marker is set.
					asset = checkAssetAndNotify(context, getDelegate(), asset, discoveryStarted, autoConfiguringThreadLocal.get() != null);
				} else {
					asset = super.saveAsset(context, asset);
				}

				// Every saved asset is checked; one that dereferences to a DiscoveryAsset is
				// queued to run. There is no check against assets already queued.
				Asset<C> discoveryAsset = AssetUtils.cloneAndDereferenceAsset(context, asset);
				if ( discoveryAsset instanceof DiscoveryAsset ) {
					discoveryAssets.add((DiscoveryAsset)discoveryAsset);
				}

				return asset;
			}
		}, null, null, null, null, null, null);
	}

	@SuppressWarnings("unchecked")
	private List<AssetInfo> searchDb(AssetInfo startAssetInfo) {
		if ( !(baseContext.getAssetDatabase() instanceof HierarchicalAssetDatabase) ) {
			return null;
		}
		if ( progress != null ) {
			progress.setIndeterminate();
		}

		HierarchicalAssetDatabase db = (HierarchicalAssetDatabase)baseContext.getAssetDatabase();

		List<AssetInfo> foundAssets = new ArrayList<AssetInfo>();

		List<AssetInfo> assetsToVisitParentward = new LinkedList<AssetInfo>();
		Set<String> visitedParentwardAssets = new HashSet<String>();
		List<AssetInfo> assetsToVisitParameterward = new LinkedList<AssetInfo>();
		Set<String> visitedParameterwardAssets = new HashSet<String>();

		assetsToVisitParentward.add(startAssetInfo);
		// A stop that does not come from the callback ends the loop and returns the partial list.
		while ( (!assetsToVisitParentward.isEmpty() || !assetsToVisitParameterward.isEmpty()) && !isStopped() ) {
			if ( !assetsToVisitParentward.isEmpty() ) {
				AssetInfo info = assetsToVisitParentward.remove(0);
				if ( visitedParentwardAssets.add(info.getUrl()) ) {
					assetsToVisitParameterward.add(info);
					Collection<AssetInfo> parentAssets = db.listParentAssetsForParameter(baseContext, info);
					for ( AssetInfo parentAsset : parentAssets ) {
						// With skipExistingSameType set, parents of a requested type are not
						// climbed or reported.
						if ( skipExistingSameType && types.contains(parentAsset.getType()) ) {
							continue;
						}
						assetsToVisitParentward.add(0, parentAsset);
					}
				}
			} else if ( !assetsToVisitParameterward.isEmpty() ) {
				AssetInfo info = assetsToVisitParameterward.remove(0);
				if ( visitedParameterwardAssets.add(info.getUrl()) ) {
					if ( logger.isDebugEnabled() ) {
						logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.1", new String[] { AssetUtils.getAssetName(baseContext, info), AssetUtils.getAssetClassName(baseContext, info) }));
					}

					if ( types.contains(info.getType()) ) {
						cacheResult.foundExistingAsset(info);

						// A callback stop returns null, so runStartingPointSearch returns without
						// copying, discovery or noMoreNewAssets.
						if ( callback.foundExistingAsset(baseContext, startAssetInfo, info) ) {
							stopInternal();
							return null;
						}
					}
					foundAssets.add(info);
					assetsToVisitParentward.addAll(db.listParametersForParentAsset(baseContext, info));
				}
			}
		}

		return foundAssets;
	}

	private void runDiscoveryAssets(final AssetContext discoveryContext, final TestExec testExec, final ProgressCallback progress) {
		// Discovery runs on its own thread so that stop can interrupt it while this thread waits
		// in join.
		Runnable runnable = new Runnable() {
			public void run() {
				ProgressCallback iProgress = ProgressUtils.wrapIndeterminate(progress);
				// The size is read again on each pass, so assets queued by earlier discoveries
				// also run, each with an equal share of the progress.
				for ( int i = 0; i < discoveryAssets.size(); i++ ) {
					DiscoveryAsset<?> asset = discoveryAssets.get(i);
					if ( isStopped() ) {
						return;
					}
					runDiscovery(discoveryContext, testExec, asset, ProgressUtils.wrap(iProgress, i, discoveryAssets.size()));
				}
				if ( iProgress != null ) {
					iProgress.setFinished();
				}
			}
		};

		// Assigning the thread and the flag under the monitor keeps stop from seeing one without
		// the other.
		synchronized ( this ) {
			runningThread = new Thread(runnable);
			discoveryStarted = true;
			runningThread.start();
		}

		try {
			runningThread.join();
		} catch ( InterruptedException e ) {
			// If the waiting thread is interrupted, the error is recorded, its interrupt status is
			// restored, and the worker is interrupted too.
			errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.7", new String[0]));
			logger.info("Interrupted while running discovery");

			Thread.currentThread().interrupt();
			if ( runningThread.isAlive() ) {
				runningThread.interrupt();
			}
		} finally {
			synchronized ( this ) {
				// Clearing the field keeps a later stop from interrupting a thread that has
				// finished.
				runningThread = null;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <C> void runDiscovery(AssetContext context, TestExec testExec, DiscoveryAsset<C> asset, ProgressCallback progress) {
		if ( logger.isDebugEnabled() ) {
			logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.2", new String[] { AssetUtils.getAssetName(context, asset), AssetUtils.getAssetClassName(baseContext, asset) }));
		}
		DiscoveryAsset<C> runAsset;
		try {
			runAsset = (DiscoveryAsset<C>)AssetUtils.cloneAndEvaluateAsset(context, testExec, asset, ProgressUtils.wrap(progress, 0, 0.1));
		} catch ( LisaException e ) {
			logger.warn("Failed to clone and evaluate asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
			errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.8", new String[] { AssetUtils.getAssetName(context, asset), e.getMessage() }));
			return;
		}

		C instance;
		try {
			//noinspection RedundantTypeArguments
			instance = context.<C>getAssetRuntime().openAsset(context, runAsset, ProgressUtils.wrap(progress, 0.1, 0.2));
		} catch ( LisaException e ) {
			logger.warn("Failed to create instance of asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
			errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.9", new String[] { AssetUtils.getAssetName(context, asset), e.getMessage() }));
			return;
		}

		try {
			runAsset.runDiscovery(context, ProgressUtils.wrap(progress, 0.2, 0.9), instance);
		} catch ( LisaException e ) {
			logger.warn("Failed to run discovery with asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
		} catch ( InterruptedException e ) {
			// An interrupt that comes after a stop is expected and goes unrecorded; any other
			// interrupt is recorded and stops the search.
			if ( !isStopped() ) {
				logger.warn("Interrupted while running discovery with asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage(), e);
				errors.add(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.10", new String[] { AssetUtils.getAssetName(context, asset), e.getMessage() }));

				stopInternal();
			}
		} finally {
			//noinspection RedundantTypeArguments
			context.<C>getAssetRuntime().closeAsset(context, runAsset, instance, ProgressUtils.wrap(progress, 0.9, 1));
		}
	}

	/**
	 * Processes types breadth-first. Each requested type gets a listener for every
	 * autoconfigurable class registered for it. That class's parameter types are then queued, so
	 * classes able to build those parameters get listeners too. addedTypes stops repeats and
	 * cycles.
	 */
	private void addAutoConfigurableAssetListeners(AssetContext searchContext) {
		if ( progress != null ) {
			progress.setIndeterminate();
		}

		List<String> typesToAdd = new LinkedList<String>();
		Set<String> addedTypes = new HashSet<String>();
		typesToAdd.addAll(types);

		while ( !typesToAdd.isEmpty() && !isStopped() ) {
			String type = typesToAdd.remove(0);
			if ( !addedTypes.add(type) ) {
				continue;
			}

			Collection<AssetClassEntry> assetClasses = searchContext.getAssetClassRegistry().getRegisteredEntriesForType(type);

			for ( AssetClassEntry assetClass : assetClasses ) {
				if ( !AutoConfigurableAsset.class.isAssignableFrom(assetClass.getTypeModelClass()) ) {
					continue;
				}
				if ( logger.isDebugEnabled() ) {
					logger.debug(ModuleAsset.resources.get("autogen.asset.AssetSearch.str.3", new String[] { assetClass.getClassName() }));
				}
				AutoConfigEntry entry = new AutoConfigEntry(searchContext, assetClass);

				// Registration goes through the discovery database's addListener, which
				// initializes the listener with existing assets first.
				searchContext.getAssetDatabase().addListener(searchContext, entry);

				Collections.addAll(typesToAdd, entry.getParameterTypes());
			}
		}
	}


	/**
	 * One listener per autoconfigurable class, with its parameter types taken from the class
	 * annotation.
	 */
	private static class AutoConfigEntry extends AbstractDiscoveryListener {
		private final AssetClassEntry assetClass;

		private AutoConfigEntry(AssetContext context, AssetClassEntry assetClass) {
			super(assetClass.getTypeModelClass().getAnnotation(AutoConfigurableAssetClass.class).parameterTypes());

			this.assetClass = assetClass;
		}


		@Override
		protected void buildAssets(AssetContext context, List<Asset<?>> parameters) {
			AutoConfigurableAsset<?> asset;
			try {
				asset = (AutoConfigurableAsset<?>)assetClass.newInstance();
			} catch ( LisaException e ) {
				logger.warn("Failed to create instance of asset class " + assetClass.getClassName() + ": " + e.getMessage());
				return;
			}

			try {
				if ( asset.autoConfigure(context, parameters) ) {
					// Only the call that set the marker clears it. A save that builds another
					// asset on the same thread therefore keeps the marker until the outermost save
					// ends.
					boolean clear = autoConfiguringThreadLocal.get() == null;
					autoConfiguringThreadLocal.set(true);
					try {
						context.getAssetDatabase().saveAsset(context, asset);
					} finally {
						if ( clear ) {
							autoConfiguringThreadLocal.set(null);
						}
					}
				}
			} catch ( LisaException e ) {
				logger.warn("Failed to automatically configure asset " + AssetUtils.getAssetName(context, asset) + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Keeps one list of seen assets per parameter slot. Each new asset that fits slot i is
	 * combined with every earlier asset in the other slots, and buildAssets runs once per
	 * combination. The asset is then appended to slot i. For types [X, Y], with X1 seen, Y1
	 * arriving builds (X1, Y1), and X2 arriving next builds (X2, Y1).
	 */
	public static abstract class AbstractDiscoveryListener extends AssetDatabaseListenerAdapter {
		private final String[] parameterTypes;
		private final List<List<Asset<?>>> parameterLists;

		protected AbstractDiscoveryListener(String... parameterTypes) {
			// The type set lets the adapter ignore assets that fit no slot.
			super(new HashSet<String>(Arrays.asList(parameterTypes)));
			this.parameterTypes = parameterTypes;

			parameterLists = new ArrayList<List<Asset<?>>>(parameterTypes.length);
			while ( parameterLists.size() < parameterTypes.length ) {
				parameterLists.add(new LinkedList<Asset<?>>());
			}
		}


		protected abstract void buildAssets(AssetContext context, List<Asset<?>> parameters);

		protected void initialize(AssetContext context) {
			// Replays matching assets already in the database through assetAdded, as if they had
			// just been added.
			for ( AssetInfo existingInfo : context.getAssetDatabase().listAssetsByType(context, parameterTypes) ) {
				try {
					Asset<?> existingAsset = context.getAssetDatabase().loadAsset(context, existingInfo.getUrl());
					assetAdded(context, existingAsset);
				} catch ( LisaException e ) {
					logger.error("Error while loading asset " + existingInfo + ": " + e.getMessage(), e);
				}
			}
		}

		public String[] getParameterTypes() {
			return parameterTypes;
		}

		@Override
		protected void assetAdded(AssetContext context, Asset<?> asset) {
			String type = asset.getType();

			// An asset whose type fills several slots is handled once per slot. Because it joins
			// slot i only after that pass, a later slot can pair it with itself. For types [X, X],
			// X1 builds nothing in slot 0 and then builds (X1, X1) in slot 1.
			for ( int i = 0; i < parameterTypes.length; i++ ) {
				if ( parameterTypes[i].equals(type) ) {
					doInstantiate(context, new ArrayList<Asset<?>>(parameterTypes.length), asset, i);
					parameterLists.get(i).add(asset);
				}
			}
		}

		/**
		 * Fills slots from left to right by backtracking. The new asset's slot holds only that
		 * asset, every other slot tries each asset seen so far, and a full list calls buildAssets.
		 * An empty slot list means nothing gets built.
		 */
		private void doInstantiate(AssetContext context, List<Asset<?>> parameters, Asset<?> newAsset, int newAssetIndex) {
			if ( parameters.size() == parameterTypes.length ) {
				buildAssets(context, parameters);
				return;
			}

			if ( parameters.size() == newAssetIndex ) {
				parameters.add(newAsset);
				try {
					doInstantiate(context, parameters, newAsset, newAssetIndex);
				} finally {
					// Removing the last entry after each recursion restores the list before the
					// next candidate is tried.
					parameters.remove(parameters.size() - 1);
				}
				return;
			}

			for ( Asset<?> asset : parameterLists.get(parameters.size()) ) {
				parameters.add(asset);
				try {
					doInstantiate(context, parameters, newAsset, newAssetIndex);
				} finally {
					parameters.remove(parameters.size() - 1);
				}
			}
		}
	}

	private static abstract class AssetDatabaseListenerAdapter extends AbstractAssetDatabaseListener {
		private final Set<String> types;

		protected AssetDatabaseListenerAdapter(Set<String> types) {
			this.types = types;
		}


		protected abstract void assetAdded(AssetContext context, Asset<?> asset);

		@Override
		@SuppressWarnings("unchecked")
		public final void assetAdded(AssetContext context, AssetInfo assetInfo) {
			// Only assets of the filtered types are loaded in full; a load failure is logged and
			// the asset is skipped.
			if ( types.contains(assetInfo.getType()) ) {
				Asset asset;
				try {
					asset = context.getAssetDatabase().loadAsset(context, assetInfo.getUrl());
				} catch ( LisaException e ) {
					logger.warn("Failed to load asset " + AssetUtils.getAssetName(assetInfo) + ": " + e.getMessage());
					return;
				}
				assetAdded(context, asset);
			}
		}
	}


	/**
	 * Shared by all searches. WeakHashMap holds keys weakly, so an entry lasts only until its key
	 * is garbage-collected, and each lookup builds a new equal key.
	 */
	private static final Map<CacheKey, CacheResult> cache = new WeakHashMap<CacheKey, CacheResult>();

	private CacheResult getCacheResult() {
		CacheKey key = new CacheKey(baseContext.getAssetDatabase(), startAssetInfo, types);
		CacheResult result;
		// WeakHashMap is not synchronized, and this map is static, so every access locks on it.
		synchronized ( cache ) {
			result = cache.get(key);
		}
		return result;
	}

	private void saveCacheResult() {
		CacheKey key = new CacheKey(baseContext.getAssetDatabase(), startAssetInfo, types);
		synchronized ( cache ) {
			cache.put(key, cacheResult);
		}
	}


	/**
	 * Compares the database by identity, the start info with equals (null matches null), and the
	 * types as sets, so order does not matter.
	 */
	private static class CacheKey {
		private final AssetDatabase db;
		private final AssetInfo startAssetInfo;
		private final Set<String> types;

		private CacheKey(AssetDatabase db, AssetInfo startAssetInfo, Set<String> types) {
			this.db = db;
			this.startAssetInfo = startAssetInfo;
			this.types = types;
		}


		@Override
		public boolean equals(Object o) {
			if ( this == o ) {
				return true;
			}
			if ( o == null || getClass() != o.getClass() ) {
				return false;
			}

			CacheKey cacheKey = (CacheKey)o;

			return db == cacheKey.db && !(startAssetInfo == null ? cacheKey.startAssetInfo != null : !startAssetInfo.equals(cacheKey.startAssetInfo)) && types.equals(cacheKey.types);

		}

		@Override
		public int hashCode() {
			// Uses the identity hash so the hash agrees with the == test on the database in
			// equals.
			int result = System.identityHashCode(db);
			result = 31 * result + (startAssetInfo == null ? 0 : startAssetInfo.hashCode());
			result = 31 * result + types.hashCode();
			return result;
		}
	}

	/**
	 * Both lists stay null until the first hit; dbRevision decides whether a later run may replay
	 * the result.
	 */
	private static class CacheResult {
		private List<AssetInfo> existingAssets;
		private List<NewAssetEntry> newAssets;
		private final int dbRevision;

		private CacheResult(int dbRevision) {
			this.dbRevision = dbRevision;
		}

		public boolean isEmpty() {
			return existingAssets == null && newAssets == null;
		}

		public void foundExistingAsset(AssetInfo foundAsset) {
			if ( existingAssets == null ) {
				existingAssets = new ArrayList<AssetInfo>(2);
			}
			existingAssets.add(foundAsset);
		}

		public void foundNewAsset(Asset<?> newAsset, boolean discovered, boolean autoConfigured) {
			if ( newAssets == null ) {
				newAssets = new ArrayList<NewAssetEntry>(2);
			}
			// Keeping a deep clone stops later changes to the reported asset from reaching the
			// cache.
			newAssets.add(new NewAssetEntry(newAsset.deepClone(), discovered, autoConfigured));
		}

		/**
		 * Replays all existing hits before any new ones, whatever their original order. Each new
		 * asset is cloned again for the callback, and the first stop request returns true.
		 */
		public boolean playback(AssetContext context, AssetInfo startAsset, AssetSearchCallback callback) {
			if ( existingAssets != null ) {
				for ( AssetInfo assetInfo : existingAssets ) {
					if ( callback.foundExistingAsset(context, startAsset, assetInfo) ) {
						return true;
					}
				}
			}
			if ( newAssets != null ) {
				for ( NewAssetEntry entry : newAssets ) {
					//noinspection unchecked
					if ( callback.foundNewAsset(context, startAsset, (Asset)entry.asset.deepClone(), entry.discovered, entry.autoConfigured) ) {
						return true;
					}
				}
			}
			return false;
		}


		private static class NewAssetEntry {
			private final Asset<?> asset;
			private final boolean discovered;
			private final boolean autoConfigured;

			private NewAssetEntry(Asset<?> asset, boolean discovered, boolean autoConfigured) {
				this.asset = asset;
				this.discovered = discovered;
				this.autoConfigured = autoConfigured;
			}
		}
	}
}
