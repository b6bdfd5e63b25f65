package com.zallarix.uploaddata.upload.misc;

import com.zallarix.uploaddata.upload.misc.structure.HashList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;

public class CollectionUtil {

	/**
	 * Lets any type with its own isEmpty use the null-aware isEmpty overload below.
	 */
	public interface CollectionInterface {
		public boolean isEmpty();
	}

	/**
	 * 是否没有元素，注意处理null
	 * 
	 * @param coll
	 * @return 如果没有元素返回true
	 */
	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	/**
	 * 注意null时候的处理
	 * 
	 * @param d
	 * @return 没有元素则返回true
	 */
	public static boolean isEmpty(Dictionary<?, ?> d) {
		return d == null || d.isEmpty();
	}

	/**
	 * 是否没有元素，注意处理null
	 * 
	 * @param coll
	 * @return 没有元素则返回true
	 */
	public static boolean isEmpty(Object[] coll) {
		return coll == null || coll.length == 0;
	}

	/**
	 * 是否没有元素，注意处理null
	 * 
	 * @param coll
	 * @return 没有元素则返回true
	 */
	public static boolean isEmpty(int[] coll) {
		return coll == null || coll.length == 0;
	}

	/**
	 * 判断HashLIst是否没有元素，注意null
	 * 
	 * @param coll
	 * @return 没有元素则返回true
	 */
	public static boolean isEmpty(HashList<?, ?> coll) {
		return coll == null || coll.size() == 0;
	}

	/**
	 * 判断是否没有元素，注意null
	 * 
	 * @param coll
	 * @return 没有元素则返回true
	 */
	public static boolean isEmpty(CollectionInterface coll) {
		return coll == null || coll.isEmpty();
	}

	/**
	 * 是否相等或相同，null与空数组视为相同
	 * 
	 * @param o1
	 * @param o2
	 * @return 相等为true
	 */
	public static boolean equals(Object[] o1, Object[] o2) {
		// Null and empty arrays both become null, so Arrays.equals treats them as equal, e.g. null
		// vs new Object[0] -> true.
		if (isEmpty(o1)) {
			o1 = null;
		}

		if (isEmpty(o2)) {
			o2 = null;
		}

		return Arrays.equals(o1, o2);
	}

	/**
	 * 获取value在数组中的索引
	 * 
	 * @param value
	 * @param array
	 * @return 不存在返回-1
	 */
	public static <T> int indexOf(T value, T[] array) {
		// A null value is never found, even if the array holds null entries. The first element
		// matching by equals wins.
		if (isEmpty(array) || value == null) {
			return -1;
		}

		for (int i = 0; i < array.length; i++) {
			if (value.equals(array[i])) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 获取value在数组中的索引
	 * 
	 * @param value
	 * @param array
	 * @return 不存在返回-1
	 */
	public static int indexOf(int value, int[] array) {
		if (isEmpty(array)) {
			return -1;
		}

		// When the value repeats, the first index is returned.
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return i;
			}
		}

		return -1;
	}

}
