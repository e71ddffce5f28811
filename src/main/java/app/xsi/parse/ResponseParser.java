/*
 * Converts XML response bodies from the call-control server into the app's data objects, with one
 * public method per response type. Every method first calls createParser, which builds a
 * namespace-aware pull parser on the Reader, moves it to the root element, and turns an HTML root
 * or an ErrorInfo root into an exception before any method-specific reading happens. Each method
 * then walks events to the document end. It remembers the name of the element whose text is coming
 * and keeps boolean flags for the container elements it has entered, copying text into locals or
 * into the result. Most methods log a failure and turn a missing container or a failed walk into
 * ClientException; parseCollaborate, parseAuthToken, the mobile identity list, parseDeviceToken
 * and parseConferencePins handle failure differently, as noted at each. The class keeps no state
 * besides the log tag, so each call works on its own parser.
 */
package app.xsi.parse;

import app.log.Logger2;
import app.xsi.service.ServiceCodes;
import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceBridge;
import app.xsi.contact.Contact2;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.TimeFormatException;

import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallIdList;
import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallTrackingData;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.CommandVersion;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ErrorInfo;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.MobilityLocation;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.RoomData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VoiceMessageData;
import com.belrito.android.xsilibrary.core.XsiCommand;
import com.belrito.android.xsilibrary.core.XsiVersion;

