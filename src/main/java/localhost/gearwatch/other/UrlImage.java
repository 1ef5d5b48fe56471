/*
 * Downloads an image from a URL into the app's cache directory in the background and shows it in
 * an ImageView, reusing the cached file on later calls. setView looks for the file named from the
 * id and the URL's hash and starts an UrlImage task only on a miss. The task prunes older files
 * for the same id, streams the download to disk, and on success sets the file on the view if the
 * view still exists.
 */
package localhost.gearwatch.other;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class UrlImage extends AsyncTask<String, Void, File> {

	private final String id;
	private final WeakReference<ImageView> ivr;
	private Context ctx;

	private static String getCacheBasename(String id) {
		return id + ".image.";
	}

	private static String getCacheFilename(String id, String url) {
		// Example: id "sac" and a URL whose hashCode is 0x1f3a give "sac.image.1f3a"; different
		// URLs with equal hash codes share one file.
		return getCacheBasename(id) + Integer.toHexString(url.hashCode());
	}

	private static File getCacheFile(Context context, String id, String url) {
		return new File(context.getCacheDir(), getCacheFilename(id, url));
	}

	private static void pruneCache(Context context, String id, final String url) {
		final String start = getCacheBasename(id);
		final String whole = getCacheFilename(id, url);
		// Matches every file for this id except the current URL's, so after a download the id
		// keeps a single cached image.
		File[] list = context.getCacheDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(start) && !filename.equals(whole);
			}
		});
		for (File f : list) f.delete();
	}

	public static void setView(ImageView iv, String id, String url) {
		File file = getCacheFile(iv.getContext(), id, url);
		if (file.exists()) iv.setImageURI(Uri.fromFile(file));
		else new UrlImage(iv, id).execute(url);
	}

	public UrlImage(ImageView iv, String id) {
		this.ctx = iv.getContext().getApplicationContext();
		// The application context and the weak reference keep a pending download from holding the
		// activity or the view alive; if the view is gone, the result is dropped.
		this.ivr = new WeakReference<>(iv);
		this.id = id;
	}

	@Override
	protected File doInBackground(String... params) {
		String url = params[0];
		File outFile = getCacheFile(this.ctx, this.id, url);
		pruneCache(this.ctx, this.id, url);

		InputStream is = null;
		FileOutputStream os = null;
		try {
			URL link = new URL(url);
			is = link.openConnection().getInputStream();
			os = new FileOutputStream(outFile);
			int len;
			byte[] buf = new byte[1024];
			// Copies in 1 KB chunks until read reports end of stream with -1.
			do {
				len = is.read(buf);
				if (len > 0) os.write(buf, 0, len);
			} while (len > 0);
			os.close();
			is.close();
		} catch (IOException e) {
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (IOException ignored) {
			}
			// A failed download leaves no partial file behind, so the next setView does not take
			// it for a cached image.
			outFile.delete();
			outFile = null;
		}

		return outFile;
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			ImageView iv = ivr.get();
			if (iv != null) iv.setImageURI(Uri.fromFile(file));
		}
	}
}
