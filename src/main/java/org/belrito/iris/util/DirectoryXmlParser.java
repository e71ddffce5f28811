/*
 * Parses an enterprise directory XML response with a pull parser into Contact2 entries and
 * ContactInfo subscriber details, and returns the reported total record count. The single shared
 * instance comes from getInstance. parseDirTotalXmlResponse gets a parser from createPullParser
 * that is already past the document start, then walks its events once. A stack of the tracked open
 * element names decides which object receives each text value. Local variables gather the current
 * entry's fields until its closing tag copies them into a Contact2, appends it and resets them.
 * Any failure during the walk is reported as InvalidResponseException.
 */
package org.belrito.iris.util;

import client.sdk.core.data.error.DataException;
import client.sdk.core.data.error.InvalidResponseException;
import app.xsi.contact.Contact2;
import com.belrito.core.Logger;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.DirectoryType;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.belrito.iris.datamodel.db.PstnAccessNumber;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DirectoryXmlParser {

    private static final String TAG = "org.belrito.iris.util.z";
    
    /**
     * Created lazily by getInstance; after the first call every caller gets this same object.
     */
    private static DirectoryXmlParser instance = null;
    
   
    /**
     * Private, so instances only come from getInstance.
     */
    private DirectoryXmlParser() {
    }
    
    /**
     * Builds a namespace-aware pull parser over the reader and advances it one event, so the
     * caller's first getEventType reports the event after START_DOCUMENT. A null reader throws
     * InvalidResponseException at once. Other setup failures are only logged, and the returned
     * value may then be null; the caller's first call on it throws inside its try and is reported
     * as InvalidResponseException.
     */
    private XmlPullParser createPullParser(Reader response) throws DataException {
        XmlPullParser xmlPullParser = null;
        if(response == null) {
            throw new InvalidResponseException();
        }
        try {
            // Get XmlParser instance
            XmlPullParserFactory xmlPullParserFactory = 
                    XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns local names without prefixes, which is
            // what the string comparisons in the parse method match against.
            xmlPullParserFactory.setNamespaceAware(true);
            xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(response);
            xmlPullParser.next();
        } catch (Exception e) {
            // A parser that failed after creation is still returned
            Logger.e(TAG, "Cannot createXmlPullParser", e);
        }
        return xmlPullParser;
    }
    

    
    /**
     * Builds the instance on the first call and returns that same one on later calls.
     */
    public static DirectoryXmlParser getInstance() {
        if(instance == null) {
        	instance = new DirectoryXmlParser();
        }
        return instance;
    }
    
    /**
     * Appends one Contact2 to orig for each closed enterprise entry, and adds that entry's
     * ContactInfo to subscriberDetails when it has a user id. Returns totalAvailableRecords as an
     * int, or 0 when that text is absent or empty or the enterprise container tag never appeared.
     * Both lists are changed in place, so they must be non-null and writable. Entries appended
     * before a failure stay in the lists.
     */
    public int parseDirTotalXmlResponse(Reader response, List<Contact2> orig,  List<ContactInfo> subscriberDetails) throws DataException {
        XmlPullParser xmlPullParser = createPullParser(response);
        // Phone entries of the current directory entry; cleared when the entry closes.
        final List<PhoneEntry> phones = new ArrayList<PhoneEntry>();
        Integer total = 0;
        boolean error = false;
        // Contact under construction; a fresh object replaces it after each entry is appended, so
        // list elements already added are not changed again.
        Contact2 d = new Contact2();
        String name = null;
        // Name of the latest start tag, used by text events to pick the field; each end tag clears
        // it so whitespace after a closing tag is not stored.
        String type = null;
        // Set once the enterprise container start tag appears and never cleared; until then, end
        // tags and text are ignored.
        boolean inEnterprise = false;
        String totalAvailableRecords = null;
        // Names from the entry's own fields and from ciDetails are kept apart so that, when the
        // entry closes, the ciDetails names fill in only where the direct ones are empty.
        String firstName = null;
        String lastName = null;
        String ciFirstName = null;
        String ciLastName = null;
        String ciId = null;
        String ciEmail = null;
        try {
        	int eventType = xmlPullParser.getEventType();
            // Holds only the tracked element names pushed below, and its top tells which object
            // the current text belongs to. A tag is popped only when its closing tag matches the
            // top, so an unmatched close leaves the stack as it was.
            Stack<String> stack = new Stack<String>();
            ContactInfo subscriberDetail = null;
            PstnAccessNumber pstnNumber = null;
            List<PstnAccessNumber> pstnNumberList = null;
            PhoneEntry phone = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	switch (eventType) {
            	case XmlPullParser.START_TAG:
            		type = xmlPullParser.getName();
            		// The container tag is not pushed; it only switches on processing of end tags
            		// and text.
            		if (DirectoryType.ENTERPRISE.getContainerTag().equals(type)) {
            			inEnterprise = true;
            		} else if ("enterpriseDirectory".equalsIgnoreCase(type)) {
            			stack.push(type);
            		} else if (DirectoryType.ENTERPRISE.getEntryTag().equals(type)) {
            			stack.push(type);
            		} else if ("ucaasDetails".equalsIgnoreCase(type)) {
            			// A new ContactInfo for each ucaasDetails element; a second one in the
            			// same entry replaces the first.
            			subscriberDetail = new ContactInfo();
            			stack.push(type);
            		} else if ("pstnAccessNumber".equalsIgnoreCase(type)) {
            			pstnNumber = new PstnAccessNumber();
            			stack.push(type);
            		} else if ("pstnAccessNumberList".equalsIgnoreCase(type)) {
            			pstnNumberList = new ArrayList<PstnAccessNumber>();
            			stack.push(type);
            		} else if ("ciDetails".equalsIgnoreCase(type)) {
            			stack.push(type);
            		} else if ("phoneNumber".equalsIgnoreCase(type)) {
            			stack.push(type);
            			// Each phoneNumber element gets its own entry object, which joins phones
            			// once its value text arrives.
            			phone = new PhoneEntry();
            		}
            		break;

            	case XmlPullParser.END_TAG:
            		if (inEnterprise) {
            			// Closing the current entry copies the gathered names into d and appends
            			// it. Example: firstName empty and ciFirstName "Ann" gives first name
            			// "Ann", while firstName "Bo" wins over any ciDetails value.
            			if (DirectoryType.ENTERPRISE.getEntryTag().equals(xmlPullParser.getName()) && xmlPullParser.getName().equalsIgnoreCase(stack.peek())) {
            				stack.pop();
            				
            				d.setName(name);
            				d.setFirstName(TextUtils.isEmpty(firstName)?ciFirstName:firstName);
            				d.setLastName(TextUtils.isEmpty(lastName)?ciLastName:lastName);
            				d.setCiDetailId(ciId);
            				d.setCiDetailEmail(ciEmail);
            				if(subscriberDetail != null) {
            					// The subscriber's user id is overwritten with the contact id
            					// (from userId, or from the ciDetails id when userId was empty),
            					// replacing any bamUserId text. The contact's impId is taken from
            					// the subscriber, or set to null when there is none.
            					subscriberDetail.setUserId(d.getId());
            					d.setImpId(subscriberDetail.getImpId());
            				    subscriberDetail.setCiId(ciId);
                                subscriberDetail.setCiEmail(ciEmail);
            				}
            				else {
            				    d.setImpId(null);
            				}
            				ciId=null;
            				// Fill mobile and work numbers from the phone entries where still empty
            				for(PhoneEntry p : phones) {
            				    // Example: phones work 100, mobile 200, mobile 300 with no mobile
            				    // set earlier gives mobile 200 and, if number was empty, number
            				    // 100. Later duplicates are skipped because the field is no longer
            				    // empty.
            				    if("mobile".equalsIgnoreCase(p.type) && TextUtils.isEmpty(d.getMobile())) {
            				        d.setMobile(p.value);
            				    }
                			   else if("work".equalsIgnoreCase(p.type) && TextUtils.isEmpty(d.getNumber())) {
                				   d.setNumber(p.value);
                			   }	
            				}
            				orig.add(d);
            				// The subscriber is kept only when the id copied from the contact is
            				// non-empty.
            				if(subscriberDetail != null && !TextUtils.isEmpty(subscriberDetail.getUserId())) {
            					subscriberDetails.add(subscriberDetail);
            				}
            				type=name = null;
            				// Cleanup
            				d = new Contact2();
            				subscriberDetail = null;
            				firstName = lastName = null;
            				ciEmail = ciId = ciFirstName = ciLastName = null;
            				phones.clear();
            			}
            			else if ("ucaasDetails".equalsIgnoreCase(xmlPullParser.getName()) && xmlPullParser.getName().equalsIgnoreCase(stack.peek())) {
            				stack.pop();
            			}
            			else if ("pstnAccessNumber".equalsIgnoreCase(xmlPullParser.getName()) && xmlPullParser.getName().equalsIgnoreCase(stack.peek())) {
            				stack.pop();
            				if(pstnNumber != null) {
            					// The PSTN number takes the contact id known at this point, so a
            					// userId that appears later in the entry is not reflected here.
            					pstnNumber.setUserId(d.getId());
            					pstnNumberList.add(pstnNumber);
            				}
            				pstnNumber = null;
            			}
            			else if ("pstnAccessNumberList".equalsIgnoreCase(xmlPullParser.getName()) && xmlPullParser.getName().equalsIgnoreCase(stack.peek())) {
            				stack.pop();
            				if(subscriberDetail != null) {
            					// The list is attached only if a ucaasDetails start tag came
            					// earlier in this entry; otherwise it is dropped.
            					subscriberDetail.setPstnAccessNumbers(pstnNumberList);
            				}
            				pstnNumberList = null;
            			}
            			else if ("ciDetails".equalsIgnoreCase(xmlPullParser.getName()) && xmlPullParser.getName().equalsIgnoreCase(stack.peek())) {
            			    stack.pop();
            			}
            			else if ("phoneNumber".equalsIgnoreCase(xmlPullParser.getName()) && xmlPullParser.getName().equalsIgnoreCase(stack.peek())) {
                                stack.pop();
                            }

            		}
            		type = null;
            		break;

            	case XmlPullParser.TEXT:
            		if (inEnterprise) {
            			// Checked before the stack, so totalAvailableRecords is read wherever it
            			// appears after the container tag.
            			if ("totalAvailableRecords".equals(type)) {
            				totalAvailableRecords = xmlPullParser.getText();
            			} 
            			if (!stack.empty()) {
            				// Text is routed by the innermost tracked element, not by the full
            				// element path.
            				if ("ucaasDetails".equalsIgnoreCase(stack.peek())) {
            					String s = xmlPullParser.getText();
            					// Text with no current tag, such as whitespace after an end tag,
            					// is skipped.
            					if(!TextUtils.isEmpty(type) && subscriberDetail != null) {
            						switch (type) {
            						case "bamUserId":
            							subscriberDetail.setUserId(s);
            							break;
            						case "impId":
            							subscriberDetail.setImpId(s);
            							break;
            						case "conferenceId":
            							subscriberDetail.setConferenceId(s);
            							break;
            						case "joinUrl":
            							subscriberDetail.setJoinUrl(s);
            							break;
            						case "mucroomJid":
            							subscriberDetail.setMucRoomJid(s);
            							break;
            						default:
            							break;
            						}
            					}
            				} else if ("directoryDetails".equalsIgnoreCase(stack.peek())) {
            					// Fields of the contact itself. A mobile or number written here
            					// keeps the phone entries from replacing it when the entry closes.
            					if ("firstName".equals(type)) {
            							firstName = xmlPullParser.getText();
            					} else if ("lastName".equals(type)) {
            						lastName = xmlPullParser.getText();
            					} else if ("number".equals(type)) {
            						d.setNumber(xmlPullParser.getText());
            					} else if ("extension".equals(type)) {
            						d.setExtension(xmlPullParser.getText());
            					} else if ("mobile".equals(type)) {
            						d.setMobile(xmlPullParser.getText());
            					} else if ("impId".equals(type)) {
            						d.setImpId(xmlPullParser.getText());
            					} else if ("userId".equals(type)) {
            						d.setId(xmlPullParser.getText());
            					} else if ("emailAddress".equals(type)) {
            						d.setEmailAddress(xmlPullParser.getText());
            					} else if ("addressLine1".equals(type)) {
            						d.setAddressLine1(xmlPullParser.getText());
            					} else if ("addressLine2".equals(type)) {
            						d.setAddressLine2(xmlPullParser.getText());
            					} else if ("city".equals(type)) {
            						d.setCity(xmlPullParser.getText());
            					} else if ("state".equals(type)) {
            						d.setState(xmlPullParser.getText());
            					} else if ("zip".equals(type)) {
            						d.setZip(xmlPullParser.getText());
            					} else if ("country".equals(type)) {
            						d.setCountry(xmlPullParser.getText());
            					} else if ("bridgeId".equals(type)) {
            						d.setBridgeId(xmlPullParser.getText());
            					} else if ("roomId".equals(type)) {
            						d.setRoomId(xmlPullParser.getText());
            					} else if ("groupId".equals(type)) {
            						d.setGroupId(xmlPullParser.getText());
            					} else if ("title".equals(type)) {
            						d.setTitle(xmlPullParser.getText());
            					} else if ("yahooId".equals(type)) {
            						d.setYahooId(xmlPullParser.getText());
            					} else if ("location".equals(type)) {
            						d.setLocation(xmlPullParser.getText());
            					} else if ("department".equals(type)) {
            						d.setDepartment(xmlPullParser.getText());
            					} else if ("pager".equals(type)) {
            						d.setPager(xmlPullParser.getText());
            					} else if ("hiranganaFirstName".equals(type)) {
            						d.setHgFirstName(xmlPullParser.getText());
            					} else if ("hiranganaLastName".equals(type)) {
            						d.setHgLastName(xmlPullParser.getText());
            					} else if ("personalPhone".equals(type)) {
            						d.setPersonalNumber(xmlPullParser.getText());
            					}
            				} else if ("pstnAccessNumber".equalsIgnoreCase(stack.peek())) {
                                if (pstnNumber != null) {
                                    if ("description".equals(type)) {
                                        pstnNumber.setDescription(xmlPullParser.getText());
                                    } else if ("number".equals(type)) {
                                        pstnNumber.setNumber(xmlPullParser.getText());
                                    } else if ("locale".equals(type)) {
                                        pstnNumber.setLocale(xmlPullParser.getText());
                                    }
                                }
                            } else if("ciDetails".equalsIgnoreCase(stack.peek())) {
                                // A ciDetails id becomes the contact id only when no userId was
                                // read earlier in this entry.
                                if( "id".equals(type)) {
                                    ciId = xmlPullParser.getText();
                                    if(TextUtils.isEmpty(d.getId())) {
                                        d.setId(ciId);
                                    }
                                } else if("email".equals(type)) {
                                    ciEmail = xmlPullParser.getText();
                                } else if("firstName".equals(type)) {
                                    ciFirstName = xmlPullParser.getText();
                                } else if("lastName".equals(type)) {
                                    ciLastName = xmlPullParser.getText();
                                } else if("displayName".equals(type)) {
                                    // displayName is the only source of the contact's name.
                                    name = xmlPullParser.getText();
                                }                            
                            } else if("phoneNumber".equalsIgnoreCase(stack.peek())) {
                               // Type and value are stored on the same object that was added to
                               // phones, so their order inside phoneNumber does not matter. An
                               // entry that has no value text is never added.
                               if(phone != null)  {
                                   if("type".equals(type)) {
                                       phone.type = xmlPullParser.getText();
                                   } else if("value".equals(type)) {
                                       phone.value = xmlPullParser.getText();
                                       phones.add(phone);
                                   }
                               }

                            }
            			}
            		}
            		break;

            	default:
            		break;
            	}

            	// Get next event
            	eventType = xmlPullParser.next();

            }
    	} catch (Exception e) {
    		error = true;
    		Logger.e(TAG, "parseDirTotalXmlResponse", e);
    	}
    	// The check sits after the try, so the logged exception reaches the caller as
    	// InvalidResponseException.
    	if (error) {
    		throw new InvalidResponseException();
    	} else {
    		// Total stays 0 unless the container was seen and a non-empty count text was read.
    		if (inEnterprise && !TextUtils.isEmpty(totalAvailableRecords)) {
    			total =  Integer.valueOf(totalAvailableRecords);
    		}
    	}
    	return total;
}
    /**
     * Holds one phoneNumber element's type and value while the current entry is parsed.
     */
    private class PhoneEntry {
        String type;
        String value;
    }
}
