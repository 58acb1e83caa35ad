/*
 * Wraps a DOM element for chained building: append creates a child in the same document and
 * returns it, and text sets content and returns itself.
 */
package com.zalbenix.soap;

import org.w3c.dom.Element;

class SoapElement {
    private final Element el;

    public SoapElement(Element el) {
        this.el = el;
    }

    public SoapElement append(String name) {
        Element child = el.getOwnerDocument().createElement(name);
        el.appendChild(child);
        return new SoapElement(child);
    }

    public SoapElement text(String value) {
        el.setTextContent(value);
        return this;
    }
}
