/*
 * Listener handed the TLVs of a reply one by one (type, length, value), then once more with isEnd
 * true when the reply is done (see ByteUtil.readChunks).
 */
package com.huawei.perrier.ota.spp.callback;

public interface ResponseCallback {

    void onChunk(int type, int length, byte[] value, boolean isEnd);
}
