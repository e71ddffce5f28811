/*
 * Supplies chat data to the UI: the full message list, merged with Scf messages when that is
 * enabled, and a single conversation thread that combines messages with room events. Loads run as
 * RxJava Flowables on background schedulers, and results reach LiveData fields kept for the view
 * model's lifetime through postValue. buildThread also computes two display flags. One says
 * whether a balloon continues the previous sender's balloon, and the other says whether a day
 * header shows above an item.
 */
package app.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.chat.callback.ScfModuleManager;
import app.contacts.MessageHistoryManager;
import app.listeners.DayViewTimer;
import app.log.Logger2;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

public class MessageBeanViewModel extends ViewModel {

    private MutableLiveData<List<MessageBean>> messages = new MutableLiveData<>();
    private MutableLiveData<List<DayViewTimer>> threadItems = new MutableLiveData<>();
    /**
     * Tracks the all-messages load; getMessages starts a new load only when this is null or
     * disposed.
     */
    Disposable subscription;

    /**
     * Posts the list, then emits true and completes. Any exception from fetching or merging is
     * passed to onError and logged by getMessages' error handler.
     */
    private void loadAllMessages(FlowableEmitter<Boolean> emitter) throws Exception {
        String TAG = "SCF getAllMessages";
        Logger2.debug("MessageBeanViewModel", TAG);
        try {

            List<MessageBean> db = MessageHistoryManager.getInstance().getAllMessages();
            // The merge runs only when Scf is enabled; otherwise the database list is posted
            // unchanged.
            if (Utils.isScfEnabled())
                db = ScfModuleManager.getInstance().mergeMessages(db);

            messages.postValue(db);
            emitter.onNext(true);
            emitter.onComplete();
        } catch(Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Runs on the executor thread chosen in getThread; postValue hands the built thread to the
     * main thread.
     */
    private void loadThread(String conversationId, FlowableEmitter<Boolean> emitter) throws Exception {
       //Load thread data in background
        threadItems.postValue(buildThread(conversationId));
    }

    /**
     * Returns an empty list when the conversation has neither messages nor room events.
     */
    private List<DayViewTimer> buildThread(String conversationId) {
        ArrayList<MessageBean> messageBeans = MessageHistoryManager.getInstance().getMessagesByConversation(conversationId);
        if(messageBeans!=null && messageBeans.size()>0) {
            // The first message always starts a new balloon (position 1).
            messageBeans.get(0).setBalloonPosition(1);
            int size = messageBeans.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    MessageBean messageBean = messageBeans.get(i);
                    long previousTimestamp = messageBeans.get(i - 1).getTimeStamp();
                    long timeStamp = messageBean.getTimeStamp();
                    String prevItemSender = messageBeans.get(i - 1).getSender();
                    String curItemSender = messageBean.getSender();
                    // Position 2 continues the previous balloon. It needs the same non-empty
                    // sender (case-insensitive), a gap of at most 60000 ms and the same minute
                    // value. Example: 10:15:20 then 10:15:50 gives 2. For 10:15:50 then 10:16:10,
                    // the gap is only 20 s, but minutes 15 and 16 differ, so the result is 1.
                    if (!TextUtils.isEmpty(prevItemSender) && prevItemSender.equalsIgnoreCase(curItemSender) &&
                            (timeStamp - previousTimestamp <= 60000) && TimeFormatter.formatTime(timeStamp,"mm").equalsIgnoreCase(TimeFormatter.formatTime(previousTimestamp,"mm"))
                    ) {
                        messageBean.setBalloonPosition(2);
                    } else {
                        messageBean.setBalloonPosition(1);
                    }
                }
            }
        }
        // Room events are added after balloon positions are set, so they never split or join
        // balloons.
        List<MUCInfo> mucInfos = MessageHistoryManager.getInstance().getMucInfoList(conversationId);
        List<DayViewTimer> threadItems = new ArrayList<>();
        if(messageBeans!=null && messageBeans.size()>0) {
            threadItems.addAll(messageBeans);
        }
        if(mucInfos!=null && mucInfos.size()>0) {
            threadItems.addAll(mucInfos);
            // Sorting happens only when room events were added; messages alone keep the order
            // getMessagesByConversation returned. The comparator uses the sign of the long
            // difference, so large gaps aren't truncated to an int.
            Collections.sort(threadItems, (pre, next) -> {
                long x = pre.getTimeStamp() - next.getTimeStamp();
                return (x > 0) ? 1 : ((x == 0) ? 0 : -1);
            });
        }
        //Add day view flag to threads
        if(threadItems.size()>0) {
            // The first item always shows a day header.
            threadItems.get(0).setShowDayView(true);
            int size = threadItems.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    DayViewTimer messageBean = threadItems.get(i);
                    long previousTimestamp = threadItems.get(i - 1).getTimeStamp();
                    long timeStamp = messageBean.getTimeStamp();
                    // A header is hidden only when the item is within 86400000 ms (24 h) of the
                    // previous one and shares its day of month. Example: 23:50 followed by 00:10
                    // the next day is 20 minutes apart, but days 5 and 6 differ, so a header
                    // shows.
                    if (timeStamp - previousTimestamp <= 86400000 && TimeFormatter.formatTime(timeStamp,"d").equalsIgnoreCase(TimeFormatter.formatTime(previousTimestamp,"d"))
                    ) {
                        messageBean.setShowDayView(false);
                    } else {
                        messageBean.setShowDayView(true);
                    }
                }
            }
        }
        return threadItems;

    }

    /**
     * While a load is still running, a repeat call just returns the same LiveData without starting
     * another load.
     */
    public MutableLiveData<List<MessageBean>> getMessages() {
        if (subscription == null || subscription.isDisposed()) {
            subscription = Flowable.<Boolean>create(e -> {
                loadAllMessages(e);
            }, io.reactivex.BackpressureStrategy.BUFFER)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((Boolean success) -> {
                                Logger2.debug("MessageBeanViewModel", "SCF Messages fetched");
                            },
                            (Throwable error) -> {
                                Logger2.errorWithCause("MessageBeanViewModel", "Error while get scf messages", error);
                            });
        }
        return messages;
    }

    /**
     * Each call starts a new load on the shared executor and returns the same LiveData, which is
     * filled when buildThread finishes.
     */
    public MutableLiveData<List<DayViewTimer>> getThread(String conversationId) {

        Flowable.<Boolean>create(e -> {
                    loadThread(conversationId, e);
                }, io.reactivex.BackpressureStrategy.BUFFER)
                .subscribeOn(io.reactivex.schedulers.Schedulers.from(Utils.getExecutor()))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Boolean success) -> {
                            Logger2.debug("MessageBeanViewModel", "message thread");
                        },
                        (Throwable error) -> {
                            Logger2.errorWithCause("MessageBeanViewModel", "Error while get scf messages thread", error);
                        });

        return threadItems;
    }
}
