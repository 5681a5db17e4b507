// Stand-in for the messaging platform's client library (com.minxing.connector.ocu): only the members this project calls.
package com.minxing.connector.ocu;

public class UserInfo {
	private int id;
	private String login_name;
	private String name;

	public UserInfo(int id, String login_name, String name) {
		this.id = id;
		this.login_name = login_name;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getLogin_name() {
		return login_name;
	}

	public String getName() {
		return name;
	}
}
