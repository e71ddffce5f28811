/*
 * Processes one vCard batch response on a worker thread. The vCards go to ContactsManager, and a
 * change is dispatched on the vcardupdate URI. The first vCard is handled further when it comes
 * from the contact list or belongs to the signed-in user and no earlier update subscription is
 * active. An Rx chain then picks a room chat id, patches the stored vCard with conference, SIP and
 * chat details, reloads the room vCard and creates the user's room. The next batch is requested at
 * the end either way.
 */
package app.directory;

import app.call.impl.CallingModuleManager;
import app.config.parser.ServiceSettings2;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.RoomManager;
import app.log.Logger2;
import app.xsi.conference.Conference;

import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.RoomData;
import com.belrito.ucaas.beta.R;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

class VCardUpdateTask implements Runnable {
   final VCardResponseCallback callback;
   final Response<VCardResponse> response;

   VCardUpdateTask(final VCardResponseCallback callback, final Response<VCardResponse> response) {
      this.callback = callback;
      this.response = response;
   }

   // Fills in conference, SIP and chat details that the stored vCard is missing or has outdated
   private ObservableSource<VCardBean> updateStoredVCard(final DatabaseManager databaseManager, final VCardBean vCardBean, String roomChatId) throws Exception {
      // The stored copy is the baseline: confCall, sipAddress and chatId end up non-null only when
      // they should be written over it.
      VCardBean storedBean = databaseManager.getVCard(vCardBean.getJid());
      String sipURI = vCardBean.getSipURI();
      boolean ucaasMode = Utils.isUcaasMode();
      // Set to 1 when the stored conference address must be cleared instead of replaced.
      int clearConfCall = 0;
      String confCall;
      String sipAddress;
      if (!ucaasMode) {
         Conference bridgeInfo = CallingModuleManager.getInstance().getBridgeInfo();
         CollaborateData uvsInfo = CallingModuleManager.getInstance().getUvsInfo();
         if (bridgeInfo != null && RoomManager.getInstance().isMeetMeConfigured()) {
            confCall = bridgeInfo.getAddress();
            // The bridge address is kept only when the stored one is empty, or when both are set
            // and differ ignoring case; otherwise nothing is written.
            if (!TextUtils.isEmpty(storedBean.getConfCall()) && (TextUtils.isEmpty(storedBean.getConfCall())
                  || TextUtils.isEmpty(confCall) || confCall.equalsIgnoreCase(storedBean.getConfCall()))) {
               confCall = null;
            }
         } else if (uvsInfo != null && RoomManager.getInstance().isUvsPlatform()) {
            StringBuffer buffer = new StringBuffer();
            String address = uvsInfo.getPrimaryAddress();
            // Falls back to the secondary address only when the primary is empty.
            if (TextUtils.isEmpty(address) && !TextUtils.isEmpty(uvsInfo.getSecondaryAddress())) {
               address = uvsInfo.getSecondaryAddress();
            }
            if (!TextUtils.isEmpty(address)) {
               buffer.append(address);
               ArrayList<RoomData> rooms = uvsInfo.getRooms();
               if (rooms != null) {
                  for (RoomData room : rooms) {
                     // Each room named MyRoom adds its id, so address "a" with one such room of id
                     // 7 yields "a;7".
                     if ("MyRoom".equalsIgnoreCase(room.getName())) {
                        buffer.append(";");
                        buffer.append(room.getId());
                     }
                  }
               }
               confCall = buffer.toString();
               // Uses the same keep-or-drop rule as the bridge address.
               if (!TextUtils.isEmpty(storedBean.getConfCall()) && (TextUtils.isEmpty(storedBean.getConfCall())
                     || TextUtils.isEmpty(confCall) || confCall.equalsIgnoreCase(storedBean.getConfCall()))) {
                  confCall = null;
               }
            } else {
               confCall = null;
            }
         } else {
            // Clears the stored address when no room platform is set up at all, or when MeetMe is
            // configured with no conference bridges and the stored address is already empty.
            if ((!RoomManager.getInstance().isUvsPlatform() && !RoomManager.getInstance().isMeetMeConfigured() && !RoomManager.getInstance().isOtherRoomMode())
                  || (!CallingModuleManager.getInstance().hasConferenceBridges() && TextUtils.isEmpty(storedBean.getConfCall()) && RoomManager.getInstance().isMeetMeConfigured())) {
               clearConfCall = 1;
            }
            confCall = null;
         }

         ServiceSettings2 ucConfiguration = CallController.getInstance().getUCConfiguration();
         sipAddress = ucConfiguration.getPhoneNumber() + "@" + ucConfiguration.getDomain();
         // The built phone@domain address is written when the incoming vCard has no SIP URI or one
         // that differs ignoring case; the comparison uses the incoming vCard, not the stored one.
         if (!TextUtils.isEmpty(sipURI)
               && (TextUtils.isEmpty(sipURI) || TextUtils.isEmpty(sipAddress) || sipAddress.equalsIgnoreCase(sipURI))) {
            sipAddress = null;
         }
      } else {
         // In UCaaS mode only the chat id can be updated.
         confCall = null;
         sipAddress = null;
      }

      String chatId;
      // A chat id is only filled in, never replaced: it is used only when the stored chat is
      // empty.
      if (TextUtils.isEmpty(storedBean.getChat()) && !TextUtils.isEmpty(roomChatId)) {
         chatId = roomChatId;
      } else {
         chatId = null;
      }

      if (confCall != null || chatId != null || sipAddress != null || clearConfCall != 0) {
         // Read again just before writing, so the changes apply to the copy stored at this point.
         VCardBean latestBean = databaseManager.getVCard(vCardBean.getJid());
         if (latestBean != null) {
            if (TextUtils.isEmpty(latestBean.getJid())) {
               latestBean.setJid(vCardBean.getJid());
            }

            if (!TextUtils.isEmpty(chatId)) {
               latestBean.setChat(chatId);
            }

            if (!TextUtils.isEmpty(confCall)) {
               latestBean.setConfCall(confCall);
            }

            if (!TextUtils.isEmpty(sipAddress)) {
               latestBean.setSipURI(sipAddress);
            }

            if (clearConfCall != 0) {
               latestBean.setConfCall(null);
            }

            // Blocks this thread until the save completes, before the room vCard is loaded.
            databaseManager.saveVCard(latestBean).blockingAwait();
            MUCManager.getInstance().awaitPushMessage();
            return callback.fetchTask.httpManager.loadMyRoomVCard(roomChatId);
         }
      }
      // An empty result skips createMyRoomForChat and the subscriber's success handler.
      return Observable.empty();
   }

