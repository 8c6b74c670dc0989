/*
 * Treats a null array and a zero-length array alike as empty.
 */
package com.huawei.hianalytics;

public class ArrayUtils {
    public static boolean isEmpty(String[] array) {
        return array == null || array.length == 0;
    }
}
