/*
 * Exercises UnityInteractor's static helpers on a Robolectric activity: messages to the game (read
 * back under tag "Unity"), the clipboard, the loader dialog, logging of the view tree, an APK
 * download whose progress dialog is polled on the main looper, and the update and review flows.
 * UnityInteractor keeps its state in static fields, so the @After resets them, together with
 * AppUpdateManager's updateOffered and infoError flags, so that one test's loader or update offer
 * cannot reach the next. Download polling only moves forward when the test advances the main
 * looper's clock, whereas the update and review tasks run their listeners at once, so no idling is
 * needed for those.
 */
package com.example.unity_android_payments_plugin

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityInteractorTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun resetStaticState() {
        UnityInteractor.builder = null
        UnityInteractor.builder1 = null
        UnityInteractor.isVisible = false
        AppUpdateManager.updateOffered = false
        AppUpdateManager.infoError = null
    }

    private fun messages(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * idleFor advances the paused main looper by the given time and runs every posted task that
     * falls due within it. This is what drives each poll of the download status.
     */
    private fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun rootStatusAndReferrerReachTheGame() {
        // The build tags "test-keys" make checkRoot report 1. The two messages arrive in call
        // order.
        ShadowBuild.setTags("test-keys")
        UnityInteractor.checkRoot(activity)
        UnityInteractor.referer = "utm_source=ads"
        UnityInteractor.setRef()
        assertEquals(listOf("MainMenuScript.SetRootStatus: 1", "MainMenuScript.SetRef: utm_source=ads"),
            messages("Unity"))
    }

    @Test
    fun copyTextPutsItOnTheClipboard() {
        UnityInteractor.copyText(activity, "CODE42")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("CODE42", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun loaderShowsOnceUntilHidden() {
        UnityInteractor.showLoader(activity)
        // The second call, made while the loader is showing, does not open another dialog. The
        // loader cannot be cancelled by the user, so only hideLoader closes it.
        UnityInteractor.showLoader(activity)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val loader = UnityInteractor.dialog!!
        assertTrue(loader.isShowing)
        assertFalse(shadowOf(loader).isCancelable)
        UnityInteractor.hideLoader(activity)
        assertFalse(loader.isShowing)
    }

    @Test
    fun viewTreeAndNativeMessagesAreLogged() {
        val content = LinearLayout(activity).apply { addView(TextView(activity)) }
        activity.setContentView(content)
        // showKeyboard logs each view of the content hierarchy under tag "APPNAME", and each
        // message starts with the view's class name.
        UnityInteractor.showKeyboard(activity)
        val views = messages("APPNAME")
        assertTrue(views.any { it.startsWith("android.widget.LinearLayout") })
        assertTrue(views.any { it.startsWith("android.widget.TextView") })

        UnityInteractor.logNative("ready")
        // A null message is logged as the text "null" rather than being skipped.
        UnityInteractor.logNative(null)
        assertEquals(listOf("ready", "null"), messages("ludo logNative: "))
        assertEquals(2, UnityInteractor.checkRetunVal())
    }

    private fun startDownload(): DownloadManager.Request {
        UnityInteractor.startUpdate(activity, "https://downloads.example/app.apk")
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The shadow keeps the requests in the order they were enqueued, so index 0 is the one
        // just started.
        return shadowOf(manager).getRequest(0)
    }

    @Test
    fun apkUpdateShowsProgressThenOpensInstaller() {
        val request = shadowOf(startDownload())
        assertEquals(Uri.parse("https://downloads.example/app.apk"), request.uri)
        // The APK goes to the app's own external Download directory as SampleDownloadApp.apk.
        val apk = "${activity.getExternalFilesDir("Download")}/SampleDownloadApp.apk"
        assertEquals(Uri.parse("file://$apk"), request.destination)
        assertTrue(UnityInteractor.dialog1!!.isShowing)

        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 200
        // Progress is bytes so far out of the total, as a percentage: 50 of 200 gives 25.
        request.bytesSoFar = 50
        idleSeconds(1)
        assertEquals(25, UnityInteractor.downloadprogressBar.progress)

        // On success, one poll shows a toast, closes the dialog and starts the installer on a
        // content URI. The read-permission flag lets the installer open that URI.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        idleSeconds(1)
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast())
        assertFalse(UnityInteractor.dialog1!!.isShowing)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Uri.parse("content://com.ConjunctionsTech.LudoMemeStar.provider/downloads/SampleDownloadApp.apk"),
            install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedOrRemovedDownloadStopsPollingAndClosesDialog() {
        val request = shadowOf(startDownload())
        // Once a poll sees the download has failed, the dialog closes and polling stops. Success
        // set afterwards starts no installer, even after 5 more seconds.
        request.status = DownloadManager.STATUS_FAILED
        idleSeconds(1)
        assertFalse(UnityInteractor.dialog1!!.isShowing)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        idleSeconds(5)
        assertNull(shadowOf(activity).nextStartedActivity)

        UnityInteractor.startUpdate(activity, "https://downloads.example/app.apk")
        assertTrue(UnityInteractor.dialog1!!.isShowing)
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(1)
        idleSeconds(1)
        assertFalse(UnityInteractor.dialog1!!.isShowing)
    }

    @Test
    fun inAppUpdateWithoutUpdateOrWhenPlayFailsHidesLoader() {
        // With no update offered, the user gets a re-install toast, the loader is hidden and no
        // update flow is logged.
        UnityInteractor.startInAppUpdate(activity)
        assertEquals("Delete app and Re-install from playstore to update.", ShadowToast.getTextOfLatestToast())
        assertFalse(UnityInteractor.dialog!!.isShowing)
        assertTrue(messages("PlayStore").isEmpty())

        // When getAppUpdateInfo fails, the failure path still has to hide the loader.
        AppUpdateManager.infoError = IllegalStateException("Play Store not reachable")
        UnityInteractor.startInAppUpdate(activity)
        assertFalse(UnityInteractor.dialog!!.isShowing)
    }

    @Test
    fun inAppUpdateOfferedStartsImmediateFlow() {
        AppUpdateManager.updateOffered = true
        UnityInteractor.startInAppUpdate(activity)
        assertFalse(UnityInteractor.dialog!!.isShowing)
        // The logged type 1 is AppUpdateType.IMMEDIATE, the only type that AppUpdateInfo allows.
        assertTrue(messages("PlayStore").single().startsWith("update flow 1 "))
    }

    @Test
    fun reviewFlowIsLaunched() {
        UnityInteractor.getReview(activity)
        // requestReviewFlow succeeds at once, so the launch is logged exactly once without any
        // looper idling.
        assertTrue(messages("PlayStore").single().startsWith("review flow "))
    }
}
