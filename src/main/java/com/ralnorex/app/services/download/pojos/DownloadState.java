/*
 * Snapshot of one download's status that extends FileInfo with bytes done so far, a transfer rate
 * and a State value. It is Serializable, so ObjectToFile.write can store it. Equality and hashing
 * use only the url, so two snapshots of the same url in different states or with different
 * progress are equal.
 */
package com.ralnorex.app.services.download.pojos;

import java.io.Serializable;

public class DownloadState extends FileInfo implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6906957860507162193L;

	public enum State {
		downloaded, downloading, paused, resumed, deleted, nop
	};

	private long progress;
	private State state;
	private long bytesPerSec;
	
	
	public String getUrl(){
		return this.url;
	}

	public long getTotal() {
		return total;
	}
	
	public long getProgress() {
		return progress;
	}
	
	public State getState() {
		return state;
	}
	
	public long getBytesPerSec() {
		return bytesPerSec;
	}
	
	@Override
	public DownloadState setTag(String key, Serializable object) {
		super.setTag(key, object);
		return this;
	}

	
	public DownloadState(String url, String filePath, long total, long progress, long bytesPerSec, State state) {
		super(url, filePath, total);
		this.bytesPerSec = bytesPerSec;
		this.progress = progress;
		this.state = state;
	}
	
	/**
	 * The tags map is shared with the source FileInfo, not copied, so a tag set on either object
	 * shows on both.
	 */
	public DownloadState(FileInfo fileInfo, long progress, long bytesPerSec, State state) {
		super(fileInfo.url, fileInfo.filePath, fileInfo.total);
		this.tags = fileInfo.getTags();
		this.bytesPerSec = bytesPerSec;
		this.progress = progress;
		this.state = state;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadState other = (DownloadState) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

  
}
