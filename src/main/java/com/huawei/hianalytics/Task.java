package com.huawei.hianalytics;

/**
 * A unit of work run by TaskExecutor.
 */
public interface Task extends Runnable {
}
