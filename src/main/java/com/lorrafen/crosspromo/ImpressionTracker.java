package com.lorrafen.crosspromo;

import android.text.TextUtils;

import com.lorrafen.crosspromo.analytics.CrossPromoAnalytics;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.request.UrlRequest;

import io.reactivex.Single;

import okhttp3.Response;

/**
 * ImpressionTracker provides ability to track impression on server
 */
class ImpressionTracker {
    private final UrlRequest httpClient;
    private final CrossPromoAnalytics analytics;

    /**
     * @param analytics  to log impression for each campaign
     * @param httpClient to fetch responses from server
     */
    ImpressionTracker(final CrossPromoAnalytics analytics,
                      final UrlRequest httpClient) {
        this.analytics = analytics;
        this.httpClient = httpClient;
    }

    /**
     * Track impression of campaign and get response status code
     * @param campaign data
     */
    void trackImpression(final Campaign campaign) {
        // Without an impression URL no request is made and no status is reported.
        if (TextUtils.isEmpty(campaign.getImpressionUrl())) return;

        // Closing releases only the body; the status code stays readable afterwards, so closing
        // comes first.
        httpClient.fetch(campaign.getImpressionUrl())
                .doOnSuccess(ImpressionTracker::closeResponse)
                .map(Response::code)
                .doOnSuccess(statusCode -> onImpressionResult(campaign, statusCode))
                .doOnError(error -> logTrackError(campaign, error))
                .subscribe(statusCode -> { }, error -> { });
    }

    /**
     * Close response after result
     * @param response to be closed
     */
    private static void closeResponse(Response response) throws Exception {
        if (response.body() != null) {
            response.close();
        }
    }

    /**
     * When impression url was loaded
     * @param campaign data
     * @param statusCode response status code
     */
    private void onImpressionResult(final Campaign campaign, final Integer statusCode) throws Exception {
        // A loaded impression URL is reported with its HTTP status and error code 0.
        analytics.trackStatus(campaign, statusCode, 0);
    }

    /**
     * When error was observed on impression url loading
     * @param campaign data
     * @param error occurred
     */
    private void logTrackError(final Campaign campaign, final Throwable error) throws Exception {
        CrossPromoLogger.logSevere("Error on trackImpression" + error.getLocalizedMessage());
        // A failed request is reported as status -1 with error code -1, distinct from any real
        // HTTP status.
        analytics.trackStatus(campaign, -1, -1);
    }

    /**
     * Resolve Url redirect of campaign click url
     * @param campaign data
     * @return location header of the click url response, empty if it has none
     */
    Single<String> resolveRedirect(Campaign campaign) {
        // Without a click URL there is nothing to resolve, so no request or analytics event
        // happens.
        if (TextUtils.isEmpty(campaign.getClickUrl())) return Single.never();

        // The click URL response is reported with its status, then only its Location header is
        // kept; the headers stay readable after the body is closed.
        return httpClient.fetch(campaign.getClickUrl())
                .doOnSuccess(ImpressionTracker::closeResponseBody)
                .doOnSuccess(response -> onRedirectResponse(campaign, response))
                .map(ImpressionTracker::extractLocation)
                .doOnError(error -> onImpressionError(campaign, error));
    }

    /**
     * Close response body for not to leak memory
     * @param response value response from server
     */
    private static void closeResponseBody(final Response response) throws Exception {
        //noinspection ConstantConditions
        if (response.body() != null) {
            response.close();
        }
    }

    /**
     * When response is observed
     * @param campaign data
     * @param response from server
     */
    private void onRedirectResponse(final Campaign campaign, final Response response) throws Exception {
        analytics.trackStatus(campaign, response.code(), 0);
    }

    /**
     * Extract redirect Url after response
     * @param response from server
     * @return extracted address from location header of response
     */
    private static String extractLocation(final Response response) throws Exception {
        // A response without a Location header yields "" rather than null.
        return response.header("Location", "");
    }

    /**
     * When error was occurred
     * @param campaign data
     * @param error exception
     */
    private void onImpressionError(final Campaign campaign, final Throwable error) throws Exception {
        CrossPromoLogger.logSevere("Error on trackImpression" + error.getLocalizedMessage());
        // Same -1 / -1 pair as a failed impression, so both failures look alike in analytics.
        analytics.trackStatus(campaign, -1, -1);
    }
}
