/*
 * Generic base for managers that stand special text spans in for data objects. A subclass builds a
 * holder, its display string and its key from the same arguments; createDataHolder stores the
 * holder under the key and maps the display string back to the key. Text is then scanned with the
 * subclass's regular expression, and each match that equals a known display string is resolved to
 * its holder. That lookup lets checkSelectionRange widen a selection over whole spans and lets
 * parseTextString count what a text contains.
 */
package com.renletra.mgr;

import android.content.Context;

import com.zallarix.uploaddata.upload.misc.structure.HashList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseCopyMgr<T> {

	
	/**
	 * Counters filled per matched span by the subclass; merge adds each field so results from
	 * several parses can be summed.
	 */
	public static class TextParseInfo{
		public int m_quoteCount = 0;
		public int m_textCount = 0;
		public int m_imgCount = 0;
		public int m_faceCount = 0;
		public int m_atCount = 0;
		public int m_NameCardCount = 0;
		public int m_textBufLen = 0;
	
		public void merge(TextParseInfo info){
			m_quoteCount += info.m_quoteCount;
			m_textCount += info.m_textCount;
			m_imgCount += info.m_imgCount;
			m_faceCount += info.m_faceCount;
			m_atCount += info.m_atCount;
			m_NameCardCount += info.m_NameCardCount;
			m_textBufLen += info.m_textBufLen;
		}
	}
	
	/**
	 * Serializable form of one span: the owner and newer keys, then the subclass's raw fields.
	 */
	public static abstract class DataHolder{
		protected static final String INNER_DIVIDE = "\t\u202C";
		protected static final String DIVIDE = "\n";

		private String m_divide = DIVIDE;
	
		private String m_displayString = "";
		private String m_ownerHashkey = "";
		private String m_newerHashkey = "";
		
		protected void setDivide(String divide){
			m_divide = divide;
		}
		protected abstract String[] getRawData();
		protected abstract void setRawData(String[] datas);
		
		public void setDisplayString(String str){
			m_displayString = str;
		}
		
		public String getDisplayString(){
			return m_displayString;
		}
		
		public void setOwnerHashkey(String key){
			m_ownerHashkey = key;
		}
		
		public String getOwnerHashkey(){
			return m_ownerHashkey;
		}
		
		public void setNewerHashkey(String key){
			m_newerHashkey = key;
		}
		
		public String getNewerHashkey(){
			return m_newerHashkey;
		}
		
		//以下函数中第一行数据为固定的hashkey，用于识别对应的数据
		public String packSpanStr(){
			// The first line is always owner key, INNER_DIVIDE, newer key, and each raw field
			// follows after a newline. With owner "a", newer "b" and raw fields x and y, the
			// string is a, INNER_DIVIDE, b, newline, x, newline, y.
			String str = "";
			String[] infoArray = getRawData();
			
			str += m_ownerHashkey + INNER_DIVIDE + m_newerHashkey;
			
			if(infoArray == null || infoArray.length == 0){
				return str;
			}
			
			for(int i = 0 ; i < infoArray.length ; i++){
				str += DIVIDE + infoArray[i];
			}
			
			return str;
		}
		
		public void parseSpanStr(String str){
			if(str == null || str.length() == 0){
				return;
			}
			
			// Text before the first divider is the key pair and the rest is split into raw fields;
			// with no divider the whole string is taken as the key pair and the raw data is left
			// untouched.
			int divideIndex = str.indexOf(m_divide);
			String hashKey = str;
			if(divideIndex != -1){
				hashKey = str.substring(0,divideIndex);
				str = str.substring(divideIndex + m_divide.length());
				
				String[] originStr = str.split(m_divide);
				setRawData(originStr);
			}

			// The keys change only when exactly two parts come out; an empty newer key leaves a
			// trailing empty part that split drops, so both keys keep their previous values.
			String[] keyArray = hashKey.split(INNER_DIVIDE);
			if(keyArray != null && keyArray.length == 2){
				m_ownerHashkey = keyArray[0];
				m_newerHashkey = keyArray[1];
			}
		}
	}
	
	protected Context m_context = null;
	private int m_mgrType = -1;
	protected HashList<String, T> m_dataMap = null;
	protected HashList<String, String> m_displayToKeyMap = null;
	
	private String m_patternString = null;
	/**
	 * Filler grows by one more copy of the same character each time getFillter(true) is called;
	 * clear resets it to a single copy.
	 */
	private String m_currentInvisibleFillter = "\u202C";
	
	protected BaseCopyMgr(Context context, String pattern, int mgrtype){
		m_context = context;
		m_patternString = pattern;
		m_mgrType = mgrtype;
		m_dataMap = new HashList<String, T>();
		m_displayToKeyMap = new HashList<String, String>();
		m_currentInvisibleFillter = "\u202C";
	}
	
	public void clear(){
		m_dataMap.removeAll();
		m_displayToKeyMap.removeAll();
		m_currentInvisibleFillter = "\u202C";
	}
	
	/**
	 * Equal arguments produce the same key, so a second call returns the existing display string
	 * and keeps the first owner key.
	 */
	protected String createDataHolder(String ownerHashkey, Object...args){
		String key = createDataHolderKey(args);
		T dataHolder = m_dataMap.getByKey(key);
		if(dataHolder != null){
			return ((DataHolder)dataHolder).getDisplayString();
		}
		
		String str = createDataHolderDisplayString(args);
		dataHolder = createDataHolderByData(args);
		((DataHolder)dataHolder).setDisplayString(str);
		((DataHolder)dataHolder).setOwnerHashkey(ownerHashkey);
		
		m_dataMap.putBack(key, dataHolder);
		m_displayToKeyMap.putBack(str, key);
		
		return str;
	}
	
	protected abstract T createDataHolderByData(Object... args);
	
	protected abstract String createDataHolderDisplayString(Object... args);
	
	protected abstract String createDataHolderKey(Object... args);
	
	protected abstract void parseDataHolderForInfo(T dataHolder, TextParseInfo info);
	
	/**
	 * Returns the current filler before growing it: starting from one character, calls with true
	 * return runs of one, two, then three.
	 */
	protected String getFillter(boolean next){
		String ret = m_currentInvisibleFillter;
		if(next){
			m_currentInvisibleFillter += "\u202C";
		}
		return ret;
	}
	
	protected T getDataHolderByDisplayString(String str){
		if(str == null){
			return null;
		}

		
		// Two steps: display string to key, then key to holder.
		String key = m_displayToKeyMap.getByKey(str);
		if(key == null){
			return null;
		}	
		
		return m_dataMap.getByKey(key);
	}
	
	/**
	 * Moves the selection edges outward to the bounds of any known span that contains them.
	 * Matches whose text is not a registered display string are skipped, and the first match
	 * containing each edge wins.
	 */
	public int[] checkSelectionRange(CharSequence src,  int[] selection){
		int selectStart = selection[0];
		int selectEnd = selection[1];
		
		if(m_dataMap.size() == 0 || m_patternString == null){
			return selection;
		}
		
		Pattern p = Pattern.compile(m_patternString, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(src);
		
		int start = -1;
		int end = -1;
		while (m.find()){
			String group = m.group();
			T holder = getDataHolderByDisplayString(group);
			if(holder == null){
				continue;
			}

			int groupS = m.start();
			int groupE = m.end();
			
			if(start == -1 && groupS <= selectStart && selectStart < groupE){
				start = groupS;
			}
			
			if(end == -1 && groupS <= selectEnd  && selectEnd < groupE ){
				end = groupE;
			}
		}
		
		if(start == -1 && end == -1){
			return selection;
		}else{
			if(start == -1){
				start = selectStart;
			}
			
			if(end == -1){
				end = selectEnd;
			}
			//首先确定如果不调整范围的时候是不是删除操作，如果不是删除，则直接返回。
			int delEnd = selectEnd - selectStart  + 1;
			// With selection 5 to 5 inside a span covering 3 to 8, start is 3 and end is 8, so
			// delEnd is 8 minus 1, giving 7, and the result is 3 to 7.
			delEnd = end - delEnd;
			int[] ret = {start,delEnd};
			// The original selection comes back when the span bounds equal start and end plus one,
			// or when the computed range is empty or ends at or before zero.
			if((start == selectStart && end == (selectEnd + 1)) 
					|| (ret[0] >= ret[1])|| ret[1] <= 0){
					return selection;
			}else{
				return ret;
			}
		}
	}

	/**
	 * Counts the contents of a text by passing each match that resolves to a holder to the
	 * subclass.
	 */
	public TextParseInfo parseTextString(String src){
		TextParseInfo result = new TextParseInfo();
		if(src == null){
			return result;
		}
		
		Pattern p = Pattern.compile(m_patternString, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(src);
		while (m.find()){
			String group = m.group();
			T holder = getDataHolderByDisplayString(group);
			if(holder == null){
				continue;
			}
				
			parseDataHolderForInfo(holder,result);
			// The buffer length adds the full matched text, filler characters included.
			result.m_textBufLen += group.length();
		}		

		return result;
	}
	
	public int getMgrType(){
		return m_mgrType;
	}
}
