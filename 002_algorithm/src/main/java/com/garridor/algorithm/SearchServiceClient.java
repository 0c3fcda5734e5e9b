package com.garridor.algorithm;

import com.garridor.algorithm.service.SearchService;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.apache.dubbo.rpc.model.FrameworkModel;

/**
 * Example client: calls SearchService.sayHello of a running program over Dubbo and prints the reply.
 * Arguments: the request JSON, and optionally the provider url (default dubbo://127.0.0.1:20880).
 */
public final class SearchServiceClient {
    private SearchServiceClient() {
    }

    public static String sayHello(String url, String request) {
        ApplicationModel applicationModel = FrameworkModel.defaultModel().newApplication();
        applicationModel.getApplicationConfigManager().setApplication(new ApplicationConfig("search-service-client"));
        ReferenceConfig<SearchService> reference = new ReferenceConfig<>(applicationModel.newModule());
        reference.setInterface(SearchService.class);
        reference.setUrl(url);
        try {
            return reference.get().sayHello(request);
        } finally {
            applicationModel.destroy();
        }
    }

    public static void main(String[] args) {
        System.out.println(sayHello(args.length > 1 ? args[1] : "dubbo://127.0.0.1:20880", args[0]));
        System.exit(0);
    }
}
