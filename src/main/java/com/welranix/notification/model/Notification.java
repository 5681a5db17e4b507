/*
 * A notification as stored in app_notifications, with its receivers in app_notification_receivers
 * and its reader lists set from outside. save writes both tables in one thread-bound DBPersistent
 * transaction. A zero id inserts a row; a non-zero id updates the row only when the sender id
 * matches, and then replaces every receiver row. An SQLException rolls the whole transaction back
 * and save returns 0.
 */
package com.welranix.notification.model;

import com.welranix.datasource.DBPersistent;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 通知, 及其接收人、阅读人和未读人
 */
public class Notification {
	private static Logger log = Logger.getLogger(Notification.class);
	private int id;
	private String title;
	private String content;
	private int senderId;
	private String senderName;
	private String loginName;
	/**
	 * Display text built by convertCreateTime; save writes the raw millisecond value to
	 * n_create_time and never reads this field.
	 */
	private String createTime;
	private long finishTime;
	private List<NotificationReceiver> receivers = new ArrayList<NotificationReceiver>();
	private List<Reader> reads;
	private List<Reader> unreads;

	/**
	 * 保存通知和它的接收人: id为0时新建, 否则更新并替换接收人
	 * @return 通知的id, 没有保存时为0
	 */
	public int save() {
		try {
			DBPersistent.beginTransaction();
			int nid = id;
			if (nid == 0) {
				// The creation time goes to the database as epoch milliseconds and into createTime
				// as formatted text, both from this one value.
				long now = System.currentTimeMillis();
				nid = DBPersistent.insertForId(
						"insert into app_notifications(n_title,n_content,n_sender_id,n_sender_name,n_login_name,n_create_time,n_finish_time) values(?,?,?,?,?,?,?)",
						new Object[] { title, content, senderId, senderName, loginName, now, finishTime });
				convertCreateTime(now);
			} else if (DBPersistent.update(
					"update app_notifications set n_title=?,n_content=?,n_sender_id=?,n_sender_name=?,n_login_name=?,n_finish_time=? where id=? and n_sender_id=?",
					new Object[] { title, content, senderId, senderName, loginName, finishTime, nid, senderId })) {
				// Reached only when the update matched a row with both this id and this sender id.
				// The old receiver rows are deleted so that the loop below replaces them rather
				// than adding to them.
				DBPersistent.delete("delete from app_notification_receivers where n_notification_id=?",
						new Object[] { nid });
			} else {
				// No row matched, either because the id is unknown or because it belongs to
				// another sender. The transaction is rolled back and 0 is returned, leaving the
				// object's id unchanged.
				log.error("没有要更新的通知, id=" + nid);
				DBPersistent.rollbackTransaction();
				return 0;
			}
			for (NotificationReceiver r : receivers) {
				// Each receiver object is changed in place: it receives the notification id and
				// its own generated row id.
				r.setNotificationId(nid);
				r.setId(DBPersistent.insertForId(
						"insert into app_notification_receivers(n_notification_id,n_receiver_id,n_receiver_code,n_receiver_name,n_receiver_type) values(?,?,?,?,?)",
						new Object[] { nid, r.getReceiverId(), r.getReceiverCode(), r.getReceiverName(),
								r.getReceiverType() }));
			}
			DBPersistent.commitTransaction();
			// id is assigned only after commit, so a failed first save leaves it at 0 and a retry
			// inserts a new row.
			id = nid;
			return id;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// Rollback also closes and unbinds the connection, so nothing stays open on this
			// thread.
			DBPersistent.rollbackTransaction();
		}
		return 0;
	}

	public void convertCreateTime(long time) {
		// A new SimpleDateFormat is made per call because instances are not thread-safe; the
		// output uses the JVM's default time zone.
		createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public void addReceivers(List<NotificationReceiver> rs) {
		// Appends to any receivers already present, and save writes every one of them.
		receivers.addAll(rs);
	}

	public List<NotificationReceiver> getReceivers() {
		return receivers;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public List<Reader> getReads() {
		return reads;
	}

	public void setReads(List<Reader> reads) {
		this.reads = reads;
	}

	public List<Reader> getUnreads() {
		return unreads;
	}

	public void setUnreads(List<Reader> unreads) {
		this.unreads = unreads;
	}
}
