/*
 * Request filter that runs at authentication priority and signs the calling user in for the
 * current thread before any resource method runs.
 */
package com.welranix.util;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * 以请求头 Authorization: Bearer &lt;token&gt; 登录当前用户, 没有或无效的token返回401
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class CurrentUserFilter implements ContainerRequestFilter {
	private static final String BEARER = "Bearer ";

	@Override
	public void filter(ContainerRequestContext request) {
		String auth = request.getHeaderString(HttpHeaders.AUTHORIZATION);
		// The token is whatever follows the case-sensitive prefix; for example, "Bearer zhangsan"
		// gives "zhangsan". Short-circuiting means signIn is reached only for a well-formed
		// header.
		if (auth == null || !auth.startsWith(BEARER) || !UserManager.getInstance().signIn(auth.substring(BEARER.length()))) {
			// abortWith stops the request here, so the resource never runs and the client gets
			// status 401 with a JSON ReturnObject whose code is also 401.
			request.abortWith(Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON)
					.entity(new ReturnObject(401, "未登录或登录已失效")).build());
		}
	}
}
