/*
 * Names the follow mode's states: none, following, full sync, being followed, and the two stopped
 * states.
 */
package com.intellij.cwm.plugin.common.control.following

enum class State { NONE, FULL_SYNC, FOLLOWING, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }
