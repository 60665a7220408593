package hu.ixvirel.oai.server.base;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.RecordHeader;
import hu.ixvirel.oai.server.impl.RecordHeaderImpl;
import hu.ixvirel.oai.server.impl.RecordImpl;
import hu.ixvirel.oai.server.impl.RecordMetadataImpl;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns the records read by the data providers into OAI-PMH headers and records.
 */
public class MyXmlRecordUtilities {

	/**
	 * The header of the record; a deleted record gets the status "deleted".
	 */
	public static RecordHeader toHeader(MyXmlRecord rec, ConverterMetadataFormat format) {
		// A live record gets a null status.
		return new RecordHeaderImpl(rec.getId(), rec.getLastModified(), rec.getSets(),
				rec.isDeleted() ? RecordHeader.STATUS_DELETED : null);
	}

	/**
	 * The record with its xml run through the converter for the given format. A deleted record
	 * carries no metadata.
	 */
	public static Record toRecord(MyXmlRecord rec, DublinCoreConverter converter, MetadataFormat format) throws OaiServerException {
		RecordMetadataImpl metadata = null;
		// Deleted records never reach the converter, so its errors cannot arise for them and their
		// metadata stays null.
		if (!rec.isDeleted()) {
			metadata = new RecordMetadataImpl(converter.convert(rec.getXml(), format));
		}
		// The header comes from toHeader, so record answers and header answers agree.
		return new RecordImpl(toHeader(rec, null), metadata, rec.getAbouts());
	}

	/**
	 * Replaces the HTML entities of the text with the characters they stand for.
	 */
	public static String convertFromHtml(String text) {
		// Handles named entities and numeric character references; null gives null.
		return StringEscapeUtils.unescapeHtml(text);
	}
}
