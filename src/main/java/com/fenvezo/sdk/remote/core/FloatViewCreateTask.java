/*
 * Builds the float window by calling createFloatView on the manager held by its FloatViewInitTask.
 */
package com.fenvezo.sdk.remote.core;

class FloatViewCreateTask implements Runnable {
	final FloatViewInitTask creator;
	
	FloatViewCreateTask(FloatViewInitTask creator)
	{
		this.creator = creator;
	}
	
	public void run()
	{
		creator.manager.createFloatView();
	}
}
