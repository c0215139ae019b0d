/*
 * Wraps the JDK's default SAX factory so that every parser it builds is namespace-aware.
 * newSAXParser sets that flag on the wrapped factory on each call and copies over only this
 * factory's validating flag, while features are read and written straight on the wrapped factory.
 */
package com.handmark;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JDK's SAX parser made namespace-aware, as Android's is, so that the app's handlers get
 * localName. Named by the javax.xml.parsers.SAXParserFactory property in the pom.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		// Sets this factory's own flag as well, so a caller asking isNamespaceAware sees true
		// before any parser is built.
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		mFactory.setNamespaceAware(true);
		mFactory.setValidating(isValidating());
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
