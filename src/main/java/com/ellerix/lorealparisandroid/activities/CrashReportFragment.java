/*
 * A debug screen that lists crash reports in two lists. One holds the names the uploader records
 * as already uploaded; the other holds ".stacktrace" files still in the app's private files
 * directory. Tapping an uploaded entry opens its server URL in a viewer fragment with signed
 * request headers, and tapping a local entry opens the file's text. A button throws an uncaught
 * exception five seconds later.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.activities.GeneralViewerFragment;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealwebservicesupportandroid.AuthStringEncoder;
import com.ellerix.lorealwebservicesupportandroid.CrashReportUploader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CrashReportFragment extends Fragment {

	private ListView crashReportsUploadedListView;
	private ListView crashReportsToUploadListView;
	private Button simulateCrashButton;
	List<String> crashReportsUploaded;
	List<String> crashReportsToUpload;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_crashreport, container, false);
	}
	
	// simulate a crash
	public void crash() {
		// Uncaught, so the exception ends the app process.
		throw new RuntimeException("Everything is ok. This is just a test crash.");
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		crashReportsUploadedListView = (ListView) getView().findViewById(R.id.crashReportUploadedListView);
		crashReportsToUploadListView = (ListView) getView().findViewById(R.id.crashReportToUploadListView);
		simulateCrashButton = (Button) getView().findViewById(R.id.simulateCrashButton);
		
		// Each adapter and its click handler index the same list, so a row's position maps to the
		// right report name.
		crashReportsUploaded = new ArrayList<>(CrashReportUploader.getUploadedCrashReports(getActivity()));
		// A fixed-size list from Arrays.asList, or an empty one; it is only read.
		crashReportsToUpload = getCrashReportFiles();
		
		// Resource id 0 is never inflated, because getView builds a fresh TextView for each row
		// and ignores convertView.
		crashReportsUploadedListView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, crashReportsUploaded) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(getActivity());
				tv.setText(getItem(position));
				return tv;
			}
		});
		
		crashReportsToUploadListView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, crashReportsToUpload) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(getActivity());
				tv.setText(getItem(position));
				return tv;
			}
		});
		
		crashReportsUploadedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The report name is appended to the upload base URL.
				String url = LOrealParisAndroidConstants.CRASH_REPORT_UPLOAD_BASE_URL + crashReportsUploaded.get(position);
				
				AuthStringEncoder authStringEncoder = new AuthStringEncoder(LOrealParisAndroidConstants.WEB_SERVICES_ACCESS_KEY_ID);
				Map<String, String> requestHeaders = Maps.newHashMap();
				// The token is built from the GET method, this URL, an empty body string and the
				// package name. The x-im-date header carries the encoder's ISO 8601 date.
				requestHeaders.put("Authorization", authStringEncoder.getToken(
					"GET", url, "", getActivity().getPackageName()));
				requestHeaders.put("Content-Type", "text/plain");
				requestHeaders.put("x-im-date", authStringEncoder.getIso8601Date());

				GeneralViewerFragment fragment = new GeneralViewerFragment();
				fragment.setUrl(url, requestHeaders);
				// Added to the back stack, so Back returns to this list.
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).
						addToBackStack(null).commit();
			}
		});
		
		crashReportsToUploadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Resolved against the same files directory that getCrashReportFiles lists, since
				// the list holds bare names.
				File file = new File(getActivity().getFilesDir(), crashReportsToUpload.get(position));
				GeneralViewerFragment fragment = new GeneralViewerFragment();
				fragment.setTextPath(file.getAbsolutePath());
				getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).
						addToBackStack(null).commit();
			}
		});
		
		simulateCrashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Click listeners run on the UI thread, so this Handler posts there and the
				// exception is thrown on that thread after 5000 ms.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// delay crashing the app a bit
						crash();
					}
				}, 5000);
			}
		});
	}

	/**
	 * Returns file names only, not paths. When dir.list returns null, for example on an I/O error,
	 * an empty list is returned.
	 */
	private List<String> getCrashReportFiles() {
		File dir = getActivity().getFilesDir();
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".stacktrace"); 
			}
		};
		
		String[] result = dir.list(filenameFilter);
		if (result == null) {
			return new ArrayList<>();
		} else {
			return Arrays.asList(result);
		}
	}
}
