/*
 * Holds the shared parser instances and builds them together in initParser. A null in any of the
 * three checked fields rebuilds all five, including a fresh CSParserManager with its processors
 * registered in a fixed order. CSInnerPage's page map is initialized before its processor is
 * added.
 */
package selnotia.emoji;

import android.content.Context;

public class GlobalEmojiParser {
	public static EmojiParser emojiParser = null;
	public static YYImageParser yyParser = null;
	public static TextImageParser textImageParser = null;

	public static PortalParserManager portalManager = null;
	
	public static CSParserManager csManager = null;

	/**
	 * 全局的one-off表情解码类实例初始化
	 *
	 * @param context
	 *            调用的环境上下文
	 *
	 */
	public static void initParser(Context context) {
		// Once built, later calls change nothing, so the parsers keep the context from the call
		// that built them.
		if(  emojiParser == null ||
			textImageParser == null || portalManager==null )
		{
			emojiParser = new EmojiParser(context);
			textImageParser = new TextImageParser(context);
			yyParser = new YYImageParser(context);
			portalManager = new PortalParserManager(context);
			
			csManager = new CSParserManager(context);
			csManager.addPortalProcessor(new CSPost());
			csManager.addPortalProcessor(new CSShop());
			csManager.addPortalProcessor(new CSPindao());
			csManager.addPortalProcessor(new CSSheQun());
			csManager.addPortalProcessor(new CSCircle());
			csManager.addPortalProcessor(new CSUserPage());
			csManager.addPortalProcessor(new CSUserMsg());
			csManager.addPortalProcessor(new CSCommFunc());
			csManager.addPortalProcessor(new CSAudio());
			csManager.addPortalProcessor(new CSUnkown());
			
			CSInnerPage.initPageMap();
			csManager.addPortalProcessor(new CSInnerPage());
			
			
		}
		
	}

}
