/*
 * Pairs an integer event code with an optional typed payload; both constructors set the code, and
 * the getters only read the fields.
 */
package com.huawei.perrier.ota.base.event;

import com.huawei.perrier.ota.spp.entity.BaseModel;

public class Event<T> extends BaseModel {
	private int code;
	private T  data;

	public Event(int code) {
		this.code = code;
	}

	public Event(int code, T data) {
		this.code = code;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public T getData() {
		return data;
	}
}
