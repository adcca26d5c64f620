package io.ionic.authconnect.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the app's activities and calls the listeners registered for a state whenever an activity
 * reaches it. States: ACTIVE (0, created, started or resumed), INACTIVE (1, paused or stopped, as
 * the auth activity is while the Custom Tab is open) and DESTROYED (2, the activity is gone).
 */
class ActivityLifeCycleHandler<T : Activity> : Application.ActivityLifecycleCallbacks {

    companion object {
        const val ACTIVE = 0
        const val INACTIVE = 1
        const val DESTROYED = 2
    }

    /**
     * The activity of the latest state change.
     */
    var currentReference: T? = null
        private set

    /**
     * Keyed by state; the listeners of one state run in the order they were added.
     */
    private val listeners = mutableMapOf<Int, MutableList<() -> Unit>>()

    fun addSpecificStateChangeListener(state: Int, listener: () -> Unit) {
        listeners.getOrPut(state) { mutableListOf() }.add(listener)
    }

    fun releaseListeners() {
        listeners.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun changeState(activity: Activity, state: Int) {
        // Unchecked: with erasure this cast never throws here, so an activity that is not a T
        // fails only where the reference is used as T.
        currentReference = activity as T
        // A copy, since a listener may release the listeners while they are being called.
        listeners[state]?.toList()?.forEach { it() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = changeState(activity, ACTIVE)

    override fun onActivityStarted(activity: Activity) = changeState(activity, ACTIVE)

    override fun onActivityResumed(activity: Activity) = changeState(activity, ACTIVE)

    override fun onActivityPaused(activity: Activity) = changeState(activity, INACTIVE)

    override fun onActivityStopped(activity: Activity) = changeState(activity, INACTIVE)

    /**
     * Saving instance state is no change of state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) = changeState(activity, DESTROYED)
}
