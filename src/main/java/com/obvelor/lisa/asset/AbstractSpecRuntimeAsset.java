/*
 * Gives spec-based assets fixed runtime behaviour: the default scope, no runtime policy, instances
 * always reported as open, and closing does nothing. Environment verification is handed to each
 * parameter that is a SpecAsset.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractSpecRuntimeAsset<C> extends AbstractSpecAsset<C> implements RuntimeAsset<C> {
	@Override
	public RuntimeScope getDefaultRuntimeScope() {
		return DEFAULT_RUNTIME_SCOPE;
	}

	@Override
	public RuntimePolicy getRuntimePolicy() {
		return null;
	}
	
	@Override
	public boolean isInstanceOpen(AssetContext ctx, C instance, @Nullable ProgressCallback progress) throws LisaException {
		return true;
	}

	@Override
	public void closeInstance(AssetContext ctx, C instance, @Nullable ProgressCallback progress) throws LisaException {
	}

	@Override
	public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
		List<? extends SpecParameter<?,?>> params = getSpecParameters();
		// Slots are counted over all parameters, but only SpecAsset parameters claim one through
		// nextCounter.
		progress =ProgressUtils.wrapCounter(progress, params.size());
		for (SpecParameter<?,?> param :  params) {
			if (param instanceof SpecAsset<?>) {
				((SpecAsset<?>) param).verifyEnvironment(context, ProgressUtils.nextCounter(progress));
			}
		}
	}
}
