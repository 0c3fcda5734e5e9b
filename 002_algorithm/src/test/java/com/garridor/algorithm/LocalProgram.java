/*
 * Builds the program's Spring context for tests the first time it is asked, and hands the same
 * context to every later caller.
 */
package com.garridor.algorithm;

import com.garridor.algorithm.kernel.PlannerManager;
import com.garridor.localservers.LocalServers;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the local stand-ins and the program's own Spring context, once per test JVM.
 */
public final class LocalProgram {
    private static AnnotationConfigApplicationContext context;

    private LocalProgram() {
    }

    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            LocalServers.startAll();
            context = new AnnotationConfigApplicationContext(Application.class);
            context.registerShutdownHook();
        }
        return context;
    }

    public static PlannerManager plannerManager() {
        return context().getBean(PlannerManager.class);
    }
}
