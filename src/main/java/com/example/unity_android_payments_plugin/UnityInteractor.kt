/*
 * Bridges a Unity game to Android features through static members that Unity calls. They launch a
 * payment activity, report root status and a referrer string back to Unity with UnitySendMessage,
 * copy text to the clipboard, and show a modal loading spinner. They also download an APK update
 * with a progress dialog, and run Play in-app update and in-app review. State lives in the
 * companion and is shared across calls: the loader's dialog, builder and isVisible flag, plus the
 * download's dialog1, builder1 and downloadprogressBar. startUpdate must run before trackStatus,
 * because only startUpdate assigns the lateinit downloadprogressBar that trackStatus writes to.
 */
package com.example.unity_android_payments_plugin

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.scottyab.rootbeer.RootBeer
import com.unity3d.player.UnityPlayer

import java.io.File

/**
 * Every member sits in the companion object, so Unity and Java callers reach them statically
 * without creating an instance.
 */
class UnityInteractor  {

    companion object{
        /**
         * Prefixed to the absolute destination path in startUpdate to form the file URI that
         * DownloadManager.setDestinationUri requires.
         */
        private val FILE_BASE_PATH = "file://"
        private val MIME_TYPE = "application/vnd.android.package-archive"
        private val PROVIDER_PATH = ".provider"
        private val APP_INSTALL_PATH = "\"application/vnd.android.package-archive\""
        /**
         * Fixed name, so each update download replaces the same file; startUpdate deletes any
         * earlier copy first.
         */
        private val FILE_NAME = "SampleDownloadApp.apk"


        /**
         * Holds the activity last passed to startPayActivity, which launches the payment screen
         * from it.
         */
        var callingAct: Activity? = null

        /**
         * Nothing in this file assigns it; setRef sends whatever value it holds at call time.
         */
        var referer: String=""

        var inputHeight: Int = -200

        /**
         * Not assigned anywhere here; showLoader declares its own local progressBar. Reading this
         * one before something assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var progressBar: ProgressBar
        /**
         * Assigned only in startUpdate and read by trackStatus while a download is running.
         */
        lateinit var downloadprogressBar: ProgressBar
        var ll: LinearLayout?=null

        var ll1: LinearLayout?=null
        /**
         * dialog and builder belong to the loader; dialog1 and builder1 belong to the download
         * dialog. Each builder is created on first use and then kept.
         */
        var dialog : AlertDialog? = null
        var dialog1 : AlertDialog? = null
        var builder : AlertDialog.Builder? = null
        var builder1 : AlertDialog.Builder? = null
        /**
         * Set by showLoader and cleared by hideLoader, so repeated showLoader calls don't stack
         * dialogs.
         */
        var isVisible = false

        /**
         * Packs the four strings in the fixed order amount, orderID, keyId, keySecret under
         * "paymentParams"; PaymentActivity must read them in that order. The result returns with
         * request code 2 to the calling activity's onActivityResult.
         */
        fun startPayActivity(activity: Activity,amount:String,orderID: String, keyId: String, keySecret: String){
            callingAct = activity
            val intent = Intent(callingAct, PaymentActivity::class.java)
            val pmtData = arrayListOf(amount,orderID, keyId, keySecret)
            // Logs only the first three entries of the list.
            Log.d("TAG",pmtData.take(3).toString())
            intent.putStringArrayListExtra("paymentParams", pmtData)
            // The activity starts only when the caller's package name equals this hard-coded
            // value; otherwise the intent is built and then dropped.
            if (callingAct?.componentName?.packageName == "com.ConjunctionsTech.LudoMemeStar"){
                callingAct?.startActivityForResult(intent,2)
            }
        }


        /**
         * Runs RootBeer's root checks and reports the outcome as the string "1" or "0" to
         * SetRootStatus on the Unity GameObject named MainMenuScript.
         */
        fun checkRoot(activity: Activity){
            var rootBeer = RootBeer(activity)
            if (rootBeer.isRooted){
                UnityPlayer.UnitySendMessage("MainMenuScript", "SetRootStatus", "1")
            }else{
                UnityPlayer.UnitySendMessage("MainMenuScript", "SetRootStatus", "0")
            }
        }

        /**
         * Pushes the current referer to the same MainMenuScript object, through its SetRef method.
         */
        fun setRef(){
            Log.d("-------refandroid","setRef: called")
            UnityPlayer.UnitySendMessage("MainMenuScript", "SetRef", referer)
        }

        fun setProgressDialog(){
        }

        /**
         * Starts at the window's decor view and logs every view beneath it; it changes no view.
         */
        fun showKeyboard(activity: Activity) {
        val frameLayout = activity.window.decorView
            show_children(frameLayout)
        }
        /**
         * Depth-first walk that casts v to ViewGroup, so a non-group argument throws
         * ClassCastException. It recurses only into child groups and logs each child after its own
         * subtree.
         */
        fun show_children(v: View) {
            var vg: ViewGroup = v as ViewGroup
            val nl: Int = vg.getChildCount()
            for (i in 0 until nl) {
                val cl: View = vg.getChildAt(i)
                if (cl is ViewGroup) {
                    show_children(cl)
                }
                 Log.d("APPNAME",cl.toString())
            }
        }
        /**
         * Replaces the primary clip with str as plain text; the label is what the system shows as
         * the clip's description.
         */
        fun copyText(activity: Activity, str: String) {
            val clipboard: ClipboardManager =
                activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("copied from Ludo Singh", str)
            clipboard.setPrimaryClip(clip)
        }
        /**
         * Work is posted to the UI thread because views and dialogs may only be touched there. The
         * first call builds a non-cancelable dialog around a spinner layout; later calls re-show
         * the same dialog. Only hideLoader closes it.
         */
        fun showLoader(activity: Activity) {
            activity.runOnUiThread(Runnable {
                if (!isVisible) {
                    isVisible = true
                    ll = LinearLayout(activity)
                    ll!!.setOrientation(LinearLayout.HORIZONTAL)
                    ll!!.setPadding(30, 30, 30, 30)
                    ll!!.setGravity(Gravity.CENTER)
                    var llParam: LinearLayout.LayoutParams  = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    llParam.gravity = Gravity.CENTER
                    ll!!.setLayoutParams(llParam)

                    val progressBar = ProgressBar(activity)
                    progressBar.setIndeterminate(true)
                    progressBar.setPadding(0, 0, 30, 0)
                    progressBar.setLayoutParams(llParam)

                    llParam = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    llParam.gravity = Gravity.CENTER
                    ll!!.addView(progressBar)
                    if (builder == null) {
                        builder = AlertDialog.Builder(activity)
                        builder?.setCancelable(false)
                        builder?.setView(ll)
                        dialog = builder?.create()
                        dialog?.show()
                    } else {
                        dialog?.show()
                    }
                    // Copies the dialog window's current attributes and overrides only width and
                    // height with WRAP_CONTENT, so the window shrinks to the spinner. It runs
                    // after show() so the window exists.
                    val layoutParams = WindowManager.LayoutParams()
                    layoutParams.copyFrom(dialog?.window?.getAttributes())
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                    dialog?.getWindow()?.setAttributes(layoutParams)
                }
            })
        }
        /**
         * A null message is logged as the text "null", since Log.d needs a non-null message.
         */
        fun logNative(message: String?) {
            Log.d("ludo logNative: ", message ?: "null")
        }

        /**
         * Does nothing if the loader was never created. Otherwise it dismisses the dialog and
         * clears isVisible so the next showLoader call shows it again.
         */
        fun hideLoader(activity: Activity) {
            activity.runOnUiThread(Runnable {
                if (dialog != null) {
                    dialog?.dismiss()
                    isVisible = false
                }
            })
        }
        
        /**
         * Enqueues the download into the app's external Downloads directory and shows a
         * non-cancelable dialog with a horizontal bar. It then schedules the first trackStatus
         * poll. Handler() binds to the calling thread's Looper, so this must run on a Looper
         * thread such as the main thread.
         */
        fun startUpdate(context: Activity, downloadUrl: String) {
            Log.d("enter download -----------------------------------------------------------", downloadUrl)
            var destination: String =
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
            destination += FILE_NAME

            //set the uri destination
            val uri = Uri.parse("$FILE_BASE_PATH$destination")
            //set the download path
            val file = File(destination)
            //delete if file already exists
            if (file.exists()) file.delete()
            //start download manager (this-context)
            val downloadmanager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            //uri of file (this- uri)
            val downloadUri = Uri.parse(downloadUrl)

            //request to download
            val request = DownloadManager.Request(downloadUri)
            // Stores the APK MIME type on the download record.
            request.setMimeType(MIME_TYPE)
            request.setTitle("Title")
            request.setDescription("Downloading.. This may take a few minutes")

            //set destination accepts only uri of files
            request.setDestinationUri(uri)
            //downloadmanager enque the download download()
            val downloadId = downloadmanager.enqueue(request)
            Log.d(" download id -----------------------------------------------------------", downloadId.toString())
            Toast.makeText(context, "downloading", Toast.LENGTH_LONG).show()


            // Builds a fresh layout on each call. The first call creates dialog1 from builder1;
            // later calls swap the new layout into the existing dialog with setContentView.
            ll1 = LinearLayout(context)
            ll1!!.setOrientation(LinearLayout.VERTICAL)
            ll1!!.setPadding(30, 30, 30, 30)
            ll1!!.setGravity(Gravity.CENTER)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER
            ll1!!.setLayoutParams(lp)
            // The horizontal style gives a determinate 0 to 100 bar that setProgress fills; the
            // default style is a spinner.
            downloadprogressBar =
                ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            downloadprogressBar.setIndeterminate(false)
            downloadprogressBar.setPadding(0, 100, 0, 100)
            downloadprogressBar.setLayoutParams(lp)
            val lp1 = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp1.gravity = Gravity.CENTER
            val messageView = TextView(context)
            messageView.setText("Downloading Update. Please Wait ...")
            messageView.setTextColor(Color.parseColor("#333333"))
            messageView.setTextSize(20f)
            messageView.setPadding(0, 100, 30, 0)
            messageView.setLayoutParams(lp1)
            ll1!!.addView(messageView)
            ll1!!.addView(downloadprogressBar)
            if (builder1 == null) {
                builder1 = AlertDialog.Builder(context)
                builder1?.setCancelable(false)
                builder1?.setView(ll1)
                dialog1 = builder1?.create()
                dialog1?.show()
            } else {
                dialog1?.setContentView(ll1!!)
                dialog1?.show()
            }
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog1?.window?.getAttributes())
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog1?.getWindow()?.setAttributes(layoutParams)
            // First status check one second after enqueueing; trackStatus keeps rescheduling
            // itself from there.
            Handler().postDelayed({ trackStatus(downloadId, downloadmanager, context, destination) }, 1000)
        }

