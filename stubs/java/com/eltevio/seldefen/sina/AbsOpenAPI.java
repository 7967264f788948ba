/*
 * Stand-in for the Sina weibo SDK's base of its open API calls (AbsOpenAPI), which LogoutAPI
 * extends; nothing calls into it, so it holds no members.
 */
package com.eltevio.seldefen.sina;

public abstract class AbsOpenAPI {
}
