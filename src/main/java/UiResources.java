/*
 * Static fields hold one shared image per slot, and any slot stays null until code elsewhere
 * assigns it.
 */
import javax.microedition.lcdui.Image;

/**
 * 界面共用图片，由 Graphics 加载和绘制。
 */
public class UiResources {
	public static Image dialogBackground;
	public static Image cardTopCorner;
	public static Image cardBottomCorner;
	public static Image selectorImage;
	public static Image panelTexture;
	public static Image panelTopCorner;
	public static Image panelBottomCorner;
}
