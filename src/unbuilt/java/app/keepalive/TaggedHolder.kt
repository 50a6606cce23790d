/*
 * Holds an integer kind tag beside an untyped value, and each member casts that value to the one
 * type it works with, so a holder serves only the roles that match the type its constructor
 * stored. The roles are content info and its builder, menu and toolbar callbacks, coroutine UDP
 * send and receive, an OAuth token callback, a fragment table that pairs IP fragments, and a state
 * flow that only moves forward. Calling a member on a holder whose value has another type throws
 * ClassCastException. The only shared state is value; the fragment table is changed only inside
 * the synchronized addFragment.
 */
package app.keepalive

import android.content.ClipData
import android.content.ClipDescription
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.SparseIntArray
import android.view.ContentInfo
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import app.appbar.ToolbarMenuListener
import app.cache.ResultCallback
import app.collect.ForwardingCollector
import app.compat.ClipHelper
import app.compat.ContentInfoBuilderAccess
import app.compat.ContentInfoReader
import app.tunnel2.ServiceStartContinuation
import app.crypto.KeyAccess
import app.descriptor.Params
import app.flutter.FlowDispatcher
import app.log.Logger
import app.login.Holder
import app.menu.AccessPoint
import app.menu.CallBarrier
import app.menu.Host
import app.menu.MenuCallback
import app.menu.MenuItemCallback
import app.menu.NestedMenu
import app.menu.ShowTask
import app.network.UdpSession
import app.transport.IpFragment
import app.state.Done
import app.state.Empty
import app.state.Idle
import app.state.Loading
import app.state.State
import app.tunnel2.UdpTunnel
import app.widget.ActionPresenter
import app.widget.IndexListener
import app.widget.ItemHoverListener
import app.widget.ToolbarItemClickHandler
import bytes.Bytes
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

/**
 * kind is fixed at construction, while value is a var that the secondary constructors fill with
 * the object that matches their tag.
 */
