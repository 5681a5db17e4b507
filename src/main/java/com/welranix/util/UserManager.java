/*
 * Process-wide singleton that wraps one OcuAccount. It binds the user found for a request's token
 * to the handling thread and expands department codes into member lists.
 */
package com.welranix.util;

import com.minxing.connector.ocu.OcuAccount;
import com.minxing.connector.ocu.User;
import com.minxing.connector.ocu.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户(由CurrentUserFilter按请求登录)和部门成员
 */
public class UserManager {
	private static UserManager instance = new UserManager();
	private OcuAccount oa = new OcuAccount();
	private ThreadLocal<User> currentUser = new ThreadLocal<User>();

	public static UserManager getInstance() {
		return instance;
	}

	public User getCurrentUser() {
		return currentUser.get();
	}

	/**
	 * 以token登录当前线程的用户
	 * @return token没有对应的用户时为false
	 */
	boolean signIn(String token) {
		User u = oa.getUserByToken(token);
		// Stores null too, so a failed sign-in replaces any user left on this thread by an earlier
		// request.
		currentUser.set(u);
		return u != null;
	}

	/**
	 * 各部门及其子部门的成员, 不含发送者
	 */
	public List<UserInfo> getUserByDeptCodes(List<String> deptCodes, int senderId) {
		List<UserInfo> us = new ArrayList<UserInfo>();
		for (String code : deptCodes) {
			for (UserInfo u : oa.getDepartmentUsers(code)) {
				// The sender is excluded by id; a user matching several of the listed codes is
				// added once per code.
				if (u.getId() != senderId) {
					us.add(u);
				}
			}
		}
		return us;
	}
}
