package com.sollatec.swing;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import com.hg.util.FileUtil;
import com.hg.util.Log;
import com.hg.util.SysMgr;

/**
 * Fetches one map tile into the tile cache file and repaints the map when it has arrived. The
 * tile address comes from the property map.tileUrl, {x} {y} {z} standing for the tile numbers
 * and the zoom level. A tile that cannot be fetched is left out (the map keeps showing it as
 * loading).
 */
public class TileDownloader implements Runnable {
	private Component map;
	private File file;
	private int x;
	private int y;
	private int zoom;

	public TileDownloader(Component map, File file, int x, int y, int zoom) {
		this.map = map;
		this.file = file;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public void run() {
		// Tile numbers run from 0 to 2^zoom - 1 on each axis; zoom 3 allows 0..7. Anything else is
		// not fetched.
		int max = 1 << zoom;
		// The tile server is a setting (map.tileUrl with {x}, {y}, {z}); without one no tile is fetched.
		String url = SysMgr.getProperty("map.tileUrl", "");
		if (x < 0 || y < 0 || x >= max || y >= max || url.length() == 0)
			return;
		url = url.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y))
				.replace("{z}", String.valueOf(zoom));
		// Downloads into a .part file that is renamed at the end, so the tile file appears only
		// once it has been fully saved.
		File part = new File(file.getPath() + ".part");
		try {
			URLConnection conn = new URL(url).openConnection();
			// Allows 10 s to connect and 20 s per read, so a stalled server cannot hold the thread
			// for long.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("User-Agent", "hg-suite TileMapPanel");
			InputStream in = conn.getInputStream();
			FileUtil.saveStreamToFile(in, part.getPath());
			// When the rename fails, there is no repaint.
			if (part.renameTo(file))
				map.repaint();
		} catch (Exception e) {
			// Any failure, timeouts included, deletes the partial file and is only logged.
			part.delete();
			Log.info("map tile " + url + ": " + e);
		}
	}
}
