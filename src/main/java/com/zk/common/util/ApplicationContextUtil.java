/*
 * Holds the Spring ApplicationContext in a static field so that code not managed by Spring, such
 * as the static utilities, can fetch beans.
 */
package com.zk.common.util;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * 持有Spring上下文, 上下文启动时填入
 */
@Component
public class ApplicationContextUtil implements ApplicationContextAware {
	/**
	 * Null until Spring creates this component, so getContext returns null before startup
	 * finishes.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static ServletContext getApplication() {
		// Returns null when the context is not a web application context.
		return context instanceof WebApplicationContext ? ((WebApplicationContext) context).getServletContext() : null;
	}
}
