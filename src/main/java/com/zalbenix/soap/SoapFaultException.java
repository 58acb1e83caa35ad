/*
 * Unchecked exception raised by callSoap when a reply contains faults. It keeps the parsed
 * response and the fault codes. Example: status 500 with codes a and b gives the message "Status
 * 500 [a, b]".
 */
package com.zalbenix.soap;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SoapFaultException extends SoapRuntimeException {
    private List<String> faultCodes;
    private final SoapResponse response;

    public SoapFaultException(SoapResponse soapResponse, List<String> faultCodes) {
        super("Status " + soapResponse.getStatus() + " [" + StringUtils.join(faultCodes, ", ") + "]");
        this.response = soapResponse;
        this.faultCodes = faultCodes;
    }

    public List<String> getFaultCodes() {
        return faultCodes;
    }

    public SoapResponse getSoapResponse() {
        return response;
    }
}
