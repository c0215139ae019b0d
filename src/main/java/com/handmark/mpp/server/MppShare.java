/*
 * Sends a share request to a servlet chosen by the caller, then reads the server's gzipped XML
 * reply for a message or an error. The constructor stores the caller's cType as the inherited
 * SERVLET, and ConstructPOST sends only the base class's parameters. ProcessResponse passes the
 * raw `data` bytes through a GZIPInputStream into a SAX reader driven by myXmlHandler. The handler
 * writes element text into the enclosing object's mResponse and sets isError as soon as an error
 * element opens. Any I/O, SAX or parser-configuration failure also sets isError, and
 * ProcessResponse returns true in every case.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppShare extends MppServerBase
{
	private static final String		TAG			= "MppShare";

	// ----------------------------------------------------------------------
	public MppShare(ISupportProgress ps, String cType)
	{
		super(ps);
		// SERVLET is inherited, so the endpoint for this call comes entirely from the caller's
		// cType.
		SERVLET = cType;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	public int getCallId()
	{
		// Resolves to 310.
		return SuperCallConstants.MppShare;
	}

	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException
	{
		try
		{

			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			// The GZIPInputStream constructor reads the gzip header at once, so a reply that is
			// not gzipped fails here with an IOException that is caught below and sets isError;
			// there is no plain-text fallback.
			GZIPInputStream gs = new GZIPInputStream(stream);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			DefaultHandler handler = new myXmlHandler();
			xr.setContentHandler(handler);

			xr.parse(new InputSource(gs));

		} catch (IOException e)
		{
			this.isError = true;
			Diagnostics.e(TAG, e);
		} catch (SAXException e)
		{
			this.isError = true;
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e)
		{
			this.isError = true;
			Diagnostics.e(TAG, e);
		}
		// Callers must check isError, because the return value does not separate success from
		// failure.
		return true;
	}

	private class myXmlHandler extends DefaultHandler
	{


		/**
		 * Each builder is replaced with a new one when its start tag opens, so text from an
		 * earlier element of the same name is dropped.
		 */
		StringBuilder				message;
		StringBuilder				error;

		private boolean				inMessage		= false;
		private boolean				inError		= false;


		private static final String	tagMessage		= "message";
		private static final String	tagError		= "error";

		public myXmlHandler()
		{
			super();
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			if(name.equals(tagMessage))
			{
				inMessage = true;
				message = new StringBuilder();
			} else if (name.equals(tagError)) {
				inError = true;
				// The error flag on the enclosing call is set as the tag opens, even if the error
				// element turns out to be empty.
				MppShare.this.isError = true;
				error = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException
		{
			// If the reply holds both a message and an error, whichever element closes last
			// decides mResponse.
			if (name.equals(tagMessage) && message != null) {
				MppShare.this.mResponse = message.toString();
			}
            if (name.equals(tagError) && error != null) {
                MppShare.this.mResponse = error.toString();
                Diagnostics.d(TAG, error.toString());
            }
        }

		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (inMessage)
				message.append(ch, start, length);
			// Text is appended because SAX may deliver one element's text over several characters
			// calls.
			if (inError)
				error.append(ch, start, length);
		}
	}
}
