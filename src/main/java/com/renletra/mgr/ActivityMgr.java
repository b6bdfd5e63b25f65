package com.renletra.mgr;

import com.renletra.activity.BaseActivity;
import com.renletra.core.MainApp;

import java.util.ArrayList;

public class ActivityMgr {

	private ArrayList<BaseActivity> m_actMap = new ArrayList<BaseActivity>();

	
	public void addActivity(BaseActivity act){
		m_actMap.add(act);
	}
	
	public void removeActivity(BaseActivity act){
		m_actMap.remove(act);
		
		// The close callback fires once, when the last tracked activity is removed, and is then
		// cleared so cleanActivity cannot fire it again.
		if(m_actMap.size() == 0){
			if(MainApp.getWebCloseCallBack() != null){
				MainApp.getWebCloseCallBack().callBack();
				MainApp.setWebCloseCallBack(null);
			}
		}
	}
	
	public void cleanActivity(){
		for(int i = m_actMap.size() - 1 ; i >= 0 ; i--){
			BaseActivity act = m_actMap.get(i);
			act.finish();
		}
		
		m_actMap.clear();
		
		if(MainApp.getWebCloseCallBack() != null){
			MainApp.getWebCloseCallBack().callBack();
			MainApp.setWebCloseCallBack(null);
		}
	}
}
