/*
 * Builds the program's Spring context from the scanned com.garridor.algorithm package and
 * application.properties, with Dubbo enabled. A PlannerManager made from the configured YAML path
 * backs the SearchService that Dubbo exports. Redis and RocketMQ producer beans are opened and
 * closed with the context, and the TTS and digital-human URLs are copied into system properties.
 * main starts the context and then blocks.
 */
package com.garridor.algorithm;

import com.garridor.algorithm.kernel.PlannerManager;
import com.garridor.algorithm.service.SearchService;
import com.garridor.algorithm.service.SearchServiceImpl;
import com.garridor.common.client.redis.RedisCache;
import com.garridor.common.util.SpringContextUtil;

import org.apache.dubbo.config.annotation.DubboService;
import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * Starts the program: the Spring context with its planners, schedules and the Dubbo-exported SearchService.
 */
@Configuration
@ComponentScan("com.garridor.algorithm")
@PropertySource(value = "classpath:application.properties", encoding = "UTF-8")
@EnableDubbo
@Import(SpringContextUtil.class)
public class Application {

    /** Classes that name an outside service's URL as a constant read it from these system properties; -D wins. */
    @Autowired
    void serviceUrls(Environment environment) {
        // putIfAbsent keeps a value given with -D at launch; getRequiredProperty throws when the
        // key resolves nowhere, which stops startup.
        for (String key : new String[]{"tts.url", "digitalHuman.url"}) {
            System.getProperties().putIfAbsent(key, environment.getRequiredProperty(key));
        }
    }

    @Bean
    public PlannerManager plannerManager(@Value("${planner.ymlPath}") String ymlPath) {
        return new PlannerManager(ymlPath);
    }

    @Bean
    @DubboService(interfaceClass = SearchService.class)
    public SearchService searchService(PlannerManager plannerManager) {
        SearchServiceImpl searchService = new SearchServiceImpl();
        // The exported service uses the context's PlannerManager bean rather than building its
        // own.
        searchService.setPlannerManager(plannerManager);
        return searchService;
    }

    @Bean(destroyMethod = "close")
    public RedisCache redisCache(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
        return new RedisCache(host, port);
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public DefaultMQProducer aliyunMqProducer(@Value("${mq.server}") String server,
                                              @Value("${mq.producerGroup}") String group) {
        // Only the group and name server address are set here; initMethod starts the producer once
        // the bean is built, and shutdown runs when the context closes.
        DefaultMQProducer producer = new DefaultMQProducer(group);
        producer.setNamesrvAddr(server);
        return producer;
    }

    public static void main(String[] args) throws InterruptedException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class);
        // The hook closes the context on JVM exit, so the destroy methods above run.
        context.registerShutdownHook();
        // Joining the current thread waits on itself, so main never returns and the process keeps
        // serving until it is stopped.
        Thread.currentThread().join();
    }
}
