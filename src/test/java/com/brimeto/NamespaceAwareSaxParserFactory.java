/*
 * Supplies SAX parsers from the JDK's own Xerces factory, with namespace awareness switched on
 * once at construction. Parser creation and feature reads and writes go straight to that inner
 * factory, so a feature set here applies to every parser it creates afterwards.
 */
package com.brimeto;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/** The JDK's SAX parser, reporting namespaces as Android's does, so androidsvg finds the SVG elements under Robolectric. */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {

    /**
     * The implementation class is named outright, so the inner factory is the JDK's Xerces one and
     * not whatever the default lookup would return.
     */
    private final SAXParserFactory jdk = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);

    public NamespaceAwareSaxParserFactory() {
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