import rest.error.ApiException;
import rest.error.ClientException;
import rest.error.XsiErrorException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseParser {
	/**
	 * Tag for this class's log entries; parseDate logs under a literal tag of its own instead.
	 */
	private static final String LOG_TAG = Logger2.ccTagFor(ResponseParser.class);

	/**
	 * Reads one room element and returns the collected fields. The parser must be on the room's
	 * start tag and tagName must be that element's name; reading continues until the matching end
	 * tag. The parser is left on that end tag, so the caller's next call to next() continues after
	 * the room. Text is taken from roomId, roomType and name, and other children are passed over.
	 */
	private RoomData parseRoom(String tagName, XmlPullParser xpp) throws Exception {
		RoomData roomData = new RoomData();
		int eventType = XmlPullParser.START_TAG;
		String currentTagName = tagName;

		// The first pass sees the START_TAG value set above, so it reads no text and only advances
		// the parser.
		do {
			if (eventType == XmlPullParser.TEXT) {
				if ("roomId".equals(currentTagName)) {
					roomData.setRoomId(xpp.getText());
				} else if ("roomType".equals(currentTagName)) {
					roomData.setRoomType(xpp.getText());
				} else if ("name".equals(currentTagName)) {
					roomData.setName(xpp.getText());
				}
			}

			eventType = xpp.next();
			// End tags update the name too, because the loop condition below needs the closing
			// element's name to recognise the room's own end tag.
			if (eventType == XmlPullParser.START_TAG
					|| eventType == XmlPullParser.END_TAG) {
				currentTagName = xpp.getName();
			}

		} while (eventType != XmlPullParser.END_TAG
				|| !currentTagName.equals(tagName));

		return roomData;
	}

	/**
	 * Builds the parser that every public method starts from and checks the root. A null reader, a
	 * factory failure or unreadable input gives ClientException. A root named html in any letter
	 * case gives ApiException, and a root named ErrorInfo gives whatever parseErrorInfo returns.
	 * Otherwise the parser is returned on the root event. Callers that begin with getEventType()
	 * therefore see the root start tag on their first pass, which is how their container flags get
	 * set.
	 */
	private XmlPullParser createParser(Reader response) throws ApiException {
		XmlPullParser parser = null;
		String tagName = null;

		if (response == null) {
			throw new ClientException();
		}

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName() gives the local name without a prefix, so the plain
			// tag strings compared throughout this class also match prefixed elements.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(response);
			parser.next(); // go to 1st tag
			tagName = parser.getName();
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot createXmlPullParser", e);
			throw new ClientException();
		}

		// The html check ignores case, while the ErrorInfo check is exact.
		if ("html".equalsIgnoreCase(tagName)) {
			throw new ApiException();
		} else if ("ErrorInfo".equals(tagName)) {
			// parseErrorInfo reads the rest of the document from the ErrorInfo start tag and
			// returns the exception, which is thrown here.
			throw parseErrorInfo(parser);
		}

		return parser;
	}

	/**
	 * Parses errorInfo XML
	 */
	private ApiException parseErrorInfo(XmlPullParser xpp) {
		// Walks from the current event to the document end and picks up summary and errorCode
		// text. incomplete stays true unless END_DOCUMENT is reached, which is how a walk cut
		// short by an exception is told apart from a complete one.
		String tagName = null, summary = null;
		int eventType = 0, errorCode = 0;
		boolean incomplete = true, isTagError = false;
		try {
			// Starting from the current event rather than calling next() means the ErrorInfo start
			// tag itself sets isTagError on the first pass.
			eventType = xpp.getEventType();
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT) {
					incomplete = false;
					break;
				}
				if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();
					if ("ErrorInfo".equals(tagName)) {
						isTagError = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if ("summary".equals(tagName)) {
						summary = xpp.getText();
					} else if ("errorCode".equals(tagName)) {
						// A non-numeric code throws NumberFormatException, which ends the walk
						// with errorCode still 0 and incomplete still true.
						errorCode = Integer.parseInt(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Clearing the name at each end tag keeps whitespace text between elements
					// from being stored as the value of the element that just closed; most walks
					// below repeat this step.
					tagName = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse error response!", e);
		}

		// A non-empty summary wins even over a failed walk. Example: summary "X" followed by
		// errorCode "abc" stops the walk at the number, but the result is still XsiErrorException
		// with code 0 and summary "X". Without a summary, a cut-off walk gives ClientException and
		// a complete one gives ApiException.
		if (isTagError && !TextUtils.isEmpty(summary)) {
			return new XsiErrorException(new ErrorInfo(errorCode, summary));
		} else if (incomplete) {
			return new ClientException();
		} else {
			return new ApiException();
		}
	}

	/**
	 * Parses an RFC 3339 timestamp into a Date through an Android Time set to UTC; toMillis(true)
	 * asks for the value with the daylight-saving flag ignored.
	 */
	private static Date parseDate(String dateText) {
		Date date = null;
		try {
			Time t = new Time("UTC");
			t.parse3339(dateText);
			date = new Date(t.toMillis(true));
		} catch (TimeFormatException e) {
			Logger2.error("CommonFunction", "date=" + dateText);
			Logger2.error("CommonFunction", e.toString());
			// A malformed timestamp is logged and replaced with the current time, so one bad entry
			// never fails the call log walk that uses this helper.
			date = new Date();
		}

		return date;
	}

	/**
	 * Parses a single voice message and decodes its Base64 content.
	 */
	public VoiceMessageData parseVoiceMessageData(Reader response) throws ApiException {
		// Unlike most methods, a null reader gives null here instead of the ClientException that
		// createParser would throw.
		if (response == null) {
			return null;
		}

		XmlPullParser parser = createParser(response);
		VoiceMessageData messageDataData = new VoiceMessageData();

		try {
			int eventType = parser.getEventType();
			String tagName = null, content = null;
			boolean isVoiceMessageTag = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();

					if ("VoiceMessage".equals(tagName)) {
						isVoiceMessageTag = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text only counts after the VoiceMessage element has started; content is held
					// as text and decoded only once the walk is done.
					if (isVoiceMessageTag) {
						if ("content".equals(tagName)) {
							content = parser.getText();
						} else if ("description".equals(tagName)) {
							messageDataData.setDescription(parser.getText());
						} else if ("mediaType".equals(tagName)) {
							messageDataData.setMediaType(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			// Base64.decode throws IllegalArgumentException on bad input; the catch below logs it
			// and leaves the data unset.
			if (isVoiceMessageTag && content != null) {
				messageDataData.setData(Base64.decode(content,
						Base64.DEFAULT));
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseMessageDataRequest", e);
		}

		// The decoded data is the only success test: a message with a description and media type
		// but no usable content still ends in ClientException.
		if (messageDataData.getData() == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseMessageDataRequest#finished");

		return messageDataData;
	}

	/**
	 * Parses the counts of new and old (urgent) voice messages.
	 */
	public HashMap<String, String> parsePendingVoiceMessages(Reader response) throws ApiException {
		// No container element is required, so any well-formed document yields a map, empty if
		// none of the four count elements appear. Values stay as raw text, and a count whose
		// element is missing has no key at all.
		XmlPullParser parser = createParser(response);
		HashMap<String, String> pendingVoiceMessages = null;

		pendingVoiceMessages = new HashMap<String, String>();

		try {
			int eventType = parser.getEventType();
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("newMessages".equals(tagName)) {
						pendingVoiceMessages.put("newVM", parser.getText());
					} else if ("oldMessages".equals(tagName)) {
						pendingVoiceMessages.put("oldVM", parser.getText());
					} else if ("newUrgentMessages".equals(tagName)) {
						pendingVoiceMessages.put("newUrgentVM", parser.getText());
					} else if ("oldUrgentMessages".equals(tagName)) {
						pendingVoiceMessages.put("oldUrgentVM", parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parsePendingVoiceMessagesResponse", e);
			// A failure midway discards the partly filled map instead of returning it.
			pendingVoiceMessages = null;
		}

		if (pendingVoiceMessages == null) {
			throw new ClientException();
		}

		return pendingVoiceMessages;
	}

	/**
	 * Parses the personal assistant settings.
	 */
	public PresenceSettings parsePersonalAssistanceServices(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		// Any well-formed document gives a result, and settings that never appear keep the
		// defaults of a new PresenceSettings. Only a failed walk ends in ClientException.
		PresenceSettings settings = new PresenceSettings();

		try {
			int eventType = parser.getEventType();
			String tagName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if ("presence".equals(tagName)) {
						settings.setPresence(parser.getText());
					}
					if ("enableExpirationTime".equals(tagName)) {
						// These flags need the exact lowercase text "true", so "TRUE" reads as
						// false here, while most other methods in this class compare ignoring
						// case.
						settings.setExpirationTimeEnabled("true".equals(parser.getText()));
					}
					if ("expirationTime".equals(tagName)) {
						settings.setTime(parser.getText());
					}
					if ("enableTransferToAttendant".equals(tagName)) {
						settings.setTransferToAttendantEnabled("true".equals(parser.getText()));
					}
					if ("attendantNumber".equals(tagName)) {
						settings.setNumber(parser.getText());
					}
					if ("ringSplash".equals(tagName)) {
						settings.setRingSplashEnabled("true".equals(parser.getText()));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parsePersonalAssistanceServicesXmlResponse", e);
			settings = null;
		}

		if (settings == null) {
			throw new ClientException();
		}

		return settings;
	}

	/**
	 * Parses the user profile.
	 */
	public UserProfileData parseUserProfile(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		// Values are gathered into locals and copied into a new UserProfileData only when a
		// Profile element was seen; otherwise data stays null and ClientException follows.
		UserProfileData data = null;

		try {
			int eventType = parser.getEventType();
			String tagName = null, userId = null, firstName = null, lastName = null, number = null, groupId = null, enterprise = null, password = null, extension = null, code = null, national = null, phoneNumber = null;
			String email = null, usersImpServer = null, portalPasswordChange = null, registrations = null;
			boolean isProfile = false, isEnterprise = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("Profile".equals(tagName)) {
						isProfile = true;
					}
					if ("serviceProvider".equals(tagName)) {
						// The enterprise flag comes from an attribute of the serviceProvider start
						// tag, read with no namespace, and changes only when the attribute is
						// present. The element's text becomes the service provider name below.
						String isEnterpriseString = parser.getAttributeValue(null, "isEnterprise");
						if (isEnterpriseString != null) {
							isEnterprise = "true".equalsIgnoreCase(isEnterpriseString);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// isProfile is never cleared, so any matching element after the Profile start,
					// at any depth, overwrites an earlier value.
					if (isProfile) {
						if ("userId".equals(tagName)) {
							userId = parser.getText();
						} else if ("firstName".equals(tagName)) {
							firstName = parser.getText();
						} else if ("lastName".equals(tagName)) {
							lastName = parser.getText();
						} else if ("number".equals(tagName)) {
							number = parser.getText();
						} else if ("groupId".equals(tagName)) {
							groupId = parser.getText();
						} else if ("serviceProvider".equals(tagName)) {
							enterprise = parser.getText();
						} else if ("passwordExpiresDays".equals(tagName)) {
							password = parser.getText();
						} else if ("impId".equals(tagName)) {
							usersImpServer = parser.getText();
						} else if ("emailAddress".equals(tagName)) {
							email = parser.getText();
						} else if ("countryCode".equals(tagName)) {
							code = parser.getText();
						} else if ("nationalPrefix".equals(tagName)) {
							national = parser.getText();
						} else if ("extension".equals(tagName)) {
							extension = parser.getText();
						} else if ("portalPasswordChange".equals(tagName)) {
							portalPasswordChange = parser.getText();
						} else if ("registrations".equals(tagName)) {
							registrations = parser.getText();
						}else if ("fac".equals(tagName)) {
							// The fac element's text is kept in phoneNumber and passed to setFac
							// below.
							phoneNumber = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			if (isProfile) {
				data = new UserProfileData();
				data.setUserId(userId);
				data.setFirstName(firstName);
				data.setLastName(lastName);
				data.setOwnPhoneNumber(number);
				data.setGroupId(groupId);
				data.setServiceProvider(enterprise);
				data.setEnterprise(isEnterprise);
				// passwordExpiresDays is passed on as text; nothing here checks that it is
				// numeric.
				data.setPasswordExpiresDays(password);
				data.setCountryCode(code);
				data.setExtension(extension);
				data.setEmailAddress(email);
				data.setImpId(usersImpServer);
				data.setNationalPrefix(national);
				data.setPortalPasswordChange(portalPasswordChange);
				data.setFac(phoneNumber);
				data.setRegistrations(registrations);
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse Profile", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		return data;
	}

	/**
	 * Parses the active calls; only the last call id found is kept.
	 */
	public CallIdList parseRetrieveAllCalls(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		// The list is created up front so the result is an empty list rather than null when Calls
		// exists but holds no callId.
		CallIdList list = new CallIdList();
		list.setCallIds(new ArrayList<String>());

		try {
			int eventType = parser.getEventType();
			String tagName = null, callId = null;
			boolean isCalls = false, isCall = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("Calls".equals(tagName)) {
						isCalls = true;
					} else if ("call".equals(tagName)) {
						// A call element counts only after Calls has started.
						if (isCalls) {
							isCall = true;
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isCall && ("callId".equals(tagName))) {
						callId = parser.getText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("call".equals(tagName)) {
						isCall = false;
					}
					tagName = null;
				}

				eventType = parser.next();
			}

			// With Calls present the list ends with zero or one id; without Calls the result is
			// null and ClientException follows.
			if (isCalls) {
				if (callId != null) {
					list.getCallIds().add(callId);
				}
			} else {
				list = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseRetreiveAllCallsXmlResponse",
					e);
			list = null;
		}

		if (list == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseRetreiveAllCallsXmlResponse#finished");

		return list;
	}

	/**
	 * Parses the remote party of a call.
	 */
	public CallDetails parseRetrieveCallDetails(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		CallDetails data = new CallDetails();

		try {
			int eventType = parser.getEventType();
			String tagName = null;
			String name = null, number = null, extension = null, numberIEnd = null;
			boolean isCall = false, isRemoteParty = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();

					if ("Call".equals(tagName)) {
						isCall = true;
					} else if ("remoteParty".equals(tagName)) {
						// remoteParty counts only inside a Call element.
						if (isCall) {
							isRemoteParty = true;
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isRemoteParty) {
						if ("name".equals(tagName)) {
							name = parser.getText();
						}

						if ("address".equals(tagName)) {
							numberIEnd = parser.getText();
						}

						if ("userDN".equals(tagName)) {
							number = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// The closing element's own name is read from the parser here, so leaving
					// remoteParty stops later elements named name, address or userDN from
					// overwriting its values.
					if ("remoteParty".equals(parser.getName())) {
						isRemoteParty = false;
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			// A result needs the Call element plus a userDN or an address; the name is optional.
			if (isCall && (number != null || numberIEnd != null)) {
				data.setName(name);
				if (!TextUtils.isEmpty(number)) {
					// userDN is split at semicolons: the first part becomes the number and the
					// second, if any, the extension. Example: "5551234;99" gives number "5551234"
					// and extension "99", while "5551234" gives extension null. An empty or
					// missing userDN falls back to address as the number, with no extension set.
					String[] subnumbers = number.split(";");
					number = subnumbers[0];
					extension = subnumbers.length > 1 ? subnumbers[1] : null;
					data.setNumber(number);
					data.setExtension(extension);
				} else {
					data.setNumber(numberIEnd);
				}
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseRetreiveCallDetailsXmlResponse", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseRetreiveCallDetailsXmlResponse#finished");

		return data;
	}

	/**
	 * Parses the names of the assigned services.
	 */
	public CallSettingsData parseServices(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		CallSettingsData settings = new CallSettingsData();

		try {
			// Every name text after the Services start, at any depth, is listed in order,
			// duplicates included.
			ArrayList<String> serviceNames = new ArrayList<String>();
			int eventType = parser.getEventType();
			String tagName = null;
			boolean isServices = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();

					if ("Services".equals(tagName)) {
						isServices = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isServices) {
						if ("name".equals(tagName)) {
							String serviceName = parser.getText();
							if (serviceName != null) {
								serviceNames.add(serviceName);
								// Names that ServiceCodes maps to a code also mark that feature as
								// supported; unknown names are still listed but set no flag.
								Integer serviceCode = ServiceCodes.getServiceCode(serviceName);
								if (serviceCode != null) {
									settings.setFeatureSupported(serviceCode, true);
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			// Without a Services element the result is null and ClientException follows, even if
			// the walk itself succeeded.
			if (isServices) {
				settings.setServiceNames(serviceNames);
			} else {
				settings = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseServicesXmlResponse", e);
			settings = null;
		}

		if (settings == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseServicesXmlResponse#finished");

		return settings;
	}

	/**
	 * Parses directory entries into contacts and returns the total number of
	 * available records.
	 *
	 * @param contacts ArrayList of Contact2 objects
	 */
	public int parseDirectory(Reader response, ArrayList<Contact2> contacts, DirectoryType subDirectoryType) throws ApiException {
		// The enterprise directory has its own parser with many more fields, so it is handed off
		// before a parser is created here.
		if (DirectoryType.ENTERPRISE.equals(subDirectoryType)) {
			return parseEnterpriseDirectoryEntries(response, contacts);
		}

		// Entries are appended to the caller's list, which is not cleared first. Entries added
		// before a failure stay in that list even though ClientException is thrown.
		XmlPullParser parser = createParser(response);
		Contact2 contact = new Contact2();
		String total = null;
		int eventType = 0;
		boolean isSearch = false, parseFailed = true;

		try {
			eventType = parser.getEventType();
			String tagName = null, name = null;
			boolean isAvailableRecords = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					// The container and entry tag names come from the directory type, so one walk
					// serves every non-enterprise directory.
					if (subDirectoryType.getContainerTag().equals(tagName)) {
						isSearch = true;
					} else if (subDirectoryType.getEntryTag().equals(tagName)) {
						isAvailableRecords = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isSearch) {
						if ("totalAvailableRecords".equals(tagName)) {
							total = parser.getText();
						}
						// isAvailableRecords is not cleared per entry, so name and number text is
						// stored once any entry has started.
						if (isAvailableRecords) {
							if ("name".equals(tagName)) {
								name = parser.getText();
							} else if ("number".equals(tagName)) {
								contact.setNumber(parser.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (isSearch) {
						if (subDirectoryType.getEntryTag().equals(parser.getName())) {
							// At each entry's end tag the contact is completed, with the name used
							// as both first name and display name. A fresh Contact2 and a null
							// name then start the next entry, so entries never share an object or
							// carry a name over.
							contact.setFirstName(name);
							contact.setName(name);
							contact.setDirectoryType(subDirectoryType);
							contacts.add(contact);
							contact = new Contact2();
							name = null;
						}
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			// Reaching this line is the only way to clear parseFailed, so any exception in the
			// walk leads to ClientException below.
			parseFailed = false;
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseDirTotalXmlResponse", e);
		}

		if (parseFailed) {
			throw new ClientException();
		}

		// The return value is read from totalAvailableRecords, not counted from the entries added
		// to the list; without the container or a total it is 0.
		if (isSearch && !TextUtils.isEmpty(total)) {
			return Integer.valueOf(total);
		} else {
			return 0;
		}
	}

	/**
	 * Parses the collaborate bridge info and rooms; returns null if parsing fails.
	 */
	public CollaborateData parseCollaborate(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		// data is created before the walk and does not depend on the Collaborate element, so a
		// response lacking it still returns an empty CollaborateData.
		CollaborateData data = new CollaborateData();

		try {
			int eventType = parser.getEventType();
			String tagName = null;
			boolean isUVS = false, isBridgeInfo = false;
			ArrayList<RoomData> rooms = null;


			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();

					if ("Collaborate".equals(tagName)) {
						isUVS = true;
					} else if (("bridgeInfo".equals(tagName))) {
						if (isUVS) {
							isBridgeInfo = true;
						}
					} else if (("rooms".equals(tagName))) {
						if (isUVS) {
							// The rooms element reuses the isBridgeInfo flag, so bridge fields are
							// also read inside rooms; the room list is created only at this point.
							isBridgeInfo = true;
							rooms = new ArrayList<RoomData>();
						}
					} else if ("room".equals(tagName) && isBridgeInfo) {
						// parseRoom consumes the whole room and leaves the parser on its end tag,
						// so the following next() moves past it and this loop never sees that end
						// tag.
						rooms.add(parseRoom(tagName, parser));
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isBridgeInfo) {
						if ("bridgeID".equals(tagName)) {
							data.setBridgeId(parser.getText());
						} else if ("phonenumber".equals(tagName)) {
							data.setPhoneNumber(parser.getText());
						} else if ("extension".equals(tagName)) {
							data.setExtension(parser.getText());
						} else if ("maxParticipants".equals(tagName)) {
							// A non-numeric maxParticipants throws, and the catch below turns the
							// whole result into null.
							data.setMaxParticipants(Integer.parseInt(parser.getText()));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("bridgeInfo".equals(parser.getName())) {
						isBridgeInfo = false;
					} else if ("rooms".equals(parser.getName())) {
						// The room list is attached only when rooms closes, so a response without
						// a rooms element leaves the rooms unset on the result.
						data.setRooms(rooms);
						isBridgeInfo = false;
					}
					
					tagName = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse UVS data", e);
			data = null;
		}

		return data;
	}

	/**
	 * Reads the version baseline and the patched commands. The expected nesting is Versions, then
	 * commands, which holds a baseline and any number of patchedCommand elements; each has a uri
	 * and version elements carrying a value and feature texts. Example: one patchedCommand with
	 * uri "u" and one version with value "v1" and feature "f" yields the command list
	 * [XsiCommand("u", [CommandVersion("v1", ["f"])])].
	 */
	public XsiVersion parseServerVersion(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		XsiVersion data = null;
		ArrayList<XsiCommand> commands = new ArrayList<XsiCommand>();
		String baseline = null;

		try {
			int eventType = parser.getEventType();
			String tagName = null, uri = null, value = null;
			boolean isVersions = false, isCommands = false, isBaseline = false, isPatchedCommand = false, isVersion = false;
			ArrayList<CommandVersion> versions = null;
			ArrayList<String> features = null;


			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();

					if ("Versions".equals(tagName)) {
						isVersions = true;
					} else if (("commands".equals(tagName))) {
						if (isVersions) {
							isCommands = true;
						}
					} else if (("baseline".equals(tagName))) {
						if (isCommands) {
							isBaseline = true;
						}
					} else if (("patchedCommand".equals(tagName))) {
						if (isCommands) {
							isPatchedCommand = true;
							// Each patchedCommand starts a new version list and each version a new
							// feature list, so entries never share lists.
							versions = new ArrayList<CommandVersion>();
						}
					} else if ("version".equals(tagName)) {
						if (isPatchedCommand) {
							isVersion = true;
							features = new ArrayList<String>();
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if ("baseline".equals(tagName)) {
						if (isBaseline) {
							baseline = parser.getText();
						}
					} else if (("uri".equals(tagName))) {
						if (isPatchedCommand) {
							uri = parser.getText();
						}
					} else if ("value".equals(tagName)) {
						if (isVersion) {
							value = parser.getText();
						}
					} else if ("feature".equals(tagName)) {
						if (isVersion) {
							features.add(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Unlike most walks here, the end-tag branch reads the closing element's own
					// name, which the two checks below need.
					tagName = parser.getName();

					if ("patchedCommand".equals(tagName)) {
						// A command is kept only if it had a uri, and a version only if it had a
						// value. Both fields are cleared after each entry, so a missing uri or
						// value is never borrowed from the previous entry.
						if (uri != null && versions != null) {
							commands.add(new XsiCommand(uri, versions));
						}
						uri = null;
						versions = null;
						isPatchedCommand = false;
					} else if ("version".equals(tagName)) {
						if (value != null) {
							versions.add(new CommandVersion(value, features));
						}
						value = null;
						isVersion = false;
						features = null;
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			// The baseline counts only if Versions, commands and baseline were all entered;
			// otherwise it is dropped. A null baseline is the single failure test below, so
			// commands alone never make a result.
			if (!isVersions || !isCommands || !isBaseline) {
				baseline = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse server version", e);
			baseline = null;
		}

		if (baseline == null) {
			throw new ClientException();
		} else {
			data = new XsiVersion(baseline, commands);
		}

		return data;
	}

	/**
	 * Parses the voice message list.
	 */
	public ArrayList<CallLogRecord> parseVoiceMessages(Reader response) throws ApiException {
		// A null reader gives null here, before createParser could throw.
		if (response == null) {
			return null;
		}

		XmlPullParser parser = createParser(response);
		ArrayList<CallLogRecord> data = new ArrayList<CallLogRecord>();

		try {
			int eventType = parser.getEventType();
			String tagName = null, id = null, name = null, number = null, userid = null;
			// 256 stays the type unless a video or fax element closes inside the message.
			int type = 256;
			Date date = null;
			long duration = -1; // unknown duration
			boolean isMessageInfo = false, isMessageInfoList = false, isVoiceMessaging = false, urgent = false, seen = false, privacy = false, read = false;
			CallLogRecord voiceMessage;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("VoiceMessagingMessages".equals(tagName)) {
						isVoiceMessaging = true;
					} else if ("messageInfoList".equals(tagName)) {
						// Entering the list clears isMessageInfo, so the first messageInfo start
						// has nothing to emit.
						isMessageInfo = false;
						isMessageInfoList = true;
					} else if ("messageInfo".equals(tagName)) {
						// A message is emitted when the next messageInfo starts, because its flags
						// come from closing tags that appear after its text. The message after the
						// last start is emitted after the loop.
						if (isMessageInfo) {
							voiceMessage = new CallLogRecord();
							voiceMessage.setId(id);
							voiceMessage.setTime(date);
							voiceMessage.setName(name);
							voiceMessage.setNumber(number);
							voiceMessage.setType(type);
							voiceMessage.setViewed(read);
							voiceMessage.setDuration(duration);
							voiceMessage.setUserId(userid);
							voiceMessage.setAcknowledged(urgent);
							voiceMessage.setSeen(seen);
							voiceMessage.setPrivateVm(privacy);
							data.add(voiceMessage);
						}
						// All fields go back to their defaults for the message that is starting,
						// so no value carries over between messages.
						id = null;
						date = null;
						name = null;
						number = null;
						userid = null;
						type = 256;
						duration = -1;
						urgent = false;
						seen = false;
						privacy = false;
						read = false;
						isMessageInfo = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isVoiceMessaging && isMessageInfoList) {
						if ("messageId".equals(tagName)) {
							id = parser.getText();
							// Only the part after the last slash is kept. Example: "a/b/123" gives
							// index 4 and id "123". With no slash the index becomes 0 and the id
							// stays whole, as it also does when the slash is the last character
							// and the index equals the length.
							int index = id.lastIndexOf("/");
							index++;
							if (index > 0 && index != id.length()) {
								id = id.substring(index);
							}
						}
						if ("time".equals(tagName)) {
							// The time text is taken as milliseconds since the epoch; non-numeric
							// text throws, and the whole list becomes null.
							date = new Date(Long.parseLong(parser.getText()));
						}
						if ("address".equals(tagName)) {
							// Every "tel:" and "sip:" is removed and the rest is cut at the first
							// "@". Example: "sip:1001@host" becomes "1001".
							number = parser.getText().replace("tel:", "").replace("sip:", "");
							if (number.indexOf("@") != -1) {
								number = number.substring(0, number.indexOf("@"));
							}
						}
						if ("userId".equals(tagName)) {
							userid = parser.getText();
						}
						if ("name".equals(tagName)) {
							name = parser.getText();
						}
						if ("duration".equals(tagName)) {
							duration = Long.parseLong(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// These markers come from end tags, so an element's presence, even when empty,
					// sets the flag and its text is not examined. A closing video gives type 512
					// and a closing fax gives 1024; if both close, whichever closes later sets the
					// type.
					tagName = parser.getName();
					if ("read".equals(tagName)) {
						read = true;
					}
					if ("video".equals(tagName)) {
						type = 512;
					}
					if ("fax".equals(tagName)) {
						type = 1024;
					}
					if ("urgent".equals(tagName)) {
						urgent = true;
					}
					// The urgent marker sets the value passed to setAcknowledged, and the
					// confidential marker sets the value passed to setSeen.
					if ("confidential".equals(tagName)) {
						seen = true;
					}
					if ("privacy".equals(tagName)) {
						privacy = true;
					}
					tagName = null;
				}
				eventType = parser.next();
			}

			if (isVoiceMessaging) {
				// The last message is emitted only if the list was entered and at least one
				// messageInfo started; an empty list is a valid result when the root exists.
				if (isMessageInfoList && isMessageInfo) {
					voiceMessage = new CallLogRecord();
					voiceMessage.setId(id);
					voiceMessage.setTime(date);
					voiceMessage.setName(name);
					voiceMessage.setNumber(number);
					voiceMessage.setType(type);
					voiceMessage.setViewed(read);
					voiceMessage.setDuration(duration);
					voiceMessage.setUserId(userid);
					voiceMessage.setAcknowledged(urgent);
					voiceMessage.setSeen(seen);
					voiceMessage.setPrivateVm(privacy);
					data.add(voiceMessage);
				}
			} else {
				// Without the root element the result is null and ClientException follows.
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseVoiceMessagesRequest", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseVoiceMessagesRequest#finished");

		return data;
	}

	/**
	 * Returns the text of the last token element, matched ignoring case, or null if there is none.
	 * Unlike the other walks, failures are neither logged nor converted: whatever the parser
	 * throws reaches the caller, declared as plain Exception.
	 */
	public String parseAuthToken(Reader httpResult) throws Exception {
		String result = null;
		XmlPullParser parser = createParser(httpResult);

		try {
			int eventType;
			String tagName = null;

			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				} else if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					String value = parser.getText();
					if ("token".equalsIgnoreCase(tagName)) {
						result = value;
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			// The catch passes the original exception through unchanged.
			throw e;
		}

		return result;
	}

	/**
	 * Checks only the root through createParser. It throws for a null reader, unreadable input, an
	 * HTML root or an ErrorInfo root, and returns without reading the rest of the document.
	 */
	public void checkResponse(Reader response) throws ApiException {
		createParser(response);
	}

	/**
	 * Parses a single BroadWorks Anywhere location.
	 */
	public BroadWorksAnywhereLocation parseBroadWorksAnywhereLocation(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		BroadWorksAnywhereLocation data = new BroadWorksAnywhereLocation();

		try {
			int eventType = parser.getEventType();
			String tagName = null, description = null, phoneNumber = null;
			boolean active = false, callControl = false, diversionInhibitor = false, answerConfirmation = false;
			// isCriteria marks the criteria activation subtree, so that the subtree's own fields
			// do not overwrite the location's.
			boolean isLocation = false, isCriteria = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("BroadWorksAnywhereLocation".equals(tagName)) {
						isLocation = true;
					} else if ("criteriaActivation".equals(tagName)) {
						isCriteria = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Fields are read only after the location root starts and outside criteria
					// activation; booleans accept "true" in any case.
					if (isLocation && !isCriteria) {
						if ("description".equals(tagName)) {
							description = parser.getText();
						}
						if ("phoneNumber".equals(tagName)) {
							phoneNumber = parser.getText();
						}
						if ("active".equals(tagName)) {
							active = "true".equalsIgnoreCase(parser.getText());
						}
						if ("broadworksCallControl".equals(tagName)) {
							callControl = "true".equalsIgnoreCase(parser.getText());
						}
						if ("useDiversionInhibitor".equals(tagName)) {
							diversionInhibitor = "true".equalsIgnoreCase(parser.getText());
						}
						if ("answerConfirmationRequired".equals(tagName)) {
							answerConfirmation = "true".equalsIgnoreCase(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();
					// Leaving the criteria subtree, detected by the closing element's own name,
					// lets later location fields be read again.
					if ("criteriaActivation".equals(tagName)) {
						isCriteria = false;
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			if (isLocation) {
				// Description and number are set only when present, so missing ones keep the
				// defaults of the new object.
				if (description != null) {
					data.setDescription(description);
				}
				if (phoneNumber != null) {
					data.setTelephoneNumber(phoneNumber);
				}

				data.setActive(active);
				data.setCallControl(callControl);
				data.setDiversionInhibitor(diversionInhibitor);
				data.setAnswerConfirmation(answerConfirmation);
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "cannot parse BroadWorksAnywhereLoc", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");

		return data;
	}

	/**
	 * Parses the BroadWorks Anywhere settings and locations; the service counts
	 * as enabled when any location is active.
	 */
	public BroadWorksAnywhereData parseBroadWorksAnywhereServices(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		BroadWorksAnywhereData data = new BroadWorksAnywhereData();
		// The list is created first, so the enabled scan after the walk can iterate it even when
		// no location was found.
		data.setLocations(new ArrayList<BroadWorksAnywhereLocation>());

		try {
			int eventType = parser.getEventType();
			String tagName = null, description = null, phoneNumber = null;
			boolean alert = false, active2 = false;
			boolean isServices = false, isLocations = false, isLocation = false, isCriteria = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("BroadWorksAnywhere".equals(tagName)) {
						isServices = true;
					} else if ("locations".equals(tagName)) {
						// Entering the locations list clears isLocation, so its first location
						// start has nothing to emit.
						isLocation = false;
						isLocations = true;
					} else if ("location".equals(tagName)) {
						// Each location start emits the location read before it and resets the
						// fields; the last location is emitted after the loop. Only description,
						// phone number and active are kept for list entries.
						if (isLocation) {
							BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();
							if (description != null) {
								location.setDescription(description);
							}
							if (phoneNumber != null) {
								location.setTelephoneNumber(phoneNumber);
							}

							location.setActive(active2);
							data.getLocations().add(location);
						}
						description = null;
						phoneNumber = null;
						active2 = false;
						isLocation = true;
					} else if ("criteriaActivations".equals(tagName)) {
						isCriteria = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Fields inside criteriaActivations are skipped. The alert-all setting is read
					// anywhere in the root, and location fields only once the locations list has
					// started.
					if (isServices && !isCriteria) {
						if ("alertAllLocationsForClickToDialCalls".equals(tagName)) {
							alert = "true".equalsIgnoreCase(parser.getText());
						}
						if (isLocations) {
							if ("description".equals(tagName)) {
								description = parser.getText();
							}
							if ("phoneNumber".equals(tagName)) {
								phoneNumber = parser.getText();
							}
							if ("active".equals(tagName)) {
								active2 = "true".equalsIgnoreCase(parser.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();
					if ("criteriaActivations".equals(tagName)) {
						isCriteria = false;
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			if (isServices) {
				data.setAlertAllLocations(alert);
				// Emits the final location, since no later location start will.
				if (isLocation) {
					BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();

					if (description != null) {
						location.setDescription(description);
					}

					if (phoneNumber != null) {
						location.setTelephoneNumber(phoneNumber);
					}

					location.setActive(active2);
					data.getLocations().add(location);
				}
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseBroadWorksAnywhereServicesXmlResponse", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		// Example: locations with active false and true give enabled true, and a response with no
		// locations gives false.
		boolean active = false;
		for (BroadWorksAnywhereLocation location : data.getLocations()) {
			if (location.isActive()) {
				active = true;
				break;
			}
		}

		data.setEnabled(active);

		Logger2.debug(LOG_TAG, "parseBroadWorksAnywhereServicesXmlResponse#finished");

		return data;
	}

	/**
	 * Reads the active flag of one of three services chosen by code: 205, 206 and 208 each select
	 * their root element name. A CallSettingsData serves only as a holder: the flag is stored
	 * under the code and read back at the end.
	 */
	public boolean isServiceEnabled(Reader response, int serviceCode) throws ApiException {
		XmlPullParser parser = createParser(response);
		CallSettingsData data = new CallSettingsData();

		String serviceTagName;
		if (serviceCode == 205) {
			serviceTagName = "RemoteOffice";
		} else if (serviceCode == 206) {
			serviceTagName = "BroadWorksAnywhere";
		} else if (serviceCode == 208) {
			serviceTagName = "BroadWorksMobility";
		} else {
			serviceTagName = "Unknown";
		}

		try {
			int eventType = parser.getEventType();
			String tagName = null;
			boolean active = false, isService = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if (serviceTagName.equals(tagName)) {
						isService = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// active is read anywhere after the service element starts; a present service
					// with no active text gives false.
					if (isService) {
						if ("active".equals(tagName)) {
							active = "true".equalsIgnoreCase(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			if (isService) {
				data.setFeatureEnabled(serviceCode, active);
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");

		return data.isFeatureEnabled(serviceCode);
	}

	/**
	 * Parses the mobile identities; parse errors are logged and the entries
	 * read so far are returned.
	 */
	public ArrayList<MobileAlertNumber> parseBroadWorksMobileIdentities(Reader httpResult) throws ApiException {
		XmlPullParser parser = createParser(httpResult);
		ArrayList<MobileAlertNumber> data = new ArrayList<MobileAlertNumber>();

		try {
			int eventType = parser.getEventType();
			// The strings start empty rather than null, so the emptiness test at the end of a list
			// entry works before any text has arrived.
			String tagName = null, mobileNumber = "", identityUri = "";
			boolean isIdentity = false, enableAlerting = false, useMobilityCallingLineID = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					// Handles both a list of mobileIdentity elements and a single identity root;
					// either start enables reading.
					if ("mobileIdentity".equals(tagName) || "BroadWorksMobilityMobileIdentity".equals(tagName)) {
						isIdentity = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isIdentity) {
						if ("mobileNumber".equals(tagName)) {
							mobileNumber = parser.getText();
						} else if ("identityUri".equals(tagName)) {
							identityUri = parser.getText();
						} else if ("enableAlerting".equals(tagName)) {
							// Boolean.parseBoolean accepts "true" in any case and gives false for
							// anything else.
							enableAlerting = Boolean.parseBoolean(parser.getText());
						} else if ("useMobilityCallingLineID".equals(tagName)) {
							useMobilityCallingLineID = Boolean.parseBoolean(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();

					if ("mobileIdentity".equals(tagName)) {
						// A list entry is added only when it has both a number and an identity
						// URI, and only those two values are cleared afterwards.
						if (!TextUtils.isEmpty(mobileNumber) && !TextUtils.isEmpty(identityUri)) {
							data.add(new MobileAlertNumber(mobileNumber, identityUri, enableAlerting));

							mobileNumber = "";
							identityUri = "";
						}
						isIdentity = false;
					} else if ("BroadWorksMobilityMobileIdentity".equals(tagName)) {
						// The single identity root is added without the emptiness test and also
						// carries the calling line ID flag, which list entries do not set.
						MobileAlertNumber identity = new MobileAlertNumber(mobileNumber, identityUri, enableAlerting);
						identity.setUseMobilityCallingLineId(useMobilityCallingLineID);
						data.add(identity);
					}
					tagName = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "cannot parse BroadWorks mobile identities", e);
		}

		return data;
	}

	/**
	 * Reads one mobility identity. Fields count only after its root starts, and without that root
	 * the result is ClientException.
	 */
	public MobilityLocation parseBroadWorksMobilityIdentity(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		MobilityLocation data = new MobilityLocation();

		try {
			int eventType = parser.getEventType();
			String tagName = null, mobileNumber = null;
			boolean active = false, primary = false, broadworksCallControl = false, agentCalls = false, groupPagingCalls = false;
			boolean mobilityCallingLineId = false, diversionInhibitor = false, answerConfirmation = false, isIdentity = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("BroadWorksMobilityMobileIdentity".equals(tagName)) {
						isIdentity = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isIdentity) {
						if ("mobileNumber".equals(tagName)) {
							mobileNumber = parser.getText();
						} else if ("enableAlerting".equals(tagName)) {
							active = "true".equalsIgnoreCase(parser.getText());
						} else if ("primary".equals(tagName)) {
							primary = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertAgentCalls".equals(tagName)) {
							agentCalls = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertGroupPagingCalls".equals(tagName)) {
							groupPagingCalls = "true".equalsIgnoreCase(parser.getText());
						} else if ("useMobilityCallingLineID".equals(tagName)) {
							mobilityCallingLineId = "true".equalsIgnoreCase(parser.getText());
						} else if ("useDiversionInhibitor".equals(tagName)) {
							diversionInhibitor = "true".equalsIgnoreCase(parser.getText());
						} else if ("answerConfirmationRequired".equals(tagName)) {
							answerConfirmation = "true".equalsIgnoreCase(parser.getText());
						} else if ("broadworksCallControl".equals(tagName)) {
							broadworksCallControl = "true".equalsIgnoreCase(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			if (isIdentity) {
				// The number is set only when present, so a missing one keeps the object's
				// default.
				if (mobileNumber != null) {
					data.setMobilePhoneNumber(mobileNumber);
				}

				data.setAlerting(active);
				data.setPrimary(primary);
				data.setAgentCalls(agentCalls);
				data.setGroupPagingCalls(groupPagingCalls);
				data.setMobilityCallingLineId(mobilityCallingLineId);
				data.setDiversionInhibitor(diversionInhibitor);
				data.setAnswerConfirmation(answerConfirmation);
				data.setBroadworksCallControl(broadworksCallControl);
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "cannot parse BroadWorksMobilityMobileIdentity", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		return data;
	}

	/**
	 * Parses the BroadWorks Mobility settings; the tag names depend on the
	 * server version.
	 */
	public MobilityData parseBroadWorksMobility(Reader response, boolean isAbove21) throws ApiException {
		XmlPullParser parser = createParser(response);
		MobilityData data = new MobilityData();

		try {
			int eventType = parser.getEventType();
			String tagName = null, phonesToRing = null, mobileNumber = null, devicesToRingTag, mobileNumberTag, enableAlertingTag, useDiversionInhibitorTag, requireAnswerConfirmationTag;
			boolean active = false, alertAll = false, groupPaging = false, broadworksCallControl = false, callAnchoring = false, diversionInhibitor = false, answerConfirmation = false, isMobility = false, isInMobileNumbersAlertList = false, isCallAnchoring = false;
			ArrayList<String> devicesToRingNumbers = new ArrayList<String>();

			// Picks the five tag names that differ between the two response forms; every other tag
			// is matched the same way in both.
			if (isAbove21) {
				mobileNumberTag = "mobileNumber";
				devicesToRingTag = "devicesToRing";
				enableAlertingTag = "enableAlerting";
				useDiversionInhibitorTag = "useDiversionInhibitor";
				requireAnswerConfirmationTag = "answerConfirmationRequired";
			} else {
				mobileNumberTag = "mobilePhoneNumber";
				devicesToRingTag = "phonesToRing";
				enableAlertingTag = "active";
				useDiversionInhibitorTag = "enableDiversionInhibitor";
				requireAnswerConfirmationTag = "requireAnswerConfirmation";
			}

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					// Either root enables reading the settings.
					if ("BroadWorksMobility".equals(tagName) || "BroadWorksMobilityMobileIdentity".equals(tagName)) {
						isMobility = true;
					}
					if ("mobileNumbersAlertList".equals(tagName)) {
						isInMobileNumbersAlertList = true;
					} else if ("mobileCallAnchoringPolicy".equals(tagName)) {
						isCallAnchoring = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isMobility) {
						if (devicesToRingTag.equals(tagName)) {
							phonesToRing = parser.getText();
						} else if (mobileNumberTag.equals(tagName) && !isInMobileNumbersAlertList) {
							mobileNumber = parser.getText();
						} else if (enableAlertingTag.equals(tagName)) {
							active = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertClickToDialCalls".equals(tagName)) {
							alertAll = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertGroupPagingCalls".equals(tagName)) {
							groupPaging = "true".equalsIgnoreCase(parser.getText());
						} else if ("broadworksCallControl".equals(tagName)) {
							broadworksCallControl = "true".equalsIgnoreCase(parser.getText());
						} else if (useDiversionInhibitorTag.equals(tagName)) {
							diversionInhibitor = "true".equalsIgnoreCase(parser.getText());
						} else if (requireAnswerConfirmationTag.equals(tagName)) {
							answerConfirmation = "true".equalsIgnoreCase(parser.getText());
						} else if (isCallAnchoring && "enableCallAnchoring".equals(tagName)) {
							callAnchoring = "true".equalsIgnoreCase(parser.getText());
						}
					}
					// This check does not depend on the root flag and always matches the literal
					// mobileNumber, so alert list numbers are collected in both tag-name modes and
					// appended in order.
					if (isInMobileNumbersAlertList && "mobileNumber".equals(tagName)) {
						devicesToRingNumbers.add(parser.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();
					if ("mobileNumbersAlertList".equals(tagName)) {
						isInMobileNumbersAlertList = false;
					} else if ("mobileCallAnchoringPolicy".equals(tagName)) {
						isCallAnchoring = false;
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			if (isMobility) {
				if (phonesToRing != null) {
					data.setPhonesToRing(phonesToRing);
				}

				if (null != mobileNumber) {
					data.setMobilePhoneNumber(mobileNumber);
				}

				data.setActive(active);
				data.setAlertClickToDialCalls(alertAll);
				data.setAlertGroupPagingCalls(groupPaging);
				data.setCallControl(broadworksCallControl);
				data.setDiversionInhibitor(diversionInhibitor);
				data.setAnswerConfirmation(answerConfirmation);
				data.setCallAnchoring(callAnchoring);
				data.setMobileNumbersAlertList(devicesToRingNumbers);
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "cannot parse BroadWorksMobility", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		return data;
	}

	/**
	 * Collects the portal's phone numbers, adding each non-empty number when its phoneNumber
	 * element closes. Numbers count only once both the portal root and the phoneNumbers list have
	 * started; without them an empty list is returned, not an exception.
	 */
	public List<String> parseAnywherePortalNumbers(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		// isFinished stays true until the walk completes, so it marks failure, and any exception
		// leads to ClientException below.
		boolean isFinished = true;
		List<String> data = new ArrayList<String>();

		try {
			int eventType = parser.getEventType();
			String tagName = null, number = null;
			boolean isPortal = false, isNumbers = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("BroadWorksAnywherePortal".equals(tagName)) {
						isPortal = true;
					} else if ("phoneNumbers".equals(tagName)) {
						isNumbers = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isPortal && isNumbers) {
						if ("phoneNumber".equals(tagName)) {
							number = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (isPortal && isNumbers) {
						tagName = parser.getName();
						if ("phoneNumber".equals(tagName)) {
							// The number is cleared after use, so an empty phoneNumber element
							// that follows does not add it again.
							if (!TextUtils.isEmpty(number)) {
								data.add(number);
								number = null;
							}
						}
					}
					tagName = null;
				}

				eventType = parser.next();
			}

			isFinished = false;
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
		}

		if (isFinished) {
			throw new ClientException();
		}

		return data;
	}

	/**
	 * Parses the forwarding or remote office settings of the given feature.
	 */
	public CallForwardSettings parseForwardingServices(Reader response, int featureCode) throws ApiException {
		XmlPullParser parser = createParser(response);
		CallForwardSettings data = null;

		// The root element to look for is the service name that ServiceCodes gives for the feature
		// code.
		String tagName = ServiceCodes.getServiceName(featureCode);
		try {
			int eventType = parser.getEventType();
			boolean isService = false, active = false, ringSplash = false;
			// 3 stays the ring count unless code 202 supplies numberOfRings.
			int ringsCount = 3;
			String phoneNumber = null, tag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if (tagName.equals(tag)) {
						isService = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isService) {
						if ("forwardToPhoneNumber".equals(tag)) {
							// Which element holds the target number depends on the code:
							// forwardToPhoneNumber for 201 to 204 and remoteOfficeNumber for 205.
							// For other codes the number stays null.
							if (featureCode == 201 || featureCode == 202
									|| featureCode == 203
									|| featureCode == 204) {
								phoneNumber = parser.getText();
							}
						} else if ("remoteOfficeNumber".equals(tag)) {
							if (featureCode == 205) {
								phoneNumber = parser.getText();
							}
						} else if ("numberOfRings".equals(tag)) {
							// Example: with code 202 and numberOfRings text "5" the count is 5;
							// with code 201 the same element is ignored and the count stays 3.
							// Non-numeric text throws, and the result becomes ClientException.
							if (featureCode == 202) {
								ringsCount = Integer.parseInt(parser.getText());
							}
						} else if ("active".equals(tag)) {
							active = "true".equalsIgnoreCase(parser.getText());
						} else if ("ringSplash".equals(tag)) {
							ringSplash = "true".equalsIgnoreCase(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tag = null;
				}

				eventType = parser.next();
			}

			// Settings are built only when the service element was found; otherwise data stays
			// null and ClientException follows.
			if (isService) {
				data = new CallForwardSettings(active, phoneNumber, ringSplash, ringsCount);
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseServicesXmlResponse", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseServicesXmlResponse#finished");

		return data;
	}

	/**
	 * Parses the received, placed and missed call logs and sorts them.
	 */
	public CallLogs parseCallLog(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		CallLogs data = new CallLogs();

		try {
			int eventType = parser.getEventType(), type = -1;
			String tag = null;
			boolean isLog = false, isEntry = false;
			// One record object is filled per entry and replaced at each entry's end tag.
			CallLogRecord callLogRecord = new CallLogRecord();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if ("CallLogs".equals(tag) || "EnhancedCallLogs".equals(tag)) {
						isLog = true;

					} else if ("received".equals(tag)) {
						// The section start sets the type given to every entry closed inside it:
						// 64 for received, 128 for placed and 32 for missed. An entry before any
						// section keeps -1.
						type = 64;
						isEntry = false;

					} else if ("placed".equals(tag)) {
						type = 128;
						isEntry = false;

					} else if ("missed".equals(tag)) {
						type = 32;
						isEntry = false;

					} else if ("callLogsEntry".equals(tag) || "enhancedCallLogsExtendedEntry".equals(tag)) {
						// Both the plain and the extended entry forms are accepted, and the record
						// notes which one it came from.
						callLogRecord.setEnhanced("enhancedCallLogsExtendedEntry".equals(tag));
						isEntry = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isLog && isEntry) {
						// Paired names such as name and callingPresentationName feed the same
						// setter, covering both entry forms.
						if ("name".equals(tag) || "callingPresentationName".equals(tag)) {
							callLogRecord.setName(parser.getText());
						} else if ("phoneNumber".equals(tag) || "callingPresentationNumber".equals(tag)) {
							callLogRecord.setNumber(parser.getText());
						} else if ("time".equals(tag)) {
							// The time text goes through parseDate, so a malformed value becomes
							// the current time instead of a failure.
							callLogRecord.setTime(parseDate(parser.getText()));
						} else if ("callLogId".equals(tag)) {
							callLogRecord.setId(parser.getText());
						} else if ("subscriberType".equals(tag)) {
							callLogRecord.setSubscriberType(parser.getText());
						} else if ("dialedNumber".equals(tag)) {
							callLogRecord.setDialedNumber(parser.getText());
						} else if ("calledNumber".equals(tag)) {
							callLogRecord.setCalledNumber(parser.getText());
						} else if ("calledDirectoryName".equals(tag)) {
							callLogRecord.setCalledDirectoryName(parser.getText());
						} else if ("calledGroupId".equals(tag)) {
							callLogRecord.setCalledGroupId(parser.getText());
						} else if ("connectedNumber".equals(tag)) {
							callLogRecord.setConnectedNumber(parser.getText());
						} else if ("connectedName".equals(tag)) {
							callLogRecord.setConnectedName(parser.getText());
						} else if ("basicCallType".equals(tag)) {
							callLogRecord.setBasicCallType(parser.getText());
						} else if ("startTime".equals(tag)) {
							// The three call times are parsed as longs; non-numeric text throws,
							// and the whole result becomes ClientException.
							callLogRecord.setStartTime(Long.parseLong(parser.getText()));
						} else if ("answerTime".equals(tag)) {
							callLogRecord.setAnswerTime(Long.parseLong(parser.getText()));
						} else if ("releaseTime".equals(tag)) {
							callLogRecord.setReleaseTime(Long.parseLong(parser.getText()));
						} else if ("securityClassification".equals(tag)) {
							callLogRecord.setSecurityClassification(parser.getText());
						} else if ("redirectingNumber".equals(tag)) {
							callLogRecord.setRedirectingNumber(parser.getText());
						} else if ("redirectingName".equals(tag)) {
							callLogRecord.setRedirectingName(parser.getText());
						} else if ("redirectingReason".equals(tag)) {
							callLogRecord.setRedirectingReason(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tag = parser.getName();

					if (isLog) {
						if ("callLogsEntry".equals(tag) || "enhancedCallLogsExtendedEntry".equals(tag)) {
							// The section's type is set only when the entry closes; then the
							// record is stored and a new one started.
							callLogRecord.setType(type);
							data.addCallLog(callLogRecord);
							callLogRecord = new CallLogRecord();
						}
					}

					tag = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseCallLogXmlResponse", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		// Sorting happens only after a successful walk, in the order that CallLogs defines.
		data.sortCallLogs();
		return data;
	}

	/**
	 * Returns the recording mode text as received, with no check of its value. It needs the
	 * CallRecording root and a recordingMode element with text, or ClientException follows.
	 */
	public String parseCallRecordingMode(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		String data = null;

		try {
			int eventType = parser.getEventType();
			String tagName = null, mode = null;
			boolean isCallR = false, isMode = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("CallRecording".equals(tagName)) {
						isCallR = true;
					} else if ("recordingMode".equals(tagName)) {
						isMode = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isCallR) {
						if ("recordingMode".equals(tagName)) {
							mode = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			if (isCallR && isMode) {
				data = mode;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse call recording", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseCallRecordingServicesXmlResponse#finished");

		return data;
	}

	/**
	 * Returns the text of the imrn element, the last one if there are several; a missing element
	 * or missing text ends in ClientException.
	 */
	public String parseCallSessionImrn(Reader response) throws ApiException {
		String result = null;
		XmlPullParser parser = createParser(response);

		try {
			int eventType = parser.getEventType();
			String tagName = null;
			boolean isImrn = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("imrn".equals(tagName)) {
						isImrn = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isImrn) {
						if ("imrn".equals(tagName)) {
							result = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			// The ClientException thrown here is caught just below, logged and replaced by a new
			// ClientException, so every failure path is logged.
			if (!isImrn || result == null) {
				throw new ClientException();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse call session response!", e);
			throw new ClientException();
		}

		return result;
	}

	/**
	 * Returns the call id and external tracking id found inside CallStartInfo. Only the root is
	 * required, so either id may be null if its element is absent.
	 */
	public CallTrackingData parseCallStartInfo(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);

		try {
			int eventType = parser.getEventType();
			String tagName = null, callId = null, externalTrackingId = null;
			boolean isCallStartInfo = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("CallStartInfo".equals(tagName)) {
						isCallStartInfo = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isCallStartInfo) {
						if ("callId".equals(tagName)) {
							callId = parser.getText();
						} else if ("externalTrackingId".equals(tagName)) {
							externalTrackingId = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			// As in parseCallSessionImrn, this exception is caught below, logged and rethrown as a
			// fresh ClientException.
			if (!isCallStartInfo) {
				throw new ClientException();
			}

			return new CallTrackingData(callId, externalTrackingId);
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse call start response!", e);
			throw new ClientException();
		}
	}

	/**
	 * Reads the active flag of calling line ID delivery blocking; the CallSettingsData only holds
	 * it under code 223 between the walk and the return. Without the root element the result is
	 * ClientException.
	 */
	public boolean parseCallingLineIdBlocking(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		CallSettingsData data = new CallSettingsData();

		try {
			int eventType = parser.getEventType();
			String tagName = null;
			boolean active = false, isBlocking = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("CallingLineIDDeliveryBlocking".equals(tagName)) {
						isBlocking = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isBlocking) {
						if ("active".equals(tagName)) {
							active = "true".equalsIgnoreCase(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			if (isBlocking) {
				data.setFeatureEnabled(223, active);
			} else {
				data = null;
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");

		return data.isFeatureEnabled(223);
	}

	/**
	 * Parses enterprise directory entries into contacts and returns the total
	 * number of available records.
	 *
	 * @param contacts ArrayList of Contact2 objects
	 */
	public int parseEnterpriseDirectory(Reader response, ArrayList<Contact2> contacts) throws ApiException {
		// Gives the same result as parseDirectory called with the enterprise type.
		return parseEnterpriseDirectoryEntries(response, contacts);
	}

	/**
	 * Builds a reservationless Conference from the conference info response. The id and pins come
	 * from the XML, while the name, bridge and start time come from the caller's arguments, and
	 * the conference is marked active. Every failure, including a missing root, is logged and
	 * becomes ClientException.
	 */
	public Conference parseReservationlessConference(String myRoomName, ConferenceBridge bridge, Reader responce, String startTime) throws ApiException {
		XmlPullParser parser = createParser(responce);
		Conference conferenceData = null;

		try {
			int eventType = parser.getEventType();
			String tagName = null, conferenceId = null, moderatorPin = null, securityPin = null;
			boolean isConference = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("MeetMeConferencingConferenceInfo".equals(tagName)) {
						isConference = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isConference) {
						if ("conferenceId".equals(tagName)) {
							conferenceId = parser.getText();
						} else if ("moderatorPin".equals(tagName)) {
							moderatorPin = parser.getText();
						} else if ("securityPin".equals(tagName)) {
							securityPin = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				eventType = parser.next();
			}

			if (!isConference) {
				throw new ClientException();
			}

			// The URI is built from the bridge URI. Example: bridge URI "b" and id "7" give
			// "b/conference/7".
			String conferenceType = "Reservationless", conferenceUri = bridge.getBridgeUri() + "/conference/" + conferenceId;
			conferenceData = new Conference(bridge, conferenceId, myRoomName, conferenceType, true, startTime, conferenceUri);
			conferenceData.setModeratorPin(moderatorPin);
			conferenceData.setSecurityPin(securityPin);

		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse call session response!", e);
			throw new ClientException();
		}

		return conferenceData;
	}

	/**
	 * Returns the text of the last token element, or null if there is none. Once createParser
	 * succeeds nothing is thrown, and a failure midway returns whatever token was read so far.
	 */
	public String parseDeviceToken(Reader response) throws ApiException {
		String deviceToken = null;
		XmlPullParser parser = createParser(response);

		try {
			int eventType = parser.getEventType();
			String tagName = null;
			boolean isToken = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					// isToken is true only between a token start tag and the next tag event, so
					// text elsewhere, such as whitespace after the closing tag, is never taken.
					isToken = "token".equals(tagName);
				} else if (eventType == XmlPullParser.TEXT && isToken) {
					deviceToken = parser.getText();
				} else if (eventType == XmlPullParser.END_TAG) {
					isToken = false;
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse device token", e);
		}

		Logger2.debug(LOG_TAG, "parseDeviceTokenXmlResponse#finished");

		return deviceToken;
	}

	/**
	 * Walks with nested loops instead of a flat event switch. The outer loop runs until the
	 * AccessDevices end tag. Each start tag it reaches begins a new AccessDevice, which the inner
	 * loop fills until the accessDevice end tag, so the root's direct children are expected to be
	 * accessDevice elements. Failures are logged and become ClientException.
	 */
	public ArrayList<AccessDevice> parseAccessDevices(Reader response) throws ApiException {
		ArrayList<AccessDevice> data = new ArrayList<AccessDevice>();
		XmlPullParser parser = createParser(response);

		try {
			int eventType = parser.getEventType();
			String tagName = parser.getName();

			// The outer loop advances before checking, so the root start tag the parser is on at
			// entry never starts a device.
			while (eventType != XmlPullParser.END_TAG || !"AccessDevices".equals(tagName)) {
				eventType = parser.next();
				tagName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {

					// read one device up to its closing accessDevice tag
					AccessDevice addDevice = new AccessDevice();
					while (eventType != XmlPullParser.END_TAG || !"accessDevice".equals(tagName)) {
						if ("deviceName".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							// For each known child, the parser steps to its text, stores it and
							// steps onto the closing tag; an empty element gives no TEXT event and
							// leaves the field unset. These calls do not update the local
							// eventType, so the next() at the bottom of the loop refreshes it.
							if (parser.next() == XmlPullParser.TEXT) {
								addDevice.setDeviceName(parser.getText());
								parser.next();
							}
						} else if ("deviceLevel".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								addDevice.setDeviceLevel(parser.getText());
								parser.next();
							}
						} else if ("deviceType".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								addDevice.setDeviceType(parser.getText());
								parser.next();
							}
						} else if ("endpointType".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								addDevice.setEndpointType(parser.getText());
								parser.next();
							}
						} else if ("deviceLinePort".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								addDevice.setDeviceLinePort(parser.getText());
								parser.next();
							}
						} else if ("deviceTypeUrl".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								addDevice.setDeviceTypeUrl(parser.getText());
								parser.next();
							}
						}else if ("deviceUserNamePassword".equals(tagName) && eventType == XmlPullParser.START_TAG) {
							// The credentials element has its own loop, reading userName and
							// password until its end tag; the bottom next() then moves past it.
							while (eventType != XmlPullParser.END_TAG || !"deviceUserNamePassword".equals(tagName)) {
								eventType = parser.next();
								tagName = parser.getName();
								if("userName".equals(tagName) && eventType == XmlPullParser.START_TAG){
									eventType = parser.next();
									if(eventType == XmlPullParser.TEXT){
										addDevice.setUserName(parser.getText());
										eventType = parser.next();										
									}
								}else if("password".equals(tagName) && eventType == XmlPullParser.START_TAG){
									eventType = parser.next();
									if(eventType == XmlPullParser.TEXT){
										addDevice.setPassword(parser.getText());
										eventType = parser.next();										
									}
								}
							}
						}
						eventType = parser.next();
						tagName = parser.getName();
					}
					// The device is added once its end tag is reached, whatever fields were found.
					data.add(addDevice);
				}
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse device response!", e);
			data = null;
		}

		if (data == null) {
			throw new ClientException();
		}

		return data;
	}

	/**
	 * Works like parseDirectory, but with the enterprise container and entry tags and many more
	 * contact fields. Entries are appended to the caller's list as each entry closes. The return
	 * value is the totalAvailableRecords text as a number, or 0 without the container or a total.
	 */
	public int parseEnterpriseDirectoryEntries(Reader response, ArrayList<Contact2> contacts) throws ApiException {
		XmlPullParser parser = createParser(response);
		Contact2 contact = new Contact2();
		String total = null;
		int eventType = 0;
		boolean isSearch = false, parseFailed = true;

		try {
			eventType = parser.getEventType();
			String tagName = null, firstName = null, lastName = null;
			boolean isAvailableRecords = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();

					if (DirectoryType.ENTERPRISE.getContainerTag().equals(tagName)) {
						isSearch = true;
					} else if (DirectoryType.ENTERPRISE.getEntryTag().equals(tagName)) {
						isAvailableRecords = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isSearch) {
						if ("totalAvailableRecords".equals(tagName)) {
							total = parser.getText();
						}

						// Most fields go straight to the current contact; first and last name are
						// held in locals and applied when the entry closes.
						if (isAvailableRecords) {
							if ("firstName".equals(tagName)) {
								firstName = parser.getText();
							} else if ("lastName".equals(tagName)) {
								lastName = parser.getText();
							} else if ("number".equals(tagName)) {
								contact.setNumber(parser.getText());
							} else if ("extension".equals(tagName)) {
								contact.setExtension(parser.getText());
							} else if ("mobile".equals(tagName)) {
								contact.setMobile(parser.getText());
							} else if ("impId".equals(tagName)) {
								contact.setImpId(parser.getText());
							} else if ("userId".equals(tagName)) {
								contact.setId(parser.getText());
							} else if ("emailAddress".equals(tagName)) {
								contact.setEmailAddress(parser.getText());
							} else if ("addressLine1".equals(tagName)) {
								contact.setAddressLine1(parser.getText());
							} else if ("addressLine2".equals(tagName)) {
								contact.setAddressLine2(parser.getText());
							} else if ("city".equals(tagName)) {
								contact.setCity(parser.getText());
							} else if ("state".equals(tagName)) {
								contact.setState(parser.getText());
							} else if ("zip".equals(tagName)) {
								contact.setZip(parser.getText());
							} else if ("country".equals(tagName)) {
								contact.setCountry(parser.getText());
							} else if ("bridgeId".equals(tagName)) {
								contact.setBridgeId(parser.getText());
							} else if ("roomId".equals(tagName)) {
								contact.setRoomId(parser.getText());
							} else if ("groupId".equals(tagName)) {
								contact.setGroupId(parser.getText());
							} else if ("title".equals(tagName)) {
								contact.setTitle(parser.getText());
							} else if ("yahooId".equals(tagName)) {
								contact.setYahooId(parser.getText());
							} else if ("location".equals(tagName)) {
								contact.setLocation(parser.getText());
							} else if ("department".equals(tagName)) {
								contact.setDepartment(parser.getText());
							} else if ("pager".equals(tagName)) {
								contact.setPager(parser.getText());
							} else if ("hiranganaFirstName".equals(tagName)) {
								contact.setHgFirstName(parser.getText());
							} else if ("hiranganaLastName".equals(tagName)) {
								contact.setHgLastName(parser.getText());
							} else if ("personalPhone".equals(tagName)) {
								contact.setPersonalNumber(parser.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (isSearch) {
						if (DirectoryType.ENTERPRISE.getEntryTag().equals(parser.getName())) {
							// The finished contact is stored and a new one begun, with both names
							// cleared so an entry lacking them gets null rather than the previous
							// entry's names.
							contact.setFirstName(firstName);
							contact.setLastName(lastName);
							contact.setDirectoryType(DirectoryType.ENTERPRISE);
							contacts.add(contact);
							contact = new Contact2();
							firstName = null;
							lastName = null;
						}
					}

					tagName = null;
				}

				eventType = parser.next();
			}

			parseFailed = false;
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "parseDirTotalXmlResponse", e);
		}

		if (parseFailed) {
			throw new ClientException();
		}

		if (isSearch && !TextUtils.isEmpty(total)) {
			return Integer.valueOf(total);
		} else {
			return 0;
		}
	}

	/**
	 * Parses the feature access codes; throws if none were found.
	 */
	public FeatureAccessCodes parseFeatureAccessCodes(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		ArrayList<FeatureAccessCode> facs = new ArrayList<FeatureAccessCode>();

		try {
			int eventType = parser.getEventType();
			String tagName = null, name = "", code = "";
			boolean isFac = false, isFacEntry = false, isCodeName = false, isCode = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("FAC".equals(tagName)) {
						isFacEntry = false;
						isFac = true;
					} else if ("featureAccessCode".equals(tagName)) {
						isFacEntry = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text counts only inside a featureAccessCode entry after the FAC root has
					// started.
					if (isFac && isFacEntry) {
						if ("codeName".equals(tagName)) {
							name = parser.getText();
							isCodeName = true;
						} else if ("code".equals(tagName)) {
							// A code is taken only after its codeName was read, so a code that
							// comes first in an entry is ignored.
							if (isCodeName) {
								code = parser.getText();
								isCode = true;
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = null;
				}

				// This check runs after every event. Once an entry has both a name and a code, the
				// pair is added and the flags cleared, so further text in the same entry is
				// ignored until the next featureAccessCode starts. Example: codeName "N" followed
				// by code "*1" adds FeatureAccessCode("N", "*1").
				if (isFac && isFacEntry && isCodeName && isCode) {
					facs.add(new FeatureAccessCode(name, code));
					isFacEntry = false;
					isCodeName = false;
					isCode = false;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG, "Cannot parse FACs", e);
			// Clearing the list on failure means partial results are never returned; an empty
			// list, whether from a failure or from no codes, gives ClientException.
			facs.clear();
		}

		if (facs.isEmpty()) {
			throw new ClientException();
		}

		Logger2.debug(LOG_TAG, "parseFACXmlResponse#finished");

		return new FeatureAccessCodes(facs);
	}
	
	/**
	 * Lists the user's conference bridges. Each userBridge start clears the fields, and each
	 * userBridge end adds a ConferenceBridge built from them. Without the root the result is an
	 * empty list, and only a failed walk gives ClientException.
	 */
	public ArrayList<ConferenceBridge> parseMeetMeBridges(Reader response) throws ApiException {
		XmlPullParser parser = createParser(response);
		boolean parseFailed = false;
		ArrayList<ConferenceBridge> parsedData = new ArrayList<ConferenceBridge>();


		try {
			int eventType = parser.getEventType();
			String tagName = null, name = null, phoneNumber = null, extension = null, bridgeUri = null, bridgeId = null;
			boolean activeBridge = false, isUserBridges = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("MeetMeConferencingUserBridges".equals(tagName)) {
						isUserBridges = true;
					} else if ("userBridge".equals(tagName)) {
						name = null;
						phoneNumber = null;
						extension = null;
						bridgeId = null;
						bridgeUri = null;
						activeBridge = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isUserBridges) {
						if ("bridgeId".equals(tagName)) {
							bridgeId = parser.getText();
						} else if ("name".equals(tagName)) {
							name = parser.getText();
						} else if ("phoneNumber".equals(tagName)) {
							phoneNumber = parser.getText();
						} else if ("extension".equals(tagName)) {
							extension = parser.getText();
						} else if ("bridgeUri".equals(tagName)) {
							bridgeUri = parser.getText();
						} else if ("isActive".equals(tagName)) {
							// Boolean.parseBoolean gives true for "true" in any case and false for
							// anything else.
							activeBridge = Boolean.parseBoolean(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();
					if (isUserBridges) {
						if ("userBridge".equals(tagName)) {
							ConferenceBridge conferenceBridge = new ConferenceBridge(bridgeId, name, phoneNumber, extension, bridgeUri, activeBridge);
							parsedData.add(conferenceBridge);
						} 
					}

					tagName = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			parseFailed = true;
			Logger2.errorWithCause(LOG_TAG,"parseMeetMeConferenceBridgeData", e);
		}

		if(parseFailed){
			throw new ClientException();
		}
		
		return parsedData;
	}

	/**
	 * Lists the conferences of one bridge in the same way, one Conference per userConference
	 * element. bridgeData is attached to each, and the start time is kept as the text received.
	 */
	public ArrayList<Conference> parseMeetMeConferences(Reader response, ConferenceBridge bridgeData) throws ApiException {
		XmlPullParser parser = createParser(response);
		boolean parseFailed = false;
		ArrayList<Conference> parsedData = new ArrayList<Conference>();

		try {
			int eventType = parser.getEventType();
			String tagName = null, conferenceId = null, title = null, type = null, conferenceUri = null, startTime = null;
			boolean isUserConferences = false, activeConference = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("MeetMeConferencingUserConferences".equals(tagName)) {
						isUserConferences = true;
					} else if ("userConference".equals(tagName)) {
						conferenceId = null;
						title = null;
						type = null;
						startTime = null;
						conferenceUri = null;
						activeConference = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isUserConferences) {
						if ("conferenceId".equals(tagName)) {
							conferenceId = parser.getText();
						} else if ("title".equals(tagName)) {
							title = parser.getText();
						} else if ("type".equals(tagName)) {
							type = parser.getText();
						} else if ("startTime".equals(tagName)) {
							startTime = parser.getText();
						} else if ("conferenceUri".equals(tagName)) {
							conferenceUri = parser.getText();
						} else if ("isActive".equals(tagName)) {
							activeConference = Boolean.parseBoolean(parser.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();
					if (isUserConferences) {
						if ("userConference".equals(tagName)) {
							Conference conference = new Conference(bridgeData, conferenceId, title, type, activeConference, startTime, conferenceUri);
							parsedData.add(conference);
						}
					}

					tagName = null;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			parseFailed = true;
			Logger2.errorWithCause(LOG_TAG,"parseMeetMeConferenceBridgeData", e);
		}
		
		if(parseFailed){
			throw new ClientException();
		}
 
		return parsedData;
	}
	
	/**
	 * Copies the moderator and security pins into the given Conference when the conference element
	 * closes. Nothing is thrown: even the exceptions from createParser for a null reader or an
	 * error root are caught here and only logged. The caller therefore cannot tell a failure from
	 * a response without pins.
	 */
	public void parseConferencePins(Reader response, Conference parsedData) {
		try {
			XmlPullParser parser = createParser(response);
			boolean isConference = false;
			int eventType = parser.getEventType();
			String tagName = null, moderatorPin = null, securityPin = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = parser.getName();
					if ("MeetMeConferencingConference".equals(tagName)) {
						isConference = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isConference) {
						if ("moderatorPin".equals(tagName)) {
							moderatorPin = parser.getText();
						} else if ("securityPin".equals(tagName)) {
							securityPin = parser.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tagName = parser.getName();
					if (isConference) {
						if ("MeetMeConferencingConference".equals(tagName)) {
							// Both pins are set even when their elements were missing, in which
							// case null replaces any earlier value.
							parsedData.setModeratorPin(moderatorPin);
							parsedData.setSecurityPin(securityPin);
						}
					}
	
					tagName = null;
				}
	
				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(LOG_TAG,"parseMeetMeConferenceBridgeData", e);
		}
	}

}
