/*
 * Configures the Jersey application served at the root path: it scans com.welranix for resources
 * and providers, which picks up CurrentUserFilter, and registers a lifecycle listener whose only
 * action is to stop NotificationManager when the container shuts down.
 */
package com.welranix;

import com.welranix.notification.biz.NotificationManager;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;

/**
 * 通知服务: 注册 com.welranix 下的资源和过滤器, 服务停止时停止推送
 */
@ApplicationPath("/")
public class NotificationApplication extends ResourceConfig {
	public NotificationApplication() {
		packages("com.welranix");
		register(new ContainerLifecycleListener() {
			@Override
			public void onStartup(Container container) {
			}

			@Override
			public void onReload(Container container) {
			}

			@Override
			public void onShutdown(Container container) {
				NotificationManager.shutdown();
			}
		});
	}
}
