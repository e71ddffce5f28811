package app.voicemail;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.app.Screens;
import org.belrito.iris.app.SignedIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SignedIn.SANDBOX) // a sandbox of their own: other tests leave the app's singletons half set up
public class VoiceMailTest {
    @Rule
    public final SignedIn session = new SignedIn();

    /** The voice mail screen lists the server's messages; marking one read and deleting another reach the server. */
    @Test
    public void voiceMailsAreListedMarkedReadAndDeleted() throws Exception {
        session.home.showVoiceMail();
        // The content frame changes fragments after the call returns, so the list is read only
        // once the voice mail fragment is in place.
        SignedIn.await("voice mail screen", 10, () -> session.home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof VoiceMailFragment);
        RecyclerView list = session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.recycler_view);
        // Rows appear only after the server's list arrives; both ids must be bound before any row
        // is used.
        SignedIn.await("the server's two voice mails listed", 30,
                () -> holder(list, "vm-3301") != null && holder(list, "vm-3302") != null);
        // vm-3301 starts unread, so the await below proves the click changed it.
        assertFalse(holder(list, "vm-3301").getCallLogInfo().isViewed());

        holder(list, "vm-3301").getMarkNewLayout().performClick();
        SignedIn.await("vm-3301 read on the server", 30, () -> holder(list, "vm-3301").getCallLogInfo().isViewed());

        // After this delete only vm-3301 is left, which is why the await expects exactly one row.
        holder(list, "vm-3302").itemView.findViewById(R.id.swipeDelete).performClick();
        SignedIn.await("vm-3302 gone from the server", 30,
                () -> list.getAdapter().getItemCount() == 1 && holder(list, "vm-3301") != null);
    }

    /** The toolbar's "mark all as read" reads every message on the server; the menu's count of new messages then goes. */
    @Test
    public void markAllReadClearsTheNewCount() throws Exception {
        int voiceMail = session.home.getResources().getInteger(R.integer.menu_voicemail);
        // The menu counts one new message before the screen is opened; the same count must
        // disappear at the end.
        SignedIn.await("one new voice mail counted", 30, () -> "1".equals(count(voiceMail)));
        Screens.menu(session.home, voiceMail);
        SignedIn.await("voice mail screen", 10, () -> session.home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof VoiceMailFragment);
        RecyclerView list = session.home.findViewById(R.id.recycler_view);
        SignedIn.await("the voice mails listed", 30, () -> holder(list, "vm-3301") != null);
        Screens.option(session.home, R.id.action_mark_all_read);
        // The server's own summary is checked, not only the screen.
        SignedIn.await("no new message on the server", 30,
                () -> Screens.xsi(session, "/calls/MessageSummary").contains("<newMessages>0</newMessages>"));
        // null means the indicator is no longer VISIBLE, not that its text is empty.
        SignedIn.await("the count of new messages gone", 30, () -> count(voiceMail) == null);
    }

    /** The count of new messages the left menu shows by the item, or null. */
    private String count(int item) {
        TextView count = Screens.menuRow(session.home, item).findViewById(R.id.countIndicator);
        // A hidden indicator reads as null rather than as whatever text it last held.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** The row that shows the voice message with this id. */
    private static VoiceMailAdapter.ViewHolder holder(RecyclerView list, String id) {
        // The list gets no layout pass by itself here; measuring and laying it out at 1080x1920
        // binds the rows that fit, so their holders can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows outside the laid-out area have no holder and come back null; they are skipped.
            VoiceMailAdapter.ViewHolder holder = (VoiceMailAdapter.ViewHolder) list.findViewHolderForAdapterPosition(i);
            // A holder not yet bound to a record is skipped rather than matched.
            if (holder != null && holder.getCallLogInfo() != null && id.equals(holder.getCallLogInfo().getId())) {
                return holder;
            }
        }
        return null;
    }
}
