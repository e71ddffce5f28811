/*
 * Copies a contacts XML document from SAX events into an XmlSerializer backed by a StringWriter.
 * Along the way it rewrites the contact whose id attribute equals privateId, giving it the task's
 * display name and home phone text and adding either one at the end of that contact if it is
 * absent. Every timestamp attribute gets the current date and time, and personalPhoneNumber is
 * spliced in raw before the closing contacts tag. At document end the copied text goes to
 * HttpManager for storage while the thread waits on the lock. The flags carry state between start,
 * text and end callbacks, so events must arrive in document order.
 */
package app.contacts;

import app.log.Logger2;

import app.directory.HttpManager;

import java.io.StringWriter;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

class ContactXmlCopier extends DefaultHandler2 {
	
	final ContactXmlTask task;
	final XmlSerializer serializer;
	final String privateId;
	final StringWriter writer;
	/**
	 * Holds the value written for the last timestamp attribute met and is sent along with the
	 * stored data; it stays null if the document has none.
	 */
	public String lastTimestamp;
	/**
	 * Read only after the storage wait returns, where it chooses between the error toast and index
	 * code 200 or 300.
	 */
	boolean success = false;
	boolean inTargetContact = false;
	boolean displayNameWritten = false;
	boolean skipDisplayNameText = false;
	boolean homePhoneNeeded = false;
	boolean displayNameDone = false;
	boolean homePhoneDone = false;
	String pendingCommType = null;
	
	ContactXmlCopier(final ContactXmlTask task, final XmlSerializer serializer, final String privateId, final StringWriter writer) {
		
		this.task = task;
		this.serializer = serializer;
		this.privateId = privateId;
		this.writer = writer;
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		
		try {
			
			String text = new String(ch, start, length);
			
			// Set once the replacement name has been emitted, so that later text chunks of the
			// same display_name, which SAX may deliver in pieces, are dropped until its end tag.
			if(skipDisplayNameText) {
				
				return;
				
			}
			
			if(displayNameWritten) {
				
				text = task.contact.getDisplayName();
				displayNameWritten = false;
				displayNameDone = true;
				skipDisplayNameText = true;
				
			}
			
			// The first text chunk inside a home_phone communication of the target contact is
			// swapped for task.contactXML.
			if(homePhoneNeeded) {
				
				text = task.contactXML;
				homePhoneNeeded = false;
				homePhoneDone = true;
				
			}
			
			serializer.text(text);

		} catch (final Exception e) {
			
			Logger2.errorWithCause("ContactsManager", e.getMessage(), e);
			
		}
		
	}
	
