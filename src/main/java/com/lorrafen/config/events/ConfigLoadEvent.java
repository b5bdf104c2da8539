/*
 * Analytics event names sent when each kind of config finishes loading.
 */
package com.lorrafen.config.events;

/**
 * Events for analytics
 */
enum ConfigLoadEvent {
    ad_config_loaded,
    ad_firebase_config_loaded,
    ad_crosspromo_config_loaded,
}
