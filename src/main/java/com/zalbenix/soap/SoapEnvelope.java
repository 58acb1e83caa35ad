package com.zalbenix.soap;

import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP 1.1 envelope with a Header and a Body. The API's namespace is the default one, so the
 * unprefixed elements appended inside belong to it.
 */
class SoapEnvelope {
    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Document doc;
    private final SoapElement header;
    private final SoapElement body;

    public SoapEnvelope(String nsUrl) throws ParserConfigurationException {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = doc.createElementNS(SOAP_ENV_NS, "soapenv:Envelope");
        envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", nsUrl);
        doc.appendChild(envelope);
        SoapElement root = new SoapElement(envelope);
        header = root.append("soapenv:Header");
        body = root.append("soapenv:Body");
    }

    public SoapElement header() {
        return header;
    }

    public SoapElement body() {
        return body;
    }

    public String asXml() throws TransformerException {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
