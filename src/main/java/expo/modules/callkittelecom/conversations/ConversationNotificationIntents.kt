/*
 * Builds pending intents that open the call activity for a conversation, and lets an answer intent
 * act only once per conversation. activity records a Delivery for each id and puts its random
 * token in the data URI and, for answers, in an extra. receive compares that token and its claimed
 * flag before it launches the engine's ANSWER command. retire drops the record, so the next
 * activity call for that id creates a fresh token.
 */
package expo.modules.callkittelecom.conversations

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.launch

object ConversationNotificationIntents {
    const val EXTRA_CONVERSATION_ID = "expo.modules.callkittelecom.conversationId"
    const val EXTRA_ACTION = "expo.modules.callkittelecom.notificationAction"
    private const val EXTRA_TOKEN = "expo.modules.callkittelecom.answerToken"
    private const val ANSWER = "answer"

    private data class Delivery(
        val token: String = UUID.randomUUID().toString(),
        var claimed: Boolean = false,
    )

    /**
     * Keyed by conversation id. A Delivery stays until retire, so repeated activity calls for one
     * id reuse the same token.
     */
    private val deliveries = mutableMapOf<String, Delivery>()

    internal fun activity(
        context: Context,
        id: String,
        answer: Boolean = false,
        activityClass: String? = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        ).metaData?.getString("ExpoCallKitTelecomCallActivity"),
    ): PendingIntent {
        val delivery = deliveries.getOrPut(id) { Delivery() }
        val intent = (
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, ConversationActivity::class.java)
            )
            .apply {
                // A class name that starts with '.' is taken as relative to the package, and a
                // name with no dot gets the package prefixed. For example, with package com.app,
                // both ".CallActivity" and "CallActivity" become com.app.CallActivity.
                activityClass?.let { suppliedClass ->
                    val className = when {
                        suppliedClass.startsWith('.') -> context.packageName + suppliedClass
                        else -> suppliedClass.takeIf { '.' in it } ?: "${context.packageName}.$suppliedClass"
                    }
                    component = ComponentName(context.packageName, className)
                }
                setPackage(context.packageName)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                // The id, the action and the token in the data URI make the open and answer
                // intents differ under Intent.filterEquals. With request code 0 shared by every
                // intent, this keeps them from replacing each other's PendingIntent.
                data = Uri
                    .Builder()
                    .scheme("voip-conversation")
                    .authority(context.packageName)
                    .appendPath(id)
                    .appendPath(if (answer) ANSWER else "open")
                    .appendPath(delivery.token)
                    .build()
                putExtra(EXTRA_CONVERSATION_ID, id)
            }
            .apply {
                // An open intent carries no action or token, so receive returns false for it.
                if (answer) {
                    // The token is claimed once in receive().
                    putExtra(EXTRA_ACTION, ANSWER)
                    putExtra(EXTRA_TOKEN, delivery.token)
                } else {
                    removeExtra(EXTRA_ACTION)
                    removeExtra(EXTRA_TOKEN)
                }
            }
        /**
         * FLAG_ONE_SHOT lets the answer intent be sent only once. FLAG_UPDATE_CURRENT replaces the
         * extras of a matching intent that already exists, and FLAG_IMMUTABLE stops the sender
         * from filling in fields.
         */
        val flags = (if (answer) PendingIntent.FLAG_ONE_SHOT else 0) or
            PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    /**
     * Returns true only for an answer intent whose token matches the unclaimed delivery for its
     * id. It marks the delivery claimed and strips the extras, so a redelivered or reused intent
     * then returns false.
     */
    fun receive(context: Context, intent: Intent): Boolean {
        if (intent.getStringExtra(EXTRA_ACTION) != ANSWER) return false
        val id = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return false
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return false
        val delivery = deliveries[id] ?: return false
        if (delivery.token != token || delivery.claimed) return false
        delivery.claimed = true
        intent.removeExtra(EXTRA_ACTION)
        intent.removeExtra(EXTRA_TOKEN)
        val engine = ConversationEngine.get(context)
        engine.jobs.launch { engine.notificationCommand(id, SystemCommandAction.ANSWER) }
        return true
    }

    /**
     * After retire, receive finds no delivery for old answer intents and returns false for them.
     */
    internal fun retire(id: String) {
        deliveries.remove(id)
    }
}
