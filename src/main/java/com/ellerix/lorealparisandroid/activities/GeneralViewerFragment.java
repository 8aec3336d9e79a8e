/*
 * Shows one piece of content: a text file, an image file, or a URL loaded with extra headers.
 * Callers set a source through a setter before the fragment resumes, and onViewCreated caches the
 * child views. onResume then loads the source and makes the matching view visible, checking text
 * first, then image, then URL.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.io.CharStreams;
import com.ellerix.lorealparisandroid.R;

import java.io.FileReader;
import java.util.Map;

public class GeneralViewerFragment extends Fragment {

    private String textPath;
    private String imagePath;
    private String url;
    /**
     * Passed unchanged to WebView.loadUrl together with url.
     */
    private Map<String, String> headers;

    private TextView pathLabel;
    private View textScrollView;
    private TextView textView;
    private WebView webView;
    private ImageView imageView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generalviewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pathLabel = (TextView) getView().findViewById(R.id.pathLabel);
        textView = (TextView) getView().findViewById(R.id.textView);
        textScrollView = getView().findViewById(R.id.textScrollView);
        webView = (WebView) getView().findViewById(R.id.webView);
        imageView = (ImageView) getView().findViewById(R.id.imageView);

        getView().setBackgroundColor(Color.LTGRAY);
    }

    public void setTextPath(String path) {
        textPath = path;
    }
    public void setImagePath(String path) {
        imagePath = path;
    }
    public void setUrl(String path, Map<String, String> headers) {
        url = path;
        this.headers = headers;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // When several sources are set, only the first in this order is shown; with none set,
            // nothing becomes visible.
            if (textPath != null) {
                FileReader reader = new FileReader(textPath);
                try {
                    // The whole file is read into one string, and finally closes the reader even
                    // if reading fails.
                    textView.setText(CharStreams.toString(reader));
                } finally {
                    reader.close();
                }
                textScrollView.setVisibility(View.VISIBLE);
                pathLabel.setText(textPath);
            } else if (imagePath != null) {
                // decodeFile returns null for a file it cannot decode, which leaves the view empty
                // instead of throwing.
                imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                imageView.setVisibility(View.VISIBLE);
                pathLabel.setText(imagePath);
            } else if (url != null) {
                webView.loadUrl(url, headers);
                webView.setVisibility(View.VISIBLE);
                pathLabel.setText(url);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged, and the fragment stays without
            // content.
            Log.e("GeneralViewerFragment", "Failed to load content", e);
        }
    }

}
