package com.garridor.common.util.result;

/**
 * Stand-in for the maker's shared library (not part of this product): a result status with a code
 * and a message, implemented by the product's own status enum.
 */
public interface IResultCode {
    int getCode();

    String getMsg();
}
