/*
 * Names the dictionary keys for messages to and from the watch app, plus that app's UUID.
 */
package com.norveren.gadgetwatch

object Wire {
    /**
     * The u suffix makes each key a UInt, matching the Map<UInt, PebbleDictionaryItem> that
     * WatchTransport.send takes. Keys run one apart from 10000 to 10036, 37 in all, and each must
     * stay unique.
     */
    const val TYPE = 10000u
    const val ID = 10001u
    const val PROMPT = 10002u
    const val TEXT = 10003u
    const val STATUS = 10004u
    const val CONFIGURED = 10005u
    const val ACK = 10006u
    const val CONFIRM = 10007u
    const val READY = 10008u
    const val COMMAND = 10009u
    const val VERSION = 10010u
    const val AUDIO_VERSION = 10011u
    const val SPEAKER = 10012u
    const val AUDIO_ID = 10013u
    const val AUDIO_BEGIN = 10014u
    const val AUDIO_CHUNK = 10015u
    const val AUDIO_END = 10016u
    const val AUDIO_SEQUENCE = 10017u
    const val AUDIO_ACK = 10018u
    const val AUDIO_FORMAT = 10019u
    const val AUDIO_MUTED = 10020u
    const val AUDIO_ENABLED = 10021u
    const val AUDIO_SEGMENT = 10022u
    const val AUDIO_FINAL = 10023u
    const val AUDIO_PLAYED = 10024u
    const val AUTO_READ = 10025u
    const val AUDIO_BUFFER = 10026u
    const val AUTO_REVISION = 10027u
    const val TOOLS_ENABLED = 10028u
    const val TOOLS_REVISION = 10029u
    const val TOOLS_AVAILABLE = 10030u
    const val AGENT_VERSION = 10031u
    const val AGENT_INDEX = 10032u
    const val AGENT_TOTAL = 10033u
    const val AGENT_TOKEN = 10034u
    const val AGENT_MODE = 10035u
    const val TASK_STATE = 10036u

    /**
     * UUID of the watch app, as a hyphenated string.
     */
    const val UUID = "76eec33b-318b-4ca9-bc89-ef8cfa52cda2"
}
