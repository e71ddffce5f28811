/*
 * Produces the XML request bodies as strings by hand. open writes the XML declaration and a root
 * element with the XSI namespace, element appends escaped child elements, and close ends the root
 * and returns the text. Each public method builds one resource body from a data object or plain
 * values; none sends anything or keeps state between calls. Child order follows the order of the
 * element calls, so moving a call changes the element order the server receives.
 */
package app.client.xsi.service.request;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocation;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.MobilityData;

import app.xsi.service.ServiceCodes;

/**
 * Builds the XML bodies of the XSI-Actions PUT and POST requests.
 */
public class RequestBodyBuilder {
    private static final String XSI_NAMESPACE = "http://schema.belrito.com/xsi";

    /**
     * The namespace is a default xmlns on the root, so every child written without a prefix
     * belongs to it.
     */
    private static StringBuilder open(String rootTag) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append('<').append(rootTag).append(" xmlns=\"").append(XSI_NAMESPACE).append("\">");
    }

    private static String close(StringBuilder builder, String rootTag) {
        return builder.append("</").append(rootTag).append('>').toString();
    }

    /**
     * The value is escaped with TextUtils.htmlEncode, so A&B is written as A&amp;B; a null value
     * still writes the element, empty, as <startTime></startTime>.
     */
    private static void element(StringBuilder builder, String tag, String value) {
        builder.append('<').append(tag).append('>');
        if (value != null) {
            builder.append(TextUtils.htmlEncode(value));
        }
        builder.append("</").append(tag).append('>');
    }

    /**
     * Booleans are written as the text true or false.
     */
    private static void element(StringBuilder builder, String tag, boolean value) {
        element(builder, tag, Boolean.toString(value));
    }

    /**
     * Body of a BroadWorks Anywhere location. A new location carries its number in the body,
     * an existing one is named by the url and only sends its number when it is changed.
     */
    public String buildLocationBody(BroadWorksAnywhereLocation location, boolean isNew) {
        StringBuilder builder = open("BroadWorksAnywhereLocation");
        // An existing location with no number sends no phoneNumber element, so the number stored
        // on the server is left as it is.
        if (isNew || !TextUtils.isEmpty(location.getTelephoneNumber())) {
            // stripSeparators drops the spaces and dashes, so that example is written as
            // +15550101009.
            element(builder, "phoneNumber", PhoneNumberUtils.stripSeparators(location.getTelephoneNumber())); // as typed or shown: +1 555-010-1009
        }
        if (location.getDescription() != null) {
            element(builder, "description", location.getDescription());
        }
        // These four flags are written for every location, new or not.
        element(builder, "active", location.isActive());
        element(builder, "broadworksCallControl", location.isCallControl());
        element(builder, "useDiversionInhibitor", location.isDiversionInhibitor());
        element(builder, "answerConfirmationRequired", location.isAnswerConfirmation());
        return close(builder, "BroadWorksAnywhereLocation");
    }

    /**
     * Body that creates a reservationless conference in a Meet-Me bridge.
     */
    public String buildRoomBody(String roomName, String startTime) {
        // Element order is title, then conferenceSchedule; buildRoomAccessedBody writes the same
        // schedule without a title.
        StringBuilder builder = open("MeetMeConferencingConference");
        element(builder, "title", roomName);
        appendReservationlessSchedule(builder, startTime);
        return close(builder, "MeetMeConferencingConference");
    }

    /**
     * Body that starts the schedule of a reservationless conference again from the given time.
     */
    public String buildRoomAccessedBody(String startTime) {
        StringBuilder builder = open("MeetMeConferencingConference");
        appendReservationlessSchedule(builder, startTime);
        return close(builder, "MeetMeConferencingConference");
    }

    /**
     * Writes conferenceSchedule, scheduleReservationless and startTime nested in that order; the
     * start time is written as given, escaped, and a null start writes an empty element.
     */
    private static void appendReservationlessSchedule(StringBuilder builder, String startTime) {
        builder.append("<conferenceSchedule><scheduleReservationless>");
        element(builder, "startTime", startTime);
        builder.append("</scheduleReservationless></conferenceSchedule>");
    }

    public String buildAnywhereBody(BroadWorksAnywhereData anywhereData) {
        StringBuilder builder = open("BroadWorksAnywhere");
        element(builder, "alertAllLocationsForClickToDialCalls", anywhereData.isAlertAllLocations());
        return close(builder, "BroadWorksAnywhere");
    }

    /**
     * Body of the BroadWorks Mobility settings in the format of protocol version 20.0 and older
     * (the version the request is sent with); the click-to-dial and group paging alerts came with 20.0.
     */
    public String buildMobilityBody(MobilityData mobilityData, boolean aboveR20) {
        StringBuilder builder = open("BroadWorksMobility");
        element(builder, "active", mobilityData.isActive());
        // A null phonesToRing or mobile number leaves its element out instead of writing it empty.
        if (mobilityData.getPhonesToRing() != null) {
            element(builder, "phonesToRing", mobilityData.getPhonesToRing());
        }
        if (mobilityData.getMobilePhoneNumber() != null) {
            element(builder, "mobilePhoneNumber", mobilityData.getMobilePhoneNumber());
        }
        // The two alert flags are written only when aboveR20 is true, between the numbers and the
        // diversion flag.
        if (aboveR20) {
            element(builder, "alertClickToDialCalls", mobilityData.isAlertClickToDialCalls());
            element(builder, "alertGroupPagingCalls", mobilityData.isAlertGroupPagingCalls());
        }
        element(builder, "enableDiversionInhibitor", mobilityData.isDiversionInhibitor());
        element(builder, "requireAnswerConfirmation", mobilityData.isAnswerConfirmation());
        element(builder, "broadworksCallControl", mobilityData.isCallControl());
        return close(builder, "BroadWorksMobility");
    }

    /**
     * Body of a forwarding, Do Not Disturb, Remote Office or calling line id blocking service.
     */
    public String buildServiceSettingsBody(int serviceId, CallForwardSettings settings) {
        // The root element name comes from ServiceCodes for the id, and close repeats the same
        // name, so opening and closing tags match.
        String rootTag = ServiceCodes.getServiceName(serviceId);
        StringBuilder builder = open(rootTag);
        element(builder, "active", settings.isActive());
        // Ids 201 to 204 carry the number as forwardToPhoneNumber and id 205 as
        // remoteOfficeNumber; an empty number writes neither, and every other id gets only active
        // and the fields below.
        if (serviceId == 201 || serviceId == 202 || serviceId == 203 || serviceId == 204) {
            if (!TextUtils.isEmpty(settings.getForwardNumber())) {
                element(builder, "forwardToPhoneNumber", settings.getForwardNumber());
            }
        } else if (serviceId == 205) {
            if (!TextUtils.isEmpty(settings.getForwardNumber())) {
                element(builder, "remoteOfficeNumber", settings.getForwardNumber());
            }
        }
        // numberOfRings goes only with id 202, as decimal text, and ringSplash only with ids 200
        // and 201. Example: id 201, active, number 1234 gives active, forwardToPhoneNumber and
        // ringSplash, in that order.
        if (serviceId == 202) {
            element(builder, "numberOfRings", Integer.toString(settings.getNumberOfRings()));
        }
        if (serviceId == 200 || serviceId == 201) {
            element(builder, "ringSplash", settings.isRingSplashEnabled());
        }
        return close(builder, rootTag);
    }

    /**
     * Both passwords are escaped like any other value; a null one writes an empty element.
     */
    public String buildPasswordBody(String oldPassword, String newPassword) {
        StringBuilder builder = open("Portal");
        element(builder, "oldPassword", oldPassword);
        element(builder, "newPassword", newPassword);
        return close(builder, "Portal");
    }

    /**
     * Both mobile identity bodies use this root but each carries one flag, so a request changes
     * only that setting.
     */
    public String buildMobileIdentityAlertingBody(boolean enableAlerting) {
        StringBuilder builder = open("BroadWorksMobilityMobileIdentity");
        element(builder, "enableAlerting", enableAlerting);
        return close(builder, "BroadWorksMobilityMobileIdentity");
    }

    public String buildCallingLineIdBody(boolean useMobilityCallingLineId) {
        StringBuilder builder = open("BroadWorksMobilityMobileIdentity");
        element(builder, "useMobilityCallingLineID", useMobilityCallingLineId);
        return close(builder, "BroadWorksMobilityMobileIdentity");
    }
}