class TaggedHolder(val kind: Int, var value: Any?) :
    ContentInfoReader,
    ContentInfoBuilderAccess,
    IndexListener,
    MenuCallback,
    MenuItemCallback,
    ItemHoverListener,
    Flow<Any?>,
    AuthorizationService.TokenResponseCallback {

    companion object {
        @JvmStatic
        fun wrapKey(keyBytes: ByteArray, access: KeyAccess?): TaggedHolder {
            // A null access throws NullPointerException before any holder is made; otherwise the
            // key bytes are wrapped under kind 13.
            if (access == null) {
                throw NullPointerException("SecretKeyAccess required")
            }
            return TaggedHolder(13, Bytes.wrap(keyBytes))
        }

        /**
         * For a width of at least 1, run stays below width after the loop, so the final check adds
         * nothing and the result is count / width rounded down; count 5 and width 2 give chunks at
         * items 2 and 4, so the result is 2.
         */
        @JvmStatic
        fun countChunks(count: Int, width: Int): Int {
            var run = 0
            var chunks = 0
            for (i in 0 until count) {
                run++
                if (run == width) {
                    chunks++
                    run = 0
                } else if (run > width) {
                    chunks++
                    run = 1
                }
            }
            return if (run + 1 > width) chunks + 1 else chunks
        }
    }

    /**
     * Valid only when value is a ContentInfo, as in the kind 7 constructor.
     */
    override val contentInfo: ContentInfo get() = value as ContentInfo

    // ContentInfoCompat
    override fun getClip2(): ClipData = (value as ContentInfo).clip
    override fun getFlags2(): Int = (value as ContentInfo).flags
    override fun getSource2(): Int = (value as ContentInfo).source

    /**
     * Kind 7 wraps a finished ContentInfo; toString and the getters read it.
     */
    constructor(info: ContentInfo) : this(7, info)

    // ContentInfoCompat.Builder
    constructor(clip: ClipData, source: Int) : this(6, ClipHelper.create(clip, source))

    /**
     * Builds the kind 6 builder's ContentInfo and returns it wrapped in a new kind 7 holder inside
     * a continuation.
     */
    override fun build2(): ServiceStartContinuation =
        ServiceStartContinuation(TaggedHolder((value as ContentInfo.Builder).build()))
    /**
     * These setters cast value to ContentInfo.Builder, so they need a kind 6 holder.
     */
    override fun setFlags(flags: Int) { ClipHelper.setFlags(value as ContentInfo.Builder, flags) }
    override fun setLinkUri(uri: Uri?) { ClipHelper.setLinkUri(value as ContentInfo.Builder, uri) }
    override fun setExtras(extras: Bundle?) { ClipHelper.setExtras(value as ContentInfo.Builder, extras) }

    constructor(active: Boolean) : this(25, AtomicBoolean(active))
    /**
     * Kind 15 stores a FlowDispatcher on SDK 25 or later and an AuthCallHandler below that.
     */
    constructor(grantedUri: Uri, mimeType: ClipDescription, linkUri: Uri?) : this(
        15,
        if (Build.VERSION.SDK_INT >= 25) FlowDispatcher(grantedUri, mimeType, linkUri)
        else AuthCallHandler(grantedUri, mimeType, linkUri, 7)
    )

    // The initial value depends on the kind tag.
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            // Kind 2 stores null, and any kind not listed here gets an empty SparseIntArray.
            2 -> null
            3 -> AtomicLong(0L)
            10 -> Handler(Looper.getMainLooper())
            11 -> ConcurrentHashMap<Any, Any>(16)
            // The 256 slots are the fragment table that addFragment and reassemble index.
            14 -> arrayOfNulls<MutableList<IpFragment>>(256)
            // The flow starts at Idle, which updateState may replace with any state.
            23 -> MutableStateFlow<State>(Idle)
            else -> SparseIntArray()
        }
    )

    @Suppress("UNCHECKED_CAST")
    val state: State get() = (value as MutableStateFlow<State>).value

    /**
     * Two-level lookup: the descriptor picks an inner map and the callback is the key inside it; a
     * missing descriptor returns null.
     */
    fun lookup(descriptor: Params, key: ResultCallback): Any? {
        val inner = (value as ConcurrentHashMap<*, *>)[descriptor] as Map<*, *>?
        return inner?.get(key)
    }

    /**
     * Each item from the SourceFlow in value is passed on through a ForwardingCollector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (value as SourceFlow).collect(ForwardingCollector(2, collector))
    }

    override fun toString(): String = when (kind) {
        7 -> "ContentInfoCompat{${value as ContentInfo}}"
        else -> super.toString()
    }

    suspend fun sendData(data: ByteArray) {
        val tunnel = value as UdpTunnel
        // The tunnel's mutex lets only one coroutine call sendPacket at a time, so concurrent
        // sends never overlap.
        tunnel.sendMutex.withLock {
            tunnel.transport.sendPacket(data)
        }
    }

    suspend fun sendPacket(data: ByteArray) {
        val result = (value as UdpSession).send(data)
        // A failed Result is turned into its own exception, or into an IOException when it carries
        // none.
        if (result.isFailure) {
            throw result.exceptionOrNull() ?: IOException("UDP SR send failed")
        }
    }

    // Keeps receiving until a packet arrives; timeouts yield and retry.
    suspend fun receivePacket(): ByteArray {
        while (true) {
            // Timeouts never end the loop, so this check is what lets a cancelled coroutine leave
            // it.
            coroutineContext.ensureActive()
            val result = (value as UdpSession).receive()
            val packet = result.getOrNull()
            if (packet != null) return packet
            val error = result.exceptionOrNull()
            // Any error other than a timeout ends the loop with a throw, and so does a failure
            // that carries no exception.
            if (error !is SocketTimeoutException) {
                throw error ?: IOException("UDP SR receive failed")
            }
            // Gives other coroutines a turn before the next receive attempt.
            yield()
        }
    }

    override fun onTokenRequestCompleted(tokenResponse: TokenResponse?, authEx: AuthorizationException?) {
        val h = value as Holder
        if (tokenResponse != null) {
            h.finish(Holder.build(h, tokenResponse, null))
        } else {
            // With no token response the exception is assumed non-null; if both are null, !!
            // throws NullPointerException.
            val error = authEx!!.error
            h.fail("token_failed",
                "Failed to get token: [error: $error, description: ${authEx.errorDescription}]",
                authEx)
        }
    }

    override fun onMenuClosed(menu: CallBarrier, allMenusClosing: Boolean) {
        // Closing a nested menu also closes the root of its parent menu before the presenter's
        // callback is told.
        if (menu is NestedMenu) {
            menu.parentMenu.getRootMenu().close(false)
        }
        (value as ActionPresenter).callback?.onMenuClosed(menu, allMenusClosing)
    }

    override fun isCurrentItem(subMenu: CallBarrier): Boolean {
        val presenter = value as ActionPresenter
        // The presenter's own menu is never the current item; any other menu must be a NestedMenu
        // with an item, or the cast or !! throws.
        if (subMenu === presenter.menu) return false
        (subMenu as NestedMenu).item!!
        return presenter.callback?.isCurrentItem(subMenu) ?: false
    }

    override fun onIndexChanged(index: Int) {}

    override fun onStateChanged(state: Int) {}

    override fun onMenuItemSelected(menu: CallBarrier, item: MenuItem): Boolean {
        // Tries the toolbar's menu host first, then the click listener's window callback with
        // feature id 0; it returns false when there is no handler or neither consumes the item.
        val listener = (value as ActionMenuView).itemClickHandler
        var handled = false
        if (listener != null) {
            val toolbar: Toolbar = (listener as ToolbarItemClickHandler).toolbar
            val consumed = if (toolbar.menuHostHelper.onMenuItemSelected(item)) {
                true
            } else {
                val clickListener = toolbar.itemClickListener
                if (clickListener != null) {
                    (clickListener as ToolbarMenuListener).owner.windowCallback.target.onMenuItemSelected(0, item)
                } else {
                    false
                }
            }
            if (consumed) handled = true
        }
        return handled
    }

    override fun onMenuItemHover(menu: CallBarrier) {
        (value as ActionMenuView).menuHost?.onMenuItemHover(menu)
    }

    /**
     * Removes only the callbacks posted with this menu as token, which is the token scheduleShow
     * uses.
     */
    override fun cancelScheduled(menu: CallBarrier, item: AccessPoint) {
        (value as Host).handler.removeCallbacksAndMessages(menu)
    }

    override fun scheduleShow(menu: CallBarrier, item: AccessPoint) {
        (value as Host).run {
            // A null token removes every pending callback and message, so only the newest request
            // can fire.
            handler.removeCallbacksAndMessages(null)
            val idx = items.indexOfFirst { menu === it.menu }
            // A menu that is not in items posts nothing.
            if (idx == -1) return
            val next = if (idx + 1 < items.size) items[idx + 1] else null
            // The show runs 200 ms after now, on the uptime clock, and is tagged with menu so
            // cancelScheduled can remove it.
            handler.postAtTime(ShowTask(this@TaggedHolder, next, item, menu), menu, SystemClock.uptimeMillis() + 200)
        }
    }

    /**
     * Returns null for an empty slot or one with fewer than two fragments; otherwise it joins
     * their data in list order, so 1480 and 600 bytes give a 2080-byte array.
     */
    fun reassemble(index: Int): ByteArray? {
        @Suppress("UNCHECKED_CAST")
        val list = (value as Array<MutableList<IpFragment>?>)[index] ?: return null
        if (list.size < 2) return null
        var length = 0
        for (i in list.indices) {
            length += list[i].length
        }
        // A joined size over 8192 bytes is logged and dropped rather than copied.
        if (length > 8192) {
            Logger.warn(
                this,
                "Reassembled packet too large",
                mapOf("total_length" to length, "max_size" to 8192),
                null
            )
            return null
        }
        val buffer = ByteBuffer.allocate(length)
        for (i in list.indices) {
            buffer.put(list[i].data, 0, list[i].length)
        }
        return buffer.array()
    }

    @Synchronized
    fun addFragment(fragment: IpFragment): ByteArray? {
        val currentTime = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        val fragmentsTable = value as Array<MutableList<IpFragment>?>
        // First pass: a slot holding one fragment with the same id is paired within 100 ms, and
        // the offset-0 fragment goes first; either way the slot is emptied, and a stale partner is
        // discarded along with the new fragment.
        for (i in 0 until 256) {
            val set = fragmentsTable[i]
            if (set != null && set.size == 1 && set[0].fragmentId == fragment.fragmentId) {
                if (currentTime - set[0].insertTime <= 100L) {
                    if (fragment.offset == 0) set.add(0, fragment) else set.add(fragment)
                    val reassembledData = reassemble(i)
                    set.clear()
                    return reassembledData
                }
                set.clear()
                return null
            }
        }
        // Picks the last slot that is free or holds only expired fragments.
        var freeSlot = -1
        for (i in 0 until 256) {
            val set = fragmentsTable[i]
            // A slot whose first fragment is 100 ms old or less is skipped; older slots are
            // emptied, so this pass also purges every stale slot.
            if (set != null && set.isNotEmpty()) {
                if (currentTime - set[0].insertTime <= 100L) {
                    continue
                }
                set.clear()
            }
            freeSlot = i
        }
        // When all 256 slots hold fresh fragments the new fragment is not stored.
        if (freeSlot >= 0) {
            if (fragmentsTable[freeSlot] == null) {
                fragmentsTable[freeSlot] = ArrayList()
            }
            fragmentsTable[freeSlot]!!.add(fragment)
        }
        return null
    }

    /**
     * Empty and Idle give way to any state, Loading gives way only to a higher level (level 2
     * keeps out level 1 but gives way to level 3), and Done never changes.
     */
    fun updateState(newState: State) {
        @Suppress("UNCHECKED_CAST")
        val flow = value as MutableStateFlow<State>
        while (true) {
            val current = flow.value
            val next: State = when (current) {
                is Empty -> newState
                Idle -> newState
                is Loading -> if (newState.level > current.level) newState else current
                is Done -> current
            }
            // If another writer changed the flow after it was read, compareAndSet fails and the
            // next state is worked out again from the new value.
            if (flow.compareAndSet(current, next)) return
        }
    }
}
