/*
 * Streams an Atom reading-list response through SAX and passes each entry's fields to an
 * IAtomDataHandler as their elements close. The inEntry and inSource flags track nesting, so
 * elements inside an entry's source block are ignored. sb collects text only between a start tag
 * that creates it and the end tag that reads it and sets it to null. Entry fields arrive between
 * entryStart and entryComplete, while the continuation token is read outside entries.
 */
package com.handmark.google.reader;

import android.text.Html;

import com.handmark.mpp.debug.Diagnostics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReaderItemResponseHandler extends DefaultHandler {
	private static final String ID = "id";
	private static final String PUBLISHED = "published";
	private static final String UPDATED = "updated";
	private static final String CONTENT = "content";
	private static final String SUMMARY = "summary";
	private static final String TITLE = "title";
	private static final String AUTHOR = "author";
	private static final String ENTRY = "entry";
	private static final String SOURCE = "source";
	private static final String NAME = "name";
	private static final String LINK = "link";
	private static final String HREF = "href";
	private static final String TYPE = "type";
	private static final String URI = "uri";
	private static final String HTML = "text/html";

	private IAtomDataHandler handler = null;
	private StringBuilder sb;

	private boolean inEntry = false;
	private boolean inSource = false;
	/**
	 * Holds the name text until the enclosing author element closes, so only authors that have a
	 * name element are passed on.
	 */
	private String authorName = null;
	
	public ReaderItemResponseHandler(IAtomDataHandler handler) {
		this.sb = new StringBuilder();
		this.handler = handler;
	}

	/*
	 * src - (summary, content) - (author - name, uri), (title), id, published,
	 * updated, link(in another), summary, content
	 */
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		// crawl-timestamp-msec is in milliseconds; if it is missing or not numeric, parseLong
		// throws, setTime is skipped, and the date elements can supply the timestamp instead.
		if (name.equals(ENTRY)) {
			inEntry = true;
			handler.entryStart();
			try {
				String ts = atts.getValue("crawl-timestamp-msec");
				handler.setTime(Long.parseLong(ts));
			} catch (Exception e) {
				Diagnostics.w("start Entry element", "ts is unparsable");
			}
		} else if (inEntry && !inSource) {
			// in an entry
			if (name.equals(NAME))
				sb = new StringBuilder();
			else if (name.equals(URI))
				sb = new StringBuilder();
			else if (name.equals(ID))
				sb = new StringBuilder();
			else if (name.equals(PUBLISHED))
				sb = new StringBuilder();
			else if (name.equals(UPDATED))
				sb = new StringBuilder();
			else if (name.equals(TITLE))
				sb = new StringBuilder();
			else if (name.equals(CONTENT))
				sb = new StringBuilder();
			else if (name.equals(SUMMARY))
				sb = new StringBuilder();
			else if (name.equals(SOURCE)) {
				// source
				inSource = true;
				// Everything nested inside source is skipped until it closes, after the stream-id
				// is passed on.
				String source = atts.getValue("stream-id");
				if (source != null)
					handler.setSourceFeed(source);
			} else if (name.equals(LINK)) {
				// link
				String type = atts.getValue(TYPE);
				// Only links whose type contains text/html are used; when there are several, the
				// last one wins.
				if (type != null && type.contains(HTML)) {
					String url = atts.getValue(HREF);
					if (url != null && url.length() > 0)
						handler.setLink(url);
				}
			}
		} else if (name.equals("continuation"))
			sb = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		// leaving the entry element closes the story
		if (name.equals(ENTRY)) {
			inEntry = false;
			handler.entryComplete();
		} else if (inSource) {
			// Inside a source block only its closing tag matters, so source titles and ids never
			// reach the handler.
			if (name.equals(SOURCE))
				inSource = false;
		} else if (inEntry) {
			if (name.equals(TITLE)) {
				// Titles may carry entities or markup, which fromHtml turns into plain text.
				handler.setTitle(Html.fromHtml(sb.toString()).toString());
				sb = null;
			} else if (name.equals(AUTHOR)) {
				// could be name or uri
				// we just want a name
				if (authorName != null)
					handler.setAuthor(authorName);
				authorName = null;
				// Resetting authorName stops one author's name from leaking into the next author
				// element.
				sb = null;
			} else if (name.equals(NAME)) {
				// sb is non-null here only because startElement created it for this name element.
				authorName = sb.toString();
				sb = null;
			} else if (name.equals(ID)) {
				// set id
				handler.setId(sb.toString());
				sb = null;
			} else if (name.equals(PUBLISHED)) {
				// set pubdate
				handler.setPubDate(sb.toString());
				sb = null;
			} else if (name.equals(UPDATED)) {
				// set updateddate
				handler.setUpdatedDate(sb.toString());
				sb = null;
			} else if (name.equals(CONTENT)) {
				// set content
				handler.setContent(sb.toString());
				sb = null;
			} else if (name.equals(SUMMARY)) {
				handler.setSummary(sb.toString());
				sb = null;
			}

		} else if (name.equals("continuation")) {
			handler.setContinuation(sb.toString());
			sb = null;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may split one text node across several calls, so text is appended rather than
		// replaced; when sb is null, the text belongs to no tracked element and is dropped.
		if(sb != null)
			sb.append(ch, start, length);
	}
}
