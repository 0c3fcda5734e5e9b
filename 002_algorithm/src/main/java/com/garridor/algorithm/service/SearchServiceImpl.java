/*
 * Answers sayHello by running the request through the planner named meta_service and returning the
 * result's text; setPlannerManager must be called first.
 */
package com.garridor.algorithm.service;

import com.garridor.algorithm.kernel.PlannerManager;

public class SearchServiceImpl implements SearchService {
    private PlannerManager plannerManager;

    @Override
    public String sayHello(String request) {
        return plannerManager.execute("meta_service", request).toString();
    }

    public void setPlannerManager(final PlannerManager plannerManager) {
        this.plannerManager = plannerManager;
    }
}
