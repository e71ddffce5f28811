/*
 * Holds two flags read from a server's authentication challenge header, bearer support and
 * BroadWorks SSO support; both stay false until set.
 */
package app.xsi.url;

public class AuthChallenge {
        private boolean bearer;
        private boolean broadWorksSso;

        public boolean isBearer() {
            return bearer;
        }

        public boolean isSsoEnabled() {
            return broadWorksSso;
        }

        public void setBearer(boolean bearer) {
            this.bearer = bearer;
        }

        public void setBroadWorksSso(boolean broadWorksSso) {
            this.broadWorksSso = broadWorksSso;
        }
    }
