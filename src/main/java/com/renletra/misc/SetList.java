package com.renletra.misc;

import java.util.ArrayList;

/** A list that keeps each element once, in the order first put. */
public class SetList<T> {
	private ArrayList<T> m_list = new ArrayList<T>();

	public void putBack(T t) {
		if (!m_list.contains(t)) {
			m_list.add(t);
		}
	}

	public int getSize() {
		return m_list.size();
	}

	public T getByPosition(int position) {
		return m_list.get(position);
	}
}
