/*
 * Holds a Dubbo remote reference to ElementResourceFacade, injected by the framework, and exposes
 * it through a getter for other beans to call.
 */
package com.garridor.algorithm.service;

import com.garridor.material.facade.api.ElementResourceFacade;

import org.apache.dubbo.config.annotation.Reference;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class DubboConsumerConfig {
    @Reference
    private ElementResourceFacade elementResourceFacade;

    public ElementResourceFacade getElementResourceFacade() {
        return elementResourceFacade;
    }
}
