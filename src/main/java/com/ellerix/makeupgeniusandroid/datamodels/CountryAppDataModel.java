/*
 * Holds per-country app settings: landing images, look tabs, share text, shopping cart and video
 * player. DataModelManager exposes it through the current model's country. The player defaults to
 * the unknown value.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class CountryAppDataModel
{
	public enum VideoPlayerType
	{
		VideoPlayerTypeUnkown,
		VideoPlayerTypeYoutube,
		VideoPlayerTypeYouku
	}
	
	public String landingBrowseImage;
	public String landingLogoImage;
	public String landingLooksImage;
	public String landingProductImage;
	public String landingScanImage;
	public LookTabModel[] looksTabs;
	
	public String shareSubject;
	public String shareMessage;
	
	public ShoppingCartModel shoppingCart;
	public VideoPlayerType videoPlayer = VideoPlayerType.VideoPlayerTypeUnkown;
}
