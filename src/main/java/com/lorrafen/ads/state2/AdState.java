/*
 * Marker interface with no members; AdStateFlow implements it.
 */
package com.lorrafen.ads.state2;

public interface AdState {
}
