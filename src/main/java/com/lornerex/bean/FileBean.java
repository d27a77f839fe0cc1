package com.lornerex.bean;

import java.io.Serializable;

/**
 * The file of a download: its name on the card ("<app name>.apk"), the store app id and the icon URL.
 */
public class FileBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String fileID;
	private String fileIconUrl;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	public String getFileIconUrl() {
		return fileIconUrl;
	}

	public void setFileIconUrl(String fileIconUrl) {
		this.fileIconUrl = fileIconUrl;
	}
}
