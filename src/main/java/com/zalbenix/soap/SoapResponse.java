/*
 * Holds an HTTP status and the reply body parsed into a DOM Document. The String constructor
 * parses with a fresh DocumentBuilderFactory for each reply. The factory is left
 * non-namespace-aware, so callers look up elements by literal prefixed names such as
 * soapenv:Fault.
 */
package com.zalbenix.soap;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class SoapResponse {
    private final int status;
    private final Document body;

    public SoapResponse(int status, Document body) {
        this.status = status;
        this.body = body;
    }

    public SoapResponse(int status, String xml) throws IOException, SAXException, ParserConfigurationException {
        this(status, documentFor(xml));
    }

    private static Document documentFor(String xml) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // SOAP messages carry no DTD; refusing one blocks external entity resolution
        docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Entity references stay as nodes instead of being replaced by their text.
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        return docBuilder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Any 2xx status counts: 200 and 299 pass, while 199 and 300 fail.
     */
    public boolean isSuccessful() {
        return 200 <= status && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public Document getBody() {
        return body;
    }
}
