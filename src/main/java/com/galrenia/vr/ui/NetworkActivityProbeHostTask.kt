/*
 * Wraps one host probe as a Runnable so it can be handed to a thread or executor; run forwards the
 * captured activity, id, address, counter, latch and segment unchanged to
 * NetworkActivity.probeHost.
 */
package com.galrenia.vr.ui

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runnable that passes its captured arguments unchanged to NetworkActivity.probeHost.
 */
class NetworkActivityProbeHostTask(
    val activity: NetworkActivity,
    val myId: Int,
    val ip: String,
    val counter: AtomicInteger,
    val latch: CountDownLatch,
    val segment: String
) : Runnable {
    override fun run() {
        NetworkActivity.probeHost(activity, myId, ip, counter, latch, segment)
    }
}