	@Override
	public void endDocument() {
		
		try {
			
			serializer.endDocument();
			serializer.flush();
			
			final String pcsData = writer.toString();
			
			final DatabaseManager databaseManager =((IrisApp)task.manager.context.getApplicationContext()).getDatabase();
			
			StorageCallback storageCallback = new StorageCallback(this, databaseManager, pcsData);
			
			// 	Wait for a response
			synchronized(task.manager.storageLock) {
				
				// The request is made while holding the lock, so a notify from another thread
				// cannot arrive before wait releases the lock and be lost.
				HttpManager.getInstance().setContactStorage(lastTimestamp, pcsData,  storageCallback);
				task.manager.storageLock.wait();
				
			}
			
			if(!success) {
				
				task.manager.mainHandler.post(new StorageErrorToast(this));
				
			}
			
			task.indexListener.onIndexChanged(success ? 200 : 300);
			
		} catch (final Exception e) {
			
			Logger2.errorWithCause("ContactsManager", e.getMessage(), e);
			
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		
		try {
			
			if("contact".equalsIgnoreCase(qName)) {
				
				// On closing the target contact, a missing display name or home phone is appended
				// as a child before the end tag written at the bottom of this method.
				if(inTargetContact) {
					
					inTargetContact = false;
					
					// 	Append our display name if it wasn't specified.
					if(!displayNameWritten && !displayNameDone) {
						
						serializer.startTag("", "display_name");
						serializer.text(task.contact.getDisplayName());
						serializer.endTag("", "display_name");
						
					}

					// 	Append our home phone number if it wasn't specified.
					if(!homePhoneNeeded && !homePhoneDone) {
						
						serializer.startTag("", "communication");
						serializer.attribute("", "type", "home_phone");
						serializer.text(task.contactXML);
						serializer.endTag("", "communication");
						
					}
					
				}
				
			}

			// 	Catch the first display name in our user's contact.
			else if(inTargetContact && "display_name".equalsIgnoreCase(qName)) {
				
				// displayNameDone is still false here only when the element had no text, for
				// example an empty display_name, so the name is written now instead.
				skipDisplayNameText = false;
				
				if(!displayNameDone) {
					
					serializer.text(task.contact.getDisplayName());
					displayNameWritten = false;
					displayNameDone = true;
					
				}
				
			}
			
			// 	Set our home phone number in place of the existing one.
			else if(inTargetContact && "communication".equalsIgnoreCase(qName)) {
				
				// The same pattern covers an empty home_phone communication. pendingCommType is
				// cleared at every communication end so the type does not carry over to the next
				// one.
				if(!homePhoneDone && "home_phone".equalsIgnoreCase(pendingCommType)) {
					
					serializer.text(task.contactXML);
					homePhoneNeeded = false;
					homePhoneDone = true;
					
				}
				
				pendingCommType = null;
				
			}
			
			// 	Write the extra content directly before the closing "contacts" tag.
			else if("contacts".equals(qName)) {
				
				if(task.personalPhoneNumber != null) {
					
					// Flushing first pushes the serializer's buffered output, including the open
					// tag's closing bracket, into the writer, so the raw string lands after it;
					// the string is written unescaped.
					serializer.flush();
					writer.write(task.personalPhoneNumber);

				}
				
			}
			
			// Each end event is echoed, so the output closes the same elements the input opened,
			// after any children added above.
			serializer.endTag("", qName);
			
		} catch (final Exception e) {
			
			Logger2.errorWithCause("ContactsManager", e.getMessage(), e);
			
		}
		
	}
	
	@Override
	public void startDocument() {
		
		try {
			
			serializer.startDocument("UTF-8", true);
			
		} catch (final Exception e) {
			
			Logger2.errorWithCause("ContactsManager", e.getMessage(), e);
			
		}
		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		try {
			
			serializer.startTag("", qName);
			
			if("contact".equalsIgnoreCase(qName)) {

				final String contactId = attributes.getValue("id");
				
				// 	Check if this is the target contact to manipulate.
				if(privateId.equals(contactId)) {
					
					inTargetContact = true;
					
				}
				
			}
			
			// 	Should we write our own display name in place of the preexisting one?
			if(inTargetContact && "display_name".equals(qName)) {
				
				displayNameWritten = true;
				
			}
			
			for(int i = 0; i < attributes.getLength(); i++) {
				
				final String qName2 = attributes.getQName(i);
				String value2 = attributes.getValue(i);

				if("timestamp".equalsIgnoreCase(qName2)) {
					
					// Any element's timestamp attribute is replaced, not only those in the target
					// contact; the date and time are joined by one space.
					value2 = TimeFormatter.getCurrentDate()+" "+Utils.getCurrentTime();
					lastTimestamp = value2;
					
				}
				
				// 	Are we a home phone communication and is it needed?
				else if(inTargetContact && "type".equalsIgnoreCase(qName2) && "home_phone".equalsIgnoreCase(value2)) {
					
					// Marks the next text chunk for replacement and tells the contact end that a
					// home phone already existed.
					pendingCommType = "home_phone";
					homePhoneNeeded = true;
					
				}

				serializer.attribute("", qName2, value2);

			}

		} catch(final Exception e) {
			
			Logger2.errorWithCause("ContactsManager", e.getMessage(), e);
			
		}
		
	}

}
