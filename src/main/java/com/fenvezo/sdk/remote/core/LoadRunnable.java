/*
 * Runs on the AdView handler and starts at most one fetch thread at a time, using getAndSet on the
 * shared loading flag as the guard.
 */
package com.fenvezo.sdk.remote.core;

class LoadRunnable implements Runnable{
	final InterstitialAdView owner;
	LoadRunnable(InterstitialAdView owner){this.owner = owner;}
	@Override
	public void run() {
		if ( owner.loading.getAndSet(true)  ){
			return;
		}
		new Thread(new FetchRunnable(this)).start();
	}
}
