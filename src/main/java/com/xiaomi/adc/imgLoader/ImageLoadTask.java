/*
 * Loads one image on the thread that runs it and reports the result through handler. Unless
 * networkOnly is set, the url becomes an MD5 hex id and then an ImageCache key, which is looked up
 * in memory and then in the cache file. On a miss the image is downloaded, put in memory and, when
 * cacheToDisk is true, written as a PNG with a journal line. The optional transformation then runs
 * on the result, null included, and the message follows what it returns. handler and networkOnly
 * are package fields to set before run.
 */
package com.xiaomi.adc.imgLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图像加载Task
 *
 * Loads one image and reports to handler. Success sends what 1 with the bitmap in obj; failure
 * sends what 2. arg1 carries requestCode in both.
 */
public class ImageLoadTask implements Runnable {
	public static ChangeQuickRedirect changeQuickRedirect;
	private String url = "";
	private final int requestCode; //请求标识
	private int width; //图片宽度
	private int height; //图片高度
	
	Handler handler; //加载完成后通过handler发送结果消息
	/**
	 * When true, every cache read and write is skipped and the image is only downloaded.
	 */
	boolean networkOnly = false; //标识是直接从网络直接加载图片

	/**
	 * Gates only the PNG file and journal write after a download; cache reads and the memory write
	 * happen either way.
	 */
	private boolean				cacheToDisk	= true;
	private ImageTransformation	transformation;
	private int					pendingId	= -1;

	/**
	 * A width or height of 0 asks for a full-size decode, after which downloadBitmap overwrites
	 * both fields with the decoded size.
	 */
	public ImageLoadTask(String url, int width, int height, int requestCode, ImageTransformation transformation, boolean cacheToDisk) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.requestCode = requestCode;

