/*
 * Downloads region and texture files into temporary private directories and, once every queued
 * download has finished, swaps those directories into the live ones and reloads the face-paint
 * manager's assets. It also queues landing images and category thumbnails through the cached
 * downloader with no completion handling. downloadTechFiles counts every URL first and only then
 * queues each one. Each completion writes its file on a background task and lowers the shared
 * pending count under countLock. The completion that brings the count to zero does the swap,
 * stores the finished flag in preferences and notifies the callback. The stored flag makes later
 * downloadTechFiles calls do nothing.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;

import java.io.File;
import java.io.IOException;

public class LOrealModelDataDownloader
{
	private static String TAG = LOrealModelDataDownloader.class.getName();
	/**
	 * Preference key written by setTechfileDownloadFinished and read by techfileDownloadFinished;
	 * while it is true, both downloadTechFiles entry points skip the download.
	 */
	static String TECHFILE_DOWNLOADED_KEY = "TECHFILE_DOWNLOADED";

	/**
	 * Files counted but not yet delivered. countUrls raises it for all lists before anything is
	 * queued, and each successful delivery lowers it, always under countLock; zero marks the end
	 * of a batch.
	 */
	private Integer downloadingCount = 0;
	private final Object countLock = new Object();
	/**
	 * Running number of counted files, published so progress can be shown as total minus pending;
	 * the shown code never resets it.
	 */
	private Integer total = 0;
	/**
	 * Cleared by a failed write or an empty response; once false, later completions cancel the
	 * remaining requests and report failure instead of counting down.
	 */
	private volatile Boolean downloadSucceeded = true;
	/**
	 * Set only when a file was actually written, so the swap and asset reload run only if
	 * something changed.
	 */
	private volatile Boolean fileUpdated = false;
	/**
	 * Receives the batch result; the completion handlers set it to null after calling it.
	 */
	private ModelDataDownloadCompleteCallback completeCallback;

	/**
	 * Live directories whose absolute paths are handed to the face-paint manager after a batch
	 * completes.
	 */
	private File regionDir;
	private File textureDir;
	/**
	 * Per-batch staging directories beside the live ones; swapFiles renames them into place when
	 * the batch completes.
	 */
	private File tmpRegionDir;
	private File tmpRegionPngDir;
	private File tmpTextureDir;
	private File tmpTexturePngDir;

	private LOrealParisAndroidApplication application;

	interface ModelDataDownloadCompleteCallback
	{
		void onDownloadCompleted(boolean success);
	}

	/**
	 * commit blocks until the value is stored, so a read right after this call sees the new flag.
	 */
	public static void setTechfileDownloadFinished(boolean finished){
		Log.d(TAG, "LOrealModelDataDownloader::setTechfileDownloadFinished:" + finished);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LOrealParisAndroidApplication.getInstance());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(TECHFILE_DOWNLOADED_KEY, finished);
		editor.commit();
	}

	/**
	 * Defaults to false when the key was never written, so a first run always downloads.
	 */
	public static boolean techfileDownloadFinished(){
		Log.d(TAG, "LOrealModelDataDownloader::techfileDownloadFinished");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LOrealParisAndroidApplication.getInstance());
		return preferences.getBoolean(TECHFILE_DOWNLOADED_KEY, false);
	}
	/**
	 * getDir creates the live directories when missing, so they exist before any swap.
	 */
	public LOrealModelDataDownloader()
	{
		application = LOrealParisAndroidApplication.getInstance();
		regionDir = application.getDir("regions", Context.MODE_PRIVATE);
		textureDir = application.getDir("textures", Context.MODE_PRIVATE);
	}

	/**
	 * Staging names carry this instance's hash code, so each downloader stages into its own
	 * directories; mkdirs on the pngs folders also creates their parents.
	 */
	private void createTmpDirs()
	{
		Log.d(TAG, "LOrealModelDataDownloader::createTmpDirs");
		tmpRegionDir = application.getDir("regions." + this.hashCode(), Context.MODE_PRIVATE);
		tmpRegionPngDir = new File(tmpRegionDir, "pngs");
		tmpTextureDir = application.getDir("textures." + this.hashCode(), Context.MODE_PRIVATE);
		tmpTexturePngDir = new File(tmpTextureDir, "pngs");
		tmpRegionPngDir.mkdirs();
		tmpTexturePngDir.mkdirs();
	}

	/**
	 * Progress is total minus pending; for example, 10 counted with 3 pending publishes 7.
	 */
	private void decrementDownloadCount()
	{
		synchronized (countLock)
		{
			downloadingCount--;
		}
		application.getPropertyTree().set("/Application/DataDownloader/Progress", total - downloadingCount);
	}

	/**
	 * Deletes children depth-first because File.delete removes only empty directories; a null or
	 * missing directory is ignored.
	 */
	private void deleteDirectory(File dir)
	{
		if (dir != null && dir.exists())
		{
			File[] files = dir.listFiles();
			for (File file : files)
			{
				if (file.isDirectory())
				{
					deleteDirectory(file);
				}
				else
				{
					file.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * Queues the five landing images at immediate priority with no completion callback; a null
	 * model queues nothing.
	 */
	public void downloadAppDataImages(CountryAppDataModel appData)
	{
		Log.d(TAG, "LOrealModelDataDownloader::downloadAppDataImages");
		if (appData != null)
		{
			CachedHttpDownloader.downloadUrl(appData.landingBrowseImage, CachedHttpDownloader.Priority.Immediate, CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, null);
			CachedHttpDownloader.downloadUrl(appData.landingLogoImage, CachedHttpDownloader.Priority.Immediate, CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, null);
			CachedHttpDownloader.downloadUrl(appData.landingLooksImage, CachedHttpDownloader.Priority.Immediate, CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, null);
			CachedHttpDownloader.downloadUrl(appData.landingProductImage, CachedHttpDownloader.Priority.Immediate, CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, null);
			CachedHttpDownloader.downloadUrl(appData.landingScanImage, CachedHttpDownloader.Priority.Immediate, CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, null);
		}

	}

	/**
	 * Recurses into subcategories, so nested thumbnails are queued too; blank thumbnails are
	 * skipped and a null subcategory array ends that branch.
	 */
	public void downloadCategoryThumbnails(CategoryModel categories[])
	{
		Log.d(TAG, "LOrealModelDataDownloader::downloadCategoryThumbnails");
		if (categories != null)
		{
			for (CategoryModel categoryModel : categories)
			{
				if (!Strings.isNullOrEmpty(categoryModel.thumbnail))
				{
					CachedHttpDownloader.downloadUrl(categoryModel.thumbnail, CachedHttpDownloader.Priority.Immediate,
									CachedHttpDownloader.CachingPolicy.ReturnCachedThenLatest, null);
				}
				downloadCategoryThumbnails(categoryModel.subcategories);
			}
		}
	}

	/**
	 * Queues one URL at low priority, tagged with this downloader so cancelAll can stop the batch.
	 * The completion hands the response to an AsyncTask, so file writes and the swap run off the
	 * callback.
	 */
	private void downloadFile(final String urlString, final String saveTo)
	{
		Log.d(TAG, "LOrealModelDataDownloader::downloadFile: url:" + urlString);
		CachedHttpDownloader.downloadUrl(urlString, CachedHttpDownloader.Priority.Low, CachedHttpDownloader.CachingPolicy.Default, LOrealModelDataDownloader.this,
						new CachedHttpDownloader.CompleteCallback()
				{
					// Keeps this URL from lowering the pending count twice if its completion runs
					// again.
					boolean delivered = false;
					// Used only for the elapsed time in the completion log.
					final long startTimer = System.currentTimeMillis();

					@Override
					public void onDownloadComplete(final CachedHttpDownloader.HttpResponse response)
					{
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								Log.d(TAG, "LOrealModelDataDownloader::downloadFile: onDownloadComplete:");
								Boolean isCached = (Boolean) response.status.get(CachedHttpDownloader.IS_CACHED_KEY);
								Log.d(TAG, "--> isCached:" + isCached);

								if (response.data != null && response.data.length > 0)
								{
									File file = new File(saveTo);
									// Skips the write only when the response came from the cache
									// and the existing file already has the same length. For
									// example, a cached 2048-byte body over a 2048-byte file is
									// left alone, while a fresh body is always written.
									if (file.length() != response.data.length || !isCached)
									{
										// Writing to a .tmp sibling first means a failed write
										// leaves the existing file untouched.
										File tmpfile = new File(saveTo + ".tmp");
										tmpfile.delete();
										try
										{
											Files.write(response.data, tmpfile);
											// The old file is removed before the rename because
											// renameTo's behaviour over an existing target depends
											// on the platform.
											file.delete();
											tmpfile.renameTo(file);
											synchronized (fileUpdated)
											{
												fileUpdated = true;
											}
										}
										catch (IOException e)
										{
											e.printStackTrace();
											downloadSucceeded = false;
											Log.e(TAG, e.getMessage());
										}
									}
								}
								else
								{
									downloadSucceeded = false;
									Log.e(TAG, urlString+" has 0 size.");
								}

								// On failure, every request tagged with this downloader is
								// cancelled and the callback is told false and then dropped. The
								// count is not lowered on this path, so the batch never reaches
								// zero through it.
								if (!downloadSucceeded)
								{
									Log.d(TAG, "--> downloadSucceeded: " + String.valueOf(downloadSucceeded));
									CachedHttpDownloader.cancelAll(LOrealModelDataDownloader.this);
									if (null != completeCallback)
									{
										completeCallback.onDownloadCompleted(downloadSucceeded);
										completeCallback = null;
									}
								}
								else
								{
									if (!delivered)
									{
										delivered = true;
										decrementDownloadCount();
									}

									// Reads the count under the same lock used to change it, so
									// only a completion that sees zero goes on to finish the
									// batch.
									boolean allDownloadsComplete = false;
									synchronized (countLock)
									{
										if (downloadingCount == 0)
										{
											allDownloadsComplete = true;
										}

										Log.d(TAG, "--> downloadingCount: " + String.valueOf(downloadingCount));
									}

									// Runs the swap and reload only when this is the last delivery
									// and at least one file was written; fileUpdated is reset so
									// they run once.
									if (fileUpdated && allDownloadsComplete)
									{
										synchronized (fileUpdated)
										{
											fileUpdated = false;

											// Rechecked because another completion may have failed
											// after this one passed its own check.
											if (downloadSucceeded)
											{
												Log.d(TAG, "--> download complete");
												swapFiles();
											}

											// The texture cache is purged, then assets are
											// re-added from the live directories, whether or not
											// the swap ran.
											FacePaintManagerInternal facePaint = application.getFacePaintManager();

											facePaint.purgeTextureCache();
											facePaint.addRegionAssets(regionDir.getAbsolutePath());
											facePaint.addTextureAssets(textureDir.getAbsolutePath());
										}
									}

									// The final delivery stores the finished flag with the batch
									// result and notifies the callback once.
									if (allDownloadsComplete)
									{
										Log.d(TAG, "--> allDownloadsComplete url:" + urlString + " elapsed time:" + (System.currentTimeMillis() - startTimer) / 1000.0);
										LOrealModelDataDownloader.setTechfileDownloadFinished(downloadSucceeded);
										if (null != completeCallback)
										{
											completeCallback.onDownloadCompleted(downloadSucceeded);
											completeCallback = null;
										}
									}
								}
								return null;
							}
						}.execute();
					}
				});
	}

	/**
	 * Same as the two-argument form with no callback, so the result is only recorded in
	 * preferences.
	 */
	public void downloadTechFiles(final MonolithicModel monolithicModel)
	{
		Log.d(TAG, "LOrealModelDataDownloader::downloadTechFiles(MonolithicModel)");
		downloadTechFiles(monolithicModel, null);
	}

	/**
	 * A null model or an already-finished flag returns at once without calling the callback.
	 * Otherwise the success flag is reset and the callback stored before anything is counted.
	 */
	public void downloadTechFiles(final MonolithicModel monolithicModel, final ModelDataDownloadCompleteCallback modelDataDownloadCompleteCallback)
	{

		Log.d(TAG, "LOrealModelDataDownloader::downloadTechFiles(MonolithicModel, ModelDataDownloadCompleteCallback)");
		if (null != monolithicModel && !techfileDownloadFinished())
		{
			this.downloadSucceeded = true;
			this.completeCallback = modelDataDownloadCompleteCallback;
			downloadTechFiles(monolithicModel.techFiles);
		}
	}

	/**
	 * All four lists are counted before any download is queued, so an early completion cannot see
	 * zero while later files are still unqueued. Region and texture imbins go to their staging
	 * roots, and the pngs go to the pngs subfolders.
	 */
	private void downloadTechFiles(TechFilesModel techFiles)
	{
		Log.d(TAG, "LOrealModelDataDownloader::downloadTechFiles(TechFilesModel) start");
		if (!techfileDownloadFinished())
		{
			if (null != techFiles)
			{
				createTmpDirs();

				downloadSucceeded = true;
				countUrls(techFiles.regionImbins);
				countUrls(techFiles.regionPngs);
				countUrls(techFiles.textureImbins);
				countUrls(techFiles.texturePngs);
				downloadUrls(techFiles.regionImbins, tmpRegionDir);
				downloadUrls(techFiles.regionPngs, tmpRegionPngDir);
				downloadUrls(techFiles.textureImbins, tmpTextureDir);
				downloadUrls(techFiles.texturePngs, tmpTexturePngDir);
			}

			// A zero count here covers null tech files or empty lists, where no completion will
			// ever run. The staging directories are removed and, only if a callback is set, the
			// flag is stored true and the callback called.
			synchronized (countLock)
			{
				if (downloadingCount == 0)
				{
					deleteDirectory(tmpRegionDir);
					deleteDirectory(tmpTextureDir);
					if (null != completeCallback)
					{
						LOrealModelDataDownloader.setTechfileDownloadFinished(true);
						completeCallback.onDownloadCompleted(downloadSucceeded);
					}
				}
			}
		}
		Log.d(TAG, "LOrealModelDataDownloader::downloadTechFiles(TechFilesModel) end");
	}

	/**
	 * The save name is the text after the last slash, cut at the first '#'; a URL ending in
	 * /eye.png#v2 is saved as dir/eye.png. A null array queues nothing.
	 */
	private void downloadUrls(String[] urls, File dir)
	{
		Log.d(TAG, "LOrealModelDataDownloader::downloadUrls start");
		if (null != urls)
		{
			for (String url : urls)
			{
				String tmpName = url.substring(url.lastIndexOf('/') + 1);
				String saveTo = dir + "/" + tmpName.split("#")[0];
				Log.d(TAG, "--> download url:" + url);
				downloadFile(url, saveTo);
				// The count was raised for this file before queueing began.
			}
		}
		Log.d(TAG, "LOrealModelDataDownloader::downloadUrls end");
	}

	/**
	 * One increment per entry, so a null array adds nothing and an array of 4 adds 4.
	 */
	private void countUrls(String[] urls)
	{
		if (null != urls)
		{
			for (String url : urls)
			{
				incrementDownloadCount();
			}
		}
	}

	/**
	 * Publishes the new total after each increment, so Total reaches the full batch size before
	 * any download is queued.
	 */
	private void incrementDownloadCount()
	{
		synchronized (countLock)
		{
			downloadingCount++;
		}
		total++;
		application.getPropertyTree().set("/Application/DataDownloader/Total", total);
	}

	/**
	 * Moves the live directories to backups named with .bak plus the hash code (hash 42 gives
	 * .bak.42), renames staging into live, and deletes the backups on success. If the region
	 * rename fails, both backups are restored. If only the texture rename fails, the new regions
	 * stay and only the textures are restored. Stale backups are deleted first so the backup
	 * renames have a free target.
	 */
	private void swapFiles()
	{
		Log.d(TAG, "LOrealModelDataDownloader::swapFiles start");
		String subfix = ".bak." + this.hashCode();
		File regionBackupPath = new File(regionDir.getAbsolutePath() + subfix);
		File textureBackupPath = new File(textureDir.getAbsolutePath() + subfix);

		deleteDirectory(regionBackupPath);
		deleteDirectory(textureBackupPath);

		regionDir.renameTo(regionBackupPath);
		textureDir.renameTo(textureBackupPath);

		if (tmpRegionDir.renameTo(regionDir))
		{
			deleteDirectory(regionBackupPath);
			if (tmpTextureDir.renameTo(textureDir))
			{
				deleteDirectory(textureBackupPath);
			}
			else
			{
				deleteDirectory(tmpTextureDir);
				deleteDirectory(textureDir);
				textureBackupPath.renameTo(textureDir);
			}
		}
		else
		{
			deleteDirectory(tmpRegionDir);
			deleteDirectory(regionDir);
			regionBackupPath.renameTo(regionDir);
			deleteDirectory(tmpTextureDir);
			textureBackupPath.renameTo(textureDir);
		}
		Log.d(TAG, "LOrealModelDataDownloader::swapFiles end");
	}

	/**
	 * Holds only the techFiles part of the monolithic model; as a non-static inner class, each
	 * instance needs an enclosing downloader.
	 */
	public class PartialMonolithicModel
	{
		public TechFilesModel techFiles;
	}
}
