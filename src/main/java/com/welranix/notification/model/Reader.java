/*
 * Data holder for one user's read of one notification. Equality and hashing use only
 * notificationId and readerId, so a Reader works as a set or map key that collapses repeated
 * reads.
 */
package com.welranix.notification.model;

/**
 * 通知的阅读人, 同一通知的同一用户视为同一阅读人
 */
public class Reader {
	private int notificationId;
	private int readerId;
	private String readerCode;
	private String readerName;

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public int getReaderId() {
		return readerId;
	}

	public void setReaderId(int readerId) {
		this.readerId = readerId;
	}

	public String getReaderCode() {
		return readerCode;
	}

	public void setReaderCode(String readerCode) {
		this.readerCode = readerCode;
	}

	public String getReaderName() {
		return readerName;
	}

	public void setReaderName(String readerName) {
		this.readerName = readerName;
	}

	@Override
	public boolean equals(Object o) {
		// Any non-Reader, including null, is unequal. readerCode and readerName are ignored, so
		// readers with the same two ids but different names count as equal.
		if (!(o instanceof Reader)) {
			return false;
		}
		Reader r = (Reader) o;
		return notificationId == r.notificationId && readerId == r.readerId;
	}

	@Override
	public int hashCode() {
		// Example: notification 7 read by user 5 hashes to 31 × 7 + 5 = 222.
		return 31 * notificationId + readerId;
	}
}
