/*
 * Builds avatar drawables and puts them into ImageViews. Each public loadImage variant only
 * derives display initials, or takes them as given, and hands off to one private loader. That
 * loader fetches a cached avatar and a presence for the key, then switches to the main thread to
 * render. Rendering uses the cached bitmap when there is one, and otherwise a letter avatar in the
 * branded background colour. The size type is an Int from the companion constants.
 */
package org.belrito.iris.customviews

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.client.core.avatar.AvatarCache
import app.chat.callback.ScfModuleManager
import app.contacts.NetworkState
import app.contacts.PresenceManager2
import com.belrito.android.umslibrary.model.PresenceBean
import com.belrito.ucaas.beta.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.belrito.iris.util.DynamicBranding
import org.belrito.iris.util.Utils
import app.xsi.contact.Contact2

class AvatarDrawableGenerator(private val mContext: Context) {

    /**
     * Wraps a drawable resource at the given size type, with no presence. It sets the result on
     * the view when a view is given and returns the same object either way.
     */
    fun createResourceDrawable(
            view: ImageView?,
            resourceId: Int,
            type: Int
    ): Drawable {
        val base = ContextCompat.getDrawable(mContext, resourceId)

        val bitmapDrawable = AvatarDrawable.fromDrawable(base)
                .withType(type)
                .build()

        view?.setImageDrawable(bitmapDrawable)

        return bitmapDrawable
    }

    /**
     * Builds a letter avatar sized by R.dimen.RestrictiveLabelStyle and passes a null presence. No
     * view is touched, so the caller places the result.
     */
    fun createLetterDrawable(displayLetter: String, type: Int): Drawable? {
        return AvatarDrawable.fromSize(
                mContext.resources
                        .getDimensionPixelSize(R.dimen.RestrictiveLabelStyle)
        )
                .withPresence(null)
                .withType(type)
                .withText(displayLetter, DynamicBranding.getBrandedColor(Utils.getContext(), R.color.AvatarBackground))
    }

    /**
     * Returns null and renders nothing when contact is null. Otherwise the contact's impId keys
     * the cache and presence lookups.
     */
    suspend fun loadImageForContact(contact: Contact2?, view: ImageView?, type: Int): Drawable? {

        val initials: String? = Utils.getContactInitials(contact)

        return contact?.let { loadImage(it.impId, view, initials, type) }
    }

    /**
     * This and the next three variants differ only in how initials are computed before they
     * delegate to loadImage.
     */
    suspend fun loadImageWithContact(impId: String?, view: ImageView?, contact: Contact2?, type: Int): Drawable? {

        val initials: String? = Utils.getContactInitials(contact)

        return loadImage(impId, view, initials, type)
    }

    suspend fun loadImageForFullName(impId: String?, view: ImageView?, firstName: String?, lastName: String?, type: Int): Drawable? {

        val initials: String? = Utils.getNameInitials(firstName, lastName)

        return loadImage(impId, view, initials, type)
    }

    suspend fun loadImageForDbRecord(impId: String?, view: ImageView?, contact: org.belrito.iris.datamodel.db.Contact2?, type: Int): Drawable? {
        val initials: String? = Utils.getInitialsForContact(contact)

        return loadImage(impId, view, initials, type)
    }

    suspend fun loadImageForIdentifier(impId: String?, view: ImageView?, identifier: String?, type: Int): Drawable? {

        val initials: String? = Utils.getInitials(identifier)

        return loadImage(impId, view, initials, type)
    }

    /**
     * No initials are computed here, so displayLetter reaches loadImage exactly as given.
     */
    suspend fun loadImageDirect(impId: String?, view: ImageView?, displayLetter: String?, type: Int): Drawable? {

        return loadImage(impId, view, displayLetter, type)
    }

    /**
     * The photo URI, not an impId, is passed as the key, so the avatar cache and both presence
     * lookups are queried with it.
     */
    suspend fun loadImageForContactEntry(contact: Contact2, view: ImageView?, type: Int): Drawable? {

        val initials: String? = Utils.getContactInitials(contact)

        return loadImage(contact.getPhotoUri(), view, initials, type)
    }

