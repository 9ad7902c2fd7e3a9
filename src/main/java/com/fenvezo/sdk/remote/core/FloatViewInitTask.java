/*
 * Brings a background thread back to the main thread: run only posts a FloatViewCreateTask, which
 * holds this task, to the AdView's handler.
 */
package com.fenvezo.sdk.remote.core;

/**
 * Runs on its own thread and has the float view built on the main thread.
 */
class FloatViewInitTask implements Runnable {
	final FloatAdManager manager;

	FloatViewInitTask(FloatAdManager manager) {
		this.manager = manager;
	}

	public void run() {
		manager.adView.handler.post(new FloatViewCreateTask(this));
	}
}
