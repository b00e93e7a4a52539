/*
 * Wraps a Context and delegates everything to the base context except resources and assets, which
 * both come from the one Resources object that MixedResources.getResource() returns.
 */
package com.elrotec.framework.hack;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.elrotec.framework.foundation.MixedResources;

/**
 * 
 * <p>
 * ContextImplHook
 * </p>
 * 
 */
@SuppressWarnings("InlinedApi")
public class ContextImplHook extends ContextWrapper {
	
	//---------------------------------
	// ADT functions
	//---------------------------------
	
	public ContextImplHook(Context base) {
		super(base);
	}
	
	//------------------------------------------
	// override methods
	//------------------------------------------

    @Override
	public Resources getResources() {
		return MixedResources.getResource();
	}

	@Override
	public AssetManager getAssets() {
		// Taking the assets from that same Resources object keeps them consistent with
		// getResources.
		return MixedResources.getResource().getAssets();
	}
}
