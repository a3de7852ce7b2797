/*
 * Stores each received ID in AGUtils.advertising_id, null included.
 */
package com.renvorix.android;

class CallBackImpl implements CallBack{
	public CallBackImpl()
	{

	}

	@Override
	public void complete(String id)
	{
		AGUtils.setAdvertisingID(id);
	}
}
