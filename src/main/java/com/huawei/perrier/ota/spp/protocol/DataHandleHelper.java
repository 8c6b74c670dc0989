/*
 * Splits incoming client SPP byte chunks into frames and dispatches them, and queues outgoing
 * writes. Incoming chunks are routed by their first byte onto a single notify thread. Chunks
 * starting with 90 are cut into complete frames, and an incomplete tail is kept in leftData until
 * the next chunk arrives. Outgoing data goes to a separate single write thread, so sends keep
 * their call order. initExecutors must run before handleData or writeData, because both executors
 * are null until then. Every public method is synchronized, so packets and leftData are changed by
 * one caller at a time.
 */
package com.huawei.perrier.ota.spp.protocol;

import com.huawei.perrier.ota.base.util.ByteUtil;
import com.huawei.perrier.ota.base.util.Logger;
import com.huawei.perrier.ota.spp.connection.ConnectionManager;
import com.huawei.perrier.ota.spp.protocol.ccmp.CcmpDataHandleHelper;
import com.huawei.perrier.ota.spp.protocol.log.LogDataHandleHelper;
import com.huawei.perrier.ota.spp.protocol.main.LinkDataHandleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataHandleHelper {
	private ExecutorService writeExecutor;
	private ExecutorService notifyExecutor;

	private boolean running = true;

	public enum Singleton {
		SINGLETON;
		private DataHandleHelper instance = new DataHandleHelper();
		public DataHandleHelper get() {
			return instance;
		}
	}

	private DataHandleHelper() {

	}

	/**
	 * Scratch list that splitPackets fills; it is cleared for each chunk that starts with 90.
	 */
	private ArrayList<byte[]> packets = new ArrayList<>();
	/**
	 * Bytes of an incomplete trailing frame, or null when nothing is pending.
	 */
	private byte[] leftData = null;

	/**
	 * Each frame's length is the two-byte value at indexes 1-2 plus 5. Example: if that value is
	 * 3, the frame is 8 bytes. A 10-byte chunk then adds bytes 0-7 to packets, recurses on the
	 * last 2 bytes, and returns those 2 bytes as the leftover. It returns null only when the bytes
	 * divide exactly into frames.
	 */
	private byte[] splitPackets(byte[] data) {

		// Four bytes or fewer cannot hold the length field, so the whole chunk becomes leftover.
		if (data.length > 4) {
			int len = ByteUtil.bytesToInt(data[1], data[2]) + 5;
			// 处理的数据共有两种情况 1.不足一包 2.有结尾数据和开头数据
			// 正好一包
			if (len == data.length) {
				packets.add(data);
				return null;
			} else if (len < data.length) {
				byte[] finalData = Arrays.copyOfRange(data, 0, len);
				packets.add(finalData);
				byte[] leftData = Arrays.copyOfRange(data, len, data.length);
				// The recursion appends the rest of the packets and returns their partial tail.
				return splitPackets(leftData);
			} else if (len > data.length) {
				// 不足一包，整包留作剩余数据
				return data.clone();
			}
		}
		// Cloned so that the stored leftover does not depend on the caller's array.
		return data.clone();
	}

	public static DataHandleHelper getInstance() {
		return Singleton.SINGLETON.get();
	}

	/**
	 * Each call creates new executors; it has to come before any handleData or writeData call.
	 */
	public synchronized void initExecutors() {
		//写数据线程作用是将要写的数据写到设备上去 要保证顺序，因此需要单线程
		writeExecutor = Executors.newSingleThreadExecutor();
		notifyExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Only "CLIENT" data is handled. The first byte picks the route: 127 goes to CCMP, -118 or
	 * -119 to log handling, 90 (0x5A) to the link splitter unless leftover bytes are pending, and
	 * anything else is treated as a continuation of leftover bytes.
	 */
	public synchronized void handleData(final byte[] data, String from) {
		if (!"CLIENT".equals(from)) {
			return;
		}
		// data must hold at least one byte; bytes are compared as signed values.
		if (data[0] == 127) {
			notifyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					CcmpDataHandleHelper.handleData(data);
				}
			});
		} else if (data[0] == -118
				|| data[0] == -119) {
			notifyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					LogDataHandleHelper.handleLogData(data);
				}
			});
			//当第一位是5a时候进行拆包 并添加到一个链接里
		} else if (leftData == null && data[0] == 90) {
			// Queued tasks keep their own packet references, so clearing the list here does not
			// affect frames that are still waiting to be dispatched.
			packets.clear();
			leftData = splitPackets(data);
			// Each complete frame becomes its own task, and the single notify thread runs them in
			// order.
			for (final byte[] packet : packets) {
				notifyExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// 处理以后再分发
						LinkDataHandleHelper.getInstance().onReceive(packet);
					}
				});
			}
			//拆包后就返回
			return;
		} else {
			//判断上一包中是否有剩余数据
			if (leftData != null) {
				Logger.info("DataHandleHelper", "left data is not null "
						+ ByteUtil.toHexString(leftData));
				//说明上次留下了剩余数据，此时应当进行拼接
				//否则数据无效
				byte[] combineData = ByteUtil.concat(leftData, data);
				// Cleared before the recursive call so the combined bytes go to the splitter
				// instead of looping back here. A chunk with an unknown first byte and no pending
				// leftover is simply dropped.
				leftData = null;
				handleData(combineData, "CLIENT");
			}
		}

	}

	/**
	 * 批量写数据
	 */
	public synchronized boolean writeDataList(final List<byte[]> datas) {
		// Items are queued one by one through writeData. A null item is skipped there, but the
		// method still returns true.
		if (datas == null || datas.isEmpty()) {
			Logger.error("DataHandleHelper", "writeData null == datas or datas.size == 0");
			return false;
		} else {
			// States of 3 or higher are treated as connected.
			if (ConnectionManager.getState() >= 3) {
				for (int i = 0 ; i < datas.size(); i ++) {
					byte[] data = datas.get(i);
					writeData(data);
				}
				return true;
			} else {
				Logger.errorMessage("writeData error! No device connected!");
				return false;
			}
		}
	}

	/**
	 * true means the data was queued, not that it was sent; the send happens later on the write
	 * thread.
	 */
	public synchronized boolean writeData(final byte[] data) {
		if (data == null) {
			Logger.error("DataHandleHelper", "writeData null == data");
			return false;
		} else {
			if (ConnectionManager.getState() >= 3) {
				writeExecutor.execute(new Runnable() {
					@Override
					public void run() {
						ConnectionManager.sendData(data);
					}
				});
				return true;
			} else {
				Logger.errorMessage("writeData error! No device connected!");
				return false;
			}
		}
	}


	/**
	 * shutdown lets queued tasks finish but rejects new ones, so initExecutors must run again
	 * before any further handleData or writeData.
	 */
	public synchronized void release() {
		writeExecutor.shutdown();
		notifyExecutor.shutdown();
	}


}
