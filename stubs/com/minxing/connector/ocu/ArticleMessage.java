// Stand-in for the messaging platform's client library (com.minxing.connector.ocu): only the members this project calls.
package com.minxing.connector.ocu;

import java.util.ArrayList;
import java.util.List;

public class ArticleMessage {
	List<Article> articles = new ArrayList<Article>();

	public void addArticle(Article article) {
		articles.add(article);
	}
}
