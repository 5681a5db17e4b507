/*
 * Holds the static data access and push logic behind the notification REST resource. It runs SQL
 * through DBPersistent and maps rows into Notification, NotificationReceiver and Reader objects
 * with three ResultSetHandler classes. The read methods open a non-transactional session and
 * finish it in finally, while delete uses a transaction. A receiver is either a user (type 1,
 * matched by id) or a department (type 2, matched when a user's department code starts with the
 * receiver code); select, getUnRead and getDetail all rely on that rule. Errors are logged and
 * become ReturnObject codes or false rather than exceptions.
 */
package com.welranix.notification.biz;

import com.minxing.connector.ocu.User;
import com.minxing.connector.ocu.UserInfo;
import com.welranix.datasource.DBPersistent;
import com.welranix.notification.model.Notification;
import com.welranix.notification.model.NotificationReceiver;
import com.welranix.notification.model.Reader;
import com.welranix.util.NotificationPush;
import com.welranix.util.ReturnObject;
import com.welranix.util.UserManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.log4j.Logger;

public class NotificationManager {
	private static Logger log = Logger.getLogger(NotificationManager.class);
	/**
	 * The handlers keep no state between calls, so one instance of each serves every query.
	 */
	private static NotificationPush np = new NotificationPush();
	private static NotificationResultSetHandler notificationHandler = new NotificationResultSetHandler();
	private static NotificationReceiverResultSetHandler receiverHandler = new NotificationReceiverResultSetHandler();
	private static ReaderResultSetHandler readerHandler = new ReaderResultSetHandler();

	/**
	 * Loads the notification, then its receivers, and returns it only if the user is its sender or
	 * one of its receivers. Otherwise it returns a 400 ReturnObject, or a 500 one when a query
	 * throws. Early returns still run finally, so the session is finished on every path.
	 */
	public static Object select(int id, User u) {
		DBPersistent.beginNoTransaction();
		try {
			List<Notification> ns = DBPersistent.select(notificationHandler,
					"select * from app_notifications where id=?", new Object[] { id });
			if (ns.size() == 0) {
				return new ReturnObject(400, "没有指定的通知");
			}
			Notification n = ns.get(0);

			List<NotificationReceiver> arr = DBPersistent.select(receiverHandler,
					"select * from app_notification_receivers where n_notification_id=?", new Object[] { id });

			boolean b = securityValid(u, n.getSenderId(), arr);

			if (!b) {
				return new ReturnObject(400, "无权限查看此通知");
			}
			// Receivers are attached only after the permission check has passed.
			n.addReceivers(arr);
			return n;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
		} finally {
			DBPersistent.finishNoTransaction();
		}
		return new ReturnObject(500, "获得指定通知出错");
	}

