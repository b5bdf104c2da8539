package com.lorrafen.rate.config;

/**
 * The rate config used until the first config arrives: every RateConfigImpl default (disabled).
 */
public class DefaultRateConfig extends RateConfigImpl {
}
