/*
 * Wraps a raw log byte array, storing and returning the same reference.
 */
package com.huawei.perrier.ota.spp.entity;

public class LogData extends BaseModel {
  byte[] data;

  public byte[] getData() {
    return data;
  }

  public LogData(byte[] data) {
    this.data = data;
  }
}
