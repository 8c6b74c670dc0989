package com.huawei.perrier.ota.base.network;

/**
 * One file listed in filelist.xml: its name on the server (source path, also its name in
 * getFilesDir()), where it goes on the device (dest path), the operation, its MD5 and its size.
 */
public class OtaFileEntry {
    private final String sourcePath;
    private final String destPath;
    private final String operation;
    private final String md5;
    private final int size;

    public OtaFileEntry(String sourcePath, String destPath, String operation, String md5, int size) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
        this.operation = operation;
        this.md5 = md5;
        this.size = size;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestPath() {
        return destPath;
    }

    public String getOperation() {
        return operation;
    }

    public String getMd5() {
        return md5;
    }

    public int getSize() {
        return size;
    }
}
