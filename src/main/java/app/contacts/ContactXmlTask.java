/*
 * Runs one contact-storage update off the calling thread. It refreshes and loads the stored bytes,
 * then parses them with SAX through a ContactXmlCopier that writes into an XmlSerializer over a
 * StringWriter. The upload and its wait happen inside the copier's endDocument, so parse returns
 * only after that finishes. Any exception posts ParseErrorToast to the main handler and reports
 * 300 to indexListener.
 */
package app.contacts;

import app.log.Logger2;

import android.util.Xml;

import app.directory.HttpManager;
import app.directory.IndexListener;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.Utils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

// 	Re-serializes the stored Contact Storage XML with this contact's details and uploads it.
class ContactXmlTask implements Runnable {
	
	final ContactsManager manager;
	final Contact2 contact;
	final String contactXML;
	final String personalPhoneNumber;
	final IndexListener indexListener;
	
	ContactXmlTask(final ContactsManager manager, final Contact2 contact, final String contactXML, final String personalPhoneNumber, final IndexListener indexListener) {
		
		this.manager = manager;
		this.contact = contact;
		this.contactXML = contactXML;
		this.personalPhoneNumber = personalPhoneNumber;
		this.indexListener = indexListener;
		
	}
	
	@Override
	public void run() {
		
		HttpManager.getInstance().refreshContactStorage();
		
		byte[] contactStorageBytes = Utils.loadContactStorage();
		
		try {

			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// With namespace features off, qName holds the full tag name that ContactXmlCopier
			// matches and writes back with an empty namespace.
			saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    		SAXParser saxParser = saxParserFactory.newSAXParser();

    		String privateId = contact.getPrivateId();
			StringWriter stringWriter = new StringWriter();
	        XmlSerializer xmlSerializer = Xml.newSerializer();
	        xmlSerializer.setOutput(stringWriter);
				        					        		
			ContactXmlCopier contactXmlCopier = new ContactXmlCopier(this, xmlSerializer, privateId, stringWriter);
			
            // Null bytes make the ByteArrayInputStream constructor throw, which lands in the catch
            // below.
            final InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(contactStorageBytes), StandardCharsets.UTF_8);
            final InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");
    		saxParser.parse(is, contactXmlCopier);
			
		} catch(final Exception e) {

			if(contactStorageBytes != null) {
				Logger2.debug("ContactsManager", "Unable to parse Contact Storage XML : "+"");
			}

			// The toast is posted to mainHandler because this runs on a worker thread.
			manager.mainHandler.post(new ParseErrorToast(this));
			
			indexListener.onIndexChanged(300);
			
			Logger2.errorWithCause("ContactsManager", e.getMessage(), e);
		}

	}
	
}
