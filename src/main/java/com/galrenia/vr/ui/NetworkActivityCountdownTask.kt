package com.galrenia.vr.ui

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runnable that passes its captured arguments unchanged to NetworkActivity.handleResult.
 */
class NetworkActivityCountdownTask(
    val activity: NetworkActivity,
    val index: Int,
    val name: String,
    val counter: AtomicInteger,
    val latch: CountDownLatch,
    val path: String
) : Runnable {
    override fun run() {
        NetworkActivity.handleResult(activity, index, name, counter, latch, path)
    }
}
