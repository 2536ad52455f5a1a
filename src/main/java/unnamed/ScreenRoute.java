/*
 * Twenty route constants; ordinal() follows declaration order, so reordering them changes every
 * later ordinal.
 */
package unnamed;

public enum ScreenRoute { LIVE, SETTINGS, ACCOUNT, CONNECTION, LIVE_ENTRY, PRODUCT, CHAT, REGISTER, RESET, BIND, CANCEL, CONNECTION_EDIT, HOSTED, MEMBER_TOOLS, VOICE_PREVIEW, ADVANCED, WELCOME, PERMISSION, BROADCAST_SETTINGS, RECHARGE }
