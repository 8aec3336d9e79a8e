package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.makeupgeniusandroid.datamodels.AppActionModel;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountriesModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookTabModel;
import com.ellerix.makeupgeniusandroid.datamodels.MonolithicModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.datamodels.ShoppingCartModel;
import com.ellerix.makeupgeniusandroid.repositories.RepositoryManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * RepositoryManager backed by CachedHttpDownloader and Gson. Every request is asynchronous, and
 * results reach the caller only as Handler messages using the RepositoryManager codes.
 */
public class GsonModelRepositoryManager implements RepositoryManager {
    private static final String TAG = "GMRepositoryManager";

    private String webServicesBaseUrl;
    private String brand;
    private String locale;                       //  in-EN or fr-FR
    private String countryListingUrl;
    private String startupAppActionUrl;

    private MonolithicModel monolithicModel;

    /**
     * Holds all that undoRefresh needs to roll back one refresh: the model that was current before
     * parsing, and the cache entry read before the download started. Callers receive it as msg.obj
     * of MESSAGE_REFRESH_SUCCEEDED.
     */
    private class RepositoryRevertContext {
        public MonolithicModel monolithicModel;
        public Object          cacheRevertContext;
    }

    public GsonModelRepositoryManager(String webServicesBaseUrl
                                      , String appActionBaseUrl
                                      , String brandCode) {
        // Example: a default of Locale.FRANCE gives "fr_FR", which is sent as "fr-FR". A
        // language-only default such as "en" has no underscore and is sent unchanged. The value is
        // captured once, so later changes to the default locale are not picked up.
        this.locale = Locale.getDefault().toString();     // Java locale gives us the "in_EN" style locale
        this.locale = this.locale.replace('_', '-');      //  we need in-EN instead of in_EN

        this.webServicesBaseUrl = webServicesBaseUrl;
        this.brand = brandCode;

        // The base URL is joined to the brand with no separator, so base must end with its own.
        // The brand keeps its case here and in the monolithic URL.
        countryListingUrl = this.webServicesBaseUrl + brand;
        countryListingUrl += "?platform=Android";

        // Only the app-action URL lower-cases the brand.
        this.startupAppActionUrl = appActionBaseUrl + brand.toLowerCase();
        this.startupAppActionUrl += "?platform=Android";
        this.startupAppActionUrl += "&location=startup";
        this.startupAppActionUrl += "&locale=" + this.locale;
    }

    @Override
    public void getStartupAppAction(final Handler handler) {
        Log.d(TAG, "getStartupAppAction");

        CachedHttpDownloader.downloadUrl(this.startupAppActionUrl,
                                         CachedHttpDownloader.CachingPolicy.Default,
                                         new CachedHttpDownloader.CompleteCallback() {
                                             @Override
                                             public void onDownloadComplete(CachedHttpDownloader.HttpResponse response) {
                                                 Log.d(TAG, "getStartupAppAction.onDownloadComplete");
                                                 AppActionModel model = null;
                                                 // A null body and any parse exception both end as an
                                                 // empty FAILED message. The exception text goes only
                                                 // to the log.
                                                 if (response.data != null) {
                                                     try {
                                                         // This decoding is only for the log line; parsing
                                                         // reads the raw bytes again.
                                                         String dataString = new String(response.data, "UTF-8");
                                                         Log.d(TAG, dataString);

                                                         model = parseStartupAppActionResponse(response.data);
                                                     } catch (Exception ex) {
                                                         Log.e(TAG, ex.getMessage());
                                                     }
                                                 }
                                                 // With a null handler the download and parse still
                                                 // run, but nothing is reported.
                                                 if (handler != null) {
                                                     if (model != null) {
                                                         Message msg = handler.obtainMessage(RepositoryManager.MESSAGE_GET_STARTUP_APP_ACTION_SUCCEEDED, model);
                                                         handler.sendMessage(msg);
                                                     } else {
                                                         handler.sendEmptyMessage(RepositoryManager.MESSAGE_GET_STARTUP_APP_ACTION_FAILED);
                                                     }
                                                 }
                                             }
                                         });
    }

