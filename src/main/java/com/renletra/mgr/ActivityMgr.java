/*
 * Tracks the open activities in opening order. When the last one is removed, or when all are
 * finished together, the web close callback held by MainApp runs once and is then cleared, so it
 * cannot fire twice.
 */
package com.renletra.mgr;

import com.renletra.activity.BaseActivity;
import com.renletra.core.MainApp;

import java.util.ArrayList;

public class ActivityMgr {

	private ArrayList<BaseActivity> m_actList = new ArrayList<BaseActivity>();

	
	public void addActivity(BaseActivity act){
		m_actList.add(act);
	}
	
	public void removeActivity(BaseActivity act){
		m_actList.remove(act);
		
		if(m_actList.size() == 0){
			if(MainApp.getWebCloseCallBack() != null){
				MainApp.getWebCloseCallBack().callBack();
				MainApp.setWebCloseCallBack(null);
			}
		}
	}
	
	public void cleanActivity(){
		// Finishes activities from the newest to the oldest before the list is cleared.
		for(int i = m_actList.size() - 1 ; i >= 0 ; i--){
			BaseActivity act = m_actList.get(i);
			act.finish();
		}
		
		m_actList.clear();
		
		if(MainApp.getWebCloseCallBack() != null){
			MainApp.getWebCloseCallBack().callBack();
			MainApp.setWebCloseCallBack(null);
		}
	}
}
