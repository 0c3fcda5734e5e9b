package com.garridor.algorithm.service;

/**
 * The search RPC service: takes a request JSON and answers with the result JSON.
 */
public interface SearchService {
    String sayHello(String request);
}
