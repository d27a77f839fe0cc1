package com.lornerex.bean;

import java.io.Serializable;

/**
 * One download mission, identified by its url. downLoadType: 1 downloading, 2 finished, 3 error,
 * 4 stopped. range is the number of bytes already in the temp file at savePath (the resume offset);
 * fileSize the whole length once known.
 */
public class DownloadBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DOWNLOADING = 1;
	public static final int FINISHED = 2;
	public static final int ERROR = 3;
	public static final int STOPPED = 4;

	private int downLoadType;
	private FileBean fileBean;
	private String url;
	private String savePath;
	private long fileSize;
	private long range;

	public int getDownLoadType() {
		return downLoadType;
	}

	public void setDownLoadType(int downLoadType) {
		this.downLoadType = downLoadType;
	}

	public FileBean getFileBean() {
		return fileBean;
	}

	public void setFileBean(FileBean fileBean) {
		this.fileBean = fileBean;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getRange() {
		return range;
	}

	public void setRange(long range) {
		this.range = range;
	}
}
