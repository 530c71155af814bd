/*
 * Declares one callback that is given an int state and a long start value.
 */
package com.velleto.analytics.onlineconfig;

public interface OnlineConfigCallback{
		
	public void onCompleted(int state, long startsecs);
}
