package com.garridor.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's shared library (not part of this product): holds the Spring context so
 * that objects made outside it can look beans up by name.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /** The bean of that name, or null when there is no context or no such bean. */
    public static Object getBean(String name) {
        if (context == null || !context.containsBean(name)) {
            return null;
        }
        return context.getBean(name);
    }
}
