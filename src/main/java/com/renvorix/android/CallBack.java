/*
 * Receives the looked-up advertising ID, which may be null.
 */
package com.renvorix.android;

interface CallBack {
	public void complete(String id);
}
