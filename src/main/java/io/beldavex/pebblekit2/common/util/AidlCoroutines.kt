package io.beldavex.pebblekit2.common.util

import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import io.beldavex.pebblekit2.common.SendDataCallback
import io.beldavex.pebblekit2.common.UniversalRequestResponse
import java.util.NoSuchElementException
import kotlinx.coroutines.CompletableDeferred

/**
 * Send AIDL request to transport that supports request-response communication.
 * This method is safe - it will return [null] if transport has ended connection.
 *
 * @param bundle Bundle to send to transport
 * @return [Bundle] received from transport or [null] if connection has ended.
 */
suspend fun UniversalRequestResponse.request(bundle: Bundle?): Bundle? {
    val binder = asBinder()
    val result = CompletableDeferred<Bundle?>()
    // Only the first complete call takes effect, so a death arriving after onResult cannot
    // overwrite the received bundle.
    val failListener = IBinder.DeathRecipient { result.complete(null) }
    val callback = object : SendDataCallback.Stub() {
        override fun onResult(bundle: Bundle) {
            result.complete(bundle)
        }
    }
    try {
        // Registered before sending, so a transport dying mid-request completes the result with
        // null instead of leaving await hanging. A RemoteException here means the binder is
        // already dead.
        binder.linkToDeath(failListener, 0)
    } catch (e: RemoteException) {
        return null
    }
    try {
        try {
            request(bundle, callback)
        } catch (e: DeadObjectException) {
            result.complete(null)
        }
        return result.await()
    } finally {
        try {
            binder.unlinkToDeath(failListener, 0)
        } catch (e: NoSuchElementException) { }
    }
}
