/*
 * Runs one voicemail operation on a background thread, chosen by the loader id: fetching the
 * voicemail list, deleting a message, marking it read or unread, marking all read, or downloading
 * one message. The caller sets the message id, and for a download its type, through the
 * package-private setters before the loader starts. Every operation gets an XsiClient from
 * UserProfileManager for the login credentials. Results come back as a LoadResult, where a status
 * of 100 means success. A fetched list is filtered, sorted and used to prefetch contacts, while a
 * downloaded message is encrypted with SecureStorage and written to the voicemail file path.
 */
package app.voicemail;

import app.auth.crypto.SecureStorage;
import app.contacts.ContactsManager;
import app.contacts.UserProfileManager;
import app.log.Logger2;
import rest.error.ApiException;
import rest.error.ServerException;
import rest.error.UnauthorizedException;
import rest.error.XsiErrorException;
import app.xsi.service.ServerCredentials;
import app.xsi.service.XsiClient;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.VoiceMessageData;
import com.belrito.ucaas.beta.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * The id given when the loader is created selects the operation, and an id outside 1010 to 1015
 * yields a null result.
 */
public class VoicemailLoader
        extends AsyncTaskLoader<VoicemailLoader.LoadResult> {

    public static final String LOG_TAG = VoicemailLoader.class.getSimpleName();

    /**
     * Target of the delete, mark and download actions, and unused by the list fetch. The mark-all
     * action passes null instead.
     */
    private String m_voiceMessageId;
    /**
     * Read only by the download, where it takes part in building the output file path.
     */
    private int m_voiceMessageType;

    VoicemailLoader(Context context) {
        super(context);
    }

    /**
     * Removes in place every record whose type is 1024. It goes through the iterator so the list
     * can shrink during the walk, and a null list is left alone.
     */
    private void removeHiddenItems(List<CallLogRecord> items) {
        if (items != null) {
            Iterator<CallLogRecord> iterator = items.iterator();
            while (iterator.hasNext()) {
                CallLogRecord mCallInfo = iterator.next();
                if (mCallInfo.getType() == 1024) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Sorts in place by the natural ordering of CallLogRecord, and skips null or empty lists.
     */
    private void sortVoicemails(List<CallLogRecord> items) {
        if (items != null && items.size() > 0) {
            Collections.sort(items);
        }
    }

    String getVoiceMessageId() {
        return m_voiceMessageId;
    }

    /**
     * Always forces a load, so every start runs the operation again instead of reusing an earlier
     * result.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /**
     * Loads that succeed return status 100, held in errorCode here. Failures return status -1 with
     * a message, and the list fetch also passes on an XSI error code.
     */
    @Override
    public LoadResult loadInBackground() {
        final int errorCode = 100;
        // Stays 0 unless an action fails. A failed download sets -1099, an XSI error sets its own
        // code, unauthorized or server errors set -2 and other API errors set -3.
        int resultCode = 0;
        String errorMessage = null;
        final int loadVoicemail = 1010;
        final int deleteVM = 1011;
        final int markAsUnreadVM = 1012;
        final int markAsReadVM = 1013;
        final int downloadVM = 1014;
        final int markAllAsRead = 1015;
        int id = getId();
        if (id == loadVoicemail) {
            // Prefers the cached login credentials and falls back to building them through the app
            // controller. The fetch is abandoned only when both are null.
            ServerCredentials credentials =
                    UserProfileManager.getInstance().getLoginCredentials();
            if (credentials == null) {
                credentials = ((IrisApp) Utils.getContext())
                        .getAppController()
                        .buildCredentials();
            }
            if (credentials == null) {
                Logger2.debug(LOG_TAG, "[VM] XSI Credentials is null");
                return new LoadResult(-1, "[VM] XSI Credentials is null");
            } else {
                XsiClient client = UserProfileManager.getInstance().getOrCreateRequestManager(credentials);
                try {
                    List<CallLogRecord> items = client.fetchVoiceMessages();
                    if (items != null && items.size() > 0) {
                        removeHiddenItems(items);
                        sortVoicemails(items);
                        // Each remaining record starts a contact lookup: by user id when one is
                        // present, otherwise by caller name. A name that Utils accepts as a phone
                        // number is looked up as a number with separators stripped, so "555-1234"
                        // becomes "5551234"; any other name goes to a combined search.
                        for (CallLogRecord mCallInfo : items) {
                            String mUserId = mCallInfo.getUserId();
                            if (!TextUtils.isEmpty(mUserId)) {
                                ContactsManager.getInstance().getContactOrFetch(mUserId,
                                        ContactsManager.ContactLookupType.USER_ID,
                                        null);
                            } else {
                                String mName = mCallInfo.getName();
                                if (!TextUtils.isEmpty(mName)) {
                                    if(Utils.isPhoneNumber(mName)) {
                                        ContactsManager.getInstance().getContactOrFetch(PhoneNumberUtils.stripSeparators(mName),
                                                ContactsManager.ContactLookupType.NUMBER,
                                                null);
                                    }else {
                                        ContactsManager.getInstance().getContactOrFetch(mName,
                                                ContactsManager.ContactLookupType.COMBINATION_SEARCH,
                                                null);
                                    }

                                }
                            }
                        }
                    }
                    // A null or empty list still counts as success, and the result then carries
                    // that same list.
                    return new LoadResult(errorCode, items);
                } catch (XsiErrorException e) {
                    // XSI failures keep the server's error code in the result's errorCode, while
                    // other API failures leave it at its default of -1.
                    return new LoadResult(-1, e.getXsiError().getErrorMessage(), e.getXsiError().getErrorCode());
                } catch (ApiException e) {
                    return new LoadResult(-1, e.getMessage());
                }

            }
        } else if (id == deleteVM || id == markAsReadVM || id == downloadVM || id == markAsUnreadVM || id == markAllAsRead) {

            // Set true just before the download is fetched and cleared only after the encrypted
            // write finishes. A null message, null data or a failed write all leave it true, which
            // is then reported as a download error.
            boolean  isErrorDownloadVM;
            final int downloadErrorCode = -1099;
            try {
                isErrorDownloadVM = false;
                if (id == deleteVM) {
                    // These actions take credentials straight from UserProfileManager, without the
                    // fallback used by the list fetch.
                    XsiClient client =
                            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                    client.deleteVoiceMessage(m_voiceMessageId);
                } else if (id == markAsReadVM) {
                    XsiClient client =
                            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                    client.markMessageAsRead(m_voiceMessageId);
                } else if (id == markAsUnreadVM) {
                    XsiClient client =
                            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                    client.markMessageAsUnread(m_voiceMessageId);
                } else if (id == downloadVM) {
                    XsiClient client =
                            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                    VoiceMessageData item =
                            client.fetchVoiceMessage(m_voiceMessageId);
                    isErrorDownloadVM = true;
                    if (item != null) {
                        byte[] data = item.getData();
                        if (data != null) {
                            FileOutputStream fileOutputStream = null;
                            File byteFile = null;
                            try {
                                byteFile = new File(Utils.getVoicemailFilePath(getContext(),
                                        m_voiceMessageId,
                                        m_voiceMessageType));
                                // Removes any earlier copy first so the stream writes a fresh
                                // file. The result is ignored because the file may not exist yet.
                                byteFile.delete();
                                fileOutputStream = new FileOutputStream(byteFile, false);
                                // Encrypts using the current user name, the same argument that
                                // VoicemailPlayer.decryptToFile passes when it decrypts the file
                                // for playback.
                                SecureStorage.encryptStream(getContext(),
                                        PreferenceUtil.getUserName(),
                                        data,
                                        fileOutputStream);

                                isErrorDownloadVM = false;
                            } catch (Exception e) {
                                Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
                                if (byteFile.delete()) {
                                    Logger2.debug(LOG_TAG, "[VM] File deleted");
                                }
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException ex) {
                                        Logger2.errorWithCause(LOG_TAG, "[VM] Error in close FileInputStream", ex);
                                    }
                                }
                            }
                        }
                    }
                }else if (id == markAllAsRead){
                    XsiClient client =
                            UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                    // The mark-all case calls the single-message method with a null id.
                    client.markMessageAsRead(null);
                }
                if (isErrorDownloadVM) {
                    errorMessage = getContext().getString( R.string.unable_to_download_voicemail);
                    resultCode = downloadErrorCode;
                }
            } catch (XsiErrorException e) {
                errorMessage = e.getXsiError().getErrorMessage();
                resultCode = e.getXsiError().getErrorCode();
            } catch (UnauthorizedException | ServerException e) {
                errorMessage = e.getMessage();
                resultCode = -2;
            } catch (ApiException e) {
                errorMessage = e.getMessage();
                resultCode = -3;
            }

            // XSI error 1113 is reported as success as well
            if (resultCode == 0 || resultCode == 1113) {
                return new LoadResult(errorCode);
            }

            // Any other code becomes status -1 with only the message, so the specific result code
            // is not passed to the caller.
            return new LoadResult(-1, errorMessage);
        } else {
            return null;
        }
    }

    void setVoiceMessageId(String voiceMessageId) {
        m_voiceMessageId = voiceMessageId;
    }

    void setVoiceMessageType(int type){
        m_voiceMessageType = type;
    }
    /**
     * Result of one load: status 100 means success, errorCode holds an XSI error code when one was
     * reported (default -1), message holds the error text, and voicemails holds the fetched list
     * for the list operation.
     */
    public static class LoadResult {
        private int status;
        private int errorCode = -1;
        private String message;
        private List<CallLogRecord> voicemails;

        LoadResult(int status) {
            this.status = status;
        }

        LoadResult(int status, String message) {
            this.status = status;
            this.message = message;
        }

        LoadResult(int status, String message, int xsiErrorCode) {
            this(status, message);
            this.errorCode = xsiErrorCode;
        }

        LoadResult(int status, List<CallLogRecord> voicemails) {
            this(status);
            this.voicemails = voicemails;
        }

        public int getErrorCode(){

            return errorCode;

        }

        List<CallLogRecord> getVoicemails() {
            return voicemails;
        }

        /**
         * Only status 100 counts as success, so both -1 and null results need separate handling by
         * the caller.
         */
        public boolean isSuccess() {
            return status == 100;
        }
    }
}
