/*
 * Minimal SOAP client for the Salesforce partner and Apex APIs, built on Apache HttpClient and
 * DOM. A login call against the login server stores a session ID. Every later call (logout,
 * setPassword, resetPassword, executeAnonymous) puts that ID in a SessionHeader and posts to the
 * instance server, so a login must succeed first; otherwise those methods return false or null
 * without sending anything. All requests go through callSoap, which turns a SOAP fault into a
 * SoapFaultException. The public methods catch every exception, log it, and report failure through
 * their return value.
 */
package com.zalbenix.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SalesforceSoapClient {
    /**
     * Appended to a server URL: getLoginUrl and getPartnerApiUrl use the partner path, and
     * getApexApiUrl uses the Apex path.
     */
    private static final String PARTNER_API_ENDPOINT = "/services/Soap/u/31.0";
    private static final String APEX_API_ENDPOINT = "/services/Soap/s/31.0";
    private static final String PARTNER_API_NS = "urn:partner.soap.sforce.com";
    private static final String APEX_API_NS = "http://soap.sforce.com/2006/08/apex";
    private static final Logger log = LoggerFactory.getLogger(SalesforceSoapClient.class);

    /**
     * One HttpClient is reused for every request this instance sends.
     */
    private final HttpClient client = HttpClientBuilder.create().build();
    private final String loginServerUrl;
    private final String instanceServerUrl;
    /**
     * Null until initiateSession finds an ID in a login response, and set back to null only by a
     * successful logout. isLoggedIn and every session-bound request read it.
     */
    private String sessionId;

    public SalesforceSoapClient(String loginServerUrl, String instanceServerUrl) {
        this.loginServerUrl = loginServerUrl;
        this.instanceServerUrl = instanceServerUrl;
    }

    private String getInstanceServerUrl() {
        return instanceServerUrl;
    }

    private String getLoginServerUrl() {
        return loginServerUrl;
    }

    /**
     * Only login goes to the login server; every other request goes to the instance server passed
     * separately to the constructor.
     */
    private String getLoginUrl() {
        return getLoginServerUrl() + PARTNER_API_ENDPOINT;
    }

    private String getPartnerApiUrl() {
        return getInstanceServerUrl() + PARTNER_API_ENDPOINT;
    }

    private String getApexApiUrl() {
        return getInstanceServerUrl() + APEX_API_ENDPOINT;
    }

    /**
     * Posts one request with the action name in the SOAPAction header, reads the whole response
     * body, and parses it. If the body contains a fault, this throws instead of returning,
     * whatever the HTTP status.
     */
    private SoapResponse callSoap(String url, SoapRequest soapRequest) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The envelope is serialized and sent as text/xml in UTF-8, and the reply is decoded
            // as UTF-8 below.
            HttpEntity requestEntity = new StringEntity(soapRequest.getEnvelope().asXml(),
                    ContentType.create("text/xml", "UTF-8"));
            HttpPost httpRequest = new HttpPost(url);
            HttpResponse httpResponse;
            SoapResponse soapResponse;

            httpRequest.setEntity(requestEntity);
            httpRequest.setHeader("SOAPAction", soapRequest.getAction());
            httpResponse = client.execute(httpRequest);
            httpResponse.getEntity().writeTo(output);

            soapResponse = new SoapResponse(httpResponse.getStatusLine().getStatusCode(),
                    output.toString("UTF-8"));

            // The parser is not namespace-aware, so this matches the literal prefixed name
            // soapenv:Fault.
            NodeList faultNodes = soapResponse.getBody().getElementsByTagName("soapenv:Fault");

            if (faultNodes.getLength() > 0) {
                List<String> faultCodes = new ArrayList<>();

                for (int i = 0; i < faultNodes.getLength(); i++) {
                    NodeList faultChildNodes = faultNodes.item(i).getChildNodes();

                    // Only the first faultcode child of each fault is kept. A fault without a
                    // faultcode adds nothing, so the list can be empty.
                    for (int j = 0; j < faultChildNodes.getLength(); j++) {
                        Node faultChildNode = faultChildNodes.item(j);

                        if ("faultcode".equals(faultChildNode.getNodeName())) {
                            faultCodes.add(faultChildNode.getTextContent());
                            break;
                        }
                    }
                }
                // SoapFaultException is unchecked, so it passes the catch blocks below and reaches
                // the caller unchanged.
                throw new SoapFaultException(soapResponse, faultCodes);
            }

            return soapResponse;
        }
        catch (SAXException e) {
            // Parse, serialization and I/O errors are all rewrapped as unchecked, so callers see
            // only runtime exceptions.
            throw new SoapRuntimeException(e);
        }
        catch (ParserConfigurationException e) {
            throw new SoapRuntimeException(e);
        }
        catch (TransformerException e) {
            throw new SoapRuntimeException(e);
        }
        catch (IOException e) {
            throw new SoapRuntimeException(e);
        }
    }

    private SoapResponse callPartnerSoap(SoapRequest soapRequest) {
        return callSoap(getPartnerApiUrl(), soapRequest);
    }

    private SoapResponse callApexSoap(SoapRequest soapRequest) {
        return callSoap(getApexApiUrl(), soapRequest);
    }

    private SoapResponse callLoginSoap(SoapRequest soapRequest) {
        return callSoap(getLoginUrl(), soapRequest);
    }

    /**
     * Same login body as getLoginRequest, plus a LoginScopeHeader carrying the organization and
     * portal IDs.
     */
    private static SoapRequest getPortalLoginRequest(String orgId, String portalId, String username, String password) {
        try {
            SoapEnvelope env = new SoapEnvelope(PARTNER_API_NS);
            SoapElement loginScopeHeader = env.header().append("LoginScopeHeader");
            loginScopeHeader.append("organizationId").text(orgId);
            loginScopeHeader.append("portalId").text(portalId);

            SoapElement loginElement = env.body().append("login");
            loginElement.append("username").text(username);
            loginElement.append("password").text(password);

            return new SoapRequest("login", env);
        }
        catch (ParserConfigurationException e) {
            throw new SoapRuntimeException(e);
        }
    }

    private static SoapRequest getLoginRequest(String username, String password) {
        try {
            SoapEnvelope env = new SoapEnvelope(PARTNER_API_NS);
            SoapElement loginElement = env.body().append("login");
            loginElement.append("username").text(username);
            loginElement.append("password").text(password);

            return new SoapRequest("login", env);
        }
        catch (ParserConfigurationException e) {
            throw new SoapRuntimeException(e);
        }
    }

    /**
     * Stores the text of the sessionId child of the single result element. With zero or several
     * result elements, or no non-blank sessionId child, sessionId keeps its previous value.
     */
    private void initiateSession(Document doc) {
        NodeList resultNodes = doc.getElementsByTagName("result");

        if (resultNodes.getLength() == 1) {
            Node resultNode = resultNodes.item(0);
            NodeList resultChildrenNodes = resultNode.getChildNodes();

            for (int i = 0; i < resultChildrenNodes.getLength(); i++) {
                Node resultChild = resultChildrenNodes.item(i);

                if ("sessionId".equals(resultChild.getNodeName())) {
                    sessionId = resultChild.getTextContent();
                }

                // Stops at the first non-blank sessionId; a blank one lets the loop go on to later
                // children.
                if (isLoggedIn()) {
                    break;
                }
            }
        }
    }

    /**
     * Builds an envelope for the given namespace with the current session ID in its SessionHeader.
     * Every caller checks isLoggedIn first, so the header carries a non-blank ID.
     */
    private SoapEnvelope getEnvelope(String nsUrl) {
        try {
            SoapEnvelope env = new SoapEnvelope(nsUrl);
            env.header().append("SessionHeader").append("sessionId").text(sessionId);
            return env;
        }
        catch (ParserConfigurationException e) {
            throw new SoapRuntimeException(e);
        }
    }

    public boolean isLoggedIn() {
        return StringUtils.isNotBlank(sessionId);
    }

    /**
     * Portal login. It returns isLoggedIn(), so a session kept from an earlier successful login
     * also yields true even when this call fails. Faults and transport errors are logged, not
     * thrown.
     */
    public boolean login(String orgId, String portalId, String username, String password) {
        try {
            SoapResponse response = callLoginSoap(getPortalLoginRequest(orgId, portalId, username, password));

            if (response.isSuccessful()) {
                initiateSession(response.getBody());
            }
        }
        catch (Exception e) {
            log.error("Caught exception", e);
        }

        return isLoggedIn();
    }

    /**
     * Same flow as the portal login, but without the LoginScopeHeader.
     */
    public boolean login(String username, String password) {
        try {
            SoapResponse response = callLoginSoap(getLoginRequest(username, password));

            if (response.isSuccessful()) {
                initiateSession(response.getBody());
            }
        }
        catch (Exception e) {
            log.error("Caught exception", e);
        }

        return isLoggedIn();
    }

    /**
     * Returns false without sending a request when there is no session. The ID is cleared only
     * after a 2xx reply with no fault; otherwise it stays set and isLoggedIn stays true.
     */
    public boolean logout() {
        try {
            if ( ! isLoggedIn()) {
                return false;
            }

            SoapEnvelope env = getEnvelope(PARTNER_API_NS);
            env.body().append("logout");

            SoapResponse response = callPartnerSoap(new SoapRequest("logout", env));

            if ( ! response.isSuccessful()) {
                return false;
            }

            sessionId = null;
            return true;
        }
        catch (Exception e) {
            log.error("Caught exception", e);
        }

        return false;
    }

    /**
     * Here true means only that the call got a 2xx reply with no fault; the body is not inspected.
     */
    public boolean setPassword(String userId, String password) {
        try {
            if ( ! isLoggedIn()) {
                return false;
            }

            SoapEnvelope env = getEnvelope(PARTNER_API_NS);
            SoapElement setPassword = env.body().append("setPassword");
            setPassword.append("ID").text(userId);
            setPassword.append("password").text(password);

            SoapResponse response = callPartnerSoap(new SoapRequest("setPassword", env));

            if ( ! response.isSuccessful()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            log.error("Caught exception", e);
        }

        return false;
    }

    /**
     * Returns the generated password, taken from the single password element of the reply. Returns
     * null when there is no session, on a non-2xx reply or fault, or when there are zero or
     * several password elements.
     */
    public String resetPassword(String userId) {
        try {
            if ( ! isLoggedIn()) {
                return null;
            }

            SoapEnvelope env = getEnvelope(PARTNER_API_NS);
            SoapElement resetPassword = env.body().append("resetPassword");
            resetPassword.append("ID").text(userId);

            SoapResponse response = callPartnerSoap(new SoapRequest("resetPassword", env));

            if ( ! response.isSuccessful()) {
                return null;
            }

            NodeList resultNodes = response.getBody().getElementsByTagName("password");

            if (resultNodes.getLength() != 1) {
                return null;
            }

            return resultNodes.item(0).getTextContent();
        } catch (Exception e) {
            log.error("Caught exception", e);
        }

        return null;
    }

    /**
     * Reports success only if the single result element has a success child whose text is exactly
     * true; every other outcome is logged and returns false.
     */
    public boolean executeAnonymous(String apex) {
        try {
            if (! isLoggedIn()) {
                return false;
            }

            SoapEnvelope env = getEnvelope(APEX_API_NS);
            SoapElement executeAnonymous = env.body().append("executeAnonymous");
            executeAnonymous.append("string").text(apex);

            SoapResponse response = callApexSoap(new SoapRequest("executeAnonymous", env));

            if (!response.isSuccessful()) {
                return false;
            }

            NodeList resultNodes = response.getBody().getElementsByTagName("result");

            if (resultNodes.getLength() != 1) {
                return false;
            }

            // Collect result fields. Only one result, so we can throw away the node.
            NodeList resultItems = resultNodes.item(0).getChildNodes();
            Map<String,String> resultMap = new HashMap<>();

            for (int i = 0; i < resultItems.getLength(); i++) {
                // Keys are literal child node names. A repeated name keeps the last value, and
                // whitespace text nodes land under the #text key.
                resultMap.put(resultItems.item(i).getNodeName(), resultItems.item(i).getTextContent());
            }

            // A missing success field counts as failure. Example: children success=false,
            // compiled=false, line=3, column=7 log "Compile failed (line: 3, column: 7): "
            // followed by the compileProblem text.
            if ( !"true".equals(resultMap.get("success"))) {
                // Any compiled value other than false, including a missing one, is logged as an
                // execution failure with the exception message and stack trace.
                if ( "false".equals(resultMap.get("compiled"))) {
                    // Compile failure
                    log.error(String.format("Compile failed (line: %s, column: %s): %s",
                            resultMap.get("line"),
                            resultMap.get("column"),
                            resultMap.get("compileProblem")));
                }
                else {
                    // Execution failure
                    log.error(String.format("Execution failed (line: %s, column: %s): %s\n%s",
                            resultMap.get("line"),
                            resultMap.get("column"),
                            resultMap.get("exceptionMessage"),
                            resultMap.get("exceptionStackTrace")));
                }

                return false;
            }

            return true;
        }
        catch (Exception e) {
            log.error("Caught exception", e);
        }

        return false;
    }
}