    @Override
    public void getCountryList(final Handler handler) {
        Log.d(TAG, "getCountryList");

        CachedHttpDownloader.downloadUrl(this.countryListingUrl,
                                         CachedHttpDownloader.CachingPolicy.Default,
                                         new CachedHttpDownloader.CompleteCallback() {
            @Override
            public void onDownloadComplete(CachedHttpDownloader.HttpResponse response) {
                Log.d(TAG, "onDownloadComplete");
                CountriesModel model = null;
                if (response.data != null) {
                    try {
                        String dataString = new String(response.data, "UTF-8");
                        Log.d(TAG, dataString);

                        model = parseCountriesListResponse(response.data);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
                if (handler != null) {
                    if (model != null) {
                        // This what value is 1, the same as MESSAGE_REFRESH_SUCCEEDED. The parsed
                        // CountriesModel travels as msg.obj.
                        Message msg = handler.obtainMessage(RepositoryManager.MESSAGE_GET_COUNTRIES_LIST_SUCCEEDED, model);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(RepositoryManager.MESSAGE_GET_COUNTRIES_LIST_FAILED);
                    }
                }
            }
        });
    }

    @Override
    public MonolithicModel getMonolithicDataModel() {
        return this.monolithicModel;
    }

    @Override
    public String getMonolithicURL(String countryCode) {
        // Example: country "FR" with locale "fr-FR" gives base + brand +
        // "/FR/monolithic?locale=fr-FR&platform=Android". refresh and undoRefresh both rebuild
        // this URL, so they must get the same country code to reach the same cache entry.
        String monolithicUrl = webServicesBaseUrl + brand;
        monolithicUrl += "/" + countryCode;
        monolithicUrl += "/monolithic";
        monolithicUrl += "?locale=" + locale;
        monolithicUrl += "&platform=Android";
        return monolithicUrl;
    }

    @Override
    public void refresh(final Handler handler, final String countryCode) {
        Log.d(TAG, "GsonModelRepositoryManager::refresh");

        final String monolithicUrl = getMonolithicURL(countryCode);
        Log.d(TAG, "--> monolithicUrl:" + monolithicUrl);

        // This is read before downloading, because the download may replace the cache entry. The
        // snapshot is what a failed parse or undoRefresh puts back.
        final Object cacheEntry = CachedHttpDownloader.getCachedEntry(monolithicUrl);
        Log.d(TAG, "--> getCachedEntry");

        CachedHttpDownloader.downloadUrl(monolithicUrl,
                                         CachedHttpDownloader.CachingPolicy.Default,
                new CachedHttpDownloader.CompleteCallback() {
                    @Override
                    public void onDownloadComplete(final CachedHttpDownloader.HttpResponse response) {
                        Log.d(TAG, "GsonModelRepositoryManager::refresh onDownloadComplete");

                        final RepositoryRevertContext repositoryRevertContext = new RepositoryRevertContext();
                        repositoryRevertContext.cacheRevertContext = cacheEntry;

                        if (response.data != null) {
                            // Parsing the monolithic body may be large, so it runs on its own
                            // thread instead of inside the download callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                                    try {
                                        Boolean cached = (Boolean) response.status.get(CachedHttpDownloader.IS_CACHED_KEY);

                                        MonolithicModel parsedModel;
                                        synchronized (GsonModelRepositoryManager.this) {
                                            // The previous model is stored before it is
                                            // replaced, so undoRefresh can restore it.
                                            repositoryRevertContext.monolithicModel = monolithicModel;
                                            parsedModel = monolithicModel;
                                            // Reparse only when there is no model yet, when the
                                            // cached flag is false, or when the loaded model
                                            // belongs to another country. A cached reply for the
                                            // current country keeps the existing model object.
                                            if (monolithicModel == null
                                                    || !cached
                                                    || !monolithicModel.country.code.equals(countryCode)) {
                                                parsedModel = parseMonolithicResponse(response.data);
                                                if (parsedModel != null) {
                                                    monolithicModel = parsedModel;
                                                }
                                                Log.d(TAG, "--> Successfully parsed monolithic response");
                                            }
                                        }

                                        if (parsedModel != null) {
                                            // arg1 is 1 when the cached flag was set and 0
                                            // otherwise. obj is the revert context to pass back to
                                            // undoRefresh.
                                            Message msg = handler.obtainMessage(RepositoryManager.MESSAGE_REFRESH_SUCCEEDED, cached ? 1 : 0, 0, repositoryRevertContext);
                                            handler.sendMessage(msg);
                                        } else {
                                            // Parsing of the monolithic response failed, but we already overwrote the
                                            // cached entry.  Our best option now is to restore the cache entry to
                                            // what it was.
                                            CachedHttpDownloader.putCachedEntry(monolithicUrl, repositoryRevertContext.cacheRevertContext);
                                            handler.sendEmptyMessage(RepositoryManager.MESSAGE_REFRESH_FAILED);
                                        }
                                    }
                                    catch (Exception ex) {
                                        Log.d(TAG, "--> Failed to parse monolithic response");
                                        ex.printStackTrace();

                                        // Parsing of the monolithic response failed, but we already overwrote the
                                        // cached entry.  Our best option now is to restore the cache entry to
                                        // what it was.
                                        CachedHttpDownloader.putCachedEntry(monolithicUrl, repositoryRevertContext.cacheRevertContext);

                                        // On an exception the error text goes as msg.obj, while
                                        // the null-model path above sends no object.
                                        Message msg = handler.obtainMessage(RepositoryManager.MESSAGE_REFRESH_FAILED, ex.getMessage());
                                        handler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        } else {
                            Log.d(TAG, "--> response is null");
                            // A null body reports failure without starting a parse or changing the
                            // current model.
                            handler.sendEmptyMessage(RepositoryManager.MESSAGE_REFRESH_FAILED);
                        }
                    }
                }
        );
    }

    @Override
    public void undoRefresh(Object context, String countryCode)
    {
        String url = getMonolithicURL(countryCode);
        // context must be the obj of a MESSAGE_REFRESH_SUCCEEDED message from this manager, or the
        // cast fails.
        RepositoryRevertContext repositoryRevertContext = (RepositoryRevertContext)context;

        synchronized (this)
        {
            CachedHttpDownloader.putCachedEntry(url, repositoryRevertContext.cacheRevertContext);
            this.monolithicModel = repositoryRevertContext.monolithicModel;
        }
    }
    
    private AppActionModel parseStartupAppActionResponse(byte[] data) {
        Log.d(TAG, "parseStartupAppActionResponse");
        GsonBuilder builder = new GsonBuilder();

        // Register the deserializers
        builder.registerTypeAdapter(AppActionModel.class, new AppActionModelDeserializer());

        Gson gson = builder.create();

        // Convert the data, which is a byte array, to a Reader.  This is done for performance reasons.  We do not want
        // to allocate a new String for what may be a very large object
        AppActionModel appActionModel = gson.fromJson(
                new InputStreamReader(new ByteArrayInputStream(data)),
                AppActionModel.class);

        return appActionModel;
    }

    private CountriesModel parseCountriesListResponse(byte[] data) {
        Log.d(TAG, "parseCountriesListResponse");
        GsonBuilder builder = new GsonBuilder();

        // Register the deserializers
        builder.registerTypeAdapter(CountryModel.class, new CountryModelDeserializer());

        Gson gson = builder.create();

        // Convert the data, which is a byte array, to a Reader.  This is done for performance reasons.  We do not want
        // to allocate a new String for what may be a very large object
        CountriesModel countriesModel = gson.fromJson(
                new InputStreamReader(new ByteArrayInputStream(data)),
                                        CountriesModel.class);

        return countriesModel;
    }

    private MonolithicModel parseMonolithicResponse(byte[] data) {
        // The work of deserializing the downloaded data into data model objects is left to GSON, however
        // object and reference processing is performed by the deserializers that are registered with GSON.  My parse
        // method does the work of instantiating the GSON class, and setting up the deserializer so that data
        // references are managed.

        Log.d(TAG, "parseMonolithicResponse start");

        GsonBuilder builder = new GsonBuilder();

        // Register the deserializers, this allows us to fully deserialize all of the object objects and resolve
        // references between objects within the object tree

        // Setup a new object of SerializationObjects, which will be used to keep track of the built-out models
        // as we're doing the initial deserialization.  This then acts like a "virtual reference" pool such that when
        // a deserialization method needs to create a model, it searches our virtual reference pool to see if that
        // model already exists.  If so, then returns a reference to it, rather than creating a redundant object.
        SerializationObjects serializationObjects = new SerializationObjects();
        // All pooled deserializers get this one pool, so an id for a category, designer, lesson,
        // look, product, variant or looks tab resolves to one object across the whole response.
        // The country, app data and shopping cart adapters take no pool.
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

        // Convert the data, which is a byte array, to a Reader.  This is done for performance reasons.  We do not want
        // to allocate a new String for what may be a very large object
        MonolithicModel monolithicModel = gson.fromJson(
                new InputStreamReader(new ByteArrayInputStream(data)),
                                            MonolithicModel.class);

        Log.d(TAG, "parseMonolithicResponse end");

        // Gson returns null for a body with no JSON at all, and refresh treats that null as a
        // failure.
        return monolithicModel;
    }
}