   private ObservableSource<Boolean> createMyRoomForChat(VCardBean vCardBean) throws Exception {
      // A room is created only for a vCard that carries a chat id; otherwise the chain emits
      // false.
      if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getChat())) {
         return RoomManager.getInstance().createMyRoom(PreferenceUtil.getInstance().getDeviceId(callback.fetchTask.httpManager.getUserJid()), vCardBean);
      }
      return Observable.just(Boolean.FALSE);
   }

   @Override
   public void run() {
      try {
         // Retrofit gives a null body for an error status, so the NullPointerException is only
         // logged below, and the next batch is still requested.
         VCardResponse vCardResponse = this.response.body();
         ContactsManager.getInstance().initializeVCards(vCardResponse.getVcards(), true);
         if (vCardResponse.getVcards().size() > 0) {
            Uri uri = Uri.parse(HttpManager.context.getString(R.string.vcardupdate));
            DatabaseManager database = ((IrisApp) HttpManager.context.getApplicationContext()).getDatabase();
            if (database != null) {
               database.dispatchChange(false, uri);
            }

            // Only the first vCard of the batch drives the room and profile updates.
            VCardBean bean = (VCardBean) vCardResponse.getVcards().get(0);
            // Runs when the batch came from the contact list or the vCard is the user's own, and
            // only if no earlier update chain is still subscribed.
            if (bean != null && (this.callback.fetchTask.contactList || bean.getJid().equalsIgnoreCase(HttpManager.getInstance().getUserJid()))
                  && (this.callback.fetchTask.httpManager.subscription == null || this.callback.fetchTask.httpManager.subscription.isDisposed())) {
               // Chooses the room chat id. With MyRoom enabled and no stored chat, it is the saved
               // myroom_chat_jid or a newly created room jid; otherwise it is the stored chat, or
               // an empty string.
               Observable<Boolean> vCardUpdates = Observable.just(bean).flatMap(tempVCardBean -> {
                  VCardBean storedBean = database.getVCard(bean.getJid());
                  String myRoomChatJid = PreferenceUtil.getStringPref("myroom_chat_jid", null);
                  if (RoomManager.getInstance().isMyRoomEnabled() && TextUtils.isEmpty(storedBean.getChat())) {
                     if (!TextUtils.isEmpty(myRoomChatJid)) {
                        return Observable.just(myRoomChatJid);
                     }
                     return HttpManager.getInstance().createRoomJid(storedBean.getJid());
                  }
                  if (TextUtils.isEmpty(storedBean.getChat())) {
                     return Observable.just("");
                  }
                  return Observable.just(storedBean.getChat());
               }).flatMap(roomChatId -> updateStoredVCard(database, bean, roomChatId)).flatMap(updatedBean -> createMyRoomForChat(updatedBean));
               // The work runs on the io scheduler and results arrive on the main thread. The kept
               // Disposable lets the check above skip overlapping chains.
               this.callback.fetchTask.httpManager.subscription = vCardUpdates.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                     .subscribe(status -> MUCManager.getInstance().awaitPushMessage(), error -> Logger2.error("HttpManager", error.getMessage()));
            }
         } else {
            Logger2.debug("HttpManager", "In onResponse() of getVCards() Response Code: " + this.response.code() + " Response Message: " + this.response.message());
         }
      } catch (Exception e) {
         Logger2.errorWithCause("HttpManager", e.getMessage(), e);
      }

      // Moves on to the next batch after every response, successful or not, as long as a list was
      // supplied.
      VCardsFetchTask fetchTask = this.callback.fetchTask;
      List vCardList = fetchTask.loggedInUserVCard;
      if (vCardList != null) {
         fetchTask.httpManager.fetchVCardBatch(vCardList, fetchTask.index);
      }

   }
}
