/*
 * Fetches JSON through CachedHttpDownloader and turns it into the app's models with Gson and the
 * custom deserializers. The country list is parsed on the download callback. A refresh builds a
 * URL for one country, saves the current cache entry, downloads, and parses on a background
 * thread. It replaces the shared monolithic model under the object's lock. Each refresh posts a
 * revert context that undoRefresh can use later to restore both the previous model and the
 * previous cache entry.
 */
package com.ellerix.lorealparisandroid.repositories.gsonmodelrepository;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.CountriesModel;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.CountryModel;
import com.ellerix.lorealparisandroid.datamodels.DesignerModel;
import com.ellerix.lorealparisandroid.datamodels.LessonModel;
import com.ellerix.lorealparisandroid.datamodels.LookModel;
import com.ellerix.lorealparisandroid.datamodels.LookTabModel;
import com.ellerix.lorealparisandroid.datamodels.MonolithicModel;
import com.ellerix.lorealparisandroid.datamodels.ProductModel;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.lorealparisandroid.datamodels.ShoppingCartModel;
import com.ellerix.lorealparisandroid.repositories.RepositoryManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class GsonModelRepositoryManager implements RepositoryManager {

	private static final String TAG = "GMRepositoryManager";

	/**
	 * This field is read and written by the parse thread and by undoRefresh while holding this
	 * object's lock. getMonolithicDataModel reads it without locking.
	 */
	private MonolithicModel monolithicModel;
	private String webServicesBaseUrl;
	private String brand;
	private String countryListingUrl;

	public GsonModelRepositoryManager(String webServicesBaseUrl, String brand) {
		this.webServicesBaseUrl = webServicesBaseUrl;
		this.brand = brand;
		// For example, base "B/" and brand "acme" give "B/acme?platform=Android". The base is
		// expected to end with its own separator.
		countryListingUrl = this.webServicesBaseUrl + this.brand + "?platform=Android";
	}

	@Override
	public void getCountryList(final Handler handler) {

		Log.d(TAG, "getCountryList");
		CachedHttpDownloader.downloadUrl(countryListingUrl, CachedHttpDownloader.CachingPolicy.Default,
				new CachedHttpDownloader.CompleteCallback() {
					@Override
					public void onDownloadComplete(CachedHttpDownloader.HttpResponse response) {

						Log.d(TAG, "onDownloadComplete");
						CountriesModel countriesModel = null;
						// A response with no body, or a body that fails to parse, becomes a FAILED
						// message. An exception is only logged.
						if (response.data != null) {
							try {
								Log.d(TAG, new String(response.data, "UTF-8"));

								countriesModel = parseCountriesListResponse(response.data);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage());
							}
						}

						// A null handler is allowed here: the download and parse still run, and
						// the result is discarded.
						if (handler != null) {
							if (countriesModel != null) {
								Message message = handler.obtainMessage(MESSAGE_GET_COUNTRIES_LIST_SUCCEEDED, countriesModel);
								handler.sendMessage(message);
							} else {
								handler.sendEmptyMessage(MESSAGE_GET_COUNTRIES_LIST_FAILED);
							}
						}

					}
				});
	}

	@Override
	public MonolithicModel getMonolithicDataModel() {
		return monolithicModel;
	}

	@Override
	public String getMonolithicURL(String countryCode) {
		// For example, with country code "fr" and the default locale fr_FR, this yields base +
		// brand + "/fr/monolithic?locale=fr-FR". Underscores are swapped for hyphens to form a
		// language tag.
		String url = webServicesBaseUrl + brand + "/" + countryCode + "/monolithic";

        String currentLocale = Locale.getDefault().toString();
        if (currentLocale != null) {
            currentLocale = currentLocale.replace('_', '-');
            url += "?locale=" + currentLocale;
        }

		return url;
	}

	/**
	 * Holds what is needed to roll back one refresh: the model that was current when the parse
	 * began and the cache entry captured before the download.
	 */
	private class RepositoryRevertContext {
		public MonolithicModel monolithicModel;
		public Object cacheRevertContext;
	}

	@Override
	public void refresh(final Handler handler, final String countryCode) {

		Log.d(TAG, "GsonModelRepositoryManager::refresh");
		final String monolithicUrl = getMonolithicURL(countryCode);
		Log.d(TAG, "--> monolithicUrl:" + monolithicUrl);
		// The entry is captured before downloadUrl runs, because the download may overwrite it.
		// Without this step, a failed or rejected refresh could not restore the last good data.
		final Object cacheEntry = CachedHttpDownloader.getCachedEntry(monolithicUrl);
		Log.d(TAG, "--> getCachedEntry");
		CachedHttpDownloader.downloadUrl(monolithicUrl, CachedHttpDownloader.CachingPolicy.Default,
				new CachedHttpDownloader.CompleteCallback() {
					@Override
					public void onDownloadComplete(final CachedHttpDownloader.HttpResponse response) {

						Log.d(TAG, "GsonModelRepositoryManager::refresh onDownloadComplete");
						final RepositoryRevertContext repositoryRevertContext = new RepositoryRevertContext();
						repositoryRevertContext.cacheRevertContext = cacheEntry;

						// A missing body fails at once, and neither the model nor the cache is
						// touched.
						if (response.data != null) {

							// Parsing the full response can be slow, so it runs on a
							// background-priority thread instead of the download callback.
							Thread parseThread = new Thread(new Runnable() {
								public void run() {
									Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
									try {
										Boolean isCached = (Boolean)response.status.get(CachedHttpDownloader.IS_CACHED_KEY);

										// Reparse unless the cached response for the same country is already loaded
										synchronized (GsonModelRepositoryManager.this) {
											// The current model is kept so undoRefresh can
											// restore it, whether or not a reparse happens.
											repositoryRevertContext.monolithicModel = monolithicModel;
											// For example, if the loaded model is for "fr" and the
											// response came from cache for "fr", the existing
											// model is reused. A fresh download or a request for
											// "de" triggers a reparse.
											if (monolithicModel == null ||
													!isCached ||
													!monolithicModel.country.code.equals(countryCode)) {
												monolithicModel = parseMonolithicResponse(response.data);
												Log.d(TAG, "--> Successfully parsed monolitic response");
											}
										}
										// arg1 is 1 when the response came from cache and 0
										// otherwise. obj is the revert context the caller must
										// pass back to undoRefresh.
										if (monolithicModel != null) {
											Message message = handler.obtainMessage(RepositoryManager.MESSAGE_REFRESH_SUCCEEDED,
													isCached ? 1 : 0, 0, repositoryRevertContext);
											handler.sendMessage(message);
										} else {
											// The parse produced no model, so the previous model
											// and the cache entry captured before the download are
											// put back.
											synchronized (GsonModelRepositoryManager.this) {
												monolithicModel = repositoryRevertContext.monolithicModel;
											}
											CachedHttpDownloader.putCachedEntry(monolithicUrl, repositoryRevertContext.cacheRevertContext);
											handler.sendEmptyMessage(RepositoryManager.MESSAGE_REFRESH_FAILED);
										}
									} catch (Exception e1) {
										Log.d(TAG, "--> Failed to parse monolitic response");
										e1.printStackTrace();

										// If parseMonolithicResponse throws, the field was never
										// reassigned, so only the cache entry needs restoring
										// here. The exception message travels in the FAILED
										// message's obj.
										CachedHttpDownloader.putCachedEntry(monolithicUrl, repositoryRevertContext.cacheRevertContext);

										Message message = handler.obtainMessage(RepositoryManager.MESSAGE_REFRESH_FAILED, e1.getMessage());
										handler.sendMessage(message);
									}
								}});

							parseThread.start();
						} else {
							Log.d(TAG, "--> response is null");
							// This path does not check for a null handler, so refresh needs a real
							// one.
							handler.sendEmptyMessage(RepositoryManager.MESSAGE_REFRESH_FAILED);
						}
					}
				});
	}

	/**
	 * The context must be the obj of a REFRESH_SUCCEEDED message from refresh for the same country
	 * code. Otherwise the cast fails or the wrong cache key is restored. Both restores happen
	 * under the lock so the parse thread never sees half of a revert.
	 */
	@Override
	public void undoRefresh(Object context, String countryCode) {
		String monolithicUrl = getMonolithicURL(countryCode);
		RepositoryRevertContext repositoryRevertContext = (RepositoryRevertContext)context;
		synchronized (this) {
			CachedHttpDownloader.putCachedEntry(monolithicUrl, repositoryRevertContext.cacheRevertContext);
			monolithicModel = repositoryRevertContext.monolithicModel;
		}
	}

	/**
	 * Only the CountryModel adapter is registered; everything else uses Gson's default reflective
	 * mapping.
	 */
	private CountriesModel parseCountriesListResponse(byte[] data) {

		Log.d(TAG, "parseCountriesListResponse");
		GsonBuilder builder = new GsonBuilder();

		builder.registerTypeAdapter(CountryModel.class, new CountryModelDeserializer());

		Gson gson = builder.create();
		InputStream is = new ByteArrayInputStream(data);

		return gson.fromJson(new InputStreamReader(is), CountriesModel.class);
	}

	private MonolithicModel parseMonolithicResponse(byte[] data) {

		Log.d(TAG, "parseMonolithicResponse start");
		GsonBuilder builder = new GsonBuilder();
		// A new registry is made for each parse, so id references resolve only within this one
		// response. Every id-aware deserializer gets the same instance, which lets a bare id meet
		// the full object with the same _id through one lookup.
		SerializationObjects serializationObjects = new SerializationObjects();

		builder.registerTypeAdapter(CategoryModel.class, new CategoryModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(DesignerModel.class, new DesignerModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(LessonModel.class, new LessonModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(LookModel.class, new LookModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(ProductModel.class, new ProductModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(ProductVariantModel.class, new ProductVariantModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(CountryModel.class, new CountryModelDeserializer());
		builder.registerTypeAdapter(CountryAppDataModel.class, new CountryAppDataModelDeserializer());
		builder.registerTypeAdapter(LookTabModel.class, new LookTabModelDeserializer(serializationObjects));
		builder.registerTypeAdapter(ShoppingCartModel.class, new ShoppingCartModelDeserializer());

		Gson gson = builder.create();
		InputStream is = new ByteArrayInputStream(data);

		MonolithicModel monolithicModel = gson.fromJson(new InputStreamReader(is), MonolithicModel.class);
		Log.d(TAG, "parseMonolithicResponse end");

		return monolithicModel;
	}

}
