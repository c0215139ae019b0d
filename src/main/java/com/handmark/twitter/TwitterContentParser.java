/*
 * Turns a byte array of XML into one TwitterItem and hands it to a listener. parse builds a SAX
 * reader whose external entities resolve to empty input, then streams the document through the
 * inner handler. The handler keeps one text buffer, which exists only while a recognised element
 * is open. Each closing tag stores the collected text in the matching field of the item. Any
 * failure is logged and swallowed, so the listener hears only about documents that parsed to the
 * end.
 */
package com.handmark.twitter;

import com.handmark.mpp.data.ContentParser;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TwitterContentParser implements ContentParser {
	
	private static final String TAG = "TwitterContentParser";
	
	@Override
	public void parse(byte[] content, ParsedContentListener listener) {
		// Null or one-byte content is skipped entirely, and the listener is not called.
		if (content != null && content.length > 1) {
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(content);

				SAXParserFactory spf = SAXParserFactory.newInstance();

				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				// never resolve external entities
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// An empty reader makes each external entity reference expand to nothing
						// instead of loading the referenced system id.
						return new InputSource(new StringReader(""));
					}
				});

				myXmlHandler xmlHandler = new myXmlHandler();
				xr.setContentHandler(xmlHandler);
				
				xr.parse(new InputSource(in));

				in.close();
				
				// Reached only when the whole document parsed without throwing, and a null
				// listener is allowed.
				if (listener != null) {
					listener.onContentParsed(xmlHandler.getParsedItem());
				}
				
			} catch (IOException e) {
				// Every failure is logged and swallowed, and the listener is not notified, so
				// callers see silence rather than an exception.
				Diagnostics.e(TAG, e);
			} catch (SAXException e) {
				Diagnostics.e(TAG, e);
			} catch (ParserConfigurationException e) {
				Diagnostics.e(TAG, e);
			} catch (Exception e) {
				Diagnostics.e(TAG, e);
			}
		}
	}
	
	/**
	 * Collects the text of seven known elements into a single item, so repeated elements overwrite
	 * earlier values.
	 */
	private class myXmlHandler extends DefaultHandler {

		private final static String text = "text";
		private final static String url = "url";
		private final static String id = "id";
		private final static String retweets = "retweets";
		private final static String userid = "userid";
		private final static String avatar = "avatar";
		private final static String fullname = "fullname";
		
		private TwitterItem mItem;
		
		/**
		 * Non-null only between the start and end of a recognised element; characters outside that
		 * window are dropped.
		 */
		private StringBuilder sbToken = null;

		public TwitterItem getParsedItem() {
			return mItem;
		}

		public myXmlHandler() {
			mItem = new TwitterItem();
		}

		public void startElement(String uri, String name, String qName,
				Attributes atts) {

			// Each recognised element starts a fresh buffer, discarding any text gathered so far.
			if (name.equals(text)) {
				
				sbToken = new StringBuilder();
				
			} else if (name.equals(url)) {

				sbToken = new StringBuilder();
				
			} else if (name.equals(id)) {

				sbToken = new StringBuilder();
				
			} else if (name.equals(retweets)) {

				sbToken = new StringBuilder();
				
			} else if (name.equals(userid)) {

				sbToken = new StringBuilder();
				
			} else if (name.equals(avatar)) {

				sbToken = new StringBuilder();
				
			} else if (name.equals(fullname)) {

				sbToken = new StringBuilder();
				
			}
		}

		/**
		 * Assigns the buffered text to the matching item field, then clears the buffer after any
		 * closing tag. Text that follows a nested child's closing tag is therefore not collected.
		 */
		public void endElement(String uri, String name, String qName) throws SAXException {
			if (name.equals(text)) {
				
				if (sbToken != null) {
					mItem.setTweet(sbToken.toString());
				}
				
			} else if (name.equals(url)) {

				if (sbToken != null) {
					mItem.setItemLink(sbToken.toString());
				}
				
			} else if (name.equals(id)) {

				if (sbToken != null) {
					mItem.setItemId(sbToken.toString());
				}
				
			} else if (name.equals(retweets)) {

				if (sbToken != null) {
					// The retweets element carries a number, so its text is converted to a long
					// before it is stored.
					mItem.setRetweetCount(Utils.ParseLong(sbToken.toString()));
				}
				
			} else if (name.equals(userid)) {

				if (sbToken != null) {
					mItem.setFromScreenName(sbToken.toString());
				}
				
			} else if (name.equals(fullname)) {

				if (sbToken != null) {
					mItem.setFromFullName(sbToken.toString());
				}
				
			} else if (name.equals(avatar)) {

				if (sbToken != null) {
					mItem.setProfilePictureUrl(sbToken.toString());
				}
				
			}
			
			// end of element... reset token
			sbToken = null;
		}
		
		public void characters(char ch[], int start, int length) 
		{
			// SAX may split one text node across several calls, so the chunks are appended rather
			// than assigned.
			if (sbToken != null) {
				sbToken.append(ch, start, length);
			}
		}
		
	}
	
}
