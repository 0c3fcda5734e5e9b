/*
 * Lets each component report whether it has finished initializing.
 */
package com.garridor.algorithm.kernel;

public interface Component {

    boolean isInitialized();

}
