package selnotia.emoji;

/** Told when a portal's data, loaded from the network for its rendering, has arrived. */
public interface PortalAsynCallback {
	public void loadNetworkInfoFinished(boolean bRet, String msg, Object retObj);
}
