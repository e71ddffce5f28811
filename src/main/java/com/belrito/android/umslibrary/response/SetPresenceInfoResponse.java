package com.belrito.android.umslibrary.response;

/**
 * Reply to a presence change: carries the aggregated presence like {@link PresenceInfoResponse}.
 */
public class SetPresenceInfoResponse extends PresenceInfoResponse {
}
