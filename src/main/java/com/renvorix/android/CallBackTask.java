/*
 * Runs the lookup and then the callback on the same thread, so the callback always gets the
 * finished result.
 */
package com.renvorix.android;

class CallBackTask implements Runnable{
	
	private final AdvertisingIdLookup task;
	private final CallBackImpl callback;
	
	public CallBackTask(AdvertisingIdLookup task, CallBackImpl call) {
		this.task = task;
		this.callback = call;
	}

	@Override
	public void run() {
		task.run();
		callback.complete(task.advertising_id);
	}
}
