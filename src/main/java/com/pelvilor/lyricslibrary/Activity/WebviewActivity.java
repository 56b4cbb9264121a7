/*
 * Shows one of three web pages, chosen by the integer extra "intent": 1 for terms and conditions,
 * 2 for the privacy policy, 3 for open-source licences. Each is loaded over HTTPS from the site
 * named in the app_website string resource. Without a network the loading label is hidden and the
 * offline icon and text are shown; otherwise onPageFinished hides the label. Any other value loads
 * nothing and leaves the loading label visible.
 */
package com.pelvilor.lyricslibrary.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvilor.lyricslibrary.Module.Utils;
import com.pelvilor.lyricslibrary.R;

public class WebviewActivity extends AppCompatActivity {

    WebView webView;
    TextView loading;
    ImageView offlineIcon;
    TextView offlineText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        loading = (TextView) findViewById(R.id.loading);
        offlineIcon = (ImageView) findViewById(R.id.offlineIcon);
        offlineText = (TextView) findViewById(R.id.offlineText);

        // The offline views stay hidden until a page method finds no network.
        offlineIcon.setVisibility(View.GONE);
        offlineText.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.webview_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //initiate the webview
        webView = (WebView)findViewById(R.id.webview);
        Intent i = getIntent();
        // The default 0 matches no case below, so a missing extra shows an empty page.
        int page = i.getIntExtra("intent", 0);

        switch (page){
            case 1:
                termsCondition();
                break;
            case 2:
                privacyPolicy();
                break;
            case 3:
                openSourceLicenses();
                break;
        }
        // The extra is removed once used, so later reads of this Intent no longer carry it.
        i.removeExtra("intent");

        // Hides the loading label once the WebView reports that the page finished loading.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets the toolbar title, then loads the page only when Utils reports a network connection;
     * privacyPolicy and openSourceLicenses follow the same pattern with their own page names.
     */
    void termsCondition(){
        getSupportActionBar().setTitle(R.string.terms_and_conditions);
        if(Utils.isNetworkStatusAvailable(WebviewActivity.this)){
            webView.loadUrl("https://" + getResources().getString(R.string.app_website) + "/terms_and_conditions.html");
        }else{
            loading.setVisibility(View.GONE);
            offlineIcon.setVisibility(View.VISIBLE);
            offlineText.setVisibility(View.VISIBLE);
        }
    }

    void privacyPolicy(){
        getSupportActionBar().setTitle(R.string.privacy_policy);
        if(Utils.isNetworkStatusAvailable(WebviewActivity.this)){
            webView.loadUrl("https://" + getResources().getString(R.string.app_website) + "/privacy_policy.html");
        }else{
            loading.setVisibility(View.GONE);
            offlineIcon.setVisibility(View.VISIBLE);
            offlineText.setVisibility(View.VISIBLE);
        }
    }

    void openSourceLicenses(){
        getSupportActionBar().setTitle(R.string.open_source_licenses);
        if(Utils.isNetworkStatusAvailable(WebviewActivity.this)){
            webView.loadUrl("https://" + getResources().getString(R.string.app_website) + "/open_source_licenses.html");
        }else{
            loading.setVisibility(View.GONE);
            offlineIcon.setVisibility(View.VISIBLE);
            offlineText.setVisibility(View.VISIBLE);
        }
    }

}
