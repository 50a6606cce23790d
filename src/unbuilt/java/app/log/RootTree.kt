package app.log

import android.util.Log

/**
 * Tree whose behaviour depends on [mode]. Mode 0 dispatches log calls to every tree in
 * [LogHolder.forest] (a snapshot of [LogHolder.trees]); any other mode writes to logcat
 * through [log], mode 1 only from INFO up.
 *
 * 行为由 [mode] 决定的日志树。模式 0 将日志调用分发到 [LogHolder.forest]
 * （[LogHolder.trees] 的快照）中的每棵树；其他模式通过 [log] 写入 logcat，
 * 模式 1 只记录 INFO 及以上级别。
 */
class RootTree(val mode: Int) : Tree() {
    /** Set a one-time tag for use on the next logging call.  */
    fun setTag(tag: kotlin.String?) {
        // The tag is set on every planted tree, not on this one, so it only takes effect for trees
        // reached through mode 0 dispatch.
        for (tree in LogHolder.forest) {
            tree.tag.set(tag)
        }
    }

    /** Log a debug message with optional format args.  */
    override fun d(message: kotlin.String?, vararg args: Any?) {
        when (mode) {
            // The forest snapshot is iterated without a lock, so a tree planted at the same time
            // cannot break the loop.
            0 -> for (tree in LogHolder.forest) {
                tree.d(message, *args)
            }
            else -> super.d(message, *args)
        }
    }

    /** Log an info message with optional format args.  */
    override fun i(message: kotlin.String?, vararg args: Any?) {
        when (mode) {
            0 -> for (tree in LogHolder.forest) {
                tree.i(message, *args)
            }
            else -> super.i(message, *args)
        }
    }

    /** Log a warning message with optional format args.  */
    override fun w(message: kotlin.String?, vararg args: Any?) {
        when (mode) {
            0 -> for (tree in LogHolder.forest) {
                tree.w(message, *args)
            }
            else -> super.w(message, *args)
        }
    }

    /** Log a warning exception and a message with optional format args.  */
    override fun w(t: Throwable?, message: kotlin.String?, vararg args: Any?) {
        when (mode) {
            0 -> for (tree in LogHolder.forest) {
                tree.w(t, message, *args)
            }
            else -> super.w(t, message, *args)
        }
    }

    /** Log an error message with optional format args.  */
    override fun e(message: kotlin.String?, vararg args: Any?) {
        when (mode) {
            0 -> for (tree in LogHolder.forest) {
                tree.e(message, *args)
            }
            else -> super.e(message, *args)
        }
    }

    /** Log an error exception and a message with optional format args.  */
    override fun e(t: Throwable?, message: kotlin.String?, vararg args: Any?) {
        when (mode) {
            0 -> for (tree in LogHolder.forest) {
                tree.e(t, message, *args)
            }
            else -> super.e(t, message, *args)
        }
    }

    /** Mode 1 only logs INFO and above.  */
    override fun isLoggable(priority: Int): Boolean {
        return when (mode) {
            // Priority 4 is android.util.Log.INFO, so VERBOSE and DEBUG are dropped.
            1 -> priority >= 4
            else -> super.isLoggable(priority)
        }
    }

    public override fun log(
        priority: Int,
        tag: kotlin.String?,
        message: kotlin.String,
        t: Throwable?
    ) {
        when (mode) {
            // Mode 0 forwards every call to other trees and never formats here, so reaching this
            // branch means the dispatch was bypassed.
            0 -> throw AssertionError()
            else -> if (isLoggable(priority)) {
                // A null tag falls back to "Mobile". The stack trace goes to standard error, not
                // through Log.
                Log.println(priority, tag ?: "Mobile", message)
                t?.printStackTrace()
            }
        }
    }

    /** Add a new logging tree.  */
    fun plant(tree: Tree) {
        // Planting this tree into itself would make mode 0 dispatch call itself without end.
        require(tree !== this) { "Cannot plant Timber into itself." }
        synchronized(LogHolder.trees) {
            LogHolder.trees.add(tree)
            // The snapshot is rebuilt inside the lock, so readers of forest always see a complete
            // array that matches trees at that moment.
            LogHolder.forest = LogHolder.trees.toTypedArray<Tree>()
        }
    }
}
