/*
 * Stand-in for the Zendesk SDK's error answer (com.zendesk:support), which no registry here
 * serves. Only the members the project calls.
 */
package com.zendesk.service;

public class ErrorResponse {

    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
