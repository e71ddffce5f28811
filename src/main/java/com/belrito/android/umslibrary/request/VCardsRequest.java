package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * POJO class used to set the body for the vCards request
 */
public class VCardsRequest {

    /**
     * The caller's list is stored by reference, not copied. Each VCard pairs a jid with a ts
     * string.
     */
    private List<VCard> vcards;

    public List<VCard> getVcards() {
        return vcards;
    }

    public void setVcards(final List<VCard> vcards) {
        this.vcards = vcards;
    }

    /**
     * Inner class which acts as specific part of the body of the vCards
     * request
     */
    public static class VCard {

        private String jid;

        private String ts;

        public String getJid() {
            return jid;
        }

        public String getTs() {
            return ts;
        }

        public void setJid(final String jid) {
            this.jid = jid;
        }

        public void setTs(final String ts) {
            this.ts = ts;
        }

    }

}
