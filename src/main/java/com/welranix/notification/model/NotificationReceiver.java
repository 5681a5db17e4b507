/*
 * Plain data holder for one receiver row. Notification.save fills in notificationId and id when it
 * writes the row, so both stay 0 on an unsaved receiver.
 */
package com.welranix.notification.model;

/**
 * 通知接收人, receiverType 1: 用户(receiverCode为登录名), 2: 部门(receiverCode为部门编码)
 */
public class NotificationReceiver {
	/**
	 * Generated key of the app_notification_receivers row.
	 */
	private int id;
	private int notificationId;
	/**
	 * receiverId, receiverCode, receiverName and receiverType are stored as given; nothing here
	 * checks them.
	 */
	private int receiverId;
	private String receiverCode;
	private String receiverName;
	private int receiverType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public String getReceiverCode() {
		return receiverCode;
	}

	public void setReceiverCode(String receiverCode) {
		this.receiverCode = receiverCode;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public int getReceiverType() {
		return receiverType;
	}

	public void setReceiverType(int receiverType) {
		this.receiverType = receiverType;
	}
}
