/*
 * Sends a notification as an article message to a set of users, through an OcuAccount whose URLs
 * and credentials come from NotificationConfig. push works out the recipients: it takes user
 * receivers directly, expands department receivers through UserManager, and, unless all is set,
 * drops users already recorded in app_notification_readers. asyncPush instead writes its arguments
 * into a slot of a Disruptor ring buffer. onEvent, running on the Disruptor's thread pool, then
 * calls push for each published event. The constructor starts the Disruptor, and shutdown stops it
 * and then its pool.
 */
package com.welranix.util;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.minxing.connector.ocu.Article;
import com.minxing.connector.ocu.ArticleMessage;
import com.minxing.connector.ocu.OcuAccount;
import com.minxing.connector.ocu.UserInfo;
import com.welranix.datasource.DBPersistent;
import com.welranix.notification.model.Notification;
import com.welranix.notification.model.NotificationReceiver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.log4j.Logger;

public class NotificationPush implements EventHandler<PushEvent>{
	private static Logger log = Logger.getLogger(NotificationPush.class);
	public static String app_url_prefix = "launchApp://";
	private OcuAccount oa = new OcuAccount();
	private RingBuffer<PushEvent> ringBuffer;
	private ExecutorService executor;
	private Disruptor<PushEvent> disruptor;
	
	public NotificationPush() {
		oa.setApiPrefix(NotificationConfig.getValue("api_prefix", "/api/v1"));
		oa.setRootUrl(NotificationConfig.getValue("root_url", "http://0.0.0.0:3000"));
		oa.setOcuId(NotificationConfig.getValue("OcuID"));
		oa.setOcuSecret(NotificationConfig.getValue("OcuSecret"));
		oa.setClientAccessToken(NotificationConfig.getValue("ClientAccessToken"));
		executor = Executors.newFixedThreadPool(5);
		// 32768 is 2^15, since the ring buffer size must be a power of two. Only this one handler
		// is registered, so events are handled one after another by a single processor.
		disruptor = new Disruptor<PushEvent>(PushEvent.EVENT_FACTORY,
				32768, executor);
		disruptor.handleEventsWith(this);
		disruptor.start();
		ringBuffer = disruptor.getRingBuffer();
	}
	
	public void push(Notification n, String avatar_url, boolean all){
		List<NotificationReceiver> rs = n.getReceivers();
		// A set removes duplicates, so a user listed directly and also through a department gets
		// one message. For example, user 7 plus a department containing 7 gives one "7".
		Set<String> userIds = new HashSet<String>();
		List<String> deptCodes = new ArrayList<String>();
		for(NotificationReceiver r : rs){
			// 1: 用户, 2: 部门
			if(r.getReceiverType() == 1){
				userIds.add(String.valueOf(r.getReceiverId()));
			}else if(r.getReceiverType() == 2){
				deptCodes.add(r.getReceiverCode());
			}
		}
		List<UserInfo> us = UserManager.getInstance().getUserByDeptCodes(deptCodes, n.getSenderId());
		for(UserInfo uInfo : us){
			userIds.add(String.valueOf(uInfo.getId()));
		}
		
		if(!all){//只给未读的用户发布通知
			try {
				// The no-transaction session is always closed in the finally block, even when the
				// query fails.
				DBPersistent.beginNoTransaction();
				List<String> ret = DBPersistent.select(
						new ResultSetHandler<List<String>>() {

							@Override
							public List<String> handle(ResultSet rs)
									throws SQLException {
								List<String> ret = new ArrayList<String>();
								while (rs.next()) {
									// Reader IDs are turned into strings so that removeAll matches
									// the string IDs in userIds. For example, reader_id 42 becomes
									// "42" and removes that user.
									ret.add(String.valueOf(rs.getInt("reader_id")));
								}
								return ret;
							}
						},
						"select reader_id from app_notification_readers where notification_id=?",
						new Object[] { n.getId() });
				if (ret != null) {
					userIds.removeAll(ret);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error("查询已读用户异常", e);
			}finally{
				DBPersistent.finishNoTransaction();
			}
		}
		
		ArticleMessage message = new ArticleMessage();
		String app_id = NotificationConfig.getValue("AppID");
		Article article = new Article(n.getTitle(), n.getContent(), "", "",
				app_url_prefix + app_id + "?id=" + n.getId());
		article.setAction_label("查看并发送回执");
		log.info("发送推送通知给："+userIds);
		message.addArticle(article);
		boolean sent = oa.sendMessageToUsers(message,
				new ArrayList<String>(userIds));
		// The send result is only logged, with no retry.
		if (sent) {
			log.info("发送推送通知成功！！！");
		} else {
			log.info("发送推送通知失败！！！");
		}
	}
	
	public void asyncPush(Notification n, String avatar_url, boolean all){
		// next() claims the next slot, and it waits when all 32768 slots are still unprocessed.
		long sequence = ringBuffer.next();
		PushEvent event = ringBuffer.get(sequence);
		event.setAll(all);
		event.setNotification(n);
		event.setAvatarUrl(avatar_url);
		// Publishing after every field is set means the handler never sees a half-filled event.
		ringBuffer.publish(sequence);
	}

	@Override
	public void onEvent(PushEvent event, long sequence, boolean endOfBatch)
			throws Exception {
		Notification n = event.getNotification();
		boolean all = event.isAll();
		String avatar_url = event.getAvatarUrl();
		this.push(n, avatar_url, all);
	}
	
	public void shutdown(){
		// The Disruptor is stopped before its executor, so events already published are handled
		// first.
		disruptor.shutdown();
		executor.shutdown();
	}
}
