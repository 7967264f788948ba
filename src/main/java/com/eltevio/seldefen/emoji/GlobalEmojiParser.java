/*
 * Holds one shared EmojiParser, created on the first initParser call; later calls keep that
 * instance and ignore the context they pass.
 */
package com.eltevio.seldefen.emoji;

import android.content.Context;

/**
 * 表情变量的获取封装
 */
public class GlobalEmojiParser {
	public static EmojiParser emojiParser = null;

	public static void initParser(Context packageContext) {
		if (emojiParser == null) {
			emojiParser = new EmojiParser(packageContext);
		}
	}
}
