/*
 * Keeps one list of voicemail records that the fragment fills and hands to its adapter, and sends
 * every server request through runLoader, which restarts a loader keyed by a request id with the
 * chosen record's id and type. onLoadFinished branches on that id: a load replaces the list, a
 * download enables the speaker, and any other successful action reloads the list. A content
 * observer registered with the app database starts a reload when the voicemail update URI changes;
 * it is registered in onViewCreated and removed in onDestroyView. The adapter and AudioController
 * share the AudioManager, and each controller state change redraws the rows.
 */
package app.voicemail;

import app.call.impl.CallingModuleManager;
import app.contacts.DialManager;
import app.log.Logger2;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.Utils;

/**
 * The voicemail list (left menu 1025, intent action_voicemail): VoicemailLoader reads the messages over XSI,
 * VoiceMailAdapter shows them; a tapped row opens with its player after the message has been downloaded.
 * Row actions: play/pause, speaker, call back (a long press offers the call types), mark new/read, delete, profile.
 */
public class VoiceMailFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener, ItemClickSupport.ItemClickListener,
        LoaderManager.LoaderCallbacks<VoicemailLoader.LoadResult> {

    public static final String TAG = VoiceMailFragment.class.getSimpleName();

    /**
     * These request ids are also the loader ids. restartLoader replaces a loader with the same id,
     * so a second request of one kind supersedes one still running, while requests of different
     * kinds run side by side.
     */
    private static final int LOAD = 1010;
    private static final int DELETE = 1011;
    private static final int MARK_UNREAD = 1012;
    private static final int MARK_READ = 1013;
    private static final int DOWNLOAD = 1014;
    private static final int MARK_ALL_READ = 1015;

    /**
     * The fragment owns this list and refills it in place on every successful LOAD, then hands it
     * to the adapter again; row positions from the adapter index into it.
     */
    private final List<CallLogRecord> voicemails = new ArrayList<>();
    /**
     * Created without a looper, so observer callbacks are posted to the looper of the thread that
     * built the fragment.
     */
    private final Handler handler = new Handler();
    private VoiceMailAdapter adapter;
    private AudioController audioController;
    private AudioManager audioManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;

    private final ContentObserver voicemailObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only the voicemail update URI triggers a reload; any other change reported through
            // this observer is ignored.
            if (uri != null && uri.toString().equals(getString(R.string.voicemailupdate))) {
                reloadVoiceMails();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones get an options menu; on tablets setHasOptionsMenu(false) leaves it off.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voicemail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.voicemailTitle), null, null, null, null);
        Context context = getAppContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        emptyView = view.findViewById(R.id.emptyText);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new WrapContentLinearLayoutManager(context));
        // The fragment is both the click and long-click listener of the rows; the playback
        // listener marks a message read on the server once it is played.
        adapter = new VoiceMailAdapter(context, voicemails, getActivity(), this, this);
        adapter.setAudioManager(audioManager);
        adapter.setPlaybackListener(this::markAsRead);
        // Any change reported by the audio controller redraws every row, so the play and speaker
        // buttons follow the audio state.
        audioController = new AudioController(context, audioManager, on -> adapter.notifyDataSetChanged());
        adapter.setAudioController(audioController);
        list.setAdapter(adapter);
        ItemClickSupport.get(list).setItemClickListener(this);

        // The cast requires the application context to be IrisApp. The observer is stored under
        // TAG, and onDestroyView removes it with that same key.
        DatabaseManager database = ((IrisApp) context).getDatabase();
        if (database != null) {
            database.registerObserverByKey(TAG, voicemailObserver);
        }
        reloadVoiceMails();
    }

    /** Reads the voicemail list from the server again. */
    public void reloadVoiceMails() {
        // The observer can fire while the fragment is not added; the guard avoids starting a
        // loader then. The spinner shown here is stopped in onLoadFinished, whatever the result.
        if (isAdded()) {
            swipeRefreshLayout.setRefreshing(true);
            runLoader(LOAD, null);
        }
    }

    /** Pauses the voicemail that plays (the screen is left or covered). */
    public void pausePlayer() {
        if (adapter != null) {
            adapter.pausePlayback();
        }
    }

    /**
     * With a null item the bundle stays empty; LOAD and MARK_ALL_READ pass null, the other
     * requests pass the chosen record, e.g. DELETE puts that record's id and type.
     */
    private void runLoader(int id, CallLogRecord item) {
        Bundle args = new Bundle();
        if (item != null) {
            args.putString("id", item.getId());
            args.putInt("type", item.getType());
        }
        LoaderManager.getInstance(this).restartLoader(id, args, this);
    }

    private void markAsRead(CallLogRecord item) {
        runLoader(MARK_READ, item);
    }

    @NonNull
    @Override
    public Loader<VoicemailLoader.LoadResult> onCreateLoader(int id, @Nullable Bundle args) {
        VoicemailLoader loader = new VoicemailLoader(getAppContext());
        // runLoader always passes a bundle, so an empty one yields a null id and type 0 from the
        // Bundle defaults.
        if (args != null) {
            loader.setVoiceMessageId(args.getString("id"));
            loader.setVoiceMessageType(args.getInt("type"));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<VoicemailLoader.LoadResult> loader, VoicemailLoader.LoadResult result) {
        int id = loader.getId();
        // Busy UI is cleared before any checks, so the spinner and any progress dialog close even
        // for a null or failed result.
        swipeRefreshLayout.setRefreshing(false);
        Utils.dismissDialog();
        if (result == null) {
            return;
        }
        if (!result.isSuccess()) {
            Logger2.debug(TAG, "[VM] request " + id + " failed, error " + result.getErrorCode());
            // A failed download keeps the speaker button disabled, and the toast names the
            // download; all other failures share one generic message.
            if (id == DOWNLOAD) {
                adapter.setSpeakerEnabledOnUiThread(false);
            }
            Utils.showToast(getActivity(), getString(id == DOWNLOAD ? R.string.unable_to_download_voicemail
                    : R.string.unable_to_process), android.widget.Toast.LENGTH_LONG);
            return;
        }
        // Only a successful load touches the list and the empty-state text; an empty or null
        // voicemail list shows the empty text.
        if (id == LOAD) {
            voicemails.clear();
            if (result.getVoicemails() != null) {
                voicemails.addAll(result.getVoicemails());
            }
            adapter.setVoiceMailList(voicemails);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(voicemails.isEmpty() ? View.VISIBLE : View.GONE);
            // the count of new messages (menu, home badge) as the server has it now
            CallingModuleManager.getInstance().refreshVoiceMailsIfStale(0);
        } else if (id == DOWNLOAD) {
            // The speaker control is enabled only once the tapped message has downloaded.
            adapter.setSpeakerEnabledOnUiThread(true);
        } else {
            // DELETE, MARK_READ, MARK_UNREAD and MARK_ALL_READ reload the list on success, so the
            // rows show the server's state.
            reloadVoiceMails();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<VoicemailLoader.LoadResult> loader) {
        Logger2.debug(TAG, "[VM] loader " + loader.getId() + " reset");
    }

    @Override
    public void onRefresh() {
        reloadVoiceMails();
    }

    /** A tap on a row opens (or closes) it; an opened message is downloaded for playing. */
    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        // Open swipe actions close first. A download starts only when the toggle leaves this row
        // expanded and the position is inside the list, so closing a row never downloads; the
        // speaker stays disabled until the download finishes.
        adapter.closeSwipeLayout();
        adapter.toggleExpandedPosition(position);
        adapter.notifyDataSetChanged();
        if (adapter.getExpandedPosition() == position && position < voicemails.size()) {
            adapter.setSpeakerEnabledOnUiThread(false);
            runLoader(DOWNLOAD, voicemails.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Play/pause goes straight to the adapter; every other button carries its ViewHolder as
        // tag, and a view without one or without a record is ignored.
        if (id == R.id.voicemail_play_pause_button) {
            adapter.onPlayerViewClick(v);
            return;
        }
        VoiceMailAdapter.ViewHolder holder = (VoiceMailAdapter.ViewHolder) v.getTag();
        CallLogRecord item = holder != null ? holder.getCallLogInfo() : null;
        if (item == null) {
            return;
        }
        if (id == R.id.swipeDelete || id == R.id.voicemail_delete_layout) {
            adapter.closeSwipeLayout();
            Utils.showProgress(getActivity(), "");
            runLoader(DELETE, item);
        } else if (id == R.id.voicemail_mark_new_layout) {
            // Toggles the state: a viewed message becomes unread, an unviewed one read; either
            // result reloads the list.
            runLoader(item.isViewed() ? MARK_UNREAD : MARK_READ, item);
        } else if (id == R.id.voicemail_callback_layout) {
            DialManager.getInstance().placeCallToNumber(getActivity(), item.getNumber(), 1);
        } else if (id == R.id.voicemail_speaker_layout) {
            // Audio flips to the other route from the current mode, and the adapter is given the
            // mode read after the switch.
            if (AudioUtils.isVoiceMailMode()) {
                AudioUtils.routeThroughHandset(audioManager, audioController);
            } else {
                AudioUtils.routeThroughSpeaker(audioManager, audioController);
            }
            adapter.setSpeakerState(AudioUtils.isVoiceMailMode());
        } else if (id == R.id.swipeProfile) {
            adapter.closeSwipeLayout();
            showProfile(item);
        }
    }

    /** A long press on call back offers the call types. */
    @Override
    public boolean onLongClick(View v) {
        VoiceMailAdapter.ViewHolder holder = (VoiceMailAdapter.ViewHolder) v.getTag();
        CallLogRecord item = holder != null ? holder.getCallLogInfo() : null;
        // Returns false when there is no number, leaving the press unhandled; otherwise it
        // consumes the press even when no dial info is parsed.
        if (item == null || TextUtils.isEmpty(item.getNumber())) {
            return false;
        }
        DialManager.DialInfo dialInfo = DialManager.getInstance().parseDialInfo(getActivity(), item.getNumber(), 1);
        if (dialInfo != null) {
            DialManager.getInstance().showDualPersonaDialog(getActivity(), dialInfo);
        }
        return true;
    }

    /**
     * Prefers the matched contact object; without one it passes an id, the user id when present,
     * else the number. Nothing opens unless the host is HomeScreenActivity.
     */
    private void showProfile(CallLogRecord item) {
        Bundle bundle = new Bundle();
        Contact2 contact = adapter.findContact(item);
        if (contact != null) {
            bundle.putSerializable("contactData", contact);
        } else {
            bundle.putString("contactId", !TextUtils.isEmpty(item.getUserId()) ? item.getUserId() : item.getNumber());
        }
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).openContactFromBundle(bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        audioController.setOnForeground(true);
    }

    @Override
    public void onPause() {
        // Playback pauses before the controller learns the screen is in the background.
        pausePlayer();
        audioController.setOnForeground(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Tear-down mirrors onViewCreated: the observer is removed by TAG, then playback and the
        // Bluetooth route are reset; adapter and controller exist because onViewCreated ran.
        DatabaseManager database = ((IrisApp) getAppContext()).getDatabase();
        if (database != null) {
            database.unregisterObserverByKey(TAG);
        }
        adapter.resetPlayback();
        audioController.resetBluetooth();
        super.onDestroyView();
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar item clicks take the same path as options menu items.
        return onOptionsItemSelected(item);
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Mark-all-read is the only menu item this screen shows.
        return new int[]{R.id.action_mark_all_read};
    }

    /** The toolbar's "mark all as read" marks every message read on the server. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mark_all_read) {
            // The progress dialog stays until onLoadFinished closes it.
            Utils.showProgress(getActivity(), "");
            runLoader(MARK_ALL_READ, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // Inside a dialog fragment the menu goes into that fragment's toolbar; otherwise the menu
        // is cleared first so repeated inflation doesn't duplicate items, and onPrepareOptionsMenu
        // then applies visibility.
        if (fragment != null) {
            fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        } else {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
        }
        onPrepareOptionsMenu(toolbar.getMenu());
    }

    @Override
    protected void setNavigation(boolean showCross, int drawableId, View.OnClickListener clickListener) {
        // showCross is not used; the home button always goes through the activity, and only when
        // the host is HomeScreenActivity.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).setHomeButton(true, clickListener, drawableId);
        }
    }
}