    /**
     * A null or empty impId renders a letter avatar at once on the calling thread, with no
     * presence. Otherwise the lookups run in a new coroutine on Dispatchers.Default, and this
     * method does not wait for that coroutine.
     */
    private suspend fun  loadImage(impId: String?, view: ImageView?, displayLetter: String?, type: Int): Drawable?
    {
        var drawable:Drawable? = null

        if(!impId.isNullOrEmpty())
        {
            CoroutineScope(Dispatchers.Default).launch {

                var presence = PresenceManager2.getInstance().getCachedPresence(impId)

                if (Utils.isPresenceActive()) {
                    // While presence is active, the SCF module's presence replaces the cached one
                    presence = ScfModuleManager.getInstance().getPresenceBean(impId)
                }

                // The offline check runs last, so it overrides whichever presence was chosen. For
                // example, with presence active and no network, the SCF presence is copied as
                // offline.
                if (!NetworkState.getInstance().isNetworkConnected(mContext)) {
                    presence = Utils.copyPresenceAsOffline(presence)
                }

                drawable = AvatarCache.getInstance(mContext.applicationContext)!!
                    .getAvatar(impId)

                // setImageDrawable changes a view, which Android requires on the main thread, so
                // rendering switches to Dispatchers.Main.
                withContext(Dispatchers.Main){

                    renderDrawable(drawable, presence, type, view, displayLetter)
                }
            }
        }
        else
        {
            renderDrawable(drawable, null, type, view, displayLetter)
        }

        return drawable
    }

    private fun renderDrawable(
            drawable: Drawable?,
            presence: PresenceBean?,
            type: Int,
            view: ImageView?,
            displayLetter: String?
    )
    {
        // There are three cases. A null drawable gives the letter avatar. A BitmapDrawable with a
        // bitmap is wrapped with presence and type. A BitmapDrawable whose bitmap is null falls
        // back to the letter avatar.
        var resultDrawable: Drawable?

        if(drawable == null) {

            resultDrawable = AvatarDrawable.fromSize(
                    mContext.resources
                            .getDimensionPixelSize(R.dimen.RestrictiveLabelStyle)
            )
                    .withPresence(presence)
                    .withType(type)
                    .withText(displayLetter, DynamicBranding.getBrandedColor(Utils.getContext(), R.color.AvatarBackground))
        }
        else if((drawable as BitmapDrawable).bitmap != null)
        {
            resultDrawable = AvatarDrawable.fromDrawable(drawable)
                    .withPresence(presence)
                    .withType(type)
                    .build()

        } else {
            resultDrawable = AvatarDrawable.fromSize(
                    mContext.resources
                            .getDimensionPixelSize(R.dimen.RestrictiveLabelStyle)
            )
                    .withPresence(presence)
                    .withType(type)
                    .withText(displayLetter, DynamicBranding.getBrandedColor(Utils.getContext(), R.color.AvatarBackground))
        }
        // With a null view the drawable is built and then dropped.
        view?.setImageDrawable(resultDrawable)
    }


    /**
     * Size types 0 to 6 are exposed through read-only getters, and default and typeNone both yield
     * 0.
     */
    companion object {
        private const val TYPE_NONE = 0
        private const val TYPE_SMALL = 1
        private const val TYPE_MEDIUM = 2
        private const val TYPE_LARGE = 3
        private const val TYPE_XLARGE = 4
        private const val TYPE_XXLARGE = 5
        private const val TYPE_HUGE = 6

        // the options the avatars are drawn with unless a caller asks for a size
        val default: Int
            get() = TYPE_NONE

        val typeNone: Int
            get() = TYPE_NONE

        val typeSmall: Int
            get() = TYPE_SMALL

        val typeMedium: Int
            get() = TYPE_MEDIUM

        val typeLarge: Int
            get() = TYPE_LARGE

        val typeXLarge: Int
            get() = TYPE_XLARGE

        val typeXXLarge: Int
            get() = TYPE_XXLARGE

        val typeHuge: Int
            get() = TYPE_HUGE
    }
}
