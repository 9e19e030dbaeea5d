// Stands for the device's text classifier service: it recognises an e-mail or web address in the requested range.
package unnamed

import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.util.Patterns
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassifier

class PatternTextClassifier(private val context: Context) : TextClassifier {
    override fun classifyText(request: TextClassification.Request): TextClassification {
        val text = request.text.subSequence(request.startIndex, request.endIndex).toString()
        val builder = TextClassification.Builder().setText(text)
        // Only e-mail and web addresses are recognised here, by pattern match, unlike the system
        // classifier, which also finds phone numbers, postal addresses and more.
        val (type, uri, icon) = when {
            Patterns.EMAIL_ADDRESS.matcher(text).matches() ->
                Triple(TextClassifier.TYPE_EMAIL, "mailto:$text", android.R.drawable.sym_action_email)
            Patterns.WEB_URL.matcher(text).matches() ->
                Triple(TextClassifier.TYPE_URL, if ("://" in text) text else "http://$text", android.R.drawable.ic_menu_view)
            else -> return builder.build()
        }
        val intent = PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), PendingIntent.FLAG_IMMUTABLE)
        return builder.setEntityType(type, 1f)
            .addAction(RemoteAction(Icon.createWithResource(context, icon), type, text, intent))
            .build()
    }
}
