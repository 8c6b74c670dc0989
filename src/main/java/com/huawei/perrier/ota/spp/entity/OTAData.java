/*
 * Carries a file offset and length together with two byte arrays, all kept exactly as given to the
 * constructor.
 */
package com.huawei.perrier.ota.spp.entity;

import java.util.Arrays;

public class OTAData extends BaseModel {

	private int fileOffset;
	private int fileLength;

	private byte[] pkgBit;
	private byte[] pkgData;

	public OTAData(int fileOffset,int fileLength,byte[] pkgBit,byte[] pkgData) {
		this.fileOffset = fileOffset;
		this.fileLength = fileLength;
		this.pkgBit = pkgBit;
		this.pkgData = pkgData;
	}

	public int getFileOffset() {
		return fileOffset;
	}

	public int getFileLength() {
		return fileLength;
	}

	public byte[] getPkgBit() {
		return pkgBit;
	}

	public byte[] getPkgData() {
		return pkgData;
	}

	@Override
	public String toString() {
		// pkgData is left out of the string, so logging this object never prints the payload
		// bytes.
		return "OTAData{" +
				"fileOffset=" + fileOffset +
				", fileLength=" + fileLength +
				", pkgBit=" + Arrays.toString(pkgBit) +
				'}';
	}
}