		this.transformation = transformation;
		this.cacheToDisk = cacheToDisk;
	}


	/**
	 * 请求图像
	 *
	 */
	@Override
	public void run() {
		Object[] objects = new Object[0];
		ChangeQuickRedirect redirect = changeQuickRedirect;

		if (PatchProxy.proxy(objects, this, redirect, false, 534, new Class[0], Void.TYPE).isSupported) {
			return;
		} else {
			if (handler == null)
				return;

			long startTime = System.currentTimeMillis();
			Bitmap bitmap = null;

			// hashUrl returns null for an empty url, so every cache step below is skipped and the
			// download, which refuses an empty url, returns null.
			String id = hashUrl(url); //根据图片路径生成唯一id，便于保存图片到本地
			if (networkOnly) {
				//直接从网络加载
				bitmap = downloadBitmap(url);
			} else {
				ImageCache stateCache = ImageCache.getInstance();
				// State is 1 when the key is held in memory or listed in the journal map, and -1
				// otherwise.
				PatchProxyResult stateResult = PatchProxy.proxy(new Object[]{id}, stateCache, ImageCache.changeQuickRedirect, false, 510,
						new Class[]{String.class}, Integer.TYPE);
				int state;
				if (stateResult.isSupported) {
					state = (Integer) stateResult.result;
				} else if (!TextUtils.isEmpty(id)) {
					//内存或本地存在缓存即视为已加载
					String key = stateCache.encodeKey(id);
					state = stateCache.isInMemory(key) || stateCache.isOnDisk(key) ? 1 : -1;
				} else {
					state = -1;
				}

				if (state == 1) {
					//图片原来已经缓存到过，直接获得缓存信息即可
					ImageCache readCache = ImageCache.getInstance();
					PatchProxyResult readResult = PatchProxy.proxy(new Object[]{id}, readCache, ImageCache.changeQuickRedirect, false, 511,
							new Class[]{String.class}, Bitmap.class);
					if (readResult.isSupported) {
						bitmap = (Bitmap) readResult.result;
					} else if (!TextUtils.isEmpty(id)) {
						String key = readCache.encodeKey(id);
						// Memory wins when both tiers hold the key; only on a memory miss does the
						// journal decide whether the file is decoded.
						if (readCache.isInMemory(key) && readCache.memoryCacheEnabled) {
							PatchProxyResult memoryResult = PatchProxy.proxy(new Object[]{key}, readCache, ImageCache.changeQuickRedirect, false, 519,
									new Class[]{String.class}, Bitmap.class);
							if (memoryResult.isSupported) {
								bitmap = (Bitmap) memoryResult.result;
							} else if (readCache.memoryCache != null) {
								Log.d("GameImgLoader", "Load from memory");
								bitmap = readCache.memoryCache.get(key);
							}
						} else if (readCache.isOnDisk(key)) {
							PatchProxyResult diskResult = PatchProxy.proxy(new Object[]{key}, readCache, ImageCache.changeQuickRedirect, false, 521,
									new Class[]{String.class}, Bitmap.class);
							if (diskResult.isSupported) {
								bitmap = (Bitmap) diskResult.result;
							} else if (readCache.cacheDir != null) {
								// decodeFile gives null for a missing or unreadable file, which
								// falls through to a fresh download; each disk read also refreshes
								// the key's journal time, so trimCache treats the file as newer.
								bitmap = BitmapFactory.decodeFile(new File(readCache.cacheDir, key).getPath());
								Log.d("GameImgLoader", "Load from disk");
								readCache.appendJournal(key);
							}
						}
					}
				}

				if (bitmap == null) {
					//走到这里说明缓存数据为空,则重新下载图片
					bitmap = downloadBitmap(url);
					ImageCache writeCache = ImageCache.getInstance();
					// Cache writes happen only for a non-empty id and a non-null download, so a
					// failed download leaves both tiers unchanged.
					if (!PatchProxy.proxy(new Object[]{id, bitmap, (byte) (cacheToDisk ? 1 : 0)}, writeCache, ImageCache.changeQuickRedirect, false, 512,
							new Class[]{String.class, Bitmap.class, Boolean.TYPE}, Void.TYPE).isSupported
							&& !TextUtils.isEmpty(id) && bitmap != null) {
						String key = writeCache.encodeKey(id);
						//缓存图片到内存
						if (writeCache.memoryCacheEnabled && !PatchProxy.proxy(new Object[]{key, bitmap}, writeCache, ImageCache.changeQuickRedirect, false, 522,
								new Class[]{String.class, Bitmap.class}, Void.TYPE).isSupported
								&& writeCache.memoryCache != null) {
							writeCache.memoryCache.put(key, bitmap);
						}
						//缓存图片到本地
						if (cacheToDisk && !PatchProxy.proxy(new Object[]{key, bitmap}, writeCache, ImageCache.changeQuickRedirect, false, 523,
								new Class[]{String.class, Bitmap.class}, Void.TYPE).isSupported) {
							// Named by the encoded key, the same name that isOnDisk, trimCache and
							// the disk read above use.
							File file = new File(writeCache.cacheDir, key);

							FileOutputStream os = null;
							try {
								os = new FileOutputStream(file);
								// PNG is lossless, so the quality 100 has no effect; appendJournal
								// is reached only if opening, compressing and flushing throw no
								// IOException, so a failed write leaves no journal entry.
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								os.flush();

								writeCache.appendJournal(key);
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (os != null) {
									try {
										os.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			// The transformation gets the requested size, or the decoded size when a zero size was
			// replaced, and may receive null after a failed load.
			if (transformation != null) {
				bitmap = transformation.transform(bitmap, width, height);
			}
			// Success or failure is judged after the transformation, so a transformation returning
			// null turns the load into a failure message.
			if (bitmap != null) {
				if (!PatchProxy.proxy(new Object[]{bitmap}, this, changeQuickRedirect, false, 538,
						new Class[]{Bitmap.class}, Void.TYPE).isSupported) {
					Message message = new Message();
					message.what = 1;
					message.arg1 = requestCode;
					message.obj = bitmap;
					handler.sendMessage(message);
				}
				Log.d("GameImgLoader", "Load time:" + (System.currentTimeMillis() - startTime));
			} else {
				if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 539,
						new Class[0], Void.TYPE).isSupported) {
					Message message = new Message();
					message.what = 2;
					message.arg1 = requestCode;
					handler.sendMessage(message);
				}
				Log.e("GameImgLoader", "Load Failed");
			}
		}
	}

	/*
	 * 从网络加载图片
	 * @param urlString url路径
	 *
	 */
	private Bitmap downloadBitmap(String urlString) {
		Object[] objects = new Object[]{urlString};
		ChangeQuickRedirect redirect = changeQuickRedirect;
		PatchProxyResult proxyResult = PatchProxy.proxy(objects, this, redirect, false, 535, new Class[]{String.class}, Bitmap.class);
		if (proxyResult.isSupported) {
			return ((Bitmap) proxyResult.result);
		} else {
			Bitmap result = null;
			InputStream in = null;
			HttpURLConnection urlConnection = null;
			try {
				// A null or empty url returns null before any connection is opened.
				if (TextUtils.isEmpty(urlString)) {
					Log.e("GameImgLoader", "Request url is null!!!");
					return null;
				}

				Log.d("GameImgLoader", "ImgUrl:" + urlString);
				urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setUseCaches(false);

				in = urlConnection.getInputStream();
				if (in != null) {
					if (networkOnly) {
						Log.d("GameImgLoader", "Load from network only");
					} else {
						Log.d("GameImgLoader", "Load from network");
					}
					// With either side 0 the stream is decoded at full size and the fields take
					// its real size; undecodable data makes decodeStream return null, the
					// getHeight exception is caught below and null is returned.
					if (width == 0 || height == 0) {
						result = BitmapFactory.decodeStream(in);
						height = result.getHeight();
						width = result.getWidth();
					} else {
						// The body is buffered so it can be decoded twice: once for bounds only,
						// once for pixels.
						byte[] byteBuffer = readStream(in);
						int reqWidth = width;
						int reqHeight = height;
						PatchProxyResult decodeResult = PatchProxy.proxy(new Object[]{byteBuffer, reqWidth, reqHeight}, this, changeQuickRedirect, false, 537,
								new Class[]{byte[].class, Integer.TYPE, Integer.TYPE}, Bitmap.class);
						if (decodeResult.isSupported) {
							result = (Bitmap) decodeResult.result;
						} else {
							//先读取图片尺寸，再按目标尺寸采样解码
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length, options);
							if (reqWidth != 0 && reqHeight != 0) {
								options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
							} else {
								options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);
							}
							options.inJustDecodeBounds = false;
							result = BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length, options);
						}
					}
				}
			} catch (Throwable t) {
				// Any Throwable from connecting, reading or decoding is logged, and the method
				// returns whatever result holds, normally null.
				t.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}
	}

	/*
	 * 为每个图片生成唯一的id，便于保存到本地
	 * @param url url路径
	 */
	private String hashUrl(String url) {
		Object[] objects = new Object[]{url};
		ChangeQuickRedirect redirect = changeQuickRedirect;

		PatchProxyResult proxyResult = PatchProxy.proxy(objects, this, redirect, false, 536, new Class[]{String.class}, String.class);
		if (proxyResult.isSupported) {
			return ((String) proxyResult.result);
		} else {
			if (TextUtils.isEmpty(url)) {
				return null;
			}

			String result = "";

			try {
				// MD5 gives 16 bytes as 32 lowercase hex characters; bt & 0xFF turns byte -1 into
				// 255, "ff", and byte 10 gives "a", padded to "0a".
				MessageDigest mDigest = java.security.MessageDigest.getInstance("MD5");
				mDigest.update(url.getBytes());

				StringBuffer sb = new StringBuffer();
				for (byte bt : mDigest.digest()) { // 转换为16进制
					String hex = Integer.toHexString(bt & 0xFF);
					if (hex.length() == 1) {
						sb.append('0');
					}
					sb.append(hex);
				}

				result = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				// Without MD5 the url's decimal hashCode is used, which may be negative.
				result = String.valueOf(url.hashCode());
			}

			return result;
		}
	}

	/**
	 * Doubles the sample size while both halved sides divided by it still reach the request. For
	 * 4000x3000 into 500x500, 1500/1 and 1500/2 pass and 1500/4 = 375 fails, so 4 yields 1000x750,
	 * both sides at least 500. An image within the request on both sides keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int size = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while (halfHeight / size >= reqHeight
					&& halfWidth / size >= reqWidth) {
				size *= 2;
			}
		}

		return size;
	}


	/**
	 * Reads in 1024-byte chunks into memory until end of stream, then closes both streams; a null
	 * stream yields null.
	 */
	private byte[] readStream(InputStream inStream) throws IOException {
		Object[] objects = new Object[]{inStream,1024};
		ChangeQuickRedirect redirect = changeQuickRedirect;
		PatchProxyResult proxyResult = PatchProxy.proxy(objects,this,redirect,false,540,new Class[]{InputStream.class,Integer.TYPE},byte[].class);
		if(proxyResult.isSupported) {
			return((byte[])proxyResult.result);
		} else {
			if (inStream == null)
				return null;

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}

			outStream.close();
			inStream.close();

			return outStream.toByteArray();
		}
	}

}
