/*
 * Receives the old and new network-type codes when NetWorkStateMgr reports a change.
 */
package com.zallarix.uploaddata.upload.misc;

public interface NetWorkStateMgrChangeCallBack {
	public void onNetWorkStateMgrChange(int from, int to);
}
