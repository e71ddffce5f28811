/*
 * Builds the pages of a conversation screen: page 0 is the chat itself and an optional page 1 is a
 * hub view for the chat's contact. The constructor decides once whether the chat runs through the
 * SCF module's conversation fragment (hubEnabled) and whether a second page exists. getItem reads
 * that decision and the MessageBean each time it creates a page. It keeps the created fragments in
 * fields so the host can reach them through getChatFragment and getCurrentFragment, and
 * setPrimaryItem uses currentFragment to toggle its visibility hint.
 */
package org.belrito.iris.adapters;

import app.log.Logger2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import app.chat.callback.ScfModuleManager;
import app.contacts.HubManager;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.util.Utils;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "org.belrito.iris.adapters.g0";
    private MessageBean messageBean;
    private Bundle chatBundle;
    private int pageCount;
    private boolean hubEnabled;
    private ChatFragment chatFragment;

    private Fragment currentFragment;

    public MessagePagerAdapter(FragmentManager fm, MessageBean msgBean, Bundle bundle) {
        super(fm);
        this.messageBean = msgBean;
        this.chatBundle = bundle;
        String msgType = msgBean.getType();
        pageCount = 1;
        // True only when SCF is enabled and the SCF module already has a chat for this bean's
        // window id; it selects the SCF conversation fragment for page 0.
        hubEnabled = Utils.isScfEnabled() && ScfModuleManager.getInstance().getChat(messageBean.getWindowId()) != null;
        // A second page needs the hub enabled both in config and by the user, no SCF chat, and a
        // message type of "chat" in any letter case; for example "Chat" gives 2 pages and
        // "groupchat" stays at 1. The log below fires whenever this outer check fails, including
        // when only the SCF chat made it fail.
        if (HubManager.getInstance().isUcOneHubEnabled() && HubManager.getInstance().isHubAvailable() &&
                !hubEnabled) {
            if (!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase("chat"))
                pageCount = 2;
        } else
            Logger2.debug(TAG, "Disabling hub feature due to config Setting : " + HubManager.getInstance().isUcOneHubEnabled() + " User settings : " + HubManager.getInstance().isHubAvailable());
    }

    public ChatFragment getChatFragment() {
      return chatFragment;
    }

    public Fragment getCurrentFragment() {
      return currentFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }


    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if(hubEnabled) {
                // The SCF fragment receives the window id, the message to jump to and the search
                // query from the chat bundle's "queryString" key; only this branch sets
                // currentFragment.
                Fragment convFrgment = ScfModuleManager.getInstance().getConversationFragment();
                Bundle args = new Bundle();
                args.putString("conversation_id", messageBean.getWindowId());
                args.putString("target_message_id", messageBean.getMsgId());
                args.putString("search_query", chatBundle.getString("queryString"));
                convFrgment.setArguments(args);
                currentFragment = convFrgment;
                return convFrgment;
            } else {
                ChatFragment chatFragment = new ChatFragment();
                Bundle args = new Bundle();
                args.putSerializable("messageBean", messageBean);
                args.putBundle("chatwindowBundle", chatBundle);
                args.putBoolean("pagingEnabled", true);
                chatFragment.setArguments(args);
                // Kept so getChatFragment returns the live instance; each time the pager recreates
                // page 0 a fresh ChatFragment replaces it.
                this.chatFragment = chatFragment;
                return chatFragment;
            }
        } else {
            HubFragment hubFragment = new HubFragment();
            Bundle args = new Bundle();
            args.putInt("mode", 31);
            String buddyId = messageBean.getContactId();
            // With an SCF chat the hub opens for the conversation's contact when SCF knows one,
            // otherwise for the bean's own contact id.
            if (hubEnabled) {
                Contact2 contact = ScfModuleManager.getInstance().getConversationContact(messageBean.getWindowId());
                if (contact != null) {
                    buddyId = contact.getContactId();
                }
            }
            args.putString("buddyId", buddyId);
            hubFragment.setArguments(args);
            return hubFragment;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only the first page becomes the primary item; the stored fragment is
        // marked visible only while that page is shown.
        if (position == 0) {
            super.setPrimaryItem(container, position, object);
        }

        // currentFragment is set only in the SCF branch of getItem, so on a plain ChatFragment
        // page this step does nothing.
        if (currentFragment != null) {
            currentFragment.setUserVisibleHint(position == 0);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
