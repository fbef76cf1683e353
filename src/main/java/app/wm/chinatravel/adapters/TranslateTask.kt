package app.wm.chinatravel.adapters

import com.google.cloud.translate.TranslateOptions

import kotlin.jvm.internal.Ref

internal class TranslateTask(var lang: Ref.ObjectRef<String>, var msg: String) : Runnable {
    override fun run() {
        val translate = TranslateOptions.getDefaultInstance().getService()
        val detection = translate.detect(msg)
        val language = detection.getLanguage()
        // The caller reads the detected language code back through this shared ref.
        lang.element = language
    }

}
