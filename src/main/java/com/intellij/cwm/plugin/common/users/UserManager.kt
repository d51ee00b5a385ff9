/*
 * Keeps a per-project registry of collaboration-session users: the local user, the other users,
 * followers, the current and recent lead, and derived flags such as whether guests are present.
 * Subclasses feed users in through registerUser, which stores the local user in me and the others
 * in usersList. usersList in turn drives hasGuests and a mirrored list of ConnectableUser
 * wrappers. The following operations here only combine the abstract hooks (stopFollowing,
 * requestFollowing, requestStopFollowing), whose behaviour subclasses define. A companion holds a
 * packed string table, decoded lazily into the debug log text and the action name.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

abstract class UserManager(val project: Project) : LifetimedService() {
  companion object {
    private val logger = logger<UserManager>()

    /**
     * Returns whatever implementation is registered as the project service for this abstract type.
     */
    fun getInstance(project: Project): UserManager = project.service()

    // Packed string table: two blocks of entries, each entry preceded by its length
    // (the first entry's length comes with the block).
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(15).also { table ->
      var count = 0
      // Fills all 15 slots at class initialization. Each block supplies its first entry's length,
      // and every later entry is preceded by one length character.
      for ((block, firstLength, key) in listOf(Triple("6\u0003P\u0019>\u000cA\u00016\u00016\u0010Mx\u00c8^]\u005c\u00dd<\u00b8\u00cb\u00c5F\u00f9\u0087\u00fa\u00ba\u0008=\u008b~\u00c5\u00bd7C0\u0012\u0083\u00f1\u0011ofz\u00ba\u00f8TSXUR\u00f3\u00cb\u00b2\u0094\u00bb\u0007\u0085\u0083\u00ebO\u00e9\u00ea\u00da\u00016\u00016", 7, 122), Triple("j_\u000c\u0099;\u00c9~6\u00d0^\u00b8\u0005\u00aa\u00f4\u0014\u000d0\u008a\u0005\u00dfv\u00b6\u00be\u007f\u00e9\u009co\u008a\u00b7", 2, 38))) {
        var length = firstLength
        // Starts at -1 so the increment at the top of the loop lands on 0 for the first entry,
        // which has no length character before it. For later entries the increment skips the
        // length character.
        var offset = -1
        while (true) {
          offset++
          table[count++] = unmask(block.substring(offset, offset + length), key)
          offset += length
          // With firstLength 7, the first entry spans characters 0..6. Character 7 holds the next
          // length L, and the next entry spans 8..7+L.
          if (offset >= block.length) break
          length = block[offset].code
        }
      }
    }

    private val decodedStrings = arrayOfNulls<String>(15)

    /**
     * XORs each character with key xor a mask that repeats every 7 positions. For example, index 8
     * uses mask 84, so with key 122 the character is XORed with 46.
     */
    private fun unmask(text: String, key: Int): String {
      val chars = text.toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 97
          1 -> 84
          2 -> 7
          3 -> 78
          4 -> 105
          5 -> 91
          else -> 22
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      // Interning returns the canonical shared instance of the string.
      return String(chars).intern()
    }

    // Decodes (and caches) an entry of the packed string table.
    private fun decode(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..14 or the array access
      // throws.
      val index = (selector xor salt xor 0x57c) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first character's low byte, passed through the substitution table, sets the
        // subtraction applied to both starting keys.
        val shift = substitute(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Even positions start from the low byte of seed xor salt, odd positions from the second
        // byte. The result wraps into 0..255: a low byte of 10 with shift 30 gives -20 + 256 =
        // 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and XORs in the character just decoded, so each key
            // depends on earlier decoded characters of the same parity. A key of 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The cache is keyed by index only, so later calls with the same index return this string
        // whatever seed and salt they pass.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Maps 0..254 through a fixed permutation; 255 and any other value give 78. The caller masks
     * its argument to 0..255.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 93; 1 -> 122; 2 -> 131; 3 -> 15; 4 -> 83; 5 -> 92; 6 -> 67; 7 -> 183; 8 -> 127; 9 -> 161
      10 -> 220; 11 -> 43; 12 -> 179; 13 -> 37; 14 -> 51; 15 -> 212; 16 -> 33; 17 -> 116; 18 -> 221; 19 -> 21
      20 -> 184; 21 -> 41; 22 -> 155; 23 -> 243; 24 -> 124; 25 -> 201; 26 -> 90; 27 -> 34; 28 -> 194; 29 -> 91
      30 -> 8; 31 -> 219; 32 -> 106; 33 -> 14; 34 -> 202; 35 -> 139; 36 -> 80; 37 -> 189; 38 -> 229; 39 -> 206
      40 -> 158; 41 -> 196; 42 -> 10; 43 -> 49; 44 -> 235; 45 -> 149; 46 -> 241; 47 -> 50; 48 -> 77; 49 -> 120
      50 -> 102; 51 -> 173; 52 -> 205; 53 -> 223; 54 -> 207; 55 -> 160; 56 -> 142; 57 -> 40; 58 -> 32; 59 -> 137
      60 -> 58; 61 -> 233; 62 -> 17; 63 -> 154; 64 -> 68; 65 -> 156; 66 -> 52; 67 -> 225; 68 -> 242; 69 -> 181
      70 -> 20; 71 -> 210; 72 -> 85; 73 -> 11; 74 -> 190; 75 -> 19; 76 -> 200; 77 -> 175; 78 -> 255; 79 -> 227
      80 -> 150; 81 -> 125; 82 -> 176; 83 -> 108; 84 -> 157; 85 -> 133; 86 -> 5; 87 -> 36; 88 -> 31; 89 -> 162
      90 -> 230; 91 -> 63; 92 -> 170; 93 -> 12; 94 -> 237; 95 -> 112; 96 -> 71; 97 -> 39; 98 -> 248; 99 -> 224
      100 -> 53; 101 -> 180; 102 -> 172; 103 -> 89; 104 -> 79; 105 -> 146; 106 -> 208; 107 -> 27; 108 -> 22; 109 -> 143
      110 -> 87; 111 -> 35; 112 -> 185; 113 -> 169; 114 -> 99; 115 -> 198; 116 -> 46; 117 -> 56; 118 -> 186; 119 -> 97
      120 -> 216; 121 -> 119; 122 -> 73; 123 -> 228; 124 -> 109; 125 -> 88; 126 -> 203; 127 -> 147; 128 -> 236; 129 -> 28
      130 -> 69; 131 -> 148; 132 -> 130; 133 -> 30; 134 -> 144; 135 -> 6; 136 -> 98; 137 -> 215; 138 -> 70; 139 -> 251
      140 -> 65; 141 -> 145; 142 -> 96; 143 -> 94; 144 -> 249; 145 -> 24; 146 -> 23; 147 -> 254; 148 -> 29; 149 -> 81
      150 -> 64; 151 -> 2; 152 -> 204; 153 -> 62; 154 -> 178; 155 -> 7; 156 -> 60; 157 -> 110; 158 -> 244; 159 -> 132
      160 -> 245; 161 -> 195; 162 -> 66; 163 -> 214; 164 -> 121; 165 -> 191; 166 -> 105; 167 -> 55; 168 -> 101; 169 -> 136
      170 -> 86; 171 -> 252; 172 -> 48; 173 -> 177; 174 -> 113; 175 -> 135; 176 -> 199; 177 -> 159; 178 -> 141; 179 -> 138
      180 -> 42; 181 -> 168; 182 -> 4; 183 -> 164; 184 -> 100; 185 -> 226; 186 -> 238; 187 -> 13; 188 -> 187; 189 -> 3
      190 -> 111; 191 -> 104; 192 -> 192; 193 -> 84; 194 -> 123; 195 -> 38; 196 -> 247; 197 -> 129; 198 -> 232; 199 -> 197
      200 -> 61; 201 -> 217; 202 -> 166; 203 -> 174; 204 -> 167; 205 -> 25; 206 -> 72; 207 -> 9; 208 -> 59; 209 -> 182
      210 -> 126; 211 -> 253; 212 -> 82; 213 -> 103; 214 -> 151; 215 -> 171; 216 -> 118; 217 -> 1; 218 -> 165; 219 -> 128
      220 -> 188; 221 -> 115; 222 -> 44; 223 -> 76; 224 -> 134; 225 -> 45; 226 -> 75; 227 -> 26; 228 -> 16; 229 -> 250
      230 -> 246; 231 -> 47; 232 -> 239; 233 -> 54; 234 -> 222; 235 -> 95; 236 -> 211; 237 -> 107; 238 -> 163; 239 -> 193
      240 -> 0; 241 -> 231; 242 -> 209; 243 -> 153; 244 -> 152; 245 -> 240; 246 -> 213; 247 -> 18; 248 -> 218; 249 -> 57
      250 -> 140; 251 -> 234; 252 -> 117; 253 -> 74; 254 -> 114
      else -> 78
    }
  }

  private val usersList = ViewableList<RdUserModel>()
  private val connectableUsersList = ViewableList<ConnectableUser>()
  /**
   * Read-only views of the mutable lists, so only this class and its subclasses can change the
   * contents.
   */
  val users: IViewableList<RdUserModel> = usersList
  val connectableUsers: IViewableList<ConnectableUser> = connectableUsersList

  /**
   * Remains null until registerUser receives the user for whom isMe is true.
   */
  private val meProperty = Property<RdUserModel?>(null)
  val me: IPropertyView<RdUserModel?> = meProperty

  /**
   * The local user never enters usersList. Every other user is added to usersList only once, with
   * the registration tied to the given lifetime.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    if (isMe(user)) {
      // The message lambda runs only when debug logging is enabled, so the fragments are decoded
      // only then.
      logger.debug { decode(-761254560 - -15677, -761254560 - -10891, 39431333507042L.toInt()) + user.userId.clientIdValue + decode(-761254560 - -15674, -761254560 - 10323, 39431333507042L.toInt()) + user.name }
      meProperty.setValue(lifetime, user)
    } else {
      logger.debug { decode(-761254560 - -15675, 761254560 + 5844, 39431333507042L.toInt()) + user.userId.clientIdValue + decode(-761254560 - -15672, 761254560 + 1456, 39431333507042L.toInt()) + user.name }
      usersList.addUnique(lifetime, user)
    }
  }

  /**
   * Filled by subclasses; isFullSyncWith checks membership in it.
   */
  protected val followersList = ViewableList<RdUserModel>()
  val followers: IViewableList<RdUserModel> = followersList

  /**
   * Written by subclasses; stopFollowingOrSync reads it through lead.
   */
  protected val leadProperty = Property<RdUserModel?>(null)
  abstract fun jumpTo(user: RdUserModel)

  val lead: IPropertyView<RdUserModel?> = leadProperty

  /**
   * A var holding a view, so code outside can swap in a different property; it starts as a
   * property fixed at null.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)

  protected val sessionEnabledProperty = Property(false)
  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  /**
   * Declared above init because the advise handler in init writes it.
   */
  private val hasGuestsProperty = Property(false)

  init {
    // Recomputed on every change to usersList. It is true when some user is neither the owner nor
    // the local user.
    usersList.advise(serviceLifetime) {
      hasGuestsProperty.value = usersList.any { user ->
        !isOwner(user) && !isMe(user)
      }
    }

    // Mirrors additions and removals into connectableUsersList, wrapping each user with connected
    // set to true.
    usersList.flowInto(serviceLifetime, connectableUsersList) {
      ConnectableUser(it, Property(true))
    }

    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      // On the first usersList event, and only with a UI present, obtains the editor mark service.
      // The call is made just to create the service; its result is discarded.
      usersList.adviseOnce(serviceLifetime) {
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  /**
   * Returns a snapshot of the users whose connected flag is true. New wrappers start true, so only
   * code that later clears the flag can exclude a user.
   */
  fun getConnectedUsers(): List<RdUserModel> {
    return connectableUsers.toList().filter { connectableUser -> connectableUser.connected.value }.map { connectableUser -> connectableUser.user }
  }

  fun stopFollowingOrSync() {
    val currentLead = lead.value
    // In a full sync, the lead first gets a request to stop following us, then local following
    // ends. Without this step the lead would keep following after we stop.
    if (currentLead != null && isFullSyncWith(currentLead)) {
      requestStopFollowing(currentLead)
    }
    stopFollowing()
  }

  fun requestOtherToFollow() {
    // Stops local following before forcing each other user to follow us. Users are requested in
    // list order.
    stopFollowing()
    users.forEach { user ->
      requestFollowing(user, true)
    }
  }

  fun isFullSyncWith(user: RdUserModel): Boolean {
    // Full sync means following in both directions: the user is our lead and also one of our
    // followers.
    return lead.value == user && followers.contains(user)
  }

  open val cwmActionsAllowed
    get() = true

  /**
   * Returns the jump, follow, stop-following and full-sync actions in that order; subclasses may
   * override.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    return listOf(createJumpToAction(this, user), createFollowAction(this, user), createStopFollowingAction(this, user), createFullSyncAction(this, user))
  }

  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    // Returns false when there is no recent lead.
    if (recentLead.value == null) return false
    val currentRecentLeadId = recentLead.value?.userId?.clientIdValue
    // Matches by client id rather than by object identity, so a different model instance with the
    // same id counts.
    return users.stream().anyMatch { user ->
      user.userId.clientIdValue == currentRecentLeadId
    }
  }

  /**
   * Chooses between two decoded labels by whether the local user is host. A null me takes the
   * second label.
   */
  fun getCWMActionName() = if (me.value?.let { isHost(it) } == true) decode(-1942064190 - -2622, -1942064190 - 17398, 22245988531062L.toInt()) else decode(-1942064190 - -2623, 1942064190 + 2473, 22245988531062L.toInt())

  abstract fun startFollowing(user: RdUserModel)

  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun stopFollowing()
  /**
   * requestOtherToFollow passes force as true for every user.
   */
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?
}
