/*
 * Mutable holder carried in the Disruptor ring buffer. EVENT_FACTORY creates an empty instance for
 * every slot, asyncPush fills in the notification, the all flag and the avatar URL, and onEvent
 * reads them back.
 */
package com.welranix.util;

import com.lmax.disruptor.EventFactory;
import com.welranix.notification.model.Notification;

/**
 * 事件通知
 */
public class PushEvent {
	private Notification n;
	private boolean all;
	private String avatarUrl;

	public Notification getNotification() {
		return n;
	}

	/**
	 * Slots are reused, so each publish overwrites the fields left by an earlier event.
	 */
	public void setNotification(Notification notification) {
		n = notification;
	}

	public final static EventFactory<PushEvent> EVENT_FACTORY = new EventFactory<PushEvent>() {
		@Override
		public PushEvent newInstance() {
			return new PushEvent();
		}
	};

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
