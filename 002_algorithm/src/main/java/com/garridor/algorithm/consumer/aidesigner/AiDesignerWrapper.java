/*
 * Holds a config path and builds an AiDesigner from it in construct, after logging the path.
 */
package com.garridor.algorithm.consumer.aidesigner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class AiDesignerWrapper {

    private static final Logger log = LoggerFactory.getLogger(AiDesignerWrapper.class);


    private String configPath;
    private AiDesigner designer;


    private void construct() {
        log.info("init PlannerManager:{}", configPath);

        designer = new AiDesigner(configPath);
    }
}
