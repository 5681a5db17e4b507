/*
 * Drives the whole service over HTTP with JerseyTest against an in-memory H2 database in MySQL
 * mode, signing each request in with a user's login name as the Bearer token. Helpers build JSON
 * drafts as maps, post or fetch them, and pull out ids or reader codes. All tests share one server
 * and one database, so most create their own notifications and check them with contains rather
 * than exact counts. Pushes are checked by capturing NotificationPush log messages into pushLog
 * and polling that list.
 */
package com.welranix.notification.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welranix.NotificationApplication;
import com.welranix.util.NotificationConfig;
import com.welranix.util.NotificationPush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.glassfish.jersey.test.JerseyTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the service over HTTP through the application class, as a client would.
 * Users come from the stand-in directory: 1 zhangsan (001), 2 lisi (001002), 3 wangwu (001), 4 zhaoliu (001002), 5 sunqi (002).
 */
class NotificationResourceTest {
	/**
	 * Filled by log appends that may come from threads other than the test's and read while
	 * polling, hence a copy-on-write list.
	 */
	private static final List<String> pushLog = new CopyOnWriteArrayList<>();
	private static JerseyTest service;

	@BeforeAll
	static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which matters
		// because DBPersistent opens and closes one connection per begin. The setting is changed
		// before the service starts so the first request already uses it.
		NotificationConfig.updateProperties("jdbc_url",
				"jdbc:h2:mem:test;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		// Captures every message logged through NotificationPush's logger, which is the only way
		// these tests observe pushes.
		Logger.getLogger(NotificationPush.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				pushLog.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// JerseyTest is abstract, hence the empty subclass. Its setUp and tearDown are called by
		// hand from the static JUnit 5 hooks so that one server handles every test.
		service = new JerseyTest(new NotificationApplication()) {
		};
		service.setUp();
	}

	@AfterAll
	static void stop() throws Exception {
		service.tearDown();
	}

	private static Invocation.Builder as(String token, String path) {
		// The token is a user's login name, which OcuAccount.getUserByToken matches; an unknown
		// name signs nobody in.
		return service.target("app_notification" + path).request().header("Authorization", "Bearer " + token);
	}

	private static Map<String, Object> receiver(int id, String code, int type) {
		Map<String, Object> r = new HashMap<>();
		r.put("receiverId", id);
		r.put("receiverCode", code);
		r.put("receiverName", "r" + id);
		r.put("receiverType", type);
		return r;
	}

	private static Map<String, Object> draft(int senderId, String login, Map<?, ?>... receivers) {
		Map<String, Object> n = new HashMap<>();
		n.put("title", "t");
		n.put("content", "c");
		n.put("senderId", senderId);
		n.put("senderName", login);
		n.put("loginName", login);
		n.put("receivers", Arrays.asList(receivers));
		return n;
	}

	private static Map<?, ?> post(String token, Map<String, Object> draft) {
		return as(token, "").post(Entity.json(draft)).readEntity(Map.class);
	}

	private static int create(String token, Map<String, Object> draft) {
		// Reads the id field of the JSON reply. The cast assumes the field parses as an Integer,
		// so a reply without an id fails here.
		return (Integer) post(token, draft).get("id");
	}

	private static Map<?, ?> get(String token, String path) {
		return as(token, path).get().readEntity(Map.class);
	}

	private static List<Object> ids(String token, String path) {
		List<Object> ids = new ArrayList<>();
		for (Object n : as(token, path).get().readEntity(List.class)) {
			ids.add(((Map<?, ?>) n).get("id"));
		}
		return ids;
	}

	private static Set<Object> codes(Object readers) {
		Set<Object> codes = new HashSet<>();
		for (Object r : (List<?>) readers) {
			codes.add(((Map<?, ?>) r).get("readerCode"));
		}
		return codes;
	}

	private static void assertPushedTo(String... userIds) throws InterruptedException {
		// The expected text is a HashSet's toString, so it matches only a logged set whose ids
		// print in the same order. The loop gives the push up to 50 × 100 ms = 5 s.
		String expected = new HashSet<>(Arrays.asList(userIds)).toString();
		for (int i = 0; i < 50 && !pushLog.contains("发送推送通知给：" + expected); i++) {
			Thread.sleep(100);
		}
		assertTrue(pushLog.contains("发送推送通知给：" + expected), pushLog.toString());
	}

	@Test
	void createSavesItsReceivers() {
		int id = create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1), receiver(9, "002", 2)));
		List<?> receivers = (List<?>) get("zhangsan", "/" + id).get("receivers");
		assertEquals(2, receivers.size());
		assertEquals("002", ((Map<?, ?>) receivers.get(1)).get("receiverCode"));
	}

	@Test
	void editUpdatesTheRowAndReplacesItsReceivers() {
		Map<String, Object> n = draft(3, "wangwu", receiver(5, "sunqi", 1));
		n.put("id", create("wangwu", n));
		// Counting drafts before and after the edit shows that posting with an id updated the row
		// instead of inserting one.
		int drafts = ids("wangwu", "/myDraft").size();
		n.put("title", "t2");
		n.put("receivers", Arrays.asList(receiver(4, "zhaoliu", 1)));
		assertEquals(n.get("id"), post("wangwu", n).get("id"));
		assertEquals(drafts, ids("wangwu", "/myDraft").size());
		assertEquals("t2", get("zhaoliu", "/" + n.get("id")).get("title"));
		// sunqi was dropped from the receivers by the edit and is now refused with 400.
		assertEquals(400, get("sunqi", "/" + n.get("id")).get("code"));
		Map<String, Object> other = draft(2, "lisi", receiver(5, "sunqi", 1));
		other.put("id", n.get("id"));
		// lisi posts wangwu's id: the service answers 500, and the row keeps wangwu as its login
		// name.
		assertEquals(500, post("lisi", other).get("code"));
		assertEquals("wangwu", get("wangwu", "/" + n.get("id")).get("loginName"));
	}

	@Test
	void viewShowsTheNotificationToAReceiverOfASubDepartment() {
		// lisi belongs to 001002, whose code starts with 001, so a department receiver of 001
		// reaches him.
		int id = create("zhangsan", draft(1, "zhangsan", receiver(9, "001", 2)));
		assertEquals(id, get("lisi", "/" + id).get("id"));
	}

	@Test
	void deleteRemovesTheNotification() {
		int id = create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1)));
		// sunqi is a receiver but not the sender, so the delete is refused; after the sender
		// deletes, a second delete also fails.
		assertEquals(500, as("sunqi", "/" + id).delete().readEntity(Map.class).get("code"));
		assertEquals(200, as("zhangsan", "/" + id).delete().readEntity(Map.class).get("code"));
		assertEquals("没有指定的通知", get("zhangsan", "/" + id).get("message"));
		assertEquals(500, as("zhangsan", "/" + id).delete().readEntity(Map.class).get("code"));
	}

	@Test
	void readTwiceKeepsOneReader() {
		int id = create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1)));
		for (int i = 0; i < 2; i++) {
			assertEquals(200, as("sunqi", "/" + id + "/read").post(null).readEntity(Map.class).get("code"));
		}
		assertEquals(1, ((List<?>) get("zhangsan", "/" + id + "/detail").get("reads")).size());
	}

	@Test
	void myDraftListsWhatTheUserSent() {
		int id = create("zhaoliu", draft(4, "zhaoliu", receiver(5, "sunqi", 1)));
		assertTrue(ids("zhaoliu", "/myDraft").contains(id));
		assertFalse(ids("sunqi", "/myDraft").contains(id));
	}

	@Test
	void markReadListsWhatTheUserRead() {
		int id = create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1)));
		assertFalse(ids("sunqi", "/markRead").contains(id));
		as("sunqi", "/" + id + "/read").post(null);
		assertTrue(ids("sunqi", "/markRead").contains(id));
	}

	@Test
	void unReadListsUserAndDepartmentReceiversUntilRead() {
		int id = create("zhaoliu", draft(4, "zhaoliu", receiver(5, "sunqi", 1), receiver(9, "001", 2)));
		// sub goes only to 001002, which holds lisi and zhaoliu but not zhangsan, who is in 001.
		int sub = create("zhaoliu", draft(4, "zhaoliu", receiver(9, "001002", 2)));
		assertTrue(ids("sunqi", "/unRead").contains(id));
		assertTrue(ids("lisi", "/unRead").containsAll(Arrays.asList(id, sub)));
		assertFalse(ids("zhangsan", "/unRead").contains(sub));
		as("lisi", "/" + id + "/read").post(null);
		assertFalse(ids("lisi", "/unRead").contains(id));
	}

	@Test
	void detailListsReadersAndUnreadsWithDepartmentMembers() {
		int id = create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1), receiver(9, "001002", 2)));
		as("lisi", "/" + id + "/read").post(null);
		Map<?, ?> n = get("zhangsan", "/" + id + "/detail");
		assertEquals(new HashSet<>(Arrays.asList("lisi")), codes(n.get("reads")));
		// 001002 expands to lisi and zhaoliu, and sunqi is a direct receiver; lisi has read, which
		// leaves sunqi and zhaoliu unread.
		assertEquals(new HashSet<>(Arrays.asList("sunqi", "zhaoliu")), codes(n.get("unreads")));
	}

	@Test
	void pushReachesUsersAndDepartmentMembersButTheSender() throws Exception {
		create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1), receiver(9, "001", 2)));
		// Department 001 covers users 1 to 4 by code prefix, and user 5 is listed directly; sender
		// 1 is left out, leaving 2, 3, 4 and 5.
		assertPushedTo("2", "3", "4", "5");
	}

	@Test
	void remindReachesOnlyThoseWhoHaveNotRead() throws Exception {
		int id = create("wangwu", draft(3, "wangwu", receiver(5, "sunqi", 1), receiver(9, "001002", 2)));
		as("lisi", "/" + id + "/read").post(null);
		assertEquals(200, get("wangwu", "/" + id + "/remind").get("code"));
		// 001002 plus sunqi gives users 2, 4 and 5; lisi (2) has read, so only 4 and 5 are
		// reminded.
		assertPushedTo("4", "5");
	}

	@Test
	void signInRefusesAMissingOrUnknownToken() {
		// The first request has no Authorization header at all; the second has a well-formed
		// header whose token names no user.
		assertEquals(401, service.target("app_notification/myDraft").request().get().getStatus());
		Response r = as("nobody", "/myDraft").get();
		assertEquals(401, r.getStatus());
		assertEquals(401, r.readEntity(Map.class).get("code"));
	}

	@Test
	void invalidBodiesAreRefused() {
		Map<String, Object> wrongSender = draft(1, "zhangsan", receiver(5, "sunqi", 1));
		assertEquals("发送者信息和当前用户信息不符或者发送者信息不完整", post("lisi", wrongSender).get("message"));
		assertEquals("发送信息里没有通知接收人的信息", post("lisi", draft(2, "lisi")).get("message"));
		// Each case breaks one receiver field. Case 2 has its name blanked just below, because
		// receiver always sets a non-empty name.
		Object[][] cases = { { receiver(0, "sunqi", 1), "有用户的id为0" },
				{ receiver(5, "", 1), "有用户ReceiverCode为空,uid=5" },
				{ receiver(5, "sunqi", 1), "有用户ReceiverName为空,uid=5" },
				{ receiver(5, "sunqi", 3), "有用户ReceiverType有误,uid=5" } };
		((Map<String, Object>) cases[2][0]).put("receiverName", "");
		for (Object[] c : cases) {
			assertEquals(c[1], post("lisi", draft(2, "lisi", (Map<?, ?>) c[0])).get("message"));
		}
	}

	@Test
	void unknownIdsAndOthersNotificationsAreRefused() {
		int id = create("zhangsan", draft(1, "zhangsan", receiver(5, "sunqi", 1)));
		// 999999 is taken to match no row. lisi is neither sender nor receiver, and sunqi, as a
		// receiver only, may view the notification but not open its detail.
		assertEquals("没有指定的通知", get("sunqi", "/999999").get("message"));
		assertEquals("无权限查看此通知", get("lisi", "/" + id).get("message"));
		assertEquals("当前用户不是要查看通知的起草人", get("sunqi", "/" + id + "/detail").get("message"));
	}
}
