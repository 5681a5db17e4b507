// Stand-in for the messaging platform's client library (com.minxing.connector.ocu): only the members this project calls.
package com.minxing.connector.ocu;

public class Article {
	String title;
	String description;
	String picture_url;
	String url;
	String app_url;
	String action_label;

	public Article(String title, String description, String picture_url, String url, String app_url) {
		this.title = title;
		this.description = description;
		this.picture_url = picture_url;
		this.url = url;
		this.app_url = app_url;
	}

	public void setAction_label(String action_label) {
		this.action_label = action_label;
	}
}
