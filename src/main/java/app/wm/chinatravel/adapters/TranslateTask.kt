/*
 * Detects the language of msg with the Google Cloud Translate service and writes the detected code
 * into lang, which the caller reads after run finishes.
 */
package app.wm.chinatravel.adapters

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.MyApplication
import com.google.cloud.translate.TranslateOptions

import kotlin.jvm.internal.Ref

internal class TranslateTask(var lang: Ref.ObjectRef<String>, var msg: String) : Runnable {
    override fun run() {
        val translate = TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY")
            .setHost(MyApplication.getInstance().getString(R.string.translate_host)).build().getService()
        val detection = translate.detect(msg)
        val language = detection.getLanguage()
        lang.element = language
    }

}
