package expo.modules.callkittelecom.conversations

/**
 * When the buffer is full, the oldest outcomes are dropped for slow collectors.
 */
const val SYSTEM_COMMAND_OUTCOME_BUFFER_CAPACITY = 64
