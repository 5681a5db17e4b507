// Stand-in for the messaging platform's client library (com.minxing.connector.ocu): only the members this project calls.
// The platform itself is not rebuilt: its users and departments are read once from ocu-directory.csv,
// a token signs in the user whose login name it is, and a message is delivered by logging one line a recipient.
package com.minxing.connector.ocu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OcuAccount {
	private static Logger log = Logger.getLogger(OcuAccount.class);
	private static final List<User> directory = load();
	private String apiPrefix;
	private String rootUrl;
	private String ocuId;
	private String ocuSecret;
	private String clientAccessToken;

	private static List<User> load() {
		List<User> users = new ArrayList<User>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				OcuAccount.class.getResourceAsStream("/ocu-directory.csv"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] f = line.split(",");
				List<User.Department> departs = new ArrayList<User.Department>();
				for (String code : f[4].split(";")) {
					departs.add(new User.Department(code));
				}
				users.add(new User(Integer.parseInt(f[0]), f[1], f[2], f[3], departs));
			}
		} catch (IOException e) {
			throw new IllegalStateException("ocu-directory.csv", e);
		}
		return users;
	}

	public void setApiPrefix(String apiPrefix) {
		this.apiPrefix = apiPrefix;
	}

	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
	}

	public void setOcuId(String ocuId) {
		this.ocuId = ocuId;
	}

	public void setOcuSecret(String ocuSecret) {
		this.ocuSecret = ocuSecret;
	}

	public void setClientAccessToken(String clientAccessToken) {
		this.clientAccessToken = clientAccessToken;
	}

	/** The user a token signs in, or null. */
	public User getUserByToken(String token) {
		for (User u : directory) {
			if (u.getLogin_name().equals(token)) {
				return u;
			}
		}
		return null;
	}

	/** The members of a department and of its sub-departments (whose codes start with its code). */
	public List<UserInfo> getDepartmentUsers(String deptCode) {
		List<UserInfo> members = new ArrayList<UserInfo>();
		for (User u : directory) {
			for (User.Department d : u.getDeparts()) {
				if (d.getDept_code().startsWith(deptCode)) {
					members.add(new UserInfo(u.getUser_id(), u.getLogin_name(), u.getName()));
					break;
				}
			}
		}
		return members;
	}

	public boolean sendMessageToUsers(ArticleMessage message, List<String> userIds) {
		boolean delivered = false;
		for (User u : directory) {
			if (userIds.contains(String.valueOf(u.getUser_id()))) {
				for (Article a : message.articles) {
					log.info("deliver to " + u.getUser_id() + " " + u.getLogin_name() + ": " + a.title + " "
							+ a.app_url);
				}
				delivered = true;
			}
		}
		return delivered;
	}
}