	/**
	 * Example: a type 2 receiver with code A01 admits a user in department A0105, because that
	 * code starts with A01, but not a user in A02. A user with several departments passes if any
	 * one of them matches.
	 */
	private static boolean securityValid(User u, int sender_id, List<NotificationReceiver> arr) {
		if (u.getUser_id() == sender_id) {
			return true;
		}
		for (NotificationReceiver r : arr) {
			if (r.getReceiverType() == 1) {
				if (r.getReceiverId() == u.getUser_id()) {
					return true;
				}
			} else if (r.getReceiverType() == 2) {
				String code = r.getReceiverCode();
				for (User.Department dept : u.getDeparts()) {
					String dc = dept.getDept_code();
					if (dc.indexOf(code) == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the notification row only when the user is its sender, then deletes its receiver
	 * rows in the same transaction. The result is that of the second delete when the first
	 * succeeded, so it depends on what DBPersistent reports for affected rows. Reader rows are
	 * left as they are.
	 */
	public static boolean delete(int id, User user) {
		try {
			DBPersistent.beginTransaction();
			boolean deleted = DBPersistent.delete("delete from app_notifications where id=? and n_sender_id=?",
					new Object[] { id, user.getUser_id() });
			if (deleted) {
				deleted = DBPersistent.delete("delete from app_notification_receivers where n_notification_id =?",
						new Object[] { id });
			}
			DBPersistent.commitTransaction();
			return deleted;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			// Rollback runs only on SQLException, after the error is logged.
			DBPersistent.rollbackTransaction();
		}
		return false;
	}

	/**
	 * Repeat calls do not insert again: when a reader row already exists for this notification and
	 * user, it returns true without inserting. The user's login name is stored as the reader code.
	 */
	public static boolean read(int n_id, User user) {
		int uId = user.getUser_id();
		String name = user.getName();
		DBPersistent.beginNoTransaction();
		try {
			List<Reader> reader = DBPersistent.select(readerHandler,
					"select * from app_notification_readers where notification_id=? and reader_id=?",
					new Object[] { n_id, uId });
			if ((reader != null) && (!reader.isEmpty())) {
				return true;
			}
			return DBPersistent.insert(
					"insert into app_notification_readers(notification_id,reader_id,reader_code,reader_name) values(?,?,?,?)",
					new Object[] { n_id, uId, user.getLogin_name(), name });
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		} finally {
			DBPersistent.finishNoTransaction();
		}
		return false;
	}

	/**
	 * Returns every notification the user sent, highest id first, without receivers attached.
	 */
	public static Object myDraft(User user) {
		int uId = user.getUser_id();

		DBPersistent.beginNoTransaction();
		try {
			List<Notification> ns = DBPersistent.select(notificationHandler,
					"select * from app_notifications where n_sender_id=?  order by id desc", new Object[] { uId });

			return ns;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new ReturnObject(500, "获取我起草的通知出错");
		} finally {
			DBPersistent.finishNoTransaction();
		}
	}

	/**
	 * Returns the notifications joined to the user's reader rows, highest id first, without
	 * receivers attached.
	 */
	public static Object getMarkRead(User user) {
		int uId = user.getUser_id();
		DBPersistent.beginNoTransaction();
		try {
			List<Notification> ns = DBPersistent.select(notificationHandler,
					"select n.* from app_notifications n inner join app_notification_readers r on n.id = r.notification_id where r.reader_id=? order by n.id desc",
					new Object[] { uId });

			return ns;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			return new ReturnObject(500, "获得已读通知出错");
		} finally {
			DBPersistent.finishNoTransaction();
		}
	}

	/**
	 * Builds one query for everything addressed to the user, then removes what the user has read.
	 * Example: departments A0105 and B02 give params [uid, A0105, B02] and two OR clauses. A
	 * receiver code A01 then matches through A0105 like A01%, and distinct collapses notifications
	 * reached by several receiver rows. With no departments, only the user-id clause remains.
	 */
	public static Object getUnRead(User user) {
		log.debug("NotificationManager获取我的未读开始.....");
		int uId = user.getUser_id();
		List<User.Department> ds = user.getDeparts();
		StringBuilder sb = new StringBuilder("select distinct n.* from app_notifications n ");
		sb.append("inner join app_notification_receivers re on n.id = re.n_notification_id ");

		sb.append("where (re.n_receiver_id =? and re.n_receiver_type = 1) ");
		List<Object> params = new ArrayList<>();
		params.add(uId);
		// a department receiver matches when the user's dept code starts with its code, bound as parameters
		for (User.Department d : ds) {
			String code = d.getDept_code();
			sb.append("or (? like concat(re.n_receiver_code, '%') and re.n_receiver_type = 2) ");
			params.add(code);
		}
		sb.append(" order by n.id desc");

		log.debug("先获取数据库链接.....getUnRead()");
		DBPersistent.beginNoTransaction();
		try {
			log.debug("查询全部可读消息.....getUnRead()");
			List<Notification> all = DBPersistent.select(notificationHandler, sb.toString(),
					params.toArray());
			log.debug("查询全部已读消息.....getUnRead()");
			List<Notification> ns = DBPersistent.select(notificationHandler,
					"select n.* from app_notifications n inner join app_notification_readers r on n.id = r.notification_id where r.reader_id=?",
					new Object[] { uId });

			// Keying by id keeps the first query's newest-first order while read ids are removed.
			// The method returns the map's values view.
			Map<Integer, Notification> map = new LinkedHashMap<>();
			for (Notification n : all) {
				map.put(n.getId(), n);
			}
			for (Notification n : ns) {
				map.remove(n.getId());
			}
			return map.values();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
		} finally {
			log.debug("释放数据库链接.....getUnRead()");
			DBPersistent.finishNoTransaction();
		}
		return new ReturnObject(500, "获取未读消息失败");
	}

	/**
	 * This view is for the sender only: if the notification was not sent by the user, the method
	 * returns 500. It attaches the receivers and the stored readers, then works out who has not
	 * yet read it.
	 */
	public static Object getDetail(User user, int id) {
		DBPersistent.beginNoTransaction();
		int uId = user.getUser_id();
		Notification n = null;
		List<NotificationReceiver> res = null;
		List<Reader> readers = null;
		try {
			List<Notification> ns = DBPersistent.select(notificationHandler,
					"select * from app_notifications n where n.n_sender_id=? and n.id=?",
					new Object[] { uId, id });

			if (ns.isEmpty()) {
				return new ReturnObject(500, "当前用户不是要查看通知的起草人");
			}

			n = ns.get(0);

			res = DBPersistent.select(receiverHandler,
					"select * from app_notification_receivers r where r.n_notification_id=?", new Object[] { id });

			n.addReceivers(res);

			readers = DBPersistent.select(readerHandler,
					"select * from app_notification_readers n where n.notification_id=?", new Object[] { id });
			n.setReads(readers);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			return new ReturnObject(500, "获取通知详细信息出错");
		} finally {
			DBPersistent.finishNoTransaction();
		}
		// Type 2 receivers add department codes to expand, and every other receiver becomes a
		// Reader directly. The Set drops people reached more than once, which depends on how
		// Reader defines equals and hashCode.
		Set<Reader> set = new HashSet<>();
		List<String> depts = new ArrayList<>();
		for (NotificationReceiver r : res) {
			if (r.getReceiverType() == 2) {
				depts.add(r.getReceiverCode());
			} else {
				Reader r0 = new Reader();
				r0.setNotificationId(r.getNotificationId());
				r0.setReaderId(r.getReceiverId());
				r0.setReaderCode(r.getReceiverCode());
				r0.setReaderName(r.getReceiverName());
				set.add(r0);
			}
		}

		// Department members come from getUserByDeptCodes, which also gets the user's id; each
		// member becomes a Reader carrying the requested notification id.
		List<UserInfo> us = UserManager.getInstance().getUserByDeptCodes(depts, user.getUser_id());
		for (int i = 0; i < us.size(); i++) {
			Reader r = new Reader();
			r.setNotificationId(id);
			r.setReaderId(us.get(i).getId());
			r.setReaderCode(us.get(i).getLogin_name());
			r.setReaderName(us.get(i).getName());
			set.add(r);
		}

		// Example: receivers u1 and department D with members u2 and u3, plus stored reader u2,
		// leave unreads {u1, u3}. The subtraction works only as far as stored readers compare
		// equal to the built ones.
		set.removeAll(readers);
		n.setUnreads(new ArrayList<>(set));
		return n;
	}

	public static void push(Notification n, String avatar_url, boolean all) {
		// Hands the work to asyncPush on the one NotificationPush instance shared by every call,
		// passing the all flag unchanged.
		np.asyncPush(n, avatar_url, all);
	}

	public static void shutdown() {
		// Shuts down the NotificationPush instance that push uses.
		np.shutdown();
	}

	/**
	 * Reader rows use unprefixed column names, and each row becomes one Reader.
	 */
	private static class ReaderResultSetHandler implements ResultSetHandler<List<Reader>> {
		@Override
		public List<Reader> handle(ResultSet rs) throws SQLException {
			List<Reader> ret = new ArrayList<>();
			while (rs.next()) {
				Reader n = new Reader();
				n.setNotificationId(rs.getInt("notification_id"));
				n.setReaderId(rs.getInt("reader_id"));
				n.setReaderCode(rs.getString("reader_code"));
				n.setReaderName(rs.getString("reader_name"));
				ret.add(n);
			}
			return ret;
		}
	}

	/**
	 * Receiver columns carry the n_ prefix except id; the receiver type decides how select and
	 * getDetail interpret the code.
	 */
	private static class NotificationReceiverResultSetHandler implements ResultSetHandler<List<NotificationReceiver>> {
		@Override
		public List<NotificationReceiver> handle(ResultSet rs) throws SQLException {
			List<NotificationReceiver> arr = new ArrayList<>();
			while (rs.next()) {
				NotificationReceiver n = new NotificationReceiver();
				n.setId(rs.getInt("id"));
				n.setNotificationId(rs.getInt("n_notification_id"));
				n.setReceiverId(rs.getInt("n_receiver_id"));
				n.setReceiverCode(rs.getString("n_receiver_code"));
				n.setReceiverName(rs.getString("n_receiver_name"));
				n.setReceiverType(rs.getInt("n_receiver_type"));
				arr.add(n);
			}
			return arr;
		}
	}

	/**
	 * Maps the n_-prefixed columns onto Notification. Create time goes through convertCreateTime,
	 * while finish time is stored as the raw long; receivers and readers are not loaded here.
	 */
	private static class NotificationResultSetHandler implements ResultSetHandler<List<Notification>> {
		@Override
		public List<Notification> handle(ResultSet rs) throws SQLException {
			List<Notification> ret = new ArrayList<>();
			while (rs.next()) {
				Notification n = new Notification();
				n.setContent(rs.getString("n_content"));
				n.setFinishTime(rs.getLong("n_finish_time"));
				n.setId(rs.getInt("id"));
				n.setSenderId(rs.getInt("n_sender_id"));
				n.setSenderName(rs.getString("n_sender_name"));
				n.setLoginName(rs.getString("n_login_name"));
				n.setTitle(rs.getString("n_title"));
				long t = rs.getLong("n_create_time");
				n.convertCreateTime(t);
				ret.add(n);
			}
			return ret;
		}
	}
}
