package com.talnoro.wsSecurity.action;

/**
 * Marker interface.
 */
public interface TokenReference {

}