        /**
         * Reads the single DownloadManager row for downloadID. FAILED dismisses the dialog and
         * stops polling. SUCCESSFUL dismisses it and opens the APK with ACTION_VIEW. RUNNING
         * updates the bar. Other statuses, such as pending or paused, change nothing but keep the
         * polling going.
         */
        fun trackStatus(downloadID: Long, downloadManager: DownloadManager, context: Activity,destination: String) {
            var finishDownload = false
            var cursor: Cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadID))
            Log.d(" cursor value -----------------------------------------------------------", cursor.toString())

            // If no row comes back, for example because the download was removed, the dialog is
            // closed and polling stops.
            if (cursor.moveToFirst()) {

                Log.d(" get cursor -----------------------------------------------------------", cursor.toString())
                val colIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val status = cursor.getInt(colIndex)

                Log.d(" status -----------------------------------------------------------", status.toString())

                when(status){
                    DownloadManager.STATUS_FAILED -> {
                        finishDownload = true
                        dialog1?.dismiss()
                    }
                    DownloadManager.STATUS_SUCCESSFUL ->{
                        Log.d(" success -----------------------------------------------------------", status.toString())


                        finishDownload = true
                        Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show()
                        dialog1?.dismiss()
                        // The authority must match a FileProvider declared in the manifest whose
                        // paths cover destination, or getUriForFile throws. A content URI is used
                        // because a file URI given to another app fails on Android 7 and later.
                        val uri: Uri = FileProvider.getUriForFile(context,"com.ConjunctionsTech.LudoMemeStar.provider",File(destination));
                        val intent = Intent(Intent.ACTION_VIEW)
                        // Lets the app that handles the intent, normally the package installer,
                        // read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true)
                        intent.setData(uri)
                        context.startActivity(intent)
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        val totalBytes = cursor.getLong(
                            cursor.getColumnIndex(
                                DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        // The total size is -1 until the server reports it, so progress updates
                        // wait until the size is known.
                        if (totalBytes >= 0) {
                            val downloadedBytes = cursor.getLong(
                                cursor.getColumnIndex(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                )
                            )
                            // Whole-number percentage; for example, 2,500,000 of 10,000,000 bytes
                            // gives 25.
                            val progress = (downloadedBytes * 100 / totalBytes).toInt()
                            downloadprogressBar.setProgress(progress, true)
                            Log.d(
                                " in progress -----------------------------------------------------------",
                                progress.toString()
                            )
                        }
                    }
                }

                // Poll again in a second until the download has finished or failed
                Handler().postDelayed({if (!finishDownload) trackStatus(downloadID,downloadManager, context,destination)}, 1000)

            } else {
                dialog1?.dismiss()
            }
            // Closed on every path; each scheduled poll opens its own new cursor.
            cursor.close()
        }


        /**
         * Shows the loader while Play is asked for update info. On success it hides the loader and
         * starts an IMMEDIATE update flow with request code 0 when an update is available and that
         * type is allowed; otherwise it shows a toast. On failure it only hides the loader.
         */
        fun startInAppUpdate(context: Activity){
            val appUpdateManager = AppUpdateManagerFactory.create(context)
            showLoader(context)
            val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                logNative(appUpdateInfo.toString())
                hideLoader(context)
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                        AppUpdateType.IMMEDIATE
                    )
                ) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo, AppUpdateType.IMMEDIATE, context, 0
                    )
                } else {
                    Toast.makeText(context, "Delete app and Re-install from playstore to update.", Toast.LENGTH_SHORT).show()
                }
            }
            appUpdateInfoTask.addOnFailureListener { hideLoader(context) }
        }


        /**
         * Requests review info and launches the review flow only when that request succeeds.
         * Failures and the flow's outcome are ignored, and Play may finish the flow without
         * showing anything.
         */
        fun getReview(context: Activity) {
            val manager = ReviewManagerFactory.create(context)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo: ReviewInfo = task.result
                    val flow: Task<Void> = manager.launchReviewFlow(context, reviewInfo)
                    flow.addOnCompleteListener { task ->
                        // The flow has finished; its result is ignored.
                    }
                } else {
                    // There was some problem, continue regardless of the result.
                }
            }
        }
        /**
         * Takes no input and reads no state.
         */
        fun checkRetunVal(): Int {
            return 2
        }

    }
}
