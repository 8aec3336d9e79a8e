package com.ellerix.facepaintsdk;

/**
 * The FacePaintManager with the renderer's make-up calls: product definitions, the current look,
 * region and texture assets, and the per-node frame rates.
 */
public class FacePaintManagerInternal extends FacePaintManager {

	public FacePaintManagerInternal(String licenseString) {
		super(licenseString);
	}

	/**
	 * @param lookJson {"productRegionPairs":[{"productName":..,"regionID":..,"productID":..}],"structuretype":"makeuplook","lookName":..}
	 */
	public void applyLookToModel(String lookJson) {
		facePaint.ApplyLookToModel(lookJson);
	}

	/**
	 * @param productsJson {"products":[<render parameters>, ...]}, each product with its "ID"
	 */
	public void addProductDefinitions(String productsJson) {
		facePaint.AddProductDefinitions(productsJson);
	}

	public void addRegionAssets(String regionsFolder) {
		facePaint.AddRegionAssets(regionsFolder);
	}

	public void addTextureAssets(String texturesFolder) {
		facePaint.AddTextureAssets(texturesFolder);
	}

	public void purgeTextureCache() {
		facePaint.PurgeTextureCache();
	}

	public double GetImageConvNodeFps() {
		return facePaint.GetImageConvNodeFps();
	}

	public double GetIntegralImageNodeFps() {
		return facePaint.GetIntegralImageNodeFps();
	}

	public double GetTrackingNodeFps() {
		return facePaint.GetTrackingNodeFps();
	}

	public double GetMakeupNodeFps() {
		return facePaint.GetMakeupNodeFps();
	}
}
