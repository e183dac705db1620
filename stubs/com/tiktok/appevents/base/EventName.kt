// Stand-in for the TikTok Business SDK event names (not rebuilt).
package com.tiktok.appevents.base

enum class EventName { ACHIEVE_LEVEL, LAUNCH_APP, PURCHASE }
