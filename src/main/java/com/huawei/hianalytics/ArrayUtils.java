package com.huawei.hianalytics;

public class ArrayUtils {
    /**
     * Null and zero-length arrays both count as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(String[] strArr) {
        return strArr == null || strArr.length == 0;
    }
}
