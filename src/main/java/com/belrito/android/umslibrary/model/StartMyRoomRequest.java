/*
 * Gson-mapped payload pairing a conference id, written under the JSON key conference_id, with a
 * nested Profile for the user. Profile's fields carry no annotations, so Gson uses their Java
 * names, such as productUserId and isOwner. The no-arg Profile leaves its strings null and isOwner
 * false.
 */
package com.belrito.android.umslibrary.model;

import com.google.gson.annotations.SerializedName;

public class StartMyRoomRequest {

    @SerializedName("conference_id")
    private String conferenceId;
    private Profile profile;


    public StartMyRoomRequest(String conference_id, Profile profile) {

        this.conferenceId = conference_id;
        this.profile = profile;
    }

    public static class Profile {
        private String name;
        private String productUserId;
        private String jid;
        private boolean isOwner;
        private String locale;

        public Profile(String name, String producUId, String jid,boolean isOwner, String locale){
            this.name = name;
            this.productUserId =producUId;
            this.jid =jid;
            this.isOwner =isOwner;
            this.locale = locale;
        }

        public Profile(){

        }
    }
}
