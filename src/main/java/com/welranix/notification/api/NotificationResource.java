/*
 * Serves notification operations as a JSON REST resource under /app_notification. Each handler
 * reads the current user from the UserManager singleton and passes the work to the static
 * NotificationManager. On create or update, every receiver is validated and the sender fields must
 * match the current user before saving. Only notifications that arrive with id 0 are pushed to all
 * receivers after the save. Failures come back as ReturnObject status codes, so each handler
 * returns either a model object or a ReturnObject.
 */
package com.welranix.notification.api;

import com.minxing.connector.ocu.User;
import com.welranix.notification.biz.NotificationManager;
import com.welranix.notification.model.Notification;
import com.welranix.notification.model.NotificationReceiver;
import com.welranix.util.ReturnObject;
import com.welranix.util.UserManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

@Path("/app_notification")
@Produces(MediaType.APPLICATION_JSON)
public class NotificationResource {
	Logger log = Logger.getLogger(NotificationResource.class);
	/**
	 * The UserManager singleton is shared by all handlers, and each call asks it for the current
	 * user at request time.
	 */
	private UserManager um = UserManager.getInstance();

	@GET
	@Path("{id}")
	public Object notification(@PathParam("id") int id) {
		User u = this.um.getCurrentUser();
		return NotificationManager.select(id, u);
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	public Object addNotification(Notification n) {
		// A missing or empty receiver list is rejected here with 400, so valid() only ever walks a
		// non-empty list.
		if ((n.getReceivers() != null) && (!n.getReceivers().isEmpty())) {
			ReturnObject error = valid(n);
			if (error != null) {
				return error;
			}
			// Read before save() so that the id the notification arrived with decides whether to
			// push; 0 marks a new one, and a nonzero id is saved without a push.
			boolean isNew = n.getId() == 0;
			if (!validUser(n, this.um.getCurrentUser())) {
				return new ReturnObject(400, "发送者信息和当前用户信息不符或者发送者信息不完整");
			}
			int id = n.save();
			// save() signals success with a positive id; zero or below leads to the 500 reply.
			if (id > 0) {
				if (isNew) {
					// The true flag is passed through to the push so that all receivers are
					// targeted, unlike sendRemind below, which passes false.
					NotificationManager.push(n, this.um.getCurrentUser().getAvatar_url(), true);
				}
				return n;
			}
			return new ReturnObject(500, "保存通知出错");
		}
		return new ReturnObject(400, "发送信息里没有通知接收人的信息");
	}

	/**
	 * Returns the first error in list order, or null when every receiver has a nonzero id, a
	 * nonempty code and name, and type 1 or 2. NotificationManager treats type 1 as a single user
	 * matched by id and type 2 as a department code.
	 */
	private ReturnObject valid(Notification n) {
		List<NotificationReceiver> lists = n.getReceivers();
		for (NotificationReceiver r : lists) {
			if (r.getReceiverId() == 0) {
				return new ReturnObject(400, "有用户的id为0");
			}
			if ((r.getReceiverCode() == null) || (r.getReceiverCode().equals(""))) {
				return new ReturnObject(400, "有用户ReceiverCode为空,uid=" + r.getReceiverId());
			}
			if ((r.getReceiverName() == null) || (r.getReceiverName().equals(""))) {
				return new ReturnObject(400, "有用户ReceiverName为空,uid=" + r.getReceiverId());
			}
			if ((r.getReceiverType() != 1) && (r.getReceiverType() != 2)) {
				return new ReturnObject(400, "有用户ReceiverType有误,uid=" + r.getReceiverId());
			}
		}
		return null;
	}

	/**
	 * Passes only when the sender name is nonempty and both the sender id and the login name equal
	 * those of the user returned by UserManager. The user's login name is the receiver of equals,
	 * so a null login name on the notification just fails the check.
	 */
	private boolean validUser(Notification n, User currentUser) {
		if ((n.getSenderName() == null) || (n.getSenderName().equals(""))) {
			return false;
		}
		int user_id = this.um.getCurrentUser().getUser_id();
		int sender_id = n.getSenderId();
		if (user_id != sender_id) {
			return false;
		}
		if (!this.um.getCurrentUser().getLogin_name().equals(n.getLoginName())) {
			return false;
		}
		return true;
	}

	@DELETE
	@Path("{id}")
	public Object deleteNotification(@PathParam("id") int id) {
		// NotificationManager deletes only notifications the current user sent, so any other id
		// gets the 500 reply.
		boolean deleted = NotificationManager.delete(id, this.um.getCurrentUser());
		if (deleted) {
			return new ReturnObject(200, "删除通知成功");
		}
		return new ReturnObject(500, "删除通知失败");
	}

	@POST
	@Path("{id}/read")
	public Object readNotification(@PathParam("id") int id) {
		User user = this.um.getCurrentUser();
		if (NotificationManager.read(id, user)) {
			return new ReturnObject(200, "阅读通知成功");
		}
		return new ReturnObject(500, "阅读通知失败");
	}

	@GET
	@Path("/myDraft")
	public Object myDraft() {
		User user = this.um.getCurrentUser();
		return NotificationManager.myDraft(user);
	}

	@GET
	@Path("/markRead")
	public Object getMarkRead() {
		User user = this.um.getCurrentUser();
		return NotificationManager.getMarkRead(user);
	}

	@GET
	@Path("/unRead")
	public Object getUnRead() {
		this.log.debug("获取我的未读中.....getUnRead()");
		User user = this.um.getCurrentUser();
		this.log.debug("先获取当前用户 userId是 -->" + user.getUser_id());
		return NotificationManager.getUnRead(user);
	}

	@GET
	@Path("/{id}/detail")
	public Object getDetail(@PathParam("id") int id) {
		User user = this.um.getCurrentUser();
		return NotificationManager.getDetail(user, id);
	}

	@GET
	@Path("/{id}/remind")
	public Object sendRemind(@PathParam("id") int id) {
		// select() returns either a Notification or a ReturnObject (not found, no permission, or
		// query error). The class check tells them apart, and a ReturnObject is handed back
		// unchanged.
		Object o = NotificationManager.select(id, this.um.getCurrentUser());
		if (o == null) {
			return new ReturnObject(400, "没有指定的通知");
		}
		if (o.getClass().equals(Notification.class)) {
			Notification n = (Notification) o;
			// The false flag is passed through, where creation passes true.
			NotificationManager.push(n, this.um.getCurrentUser().getAvatar_url(), false);
			return new ReturnObject(200, "通知提醒发送成功");
		}
		return o;
	}
}
