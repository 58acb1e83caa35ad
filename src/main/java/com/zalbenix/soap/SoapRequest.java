/*
 * Immutable pair of an envelope and the action name that callSoap sends as the SOAPAction header.
 */
package com.zalbenix.soap;

class SoapRequest {
    private final String action;
    private final SoapEnvelope env;

    public SoapRequest(String action, SoapEnvelope env) {
        this.action = action;
        this.env = env;
    }

    public String getAction() {
        return action;
    }

    public SoapEnvelope getEnvelope() {
        return env;
    }
}
