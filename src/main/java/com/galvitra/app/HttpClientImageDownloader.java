package com.galvitra.app;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Image downloader that fetches http and https images through the given HTTP client, so the
 * session cookies go along with each image request. Other sources are left to the base class.
 */
public class HttpClientImageDownloader extends BaseImageDownloader {

	private final HttpClient httpClient;

	public HttpClientImageDownloader(Context context, HttpClient httpClient) {
		super(context);
		this.httpClient = httpClient;
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(imageUri));
		HttpEntity entity = response.getEntity();
		// Like the base downloader, only a 200 reply is an image; the body is consumed so the
		// pooled connection is freed.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(entity);
			throw new IOException("Image request failed: " + response.getStatusLine() + " for " + imageUri);
		}
		return entity.getContent();
	}
}
