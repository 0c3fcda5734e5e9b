/*
 * Holds one shared key string named for operator time cost.
 */
package com.garridor.algorithm.util;

public class CommonConstant {
    public static String OPERATOR_TIME_COST_KEY = "OPERATOR_TIME_COST";
}
