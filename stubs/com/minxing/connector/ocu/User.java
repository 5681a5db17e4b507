// Stand-in for the messaging platform's client library (com.minxing.connector.ocu), which no registry serves:
// only the members this project calls. The platform's users come from stubs/ocu-directory.csv.
package com.minxing.connector.ocu;

import java.util.List;

public class User {
	private int user_id;
	private String login_name;
	private String name;
	private String avatar_url;
	private List<Department> departs;

	public User(int user_id, String login_name, String name, String avatar_url, List<Department> departs) {
		this.user_id = user_id;
		this.login_name = login_name;
		this.name = name;
		this.avatar_url = avatar_url;
		this.departs = departs;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getLogin_name() {
		return login_name;
	}

	public String getName() {
		return name;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public List<Department> getDeparts() {
		return departs;
	}

	public static class Department {
		private String dept_code;

		public Department(String dept_code) {
			this.dept_code = dept_code;
		}

		public String getDept_code() {
			return dept_code;
		}
	}
}
